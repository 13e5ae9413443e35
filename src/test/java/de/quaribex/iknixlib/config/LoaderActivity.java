package de.quaribex.iknixlib.config;

import android.app.Activity;
import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Delegate of the loaders in tests: an Activity (ForecastLoader and WeatherLoader cast their
 * delegate to one) that records what the loaders report from their threads.
 */
public class LoaderActivity extends Activity implements ConfigurationLoaderInterface {

	public final List<Profile> profiles = new ArrayList<>();
	public final List<Project> projects = new ArrayList<>();
	public volatile String error;
	public volatile boolean complete;

	@Override
	public void loadError(String error) {
		this.error = error;
	}

	@Override
	public synchronized void itemLoaded(Project p) {
		projects.add(p);
	}

	@Override
	public void loadBegin() {
	}

	@Override
	public synchronized void itemLoaded(Profile p, boolean done) {
		profiles.add(p);
	}

	@Override
	public void loadComplete(boolean all) {
		complete = true;
	}

	/** True once the loader has reported its end: complete or an error. */
	public boolean ended() {
		return complete || error != null;
	}

	/**
	 * Runs the main looper until the condition holds, for at most 10 s; false if it never did.
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return true;
	}
}
