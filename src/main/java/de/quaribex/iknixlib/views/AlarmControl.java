/*
 * Shows one alarm actor as a row with a name label and either a status image, for boolean actors,
 * or a formatted text value, for every other data type. The actor-taking constructor picks the
 * display mode from the actor's data type, works out the text direction, registers itself as
 * listener, starts the actor's zone init and then inflates the layout. Value changes arrive in
 * ActorNotification, which formats the received data and hands the result to one of two helpers
 * that post the widget change to the UI thread through the hosting Activity.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.AlarmActor;
import de.quaribex.iknixlib.models.KnixDataTypes;
import de.quaribex.iknixlib.server.ServerObjectItem;

import java.util.Locale;

public class AlarmControl extends LinearLayout implements ActorListener {
    private AlarmActor mActor;
    private ImageView mImageView;
    private TextView mTextView;
    /**
     * Display mode; it defaults to the LED image and is changed only by the actor-taking
     * constructor, so the three framework constructors keep the default and leave mActor null.
     */
    private StatusDisplayTypes dType = StatusDisplayTypes.SDTAlarm;
    /**
     * Boxed flag set only by the actor-taking constructor; ActorNotification reads it to put the
     * unit before or after the number.
     */
    private Boolean isRTL;

    public AlarmControl(Context context) {
        super(context);
    }

    public AlarmControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlarmControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AlarmControl(Context context, AlarmActor actor) {
        super(context);
        mActor = actor;
        // Only DTBoolean actors get the LED image; every other type, including DTString and
        // DTTime, is shown as text.
        dType = mActor.dataType != KnixDataTypes.DTBoolean ? StatusDisplayTypes.SDTDisplay : StatusDisplayTypes.SDTAlarm;

        // Only the first character of the default locale's display name is tested: a name that
        // starts with a Hebrew letter reports RIGHT_TO_LEFT, an Arabic one RIGHT_TO_LEFT_ARABIC,
        // and anything else counts as left-to-right.
        isRTL = (Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || (Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC));
        // The value is asked for only now: its reply comes on the port's thread and reads dType and
        // isRTL.
        mActor.addListener(this);
        mActor.onZoneInit();

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.alarm_view, this);

        mImageView = (ImageView) findViewById(R.id.alarm_status_image);
        mTextView = (TextView) findViewById(R.id.alarm_status_text);

        // In alarm mode the text is hidden and the image starts on the white LED drawable, looked
        // up by name at run time. In text mode the image is hidden instead.
        if (dType == StatusDisplayTypes.SDTAlarm) {
            mTextView.setVisibility(View.GONE);
            mImageView.setBackgroundResource(
                    context.getResources().getIdentifier("status_led_white", "drawable", context.getPackageName()));
        } else {
            mImageView.setVisibility(View.GONE);
        }


        TextView tv = (TextView) findViewById(R.id.alarm_name);
        tv.setText(mActor.name);
    }

    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
        ServerObjectItem itm = avce.getData();
        if (avce.getType() == "set_status") {
            if (dType == StatusDisplayTypes.SDTAlarm) {
                // Masking with 0xff turns the signed first byte into 0..255, so a raw -1 arrives
                // as 255.
                onStatusImageChange(itm.getValues()[0] & 0xff);
            } else {
                // The value stays empty for DTBoolean, DTTime and any type without a case, so the
                // shown text is cleared.
                String value = "";
                switch (mActor.dataType) {
                    case DTBoolean:
                        break;
                    case DTByte:
                        if (isRTL) {
                            // In right-to-left mode the unit comes first: with unit "W" and byte
                            // 100 this gives "W 100" instead of "100 W".
                            value = String.format("%s %d", this.mActor.unit, itm.getValues()[0] & 0xff);
                        } else {
                            value = String.format("%d %s", itm.getValues()[0] & 0xff, this.mActor.unit);
                        }
                        break;
                    case DTMini_float:
                        if (isRTL) {
                            value = String.format("%s %.1f", this.mActor.unit, itm.getMiniFloatValue());
                        } else {
                            value = String.format("%.1f %s", itm.getMiniFloatValue(), this.mActor.unit);
                        }
                        break;
                    case DTFloat:
                        if (isRTL) {
                            value = String.format("%s %.2f", this.mActor.unit, itm.getFloatValue());
                        } else {
                            value = String.format("%.2f %s", itm.getFloatValue(), this.mActor.unit);
                        }
                        break;
                    case DTByteScale:
                        if (isRTL) {
                            // Scales 0..255 to a percentage with a fixed percent sign and ignores
                            // the unit field: 128 / 2.55 = 50.196, shown as "50.2 %".
                            // String.format uses the default locale, so the decimal separator may
                            // be a comma.
                            value = String.format("%s%.1f", "% ", (double) (itm.getValues()[0] & 0xff) / 2.55);
                        } else {
                            value = String.format("%.1f%s", (double) (itm.getValues()[0] & 0xff) / 2.55, " %");
                        }
                        break;
                    case DTByteAngel:
                        if (isRTL) {
                            // Scales 0..255 to 0..360 degrees: 64 * 360 / 255 = 90.35, shown as
                            // "90.4 °".
                            value = String.format("%s %.1f", "°", (double) (itm.getValues()[0] & 0xff) * 360 / 255);
                        } else {
                            value = String.format("%.1f %s", (double) (itm.getValues()[0] & 0xff) * 360 / 255, "°");
                        }
                        break;
                    case DTFourByteU:
                        long lv = itm.getUnsignedValue();
                        if (isRTL) {
                            value = String.format("%s %d", this.mActor.unit, lv);
                        } else {
                            value = String.format("%d %s", lv, this.mActor.unit);
                        }
                        break;
                    case DTFourByteS:
                        // The same unsigned long is cast to int, so values above 2^31 - 1 wrap to
                        // negative numbers: 4294967295 is shown as -1.
                        int iv = (int) itm.getUnsignedValue();
                        if (isRTL) {
                            value = String.format("%s %d", this.mActor.unit, iv);
                        } else {
                            value = String.format("%d %s", iv, this.mActor.unit);
                        }
                        break;
                    case DTTime:
                        break;
                    case DTString:
                        value = itm.getStringValue();
                        break;
                }
                onStatusStringChange(value);
            }
        }
    }

    /**
     * The context is cast to Activity, so the control must be built with an Activity context. The
     * LED is yellow when status matches the active level (1 for high-active, 0 otherwise) and
     * white for any other value, 2 included.
     */
    public void onStatusImageChange(int status) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActor.isHighActive) {
                    mImageView.setImageResource(status == 1 ? R.drawable.status_led_yellow : R.drawable.status_led_white);
                } else {
                    mImageView.setImageResource(status == 0 ? R.drawable.status_led_yellow : R.drawable.status_led_white);
                }
            }
        });
    }

    /**
     * Also needs an Activity context. The string is final so that the posted Runnable can capture
     * it.
     */
    public void onStatusStringChange(final String status) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView.setText(status);
            }
        });
    }

}
