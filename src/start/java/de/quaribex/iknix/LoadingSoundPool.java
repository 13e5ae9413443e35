package de.quaribex.iknix;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads sounds as the system does: the load of a raw resource completes a moment later, on the
 * main thread, and the pool's OnLoadCompleteListener is told (the built-in shadow never completes a
 * load). Playbacks are recorded by ShadowSoundPool; pools lists the pools that loaded a sound.
 * Registered for all runs in src/test/resources/robolectric.properties.
 */
@Implements(SoundPool.class)
public class LoadingSoundPool extends ShadowSoundPool {

	public static final List<SoundPool> pools = new ArrayList<>();

	@RealObject
	private SoundPool pool;

	@Implementation
	@Override
	protected int load(Context context, int resId, int priority) {
		int id = super.load(context, resId, priority);
		pools.add(pool);
		new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
		return id;
	}
}
