/*
 * Makes a button that runs a scene through its actor on click. On long click it stores the scene
 * when the actor allows saving, and otherwise runs it. Saving plays a short click sound from a
 * SoundPool. If the options ask for it, a dialog waits for OK before the actor's short switch-on
 * is sent.
 */
package de.quaribex.iknixlib.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.models.SceneActor;

/**
 * A button which executes a {@link SceneActor Scene} on short click. On long
 * click it saves the scene if the actor allows saving, otherwise it executes
 * the scene.
 */
public class SceneControl extends Button {
    private SceneActor mActor;
    private SoundPool mSoundPool;

    public SceneControl(Context context) {
        super(context);
    }

    public SceneControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SceneControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs the Scene Button labelled with the actor's name. Sets
     * onClickListener to trigger the Scene, onLongClickListener saves the
     * scene (asking for confirmation if configured). Uses
     * <code>R.attr.buttonScene</code> as style.
     *
     * @param context the context
     * @param act     underlying SceneActor
     */
    public SceneControl(Context context, SceneActor act) {
        super(context, null, R.attr.buttonScene);
        mActor = act;
        super.setText(mActor.name);
        super.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActor.switchOn();
            }
        });
        super.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long-click result tells Android whether the event was consumed.
                if (mActor.save)
                    return saveScene();
                return mActor.switchOn();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private SoundPool createNewSoundPool() {
        SoundPool soundPool = null;
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(1);
            soundPool = builder.build();
        }
        return soundPool;

    }

    private boolean saveScene() {
        SoundPool sp;
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // Below Lollipop the legacy constructor is used, with one stream on the music stream.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            sp = createNewSoundPool();
        else
            sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // A new pool and sound are loaded on every save; the pool of the save before is released.
        if (mSoundPool != null)
            mSoundPool.release();
        mSoundPool = sp;
        sp.load(super.getContext(), R.raw.klak0, 1);
        // Once loading is done, the click plays once at half volume on both channels and at normal
        // rate.
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                soundPool.play(sampleId, .5f, .5f, 1, 0, 1);
            }

        });
        boolean result;
        // With confirmation the actor is only called when OK is pressed, so the long click returns
        // true at once; cancel does nothing.
        if (IKnixOptions.getConfirmSaveScene((Activity) super.getContext())) {
            new AlertDialog.Builder((Activity) super.getContext())
                    .setTitle(
                            String.format("%s : %s",
                                    super.getContext().getString(
                                            R.string.lbl_save), mActor.name))
                    .setPositiveButton(R.string.lbl_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    saveSceneActor();
                                }
                            })
                    .setNegativeButton(R.string.lbl_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).create().show();
            result = true;
        } else {
            result = saveSceneActor();
        }
        return result;
    }

    private boolean saveSceneActor() {
        // Saving is sent as the actor's short switch-on; without a dialog its result becomes the
        // long-click result.
        return mActor.switchOnShort();
    }
}
