package de.quaribex.iknix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.PortControlFragment;
import de.quaribex.iknixlib.models.Actor;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Zone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubs.BusDevice;

/**
 * The zone screen as a user reaches it: a stored profile, the main screen launched through AppHost
 * until its ports have connected, a zone tapped in the zone list, a tab tapped. The device is the
 * stand-in "Zonen" (stubs/data/device/zonen.txt, 127.0.0.25:12004) or the demo port.
 */
class ZoneScreen {

	static final String ADDRESS = "127.0.0.25";
	static final int DEVICE = 12004;

	final AppHost host = new AppHost();
	IKnixActivity main;

	/** A port to the device stand-in "Zonen" (PortType 1) or, with demo, the demo port (PortType 2). */
	static Port port(boolean demo) {
		Port p = new Port();
		p.pid = 1;
		p.name = demo ? "Demo" : "Zonen";
		p.ipAddress = demo ? "demo" : ADDRESS;
		p.number = demo ? "12004" : String.valueOf(DEVICE);
		p.portType = demo ? Port.PortType.PTDemoPort : Port.PortType.PTKnxBaos770TCP;
		return p;
	}

	/** A profile with the port and the zones, every actor on that port. */
	static Profile profile(Port port, Zone... zones) {
		Profile p = new Profile();
		p.pid = 5;
		p.key = "K5";
		p.name = "Zonen";
		p.ports.add(port);
		for (Zone z : zones) {
			for (List<? extends Actor> actors : List.of(z.lights, z.blinds, z.heats, z.weathers, z.scenes, z.aux,
					z.secAlarm, z.timeDate, z.controls))
				for (Actor a : actors)
					a.portId = port.pid;
			p.zones.add(z);
		}
		return p;
	}

	static Zone zone(String name) {
		Zone z = new Zone();
		z.name = name;
		return z;
	}

	/** Stores the profile, launches the main screen and waits until its ports are connected. */
	IKnixActivity launch(Profile p) throws IOException {
		BusDevice.start();
		IKnixOptions.saveProfile(p, RuntimeEnvironment.getApplication());
		// the dialog's counts are static: start from a fresh process's, not the last test's
		PortControlFragment.newInstance(0).clearPorts();
		main = (IKnixActivity) host.launch(IKnixActivity.class);
		until(() -> "ports connected: " + main.getProfile().inclPorts, () -> {
			for (Port port : main.getProfile().inclPorts)
				if (!port.connected)
					return false;
			return true;
		});
		// as on a device, the connect reports reach the status dialog before the user acts
		until("port status dialog gone", () -> main.getFragmentManager().findFragmentByTag("dialog") == null);
		return main;
	}

	/** Closes the ports the screen opened, as leaving the app does. */
	void close() {
		closeProfilePorts();
	}

	/**
	 * Closes the ports of the profile the main screen holds, once none is still connecting. The
	 * profile is static, so screens of earlier tests share it; a port they leave open gets the next
	 * tests' bus traffic and, with its activity, would take over the shared port status dialog.
	 */
	static void closeProfilePorts() {
		Profile p = ReflectionHelpers.getStaticField(IKnixActivity.class, "mProfile");
		if (p == null || p.inclPorts == null)
			return;
		until("no port connecting", () -> p.inclPorts.stream().noneMatch(port -> port.connecting));
		for (Port port : p.inclPorts)
			if (port.connected)
				port.close();
	}

	/** Taps the zone in the zone list. */
	void openZone(int index) {
		ListView list = main.getFragmentManager().findFragmentById(R.id.zone_list).getView()
				.findViewById(R.id.zone_listView);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(index);
		host.settle();
	}

	TabHost tabHost() {
		return main.getFragmentManager().findFragmentById(R.id.zone_control).getView()
				.findViewById(android.R.id.tabhost);
	}

	/** Taps the tab labelled with the string; returns the tab's content. */
	View tab(int label) {
		TabHost tabs = tabHost();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			View indicator = tabs.getTabWidget().getChildTabViewAt(i);
			for (TextView t : find(indicator, TextView.class))
				if (t.getText().toString().equals(main.getString(label))) {
					indicator.performClick();
					host.settle();
					return tabs.getCurrentView();
				}
		}
		throw new AssertionError("no tab " + main.getString(label));
	}

	/** The views of the class below root, in layout order. */
	static <T extends View> List<T> find(View root, Class<T> cls) {
		List<T> found = new ArrayList<>();
		collect(root, cls, found);
		return found;
	}

	private static <T extends View> void collect(View v, Class<T> cls, List<T> found) {
		if (cls.isInstance(v))
			found.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), cls, found);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Waits up to 10 s until the condition holds. The main looper runs meanwhile and its clock goes
	 * with the real one, so delayed posts (a slider's busy time) run as on a device.
	 */
	static void until(Supplier<String> what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what.get());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void until(String what, BooleanSupplier condition) {
		until(() -> what, condition);
	}

	/** Lets the screen run for a while (real and looper time). */
	static void pause(int millis) {
		long end = System.currentTimeMillis() + millis;
		until("", () -> System.currentTimeMillis() >= end);
	}

	/** Waits until the device holds the value (unsigned bytes). */
	static void onDevice(int dp, int... value) {
		until(() -> "datapoint " + dp + " = " + Arrays.toString(value) + ", holds "
				+ Arrays.toString(held(dp)), () -> Arrays.equals(value, held(dp)));
	}

	/** The value the device holds, unsigned bytes. */
	static int[] held(int dp) {
		byte[] b = BusDevice.at(ADDRESS, DEVICE).value(dp);
		int[] v = new int[b.length];
		for (int i = 0; i < b.length; i++)
			v[i] = b[i] & 0xFF;
		return v;
	}

	/** A mini-float's two bytes as the device stores them (0.01 x mantissa x 2^exp). */
	static int[] mini(double value) {
		int m = (int) Math.round(value * 100), e = 0;
		while (m > 2047 || m < -2048) {
			m >>= 1;
			e++;
		}
		return new int[] { (m < 0 ? 0x80 : 0) | e << 3 | (m >> 8 & 7), m & 0xFF };
	}

	/**
	 * Another participant on the bus (a wall switch, a sensor) sets the datapoint: a second client
	 * of the device sends the set with command 3, and the device indicates it to all clients.
	 */
	static void fromBus(int dp, int... value) throws IOException {
		byte[] frame = new byte[20 + value.length];
		byte[] head = { 0x06, 0x20, (byte) 0xF0, (byte) 0x80, (byte) (frame.length >> 8), (byte) frame.length, 0x04,
				0, 0, 0, (byte) 0xF0, 0x06, (byte) (dp >> 8), (byte) dp, 0, 1, (byte) (dp >> 8), (byte) dp, 3,
				(byte) value.length };
		System.arraycopy(head, 0, frame, 0, 20);
		for (int i = 0; i < value.length; i++)
			frame[20 + i] = (byte) value[i];
		try (Socket s = new Socket(ADDRESS, DEVICE)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(frame);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// frames up to the acknowledgement (F0 86 start count error); an indication may come first
			byte[] reply;
			do {
				byte[] header = new byte[10];
				in.readFully(header);
				reply = new byte[((header[4] & 0xFF) << 8 | header[5] & 0xFF) - 10];
				in.readFully(reply);
			} while (reply[1] != (byte) 0x86);
			if (reply[6] != 0)
				throw new IOException("set of datapoint " + dp + " refused: error " + reply[6]);
		}
	}

	/**
	 * A finger on the slider: it touches, moves to each position (the bar reports each change as
	 * the user's) and, with release, lets go.
	 */
	static void slide(SeekBar bar, boolean release, int... positions) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		for (int p : positions)
			ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
					ClassParameter.from(int.class, p), ClassParameter.from(boolean.class, true),
					ClassParameter.from(boolean.class, false));
		if (release)
			l.onStopTrackingTouch(bar);
	}

	/** The finger on the slider lets go. */
	static void release(SeekBar bar) {
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/** A finger pressing (down) or releasing (up) the view. */
	static void touch(View v, int action) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
