/*
 * Shows one light actor as a row of on and off buttons, a 0 to 255 seek bar with a percent
 * indicator, and a color button that opens a ColorWheelDialog. User actions leave through
 * switchOn, switchOff, dimmToValue and sendColor on the LightActor. Value events come back through
 * ActorNotification, whose on...Changed methods update the views on the UI thread. The slider and
 * color modes are fixed in the constructor from the actor's settings and decide how buttons,
 * slider and events behave. The flags sliderBusy and wheelBusy hold back incoming updates or
 * outgoing sends while the user drags. The fields color and savedColor carry the current color and
 * the last full-brightness color between both directions.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.server.ServerObjectItem;

import java.util.Date;
import java.util.Locale;

public class HorizontalLightControl extends RelativeLayout implements ActorListener, ColorWheelDialog.OnColorChangedListener {

    SeekBar mSlider;
    Button mButtonUp;
    Button mButtonDown;
    Button mButtonColor;
    /**
     * Clamped to 0..255 by onProgressChanged, which runs for programmatic setProgress calls as
     * well as user drags. So it tracks the thumb even when the code moves it.
     */
    int mSliderValue;
    TextView mIndicator;
	
	private LightActor mActor;

    /**
     * In switch mode this holds the known state, 0 for off and 255 for on. The progress listener
     * only reacts when it is exactly one of those two values.
     */
    int lastValue = 0;

    /**
     * Bit mask of color channels reported so far: 1 red, 2 green, 4 blue. When it first reaches 7
     * it is set to 8, and OR-ing further bits into 8 gives 9, 10, 12 or 15, never 7 again. So
     * saveColor runs only once from events.
     */
    int initColor = 0;
    /**
     * Current ARGB color as last sent or reported; Color.BLACK doubles as the off state in SCTNone
     * mode.
     */
    int color = Color.BLACK;
    /**
     * Full-brightness version of the last color, restored by the up button and by slider moves
     * that start from black.
     */
    int savedColor = Color.WHITE;
    boolean bContinuous = false;
    boolean bPermanent = false;
    boolean bLeft = false;
    /**
     * Timestamps of the last throttled sends: color wheel sends at least 350 ms apart, continuous
     * slider sends more than 250 ms apart.
     */
    Date lastSendColor = new Date();
    Date lastSendSlider = new Date();
    /**
     * True from touch-down on the slider until 120 ms after release; while set, incoming slider
     * and color events leave the views alone.
     */
    boolean sliderBusy;
    /**
     * True while the color wheel dialog is open, so colorChanged only sends in continuous mode,
     * and then throttled.
     */
    boolean wheelBusy;

    enum SliderControlType {
        SCTDimmer(2),
        SCTSwitch(1),
        SCTNone(0);

        private int code;

        SliderControlType(int c) {
            code = c;
        }

        public int getSliderControlType() {
            return code;
        }

        /**
         * Maps 2 to SCTNone, 1 to SCTSwitch and any other value to SCTDimmer. The result does not
         * follow the constants' own codes, so callers must pass the actor's raw control type.
         */
        public static SliderControlType getEnum(int c){
            return c==2?SCTNone:(c==1?SCTSwitch:SCTDimmer);
        }
    }

    enum ColorControlType {
        CCTCombine(2),
        CCTColor(1),
        CCTNone(0);

        private int code;

        ColorControlType(int c) {
            code = c;
        }

        public int getColorControlType() {
            return code;
        }

        /**
         * Maps 0 to CCTNone, 1 to CCTColor and any other value to CCTCombine, matching the
         * constants' codes.
         */
        public static ColorControlType getEnum(int c){
            return c==0?CCTNone:(c==1?CCTColor:CCTCombine);
        }
    }

    SliderControlType scType;
    ColorControlType ccType;
    ColorWheelDialog mColorDialog;

    /**
     * Leaves mActor null and inflates no layout; only the LightActor constructor wires up the
     * view.
     */
    public HorizontalLightControl(Context context) {
        super(context);

    }

    public HorizontalLightControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalLightControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The context is cast to Activity here and in every UI-thread hop below, so it must be an
     * Activity.
     */
    public HorizontalLightControl(Context context, LightActor actor) {
        super(context);
		mActor = actor;
		mActor.addListener(this);
		mActor.onZoneInit();
        sliderBusy = false;
        wheelBusy = false;
        bContinuous = IKnixOptions.getLightSlideContinuous((Activity) context);
        bLeft = IKnixOptions.getLightIndicatorLeft((Activity)context);
        bPermanent = IKnixOptions.getIndicatorPermanent((Activity)context);

        // A dimmer actor without a slider is treated as a plain switch, so the seek bar then snaps
        // between 0 and 255.
        scType = SliderControlType.getEnum(mActor.controlType);
        if (scType == SliderControlType.SCTDimmer && !mActor.slider){
            scType = SliderControlType.SCTSwitch;
        }
        ccType = ColorControlType.CCTNone;
        // With both the blue and green datapoints at 0, the actor takes one combined color write
        // (CCTCombine). Otherwise red, green and blue are written separately (CCTColor).
        if( mActor.color ) {
            ccType = ColorControlType.getEnum(mActor.dpBlue==0 && mActor.dpGreen==0 ? 2 : 1);
        }

        LayoutInflater li;
        li = LayoutInflater.from(context);
		li.inflate(R.layout.horizontal_light_view, this);
        // Must run after scType, ccType, bLeft and bPermanent are set, because fillLayout reads
        // them to choose listeners and visibility.
        fillLayout();
        mColorDialog = null;
	}

    private void fillLayout() {
        mButtonUp = (Button)findViewById(R.id.top_btn);
        mButtonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In SCTNone mode there is no separate switch, so on means resending the saved
                // full-brightness color.
                if (scType == SliderControlType.SCTNone) {
                    colorButtons(true);
                    color = savedColor;
                    sendColor(color);
                }
                else
                    mActor.switchOn();
            }
        });
        mButtonDown=(Button)findViewById(R.id.down_btn);
        mButtonDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off in SCTNone mode is sending black, which sendColor writes as zero on every
                // channel.
                if (scType == SliderControlType.SCTNone) {
                    colorButtons(false);
                    color = Color.BLACK;
                    sendColor(color);
                }
                else
                    mActor.switchOff();
            }
        });
        TextView name = (TextView)findViewById(R.id.light_name);
        name.setText(mActor.name);
        mSlider = (SeekBar)findViewById(R.id.slider);
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                mSliderValue = progress<0?0:(progress>255?255:progress);
                if (scType == SliderControlType.SCTSwitch) {
                    if (fromUser) {
                        // Off state: a drag past 127 switches on and pins the value to 255,
                        // anything lower stays 0. lastValue gets the raw progress, for example
                        // 200, so neither branch matches again until switched resets it to 0 or
                        // 255.
                        if (lastValue == 0) {
                            if (progress > 127) {
                                mActor.switchOn();
                                lastValue = progress;
                                mSliderValue = 255;
                            }
                            else
                                mSliderValue = 0;
                        }
                        else if( lastValue==255) {
                            // On state: a drag below 128 switches off, otherwise the value stays
                            // pinned at 255.
                            if (progress < 128) {
                                mActor.switchOff();
                                mSliderValue = 0;
                                lastValue = progress;
                            }
                            else
                                mSliderValue = 255;
                        }
                    }
                }
                else if( fromUser ){
                    // Without continuous mode, dimmer values go out only on touch release. In
                    // continuous mode they go out while dragging, at most one send per 250 ms.
                    if( bContinuous ) {
                        Date now = new Date();
                        if (now.getTime() - lastSendSlider.getTime() > 250) {
                            lastSendSlider = now;
                            // Brightness is applied as the HSV value of the current color.
                            // Example: slider 128 gives V = 128/255 ≈ 0.50 with hue and saturation
                            // kept.
                            if (scType == SliderControlType.SCTNone) {
                                if (color == Color.BLACK)
                                    color = savedColor;
                                float[] hsv = new float[3];
                                Color.colorToHSV(color, hsv);
                                hsv[2] = (float) mSliderValue / 255;
                                sendColor(Color.HSVToColor(255, hsv));
                                changeSliderColor(Color.HSVToColor(255, hsv));
                            } else
                                mActor.dimmToValue(mSliderValue);
                        }
                    }
                    updateIndicator();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Blocks incoming slider and color events so the thumb does not jump under the
                // user's finger.
                sliderBusy = true;
                if( scType!=SliderControlType.SCTSwitch)
                    mIndicator.setVisibility(VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Always sends the final value on release, including when continuous sends were
                // throttled away.
                if( scType==SliderControlType.SCTDimmer )
                    mActor.dimmToValue(mSliderValue);
                if( scType==SliderControlType.SCTNone ) {
                    if (color == Color.BLACK)
                        color = savedColor;
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    hsv[2] = (float) mSliderValue / 255;
                    sendColor(Color.HSVToColor(255, hsv));
                    changeSliderColor(Color.HSVToColor(255, hsv));
                    colorButtons(mSliderValue>0);
                }
                // Snaps the thumb to the pinned 0 or 255 chosen during the drag.
                if( scType==SliderControlType.SCTSwitch )
                    mSlider.setProgress(mSliderValue);
                if( !bPermanent )
                    mIndicator.setVisibility(INVISIBLE);
                // sliderBusy stays set for 120 ms after release, so events arriving in that window
                // do not move the thumb.
                mIndicator.postDelayed(new Runnable() {
                    public void run() {
                        sliderBusy = false;
                    }
                }, 120);
            }
        });

        // Indicator on the left puts the color button on the right, and the reverse; the unused
        // pair is hidden.
        if( bLeft ){
            mButtonColor = (Button)findViewById(R.id.color_btn_right);
            mIndicator = (TextView)findViewById(R.id.indicator_left);
            findViewById(R.id.indicator_right).setVisibility(INVISIBLE);
            findViewById(R.id.color_btn_left).setVisibility(INVISIBLE);
        }
        else{
            mButtonColor = (Button)findViewById(R.id.color_btn_left);
            mIndicator = (TextView)findViewById(R.id.indicator_right);
            findViewById(R.id.indicator_left).setVisibility(INVISIBLE);
            findViewById(R.id.color_btn_right).setVisibility(INVISIBLE);
        }

        // Switch mode never shows a percentage, and without the permanent option it is shown only
        // during drags.
        if( scType == SliderControlType.SCTSwitch || !bPermanent )
            mIndicator.setVisibility(INVISIBLE);

        if( !mActor.color )
            mButtonColor.setVisibility(INVISIBLE);

        mButtonColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorWheel();
            }
        });
    }

    /**
     * Replaces the progress layer with a ClipDrawable filled with the given color, clipped from
     * the left by the progress level.
     */
    private void changeSliderColor(int newColor) {
        int oldSliderVal = mSlider.getProgress();
        // Create a new ShapeDrawable in which to put the color progress
        LayerDrawable layer = (LayerDrawable) mSlider
                .getProgressDrawable();
        ShapeDrawable shape = new ShapeDrawable();
        // Black would be invisible on the bar, so it is drawn as white.
        shape.getPaint().setColor(newColor==Color.BLACK?Color.WHITE:newColor);

        // Put the ShapeDrawable into a ClipDrawable
        ClipDrawable clip = new ClipDrawable(shape, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);

        layer.setDrawableByLayerId(android.R.id.progress, clip);
        mSlider.setProgressDrawable(layer);
        // Reset the progress so the new drawable is redrawn
        mSlider.setProgress(0);
        mSlider.setProgress(oldSliderVal);
    }

    /**
     * Re-reads the display options and re-picks the indicator and color button for the chosen
     * side; the color button picked opens the color wheel.
     */
    public void changeControl(){
        bContinuous = IKnixOptions.getLightSlideContinuous((Activity) super.getContext());
        bLeft = IKnixOptions.getLightIndicatorLeft((Activity)super.getContext());
        bPermanent = IKnixOptions.getIndicatorPermanent((Activity)super.getContext());

        if( bLeft ){
            mButtonColor = (Button)findViewById(R.id.color_btn_right);
            mIndicator = (TextView)findViewById(R.id.indicator_left);
            if( mActor.color ) {
                mButtonColor.setVisibility(VISIBLE);
                findViewById(R.id.color_btn_left).setVisibility(INVISIBLE);
            }
        }
        else{
            mButtonColor = (Button)findViewById(R.id.color_btn_left);
            mIndicator = (TextView)findViewById(R.id.indicator_right);
            if( mActor.color ) {
                mButtonColor.setVisibility(VISIBLE);
                findViewById(R.id.color_btn_right).setVisibility(INVISIBLE);
            }
        }
        mButtonColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorWheel();
            }
        });

        // Made visible first so that switching to permanent mode shows it again after an earlier
        // hide.
        mIndicator.setVisibility(VISIBLE);
        if( scType == SliderControlType.SCTSwitch || !bPermanent )
            mIndicator.setVisibility(INVISIBLE);
    }

    private void updateIndicator(){
        boolean isRTL=false;
        // Direction is judged only from the first character of the default locale's display name.
        String myString=Locale.getDefault().getDisplayName();
        if((Character.getDirectionality(myString.charAt(0))== Character.DIRECTIONALITY_RIGHT_TO_LEFT) ||
                (Character.getDirectionality(myString.charAt(0))==
                        Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)) {
            isRTL=true;
        }

        // Integer percent of 255. Example: 128 gives 128*100/255 = 50.
        String myText = String.format("%d", mSliderValue*100/255);
        if( isRTL)
            myText = "% " + myText;
        else
            myText += " %";
        mIndicator.setText(myText);
        int leftS = mSlider.getLeft();
        int rightS = mSlider.getRight();
        int width = mIndicator.getWidth();
        // Places the indicator at the thumb's share of the bar width. Example: bar from 40 to 550
        // and value 128 gives len 510*128/255 = 256 and pos 296. A left indicator ends at pos; a
        // right one starts there.
        int len = (rightS-leftS)*mSliderValue/255;
        int pos = leftS + len;
        mIndicator.setLeft(bLeft?pos-width:pos);
        mIndicator.setRight(bLeft?pos:pos+width);
    }

    private void showColorWheel(){
        wheelBusy = true;
        // Black is shown as white so the wheel opens on a visible color.
        mColorDialog = new ColorWheelDialog(getContext(), this, color==Color.BLACK?Color.WHITE:color);
        mColorDialog.show();
    }

    private void colorButtons(Boolean isOn){
        mButtonDown.setSelected(!isOn);
        mButtonUp.setSelected(isOn);
    }

    private void sendColor(int value) {
        System.out.printf("SendColor: %x   %x   %x\n", value, color, savedColor);
        color = value;
        // Splits the ARGB value into bytes. Example: 0xFF3366CC gives red 51, green 102, blue 204;
        // alpha is dropped. In CCTNone mode only color is updated.
        if( ccType == ColorControlType.CCTColor ){
            mActor.setRedToValue((value >> 16) & 0xFF);
            mActor.setGreenToValue((value >> 8) & 0xFF);
            mActor.setBlueToValue(value & 0xFF);
        }
        else if( ccType == ColorControlType.CCTCombine){
            // A combined write can reset brightness, so a non-zero dimmer level is sent again
            // after it.
            mActor.setColor((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
            if( scType == SliderControlType.SCTDimmer && mSliderValue != 0 )
                mActor.dimmToValue(mSliderValue);
        }
    }

    private void saveColor() {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        // Scales each channel so the largest becomes 255. Example: (51, 102, 204) has br 204 and
        // gives (63, 127, 255). Black is checked first and maps to white.
        int br = Math.max(r, Math.max(g,b));
        if( color == Color.BLACK )
            savedColor = Color.WHITE;
        else
            savedColor = Color.argb(255,255*r/br, 255*g/br, 255*b/br);
        System.out.printf("SaveColor: %x\n", savedColor);
        // In SCTNone mode the slider shows the brightest channel, and the buttons show on unless
        // it is zero.
        if( scType == SliderControlType.SCTNone ) {
            mSlider.setProgress(br);
            if( bPermanent )
                updateIndicator();
            colorButtons(br != 0);
        }
    }

    private void changeBrightness() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // HSV value times 255 equals the largest RGB channel, so the slider reads the color's
        // brightness.
        mSlider.setProgress((int) (hsv[2]*255));
        switched(hsv[2] != 0);
        if( bPermanent )
            updateIndicator();
    }

    private void switched(Boolean isOn) {
        colorButtons(isOn);
        if( isOn ){
            // Only switch mode moves the slider here; other modes get their slider position from
            // value events.
            if( scType == SliderControlType.SCTSwitch ) {
                mSlider.setProgress(255);
                lastValue = 255;
            }
        }
        else{
            if( scType == SliderControlType.SCTSwitch ) {
                mSlider.setProgress(0);
                lastValue = 0;
            }
        }
    }

    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
        ServerObjectItem itm = avce.getData();
        String notifType = avce.getType();

        // Bytes are signed in Java, so each value is masked with 0xFF to get 0..255; byte -1
        // becomes 255.
        byte[] werte = itm.getValues();

        // Event types are compared with ==, which matches only the same String instance.
        if (notifType == "set_value") {
            if (werte.length != 0) {
                onSliderChanged(werte[0] & 0xFF);
            }
        }
        else if (notifType == "set_red") {
            if (werte.length != 0) {
                if( ccType == ColorControlType.CCTColor )
                    onRedChanged(werte[0] & 0xFF);
                else if( ccType == ColorControlType.CCTCombine) {
                    // In combined mode a red event carries red, green and blue in its first three
                    // bytes.
                    onRedChanged(werte[0] & 0xFF);
                    onGreenChanged(werte[1] & 0xFF);
                    onBlueChanged(werte[2] & 0xFF);
                }
            }
        }
        else if (notifType == "set_green") {
            if (werte.length != 0) {
                onGreenChanged(werte[0] & 0xFF);
            }
        }
        else if (notifType == "set_blue")
        {
            if (werte.length != 0) {
                onBlueChanged(werte[0] & 0xFF);
            }
        }
        else if (notifType == "switch_on")
        {
            onSwitchedOn();
        }
        else if (notifType == "switch_off")
        {
            onSwitchedOff();
        }
    }

    /**
     * Both switch handlers post to the UI thread, so the views change only there, whatever thread
     * delivered the event.
     */
    public void onSwitchedOn() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switched(true);
            }
        });
    }

    public void onSwitchedOff() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switched(false);
            }
        });
    }

    public void onSliderChanged(final int value) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dropped entirely while the user drags; it does not set a value to apply later.
                if( !sliderBusy ) {
                    mSlider.setProgress(value);
                    // In combined mode the bar is tinted with the current color at the reported
                    // brightness.
                    if( ccType == ColorControlType.CCTCombine ) {
                        float[] hsv = new float[3];
                        Color.colorToHSV(color, hsv);
                        hsv[2] = (float) mSlider.getProgress() / 255;
                        changeSliderColor(Color.HSVToColor(255, hsv));
                    }
                    updateIndicator();
                    switched(value != 0);
                }
            }
        });
    }

    public void onRedChanged(final int value) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The channel bit is recorded even while sliderBusy, but the one-time saveColor
                // check only runs when not busy.
                initColor |= 1;
                if( !sliderBusy ) {
                    // Clears the red byte and adds the new one. Example: 0xFF112233 with 0xAA
                    // gives 0xFFAA2233; green and blue follow the same pattern.
                    color = (color & 0xFF00FFFF) + (value << 16);
                    changeSliderColor(color);
                    if( scType == SliderControlType.SCTNone )
                        changeBrightness();
                    if (mColorDialog!=null)
                        mColorDialog.setColor(color);
                    // The first time all three channels are known, the full-brightness color is
                    // stored for the up button.
                    if (initColor==7) {
                        initColor=8;
                        saveColor();
                    }
                }
            }
        });
    }

    public void onGreenChanged(final int value) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initColor |= 2;
                if( !sliderBusy ) {
                    color = (color & 0xFFFF00FF) + (value << 8);
                    changeSliderColor(color);
                    if (scType == SliderControlType.SCTNone)
                        changeBrightness();
                    if (mColorDialog != null)
                        mColorDialog.setColor(color);
                    if (initColor == 7) {
                        initColor = 8;
                        saveColor();
                    }
                }
            }
        });
    }

    public void onBlueChanged(final int value) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initColor |= 4;
                if( !sliderBusy ) {
                    color = (color & 0xFFFFFF00) + value;
                    if (scType == SliderControlType.SCTNone)
                        changeBrightness();
                    changeSliderColor(color);
                    if (mColorDialog!=null)
                        mColorDialog.setColor(color);
                    if (initColor==7) {
                        initColor=8;
                        saveColor();
                    }
                }
            }
        });
    }

    @Override
    public void colorChanged(int value) {
        color = value;
        // Outside a drag and with the wheel closed, every change is sent. While the wheel is open,
        // continuous mode sends at most every 350 ms, and non-continuous mode waits for
        // colorFinishedTouch.
        if( !sliderBusy && !wheelBusy )
            sendColor(color);
        else if( bContinuous ) {
            Date now = new Date();
            long Diff = now.getTime() - lastSendColor.getTime();
            if( now.getTime() - lastSendColor.getTime() >= 350 ) {
                System.out.printf("sendColor: %d\n", Diff);
                lastSendColor = now;
                sendColor(color);
            }
        }
    }

    @Override
    public void colorFinishedTouch( int value ) {
        // Sends unconditionally, so the color at touch release always reaches the actor, even if
        // the throttle skipped it.
        color = value;
        sendColor(color);
    }

    @Override
    public void colorFinished() {
        // Needs the dialog opened by showColorWheel, since mColorDialog is used without a null
        // check.
        mColorDialog.dismiss();
        mColorDialog = null;
        wheelBusy = false;
        // Stores the chosen color at full brightness, so the up button restores it later.
        saveColor();
    }

}
