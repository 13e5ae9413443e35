/*
 * Shows one heating zone bound to a HeatActor: the current and set temperature, a mode segment and
 * a heat status LED. User input from the mode segment, the slider release and the picker dialog
 * goes to the actor through setMode or setCurrent. Actor events come back through
 * ActorNotification, which dispatches by type to the on*Changed methods; each of those posts its
 * view update to the Activity's UI thread. Temperatures are kept in Celsius and converted to
 * Fahrenheit only for display and for the picker. The isChangedByUser flag keeps segment changes
 * made in code from being sent back to the actor.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.server.ServerObjectItem;

import java.util.Locale;

public class HeatControl extends RelativeLayout implements ActorListener {
    private HeatActor mActor;
    /**
     * Starts true and is set false just before code checks or clears a segment button, so the
     * listener skips setMode; the listener sets it back to true after each change.
     */
    Boolean isChangedByUser;
    TextView mCurrentLabel;
    TextView mBasisLabel;
    TextView mName;
    SeekBar mBasisTemperature;
    /**
     * Slider position in degrees Celsius, recomputed on every progress change and sent to the
     * actor when the drag ends.
     */
    float mSliderProgress;
    /**
     * Last values reported by the actor, in Celsius; changeControl redraws from them and the
     * picker starts from basisTemp.
     */
    float basisTemp, currTemp;
    Boolean mSliderValSent;
    ImageView mHeatStatus;
    SegmentRadioGroup mModeSegment;

    /**
     * isRTL is true when the first character of the default locale's display name is
     * right-to-left; every label then puts the unit before the number, for example "C°21.5".
     */
    Boolean isCelsius, isRTL;
    /**
     * lastMode is the segment index derived from the high and low mode bits; lowPrioBit is the
     * last low-bit byte received.
     */
    private int lastMode = 0;
    private int lowPrioBit = 0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Declared in a layout, the control has no actor to lay out for and stays empty.
        if (mActor == null) return;

        LayoutInflater li = LayoutInflater.from(super.getContext());
        // An actor with a mode datapoint gets heat_view; with dpMode 0 it gets heat_bit_view.
        if (mActor.dpMode != 0) {
            li.inflate(R.layout.heat_view, this);
        } else {
            li.inflate(R.layout.heat_bit_view, this);
        }
        fillLayout();
    }

    public HeatControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeatControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeatControl(Context context) {
        super(context);
    }

    /**
     * The Context is cast to Activity here and in every UI update, so it must be an Activity.
     */
    public HeatControl(Context context, HeatActor actor) {
        super(context);
        isChangedByUser = true;
        mActor = actor;
        mActor.addListener(this);
        mActor.onZoneInit();

        mSliderValSent = false;
        isCelsius = IKnixOptions.getCelsiusActivated((Activity) context);
        isRTL = (Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                Character.getDirectionality(Locale.getDefault().getDisplayName().charAt(0)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
        LayoutInflater li = LayoutInflater.from(context);
        if (actor.dpMode != 0) {
            li.inflate(R.layout.heat_view, this);
        } else {
            li.inflate(R.layout.heat_bit_view, this);
        }
        fillLayout();
    }

    private void fillLayout() {
        mModeSegment = (SegmentRadioGroup) findViewById(R.id.segment_heat_mode);
        mModeSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int radioID) {
                // Unmapped radio ids leave mode at -1, so nothing is sent, but the flag below is
                // still reset.
                int mode = -1;
                if (radioID == R.id.button_one) {mode = 0;}
                else if (radioID == R.id.button_two) {mode = 1;}
                else if (radioID == R.id.button_three) {mode = 2;}
                else if (radioID == R.id.button_four) {mode = 3;}
                if (isChangedByUser && mode >= 0) {
                    mActor.setMode(mode);
                }
                isChangedByUser = true;
            }
        });
        // The segment is hidden only when the actor has none of the three mode datapoints.
        if (mActor.dpMode == 0 && mActor.dpModeH == 0 && mActor.dpModeL == 0) {
            mModeSegment.setVisibility(View.INVISIBLE);
        }
        mName = (TextView)findViewById(R.id.heat_name);
        mName.setText(mActor.name);

        mCurrentLabel = (TextView)findViewById(R.id.curr_temperature_value);
        mBasisLabel = ((TextView)findViewById(R.id.set_temperature_value));
        mBasisLabel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                // The picker opens on touch-down; returning false leaves the event to the label's
                // own handling.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    showPickerDialog();
                }
                return false;
            }
        });
        mHeatStatus = (ImageView) findViewById(R.id.heat_status);
        // Without a heat datapoint, both the LED and its caption are hidden.
        if (mActor.dpHeat == 0) {
            mHeatStatus.setVisibility(View.INVISIBLE);
            findViewById(R.id.lbl_heat_status).setVisibility(View.INVISIBLE);
        }
        mBasisTemperature = (SeekBar)findViewById(R.id.slider_temp);
        mBasisTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider holds tenths of a degree Celsius offset by 15.0. Progress 0 is 15.0
                // °C and progress 65 is 21.5 °C. The label is rewritten only for user drags (fromUser);
                // programmatic updates come with text already set by onBasisChanged.
                mSliderProgress = ((float)(progress+150))/10;
                if (fromUser) {
                    float temp = isCelsius ? (mSliderProgress) : ((mSliderProgress) * 1.8f + 32);
                    if (isRTL) {
                        mBasisLabel.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
                    } else {
                        mBasisLabel.setText(String.format("%.1f°%s", temp, isCelsius ? "C" : "F"));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final position is sent, once per drag, not each intermediate step.
                mActor.setCurrent(mSliderProgress);
            }
        });
        mBasisTemperature.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Keeps parent views from taking over the gesture while the slider is being
                    // dragged.
                    requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

    }

    public void setTemperature(TextView tv, String text) {
        tv.setText(text);
    }

    /**
     * Re-reads the unit option and redraws both labels from the cached Celsius values. For
     * example, currTemp 20.0 shows as 68.0°F when Fahrenheit is chosen. The slider itself is not
     * moved.
     */
    public void changeControl(){

        isCelsius = IKnixOptions.getCelsiusActivated((Activity) super.getContext());
        float temp = isCelsius ? (currTemp) : ((currTemp) * 1.8f + 32);
        if (isRTL) {
            mCurrentLabel.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
        } else {
            mCurrentLabel.setText(String.format("%.1f°%s", temp, isCelsius ? "C" : "F"));
        }
        temp = isCelsius ? (basisTemp) : ((basisTemp) * 1.8f + 32);
        if (isRTL) {
            mBasisLabel.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
        } else {
            mBasisLabel.setText(String.format("%.1f°%s", temp, isCelsius ? "C" : "F"));
        }
    }

    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
        ServerObjectItem itm = avce.getData();
        String notifType = avce.getType();
        // The raw byte minus one is the segment index: 1 selects button one (index 0), and 0 gives
        // -1, which clears the selection.
        if(notifType == "set_heatmode") {
            onModeChange((itm.getValues()[0]&255) - 1);
        } else if (notifType == "set_heatmodeh") {
            // A nonzero high bit selects index 2. Otherwise the low bit decides: lowPrioBit 1
            // gives index 0, any other value gives index 1.
            if ((itm.getValues()[0]&255) == 0) {
                lastMode = lowPrioBit != 1 ? 1 : 0;
            } else {
                lastMode = 2;
            }
            onModeChange(lastMode);
        } else if  (notifType == "set_heatmodel") {
            // The low bit is stored in every case, but it changes the segment only while the
            // high-bit mode (index 2) is not active.
            lowPrioBit = itm.getValues()[0]&255;
            if (lastMode != 2) {
                lastMode = lowPrioBit != 1 ? 1 : 0;
                onModeChange(lastMode);
            }
        } else if (notifType == "set_current") {
            currTemp = itm.getMiniFloatValue();
            onCurrentChanged(itm.getMiniFloatValue());
        } else if (notifType == "set_basis") {
            basisTemp = itm.getMiniFloatValue();
            onBasisChanged(itm.getMiniFloatValue());
        }else {
            // Any other event type is treated as the heat status byte.
            onStatusChanged(itm.getValues()[0]&255);
        }
    }

    /**
     * Moves the segment to the given index on the UI thread, or clears it for a negative index.
     * The slider and set-temperature label are enabled only for index 0. The flag is lowered only
     * when a check actually changes, so re-selecting the current button leaves it true.
     */
    public void onModeChange(final int value){

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (value >= 0) {
                    if (!mModeSegment.isChecked(value)){
                        isChangedByUser = false;
                        mModeSegment.setChecked(value);
                    }
                } else {
                    isChangedByUser = false;
                    mModeSegment.clearCheck();
                }

                mBasisTemperature.setEnabled(value == 0);
                mBasisLabel.setEnabled(value == 0);
            }
        });
    }

    public void onCurrentChanged(final float temperature){

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float temp = isCelsius ? (temperature) : ((temperature) * 1.8f + 32);
                if (isRTL) {
                    mCurrentLabel.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
                } else {
                    mCurrentLabel.setText(String.format("%.1f°%s", temp, isCelsius ? "C" : "F"));
                }
            }
        });
    }

    public void onBasisChanged(final float temperature){

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float temp = isCelsius ? (temperature) : ((temperature) * 1.8f + 32);
                if (isRTL) {
                    mBasisLabel.setText(String.format("%s°%.1f", isCelsius ? "C" : "F", temp));
                } else {
                    mBasisLabel.setText(String.format("%.1f°%s", temp, isCelsius ? "C" : "F"));
                }
                // This is the inverse of the slider mapping: 21.5 °C gives 215 - 150 = 65. Because
                // the call is not from the user, the label text set above is kept.
                mBasisTemperature.setProgress( (int)(temperature * 10) - 150);
                mSliderValSent = false;
            }
        });
    }

    public void onStatusChanged(final int status) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status 1 shows the red LED; every other value shows blue.
                mHeatStatus.setImageResource(status == 1 ? R.drawable.status_led_red : R.drawable.status_led_blue);
            }
        });
    }

    /**
     * Offers the stored set temperature in the current unit. Math.round(val*10) turns it into
     * integer tenths, split into whole degrees and tenth digit: 21.5 gives 215, then 21 and 5. The
     * picker range is 14–29 in Celsius or 59–86 in Fahrenheit.
     */
    public void showPickerDialog    () {

        float val;
        if (isCelsius) {
            val = basisTemp;
        } else {
            val = basisTemp*9 / 5 + 32;
        }
        final DoubleNumberPicker np = new DoubleNumberPicker(super.getContext(),
                Math.round(val * 10) / 10, Math.round(val * 10) % 10,
                isCelsius ? 14 : 59, isCelsius ? 29 : 86);

        AlertDialog.Builder alert = new AlertDialog.Builder(super.getContext());

        alert.setTitle(R.string.lbl_temperature);

        alert.setView(np).setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                float newVal = np.getValue();
                if (!isCelsius) {
                    // Converts back to Celsius and caps the result at 30 before sending. For
                    // example, 86 °F gives 30 °C.
                    newVal = (newVal - 32) * 5 / 9;
                }
                if (newVal > 30){
                    newVal = 30;
                }
                mActor.setCurrent(newVal);
            }
        }).setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create();
        alert.show();
    }
}
