package de.quaribex.iknix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the system's part for the app under Robolectric: it starts the activities the app starts,
 * keeps them on a back stack, and hands the results of finished activities back to their callers.
 * It also prints a screen as a view tree and draws it into a PNG.
 */
public class AppHost {

	private static class Entry {
		final ActivityController<? extends Activity> ctl;
		final Entry caller;
		final int requestCode;
		/** Results of activities it started that finished while it was not shown. */
		final ArrayList<Object[]> results = new ArrayList<>();

		Entry(ActivityController<? extends Activity> ctl, Entry caller, int requestCode) {
			this.ctl = ctl;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private final ArrayList<Entry> stack = new ArrayList<>();

	/** Launches the activity as the launcher would and settles what it starts. */
	public Activity launch(Class<? extends Activity> cls) {
		Application app = RuntimeEnvironment.getApplication();
		stack.add(new Entry(Robolectric.buildActivity(cls, new Intent(app, cls)).setup(), null, -1));
		return settle();
	}

	/** The activity shown now. */
	public Activity top() {
		return stack.get(stack.size() - 1).ctl.get();
	}

	/** The back key on the activity shown now. */
	public Activity back() {
		top().onBackPressed();
		return settle();
	}

	/**
	 * Runs the main looper, starts each activity the app asked for and closes each finished one,
	 * until nothing is left to do. Returns the activity then shown.
	 */
	public Activity settle() {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				Entry caller = stack.get(stack.size() - 1);
				ShadowActivity shadow = shadowOf(caller.ctl.get());
				ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
				int code = -1;
				if (forResult != null && forResult.intent == next) {
					shadow.getNextStartedActivityForResult();
					code = forResult.requestCode;
				}
				caller.ctl.pause();
				stack.add(new Entry(Robolectric.buildActivity(activityClass(next), next).setup(), caller, code));
				caller.ctl.stop();
				changed = true;
				continue;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry e = stack.get(i);
				if (!e.ctl.get().isFinishing())
					continue;
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				if (wasTop)
					e.ctl.pause();
				if (e.requestCode >= 0 && stack.contains(e.caller)) {
					ShadowActivity shadow = shadowOf(e.ctl.get());
					e.caller.results.add(new Object[] { e.requestCode, shadow.getResultCode(),
							shadow.getResultIntent() });
				}
				if (wasTop && !stack.isEmpty()) {
					// As the system does, results reach the caller just before it resumes.
					Entry below = stack.get(stack.size() - 1);
					below.ctl.restart();
					for (Object[] r : below.results)
						shadowOf(below.ctl.get()).callOnActivityResult((Integer) r[0], (Integer) r[1],
								(Intent) r[2]);
					below.results.clear();
					below.ctl.resume();
				}
				e.ctl.stop().destroy();
				changed = true;
				break;
			}
		}
		return stack.isEmpty() ? null : top();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen shown: the activity's views and, above them, a dialog that shows. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		out.append(activity.getClass().getSimpleName()).append(" \"")
				.append(activity.getTitle()).append("\"\n");
		print(activity.getWindow().getDecorView(), 1, out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog\n");
			print(dialog.getWindow().getDecorView(), 1, out);
		}
		return out.toString();
	}

	private static void print(View v, int depth, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		out.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Resources.NotFoundException e) {
				// a view id made in code
			}
		}
		if (v instanceof CompoundButton)
			out.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" \"").append(((TextView) v).getText()).append('"');
		out.append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				print(g.getChildAt(i), depth + 1, out);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 320;
		int height = root.getHeight() > 0 ? root.getHeight() : 470;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
