/*
 * Drives an aux actor with a push button that is active only while held: touching down switches
 * the actor on, and lifting or cancelling the gesture switches it off. The actor's "set_button"
 * notifications set the button's selected state on the UI thread. Only the actor-taking
 * constructor registers the listener, starts the actor's zone init and inflates the layout.
 */
package de.quaribex.iknixlib.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.AuxActor;

public class AuxControl extends LinearLayout implements ActorListener {
    private AuxActor mActor;
    private Button mButton;

    public AuxControl(Context context) {
        super(context);
    }

    public AuxControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AuxControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxControl(Context context, AuxActor act) {
        super(context);
        mActor = act;
        mActor.addListener(this);
        mActor.onZoneInit();

        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.aux_view, this);
        mButton = (Button) findViewById(R.id.aux_button);
        mButton.setText(mActor.name);
        // Returning false leaves the touch to the button, so it keeps its normal pressed state and
        // click handling. switchOn receives the context that was passed to the constructor.
        mButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mActor.switchOn(context);
                        break;
                    case MotionEvent.ACTION_UP:
                        mActor.switchOff();
                        break;
                    // A cancelled gesture, for example when a parent view takes over the touch,
                    // also switches off, so the actor is not left on.
                    case MotionEvent.ACTION_CANCEL:
                        mActor.switchOff();
                        break;
                }
                return false;
            }
        });
    }


    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
        boolean isActive = avce.getActive();
        if (avce.getType() == "set_button") {
            onStatusButtonChange(isActive);
        }
    }

    /**
     * Posts through the hosting Activity, so the control must have been built with an Activity
     * context.
     */
    public void onStatusButtonChange(final boolean status) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButton.setSelected(status);
            }
        });
    }
}
