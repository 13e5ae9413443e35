/*
 * Shows one heating zone from a HeatActor and sends the user's changes back to it. The view
 * displays the zone's name, current and set temperature, a heating status LED and a segmented mode
 * selector. The actor constructor registers this view as a listener, inflates one of two layouts
 * and wires the widgets in fillLayout. ActorNotification then routes each event type to an
 * on...Changed method, which posts its update to the UI thread of the hosting Activity. Mode
 * buttons and the slider write through mActor.setMode and mActor.setCurrent. Temperatures are held
 * in Celsius and converted to Fahrenheit only for display.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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

public class VerticalHeatControl extends RelativeLayout implements ActorListener {
    SegmentRadioGroup mModeSegment;
    /**
     * False only while onModeChange checks or clears a button itself; the check listener then
     * skips setMode and resets the flag to true, so programmatic changes are not echoed back to
     * the actor.
     */
    Boolean isChangedByUser;
    TextView mName;
    TextView mCurrentLabel;
    TextView mBasisLabel;
    ImageView mHeatStatus;
    VerticalSeekBar mBasisTemperature;
    Boolean mSliderValSent;
    Boolean isCelsius;
    /**
     * Latest slider value in degrees Celsius; it is sent to the actor when the user lets go of the
     * slider.
     */
    float mSliderProgress;
    private HeatActor mActor;
    /**
     * lastMode caches the mode derived from the high and low mode notifications; lowPrioBit keeps
     * the last low value, which decides between mode 0 and 1 when the high value is 0.
     */
    private int lastMode = 0, lowPrioBit = 0;

    public VerticalHeatControl(Context context) {
        super(context);
    }

    public VerticalHeatControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalHeatControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The context must be an Activity, because the Celsius option is read through it and every
     * update is posted with runOnUiThread. A nonzero dpMode selects vertical_heat_view; otherwise
     * vertical_heat_bit_view is used.
     */
    public VerticalHeatControl(Context context, HeatActor actor) {
        super(context);
        this.isChangedByUser = true;
        this.mActor = actor;
        this.mActor.addListener(this);
        this.mActor.onZoneInit();
        mSliderValSent = false;
        isCelsius = IKnixOptions.getCelsiusActivated((Activity) context);
        LayoutInflater li = LayoutInflater.from(context);
        if (this.mActor.dpMode != 0) {
            li.inflate(R.layout.vertical_heat_view, this);
        } else {
            li.inflate(R.layout.vertical_heat_bit_view, this);
        }
        fillLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Declared in a layout, the control has no actor to lay out for and stays empty.
        if (this.mActor == null) return;
        LayoutInflater li = LayoutInflater.from(super.getContext());
        if (this.mActor.dpMode != 0) {
            li.inflate(R.layout.vertical_heat_view, this);
        } else {
            li.inflate(R.layout.vertical_heat_bit_view, this);
        }
        fillLayout();
    }

    private void fillLayout() {

        mModeSegment = (SegmentRadioGroup) findViewById(R.id.segment_heat_mode);
        // Maps the four button ids to modes 0 to 3; any other id, including -1 for a cleared
        // group, gives -1 and nothing is sent.
        mModeSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkID) {
                int mode = -1;
                if (checkID == R.id.button_one) {
                    mode = 0;
                } else if (checkID == R.id.button_two) {
                    mode = 1;
                } else if (checkID == R.id.button_three) {
                    mode = 2;
                } else if (checkID == R.id.button_four) {
                    mode = 3;
                }
                if (isChangedByUser && mode >= 0) {
                    mActor.setMode(mode);
                }
                isChangedByUser = true;
            }
        });
        // SegmentRadioGroup.setVisibility hides each button rather than the group itself, so the
        // buttons vanish when the actor has no mode data point at all.
        if (mActor.dpMode == 0 && mActor.dpModeH == 0 && mActor.dpModeL == 0) {
            mModeSegment.setVisibility(INVISIBLE);
        }

        mName = (TextView) findViewById(R.id.heat_name);
        mName.setText(mActor.name);

        mCurrentLabel = (TextView) findViewById(R.id.curr_temperature_value);
        mBasisLabel = (TextView) findViewById(R.id.set_temperature_value);

        mHeatStatus = (ImageView) findViewById(R.id.heat_status);
        // With no heating data point, the status image and its label are hidden but keep their
        // space.
        if (mActor.dpHeat == 0) {
            mHeatStatus.setVisibility(INVISIBLE);
            findViewById(R.id.lbl_heat_status).setVisibility(INVISIBLE);
        }

        mBasisTemperature = (VerticalSeekBar) findViewById(R.id.slider_temp);
        mBasisTemperature.setBackgroundColor(0XFF696969);
        mBasisTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress is in tenths of a degree, offset by 10 degrees
                mSliderProgress = (progress + 100) / (float) 10.0;
                if (fromUser == true) {
                    float sliderValue = mSliderProgress;
                    if (isCelsius == false) {
                        sliderValue = (1.8f * sliderValue) + 32;
                    }
                    mBasisLabel.setText(String.format("%.1f°", sliderValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Sends only the final Celsius value once the drag ends, so intermediate positions
            // never reach the actor.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                System.out.println("slider end");
                mActor.setCurrent(mSliderProgress);

            }
        });
    }

    public void setTemperature(TextView tv, String text) {
        tv.setText(text);
    }

    @Override
    public void ActorNotification(ActorValueChangedEvent avce ) {
        ServerObjectItem itm= avce.getData();
        String notifType=avce.getType();
        // The mode byte is shifted down by one: 1 checks the first button, and 0 becomes -1, which
        // clears the selection.
        if (notifType == "set_heatmode") {
            onModeChange((itm.getValues()[0] & 0xff)-1);
        }
        else if (notifType=="set_heatmodeh") {
            // A high value of 0 gives mode 1, or mode 0 when lowPrioBit is 1; any nonzero high
            // value forces mode 2. Example: after a low value of 1, a high value of 0 checks
            // button one.
            if ((itm.getValues()[0] & 0xff)==0) { lastMode =lowPrioBit!=1?1:0;} else {lastMode=2;}
            onModeChange(lastMode);

        }
        else if ( notifType=="set_heatmodel") {
            // A low notification changes the shown mode only while the high notification hasn't
            // set mode 2.
            lowPrioBit=itm.getValues()[0]&0xff;
            if (lastMode!=2) {
                lastMode = lowPrioBit!=1 ? 1 : 0;
                onModeChange(lastMode);}

        }
        else if ( notifType=="set_current") {
            onCurrentChanged(itm.getMiniFloatValue());

        }
        else if ( notifType=="set_basis") {
            onBasisChanged(itm.getMiniFloatValue());

        } else {
            // Every type not matched above is treated as the heating status byte.
            onStatusChanged( itm.getValues()[0] & 0xff);
        }


    }

    /**
     * Checks the button at value unless it is already checked, or clears the group for a negative
     * value. The temperature slider is enabled only in mode 0.
     */
    public void onModeChange(final int value) {
                ((Activity) this.getContext()).runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if (value >= 0) {
                            if (mModeSegment.isChecked(value) == false) {
                                isChangedByUser = false;
                                mModeSegment.setChecked(value);
                            }
                        } else {
                            isChangedByUser = false;
                            mModeSegment.clearCheck();
                        }

                        mBasisTemperature.setEnabled(value == 0 ? true : false);

                    }
                });
    }


    /**
     * Shows the measured temperature with its unit, using the Celsius choice read at construction.
     */
    public void onCurrentChanged(final float temperature){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float temp=temperature;
                if (!isCelsius) {
                    temp = (1.8f * temp) + 32;
                }
                mCurrentLabel.setText(String.format("%.1f°%s", temp, isCelsius?"C":"F"));

            }
        });
    }

    public void onBasisChanged(final float temperature){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float temp=temperature;
                if (!isCelsius) {
                    temp = (1.8f * temp) + 32;
                }
                mBasisLabel.setText(String.format("%.1f°%s", temp, isCelsius ? "C" : "F"));
                // Inverse of the slider mapping, taken from the Celsius value: 21.5 gives 215 -
                // 100 = 115. The cast truncates, so 21.55 also gives 115.
                mBasisTemperature.setProgress( (int)(temperature *10)-100);
                mSliderValSent = false;

            }
        });
    }

    public void onStatusChanged(final int status){
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Status 1 shows the red LED; any other value shows the blue one.
                mHeatStatus.setImageResource(status==1?R.drawable.status_led_red : R.drawable.status_led_blue );

            }
        });
    }
}
