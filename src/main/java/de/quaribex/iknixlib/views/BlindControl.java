/*
 * Binds a blind actor to up and down buttons, a name label and a vertical slider. The actor-taking
 * constructor registers as listener, starts the actor's zone init, picks a mode from the actor's
 * dpPos and dpPosRet, inflates the layout, and then fillLayout looks up and wires the widgets.
 * Clicks send short commands and long clicks send full ones. The slider either sends a position
 * when released or behaves as a two-state switch, depending on the mode. "set_value" notifications
 * move the slider on the UI thread.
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

public class BlindControl extends RelativeLayout implements ActorListener {

    /**
     * Set only by the actor-taking constructor, before fillLayout reads it.
     */
    BlindControlType bcType;
    Button mButtonUp;
    Button mButtonDown;
    VerticalSeekBar mSlider;
    /**
     * Last progress clamped to 0..255; it is sent on release in position mode.
     */
    int mSliderValue;
    /**
     * Records which end the slider rests at when it acts as a switch in BCTNone mode; it starts at
     * the 0 end.
     */
    int lastValue = 0;
    private BlindActor mActor;

    public BlindControl(Context context) {
        super(context);
    }

    public BlindControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlindControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public BlindControl(Context context, BlindActor actor) {
        super(context);
        mActor = actor;
        mActor.addListener(this);
        mActor.onZoneInit();
        // Both data points positive gives BCTPosition, only dpPosRet positive gives BCTBit, and
        // anything else gives BCTNone: dpPos 0 with dpPosRet 5 gives BCTBit. Zero or negative
        // counts as absent.
        bcType = mActor.dpPos > 0 && mActor.dpPosRet > 0 ? BlindControlType.BCTPosition : mActor.dpPosRet > 0 ? BlindControlType.BCTBit : BlindControlType.BCTNone;

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.vertical_blind_view, this);
        fillLayout();
    }

    private void fillLayout() {

        mButtonUp = (Button) findViewById(R.id.top_btn);
        // buttonNameDef must be a decimal string. 0, 1 and 2 pick a label pair, other numbers keep
        // the layout's text, and a non-numeric value makes parseInt throw NumberFormatException
        // out of the constructor.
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
        mButtonUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActor.switchOnShort();

            }
        });
        // The return value tells the framework whether the long click was consumed. If switchOn
        // returns false, the plain click also fires when the finger lifts.
        mButtonUp.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return mActor.switchOn();
            }
        });

        mButtonDown = (Button) findViewById(R.id.down_btn);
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
        mButtonDown.setOnClickListener(new OnClickListener() {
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

        TextView name = (TextView) findViewById(R.id.light_name);
        name.setText(mActor.name);

        mSlider = (VerticalSeekBar) findViewById(R.id.slider);
        mSlider.setOrientation(true);
        if (bcType == BlindControlType.BCTNone) {
            // In BCTNone mode the thumb is replaced by a fully transparent drawable, so it is not
            // visible.
            mSlider.setThumb(new ColorDrawable(0x00FFFFFF));
        }
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mSliderValue = progress < 0 ? 0 : progress > 255 ? 255 : progress;

                // In BCTNone mode the slider snaps to an end. From rest at 0, a drag to 200 calls
                // switchOff, snaps to 255 and records 255, while a drag to 100 snaps back to 0
                // without a command. From 255, moving to 128 or lower calls switchOn and snaps to
                // 0. The setProgress calls come back here with fromUser false, so they don't loop.
                if (fromUser && bcType == BlindControlType.BCTNone) {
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
                // Sending the position only on release gives one command per drag. BCTBit never
                // sends from the slider.
                if (bcType == BlindControlType.BCTPosition) {
                    mActor.dimmToValue(mSliderValue);
                }
            }
        });
    }

    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
        ServerObjectItem itm = avce.getData();
        if (avce.getType() == "set_value") {
            onSliderChanged(itm.getValues()[0] & 0xff);
        }
    }

    enum BlindControlType {
        BCTNone,
        BCTBit,
        BCTPosition
    }

    /**
     * Needs an Activity context. The resulting progress callback has fromUser false, so it only
     * updates mSliderValue.
     */
    public void onSliderChanged(final int value) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSlider.setProgress(value);
            }
        });
    }

}
