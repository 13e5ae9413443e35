/*
 * Shows one blind as up/down buttons plus a 0–255 slider, bound to a BlindActor. A short click
 * sends switchOnShort or switchOffShort, and a long click sends switchOn or switchOff. The
 * slider's role is fixed once at construction from the actor's position datapoints. In
 * BCTPosition, releasing the slider sends the position. In BCTNone, the slider becomes a thumbless
 * two-state switch. In BCTBit, a drag sends nothing. "set_value" events from the actor move the
 * slider on the Activity's UI thread.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.BlindActor;
import de.quaribex.iknixlib.server.ServerObjectItem;

public class HorizontalBlindControl extends RelativeLayout implements ActorListener {
    private BlindActor mActor;
    Button mButtonUp, mButtonDown;
    SeekBar mSlider;
    /**
     * The end the BCTNone slider is pinned to, either 0 or 255; it starts at 0.
     */
    int lastValue = 0;
    /**
     * Last slider progress, clamped to 0–255; sent by dimmToValue on release.
     */
    int mSliderValue;
    BlindControlType bcType;


    public HorizontalBlindControl(Context context) {
        super(context);
    }

    public HorizontalBlindControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalBlindControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalBlindControl(Context context, BlindActor actor) {
        super(context);
        mActor = actor;
        mActor.addListener(this);
        mActor.onZoneInit();
        // Both dpPos and dpPosRet positive gives BCTPosition; only dpPosRet gives BCTBit;
        // otherwise BCTNone.
        bcType = (mActor.dpPos > 0 && mActor.dpPosRet > 0) ? BlindControlType.BCTPosition : (mActor.dpPosRet > 0 ? BlindControlType.BCTBit : BlindControlType.BCTNone);

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.horizontal_blind_view, this);
        fillLayout();
    }

    private void fillLayout() {
        mButtonUp = (Button)findViewById(R.id.up_btn);
        // buttonNameDef must parse as an integer, or parseInt throws. Values 0–2 pick a label
        // pair; any other number keeps the layout's text.
        switch (Integer.parseInt(mActor.buttonNameDef)) {
            case 0:
                mButtonUp.setText(R.string.lbl_up_0);
                break;
            case 1:
                mButtonUp.setText(R.string.lbl_up_1);
                break;
            case 2:
                mButtonUp.setText(R.string.lbl_up_2);
                break;
            default:
                break;
        }
        mButtonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActor.switchOnShort();
            }
        });
        mButtonUp.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning the actor's result decides whether the long press counts as handled;
                // if it returns false, Android also delivers a click on release.
                return mActor.switchOn();
            }
        });
        mButtonDown = (Button)findViewById(R.id.down_btn);
        switch (Integer.parseInt(mActor.buttonNameDef)) {
            case 0:
                mButtonDown.setText(R.string.lbl_down_0);
                break;
            case 1:
                mButtonDown.setText(R.string.lbl_down_1);
                break;
            case 2:
                mButtonDown.setText(R.string.lbl_down_2);
                break;
            default:
                break;
        }
        mButtonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActor.switchOffShort();
            }
        });
        mButtonDown.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mActor.switchOff();
            }
        });

        TextView name = (TextView)findViewById(R.id.light_name);
        name.setText(mActor.name);

        mSlider = (SeekBar)findViewById(R.id.slider);
        mSlider.setBackgroundColor(0xFF696969);
        if (bcType == BlindControlType.BCTNone) {
            // A fully transparent thumb hides the handle in the two-state BCTNone mode.
            mSlider.setThumb(new ColorDrawable(0x00FFFFFF));
        }
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSliderValue = progress < 0 ? 0 : (progress > 255 ? 255 : progress);
                if (fromUser && bcType == BlindControlType.BCTNone) {
                    // In BCTNone the slider snaps to an end. Crossing above 128 from 0 sends
                    // switchOff and pins it at 255; falling to 128 or below from 255 sends
                    // switchOn and pins it at 0. Nested setProgress calls arrive with fromUser false, so
                    // they do not re-trigger this.
                    if (lastValue == 0) {
                        if (progress > 128) {
                            mActor.switchOff();
                            mSlider.setProgress(255);
                            lastValue = 255;
                        } else {
                            mSlider.setProgress(0);
                        }
                    } else if (lastValue == 255) {
                        if (progress <= 128) {
                            mActor.switchOn();
                            mSlider.setProgress(0);
                            lastValue = 0;
                        } else {
                            mSlider.setProgress(255);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only BCTPosition sends the released position.
                if (bcType == BlindControlType.BCTPosition) {
                    mActor.dimmToValue(mSliderValue);
                }
            }
        });
    }

    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
        ServerObjectItem itm = avce.getData();
        String notifType = avce.getType();
        if (notifType == "set_value") {
            // Only the low byte of the first value is used as the slider position.
            onSliderChanged(itm.getValues()[0]&255);
        }
    }
    public void onSliderChanged(final int value){

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setProgress here is not from the user, so the BCTNone snapping is skipped and
                // lastValue is not updated by actor reports.
                mSlider.setProgress(value);
            }
        });
    }

    enum BlindControlType {
        BCTNone,
        BCTBit,
        BCTPosition;
    }
}
