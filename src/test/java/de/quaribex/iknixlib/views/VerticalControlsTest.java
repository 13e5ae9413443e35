package de.quaribex.iknixlib.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.quaribex.iknixlib.PortTest.Host;
import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.Wait;
import de.quaribex.iknixlib.models.BlindActor;
import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.Port;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.BusDevice;

/**
 * Issue 6, job 1: the upright controls operate their actors on the device stand-in ("Haus" on
 * 12004; "Etage" on 12008 for the heating with mode bits), through touches on their
 * VerticalSeekBar and clicks on their buttons; a value from the device moves the slider.
 */
@RunWith(RobolectricTestRunner.class)
public class VerticalControlsTest {

    /** The screen: the ports' delegate and the controls' context. */
    Host host;
    final List<Port> ports = new ArrayList<>();

    @BeforeClass
    public static void startDevices() throws Exception {
        BusDevice.start();
    }

    @Before
    public void setUp() {
        ActivityController<Host> c = Robolectric.buildActivity(Host.class);
        c.get().setTheme(R.style.iKnixTheme_Classic);
        host = c.setup().get();
    }

    @After
    public void closePorts() {
        for (Port p : ports) {
            if (p.connected) p.close();
        }
    }

    /** Connects a port on a background thread, as the app's connection task does. */
    Port open(int number) {
        Port p = new Port();
        p.name = "port " + number;
        p.ipAddress = "127.0.0.1";
        p.number = String.valueOf(number);
        p.setDelegate(host);
        ports.add(p);
        new Thread(p::openConnection).start();
        Wait.until(p.name + " connected", () -> p.connected);
        return p;
    }

    /** Shows the control on the screen, measured and laid out. */
    <V extends View> V shown(V v) {
        host.setContentView(v);
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    /** Drags the thumb from the middle to the given share of the track, counted from the top. */
    static void drag(VerticalSeekBar s, float fromTop) {
        float track = s.getHeight() - s.getPaddingLeft() - s.getPaddingRight();
        float x = s.getWidth() / 2f, y = s.getPaddingLeft() + fromTop * track;
        long t = SystemClock.uptimeMillis();
        float[] ys = {s.getHeight() / 2f, y, y};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0);
            s.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void awaitValue(int port, int dp, int... bytes) {
        byte[] want = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) want[i] = (byte) bytes[i];
        Wait.until(() -> "dp " + dp + " = " + Arrays.toString(want) + ", is " + Arrays.toString(BusDevice.at(port).value(dp)),
                () -> Arrays.equals(want, BusDevice.at(port).value(dp)));
    }

    /** Lets the control's post-release pause end, so it follows the device again. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void lightControlDimsSwitchesAndFollowsTheDevice() {
        Port p = open(12004);
        LightActor light = new LightActor();
        light.name = "Decke";
        light.dpSwitch = 1;
        light.dpDimm = 2;
        light.dpDimmRet = 3;
        light.slider = true;
        light.setPort(p);
        LightControl control = shown(new LightControl(host, light));
        VerticalSeekBar slider = control.findViewById(R.id.slider);

        // 0 at the bottom: a quarter below the top is three quarters of 255
        drag(slider, 0.25f);
        assertEquals(191, slider.getProgress());
        awaitValue(12004, 2, 191);
        awaitValue(12004, 3, 191);
        control.findViewById(R.id.top_btn).performClick();
        awaitValue(12004, 1, 1);
        control.findViewById(R.id.down_btn).performClick();
        awaitValue(12004, 1, 0);

        settle();
        LightActor wall = new LightActor();
        wall.dpDimm = 2;
        wall.setPort(open(12004));
        wall.dimmToValue(64);
        Wait.until(() -> "slider at 64, is " + slider.getProgress(), () -> slider.getProgress() == 64);
    }

    @Test
    public void blindControlPositionsFromTheTopAndMovesTheSlats() {
        Port p = open(12004);
        BlindActor blind = new BlindActor();
        blind.name = "Rollladen";
        blind.dpUpDown = 7;
        blind.dpLamelle = 8;
        blind.dpPos = 9;
        blind.dpPosRet = 9;   // the device reports the position on the position datapoint itself
        blind.setPort(p);
        BlindControl control = shown(new BlindControl(host, blind));
        VerticalSeekBar slider = control.findViewById(R.id.slider);

        // 0 at the top: a quarter above the bottom is three quarters of 255, sent mirrored
        drag(slider, 0.75f);
        assertEquals(191, slider.getProgress());
        awaitValue(12004, 9, 64);
        control.findViewById(R.id.down_btn).performClick();
        awaitValue(12004, 8, 1);
        control.findViewById(R.id.top_btn).performLongClick();
        awaitValue(12004, 7, 1);

        BlindActor wall = new BlindActor();
        wall.dpPos = 9;
        wall.dpPosRet = 9;
        wall.setPort(open(12004));
        wall.dimmToValue(200);
        Wait.until(() -> "slider at 200, is " + slider.getProgress(), () -> slider.getProgress() == 200);
    }

    @Test
    public void heatControlSetsTheSetPointAndModeAndFollowsTheDevice() {
        Port p = open(12004);
        HeatActor heat = new HeatActor();
        heat.name = "Heizung";
        heat.dpCurrent = 865;
        heat.dpSet = 866;
        heat.dpSetRet = 867;
        heat.dpMode = 868;
        heat.setPort(p);
        VerticalHeatControl control = shown(new VerticalHeatControl(host, heat));
        VerticalSeekBar slider = control.findViewById(R.id.slider_temp);
        // the set point can be moved in comfort mode only
        Wait.until("mode shown", () -> control.mModeSegment.getCheckedRadioButtonId() != View.NO_ID);
        control.findViewById(R.id.button_one).performClick();
        Wait.until("comfort shown", () -> slider.isEnabled());

        // 10.0 degrees at the bottom, 30.0 at the top: a quarter below the top is 25.0
        TextView setPoint = control.findViewById(R.id.set_temperature_value);
        drag(slider, 0.25f);
        assertEquals(150, slider.getProgress());
        assertEquals("25.0°", setPoint.getText().toString());   // shown while the user drags
        awaitValue(12004, 866, 0x0C, 0xE2);   // 0.01 x 1250 x 2^1
        awaitValue(12004, 867, 0x0C, 0xE2);
        control.findViewById(R.id.button_three).performClick();
        awaitValue(12004, 868, 3);

        HeatActor wall = new HeatActor();
        wall.dpSet = 866;
        wall.setPort(open(12004));
        wall.setCurrent(20.3f);
        Wait.until(() -> "20.3°C, is " + setPoint.getText(), () -> setPoint.getText().toString().equals("20.3°C"));
        assertEquals(103, slider.getProgress());
    }

    @Test
    public void heatControlWithModeBitsSetsTheBits() {
        Port p = open(12008);
        HeatActor heat = new HeatActor();
        heat.dpCurrent = 1;
        heat.dpSet = 2;
        heat.dpSetRet = 3;
        heat.dpModeH = 4;
        heat.dpModeL = 5;
        heat.dpHeat = 6;
        heat.setPort(p);
        VerticalHeatControl control = shown(new VerticalHeatControl(host, heat));
        // low bit set, high bit clear: comfort
        Wait.until("comfort shown", () -> control.mModeSegment.isChecked(0));

        control.findViewById(R.id.button_two).performClick();
        awaitValue(12008, 5, 0);
        assertArrayEquals(new byte[] {0}, BusDevice.at(12008).value(4));
        control.findViewById(R.id.button_three).performClick();
        awaitValue(12008, 4, 1);
    }
}
