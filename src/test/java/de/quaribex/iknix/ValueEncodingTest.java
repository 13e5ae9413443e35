/*
 * Checks how each value encoding travels between the zone screen's controls and the bus. Each test
 * builds a zone with ZoneControlJobsTest's actor helpers, launches it through its own ZoneScreen
 * on a non-demo port and opens zone 0. It then either works a control and checks with onDevice the
 * bytes the device holds, or sends bytes with fromBus and waits with until for the text the view
 * shows. The screen is created for each test and closed afterwards.
 */
package de.quaribex.iknix;

import static de.quaribex.iknix.ZoneControlJobsTest.alarm;
import static de.quaribex.iknix.ZoneControlJobsTest.aux;
import static de.quaribex.iknix.ZoneControlJobsTest.control;
import static de.quaribex.iknix.ZoneScreen.find;
import static de.quaribex.iknix.ZoneScreen.fromBus;
import static de.quaribex.iknix.ZoneScreen.mini;
import static de.quaribex.iknix.ZoneScreen.onDevice;
import static de.quaribex.iknix.ZoneScreen.port;
import static de.quaribex.iknix.ZoneScreen.profile;
import static de.quaribex.iknix.ZoneScreen.slide;
import static de.quaribex.iknix.ZoneScreen.text;
import static de.quaribex.iknix.ZoneScreen.touch;
import static de.quaribex.iknix.ZoneScreen.until;
import static de.quaribex.iknix.ZoneScreen.zone;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.models.KnixDataTypes;
import de.quaribex.iknixlib.models.Zone;
import de.quaribex.iknixlib.views.AlarmControl;
import de.quaribex.iknixlib.views.ControlControl;
import de.quaribex.iknixlib.views.HeatControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Issue 5: the value encodings (mini-float, scaled byte and angle, 4-byte) between the zone
 * screen's controls and the device stand-in, and the feedback paths that select buttons and show
 * states.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueEncodingTest {

	private final ZoneScreen screen = new ZoneScreen();

	@After
	public void closePorts() {
		screen.close();
	}

	private static void enter(View control, String value) {
		// Types into the control's set_value field and sends an Enter key down; that Enter is what
		// makes the field send its value.
		EditText field = control.findViewById(R.id.set_value);
		field.setText(value);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void miniFloatsFromAnAuxButtonAndTheHeatingPicker() throws Exception {
		Zone z = zone("Wohnen");
		// An aux button whose value 21.5 goes out as a mini-float when it is tapped.
		z.aux.add(aux("Sollwert", 67, KnixDataTypes.DTMini_float, "21.5"));
		HeatActor h = new HeatActor();
		h.name = "Küche";
		h.dpCurrent = 27;
		h.dpSet = 28;
		h.dpSetRet = 29;
		z.heats.add(h);
		screen.launch(profile(port(false), z));
		screen.openZone(0);
		Button button = find(screen.tab(R.string.lbl_aux), Button.class).get(0);
		// A tap, down then up, leaves the mini-float for 21.5 on dp 67.
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		onDevice(67, mini(21.5));

		// the picker opens at the set point shown and sends it back unchanged
		HeatControl heat = find(screen.tab(R.string.lbl_heats), HeatControl.class).get(0);
		// Set point 21.3 arrives on dpSet 28 and is shown. Touching it opens a picker split into
		// whole degrees and tenths, here 21 and 3.
		fromBus(28, mini(21.3));
		until("set point shown", () -> text(heat, R.id.set_temperature_value).equals("21.3°C"));
		touch(heat.findViewById(R.id.set_temperature_value), MotionEvent.ACTION_DOWN);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(21, ((NumberPicker) picker.findViewById(R.id.numberPicker1)).getValue());
		assertEquals(3, ((NumberPicker) picker.findViewById(R.id.numberPicker2)).getValue());
		// A new bus value while the picker is open does not move it: OK sends the 21.3 it opened
		// with, not 20.
		fromBus(28, mini(20));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		onDevice(28, mini(21.3));
	}

	@Test
	public void scaledBytesAndAnglesInControlsAndStates() throws Exception {
		Zone z = zone("Wohnen");
		// Angle control over 0 to 360 on dp 33; the helper puts its set return on 34 and its
		// actual value on 35.
		z.controls.add(control("Lamellen", 33, KnixDataTypes.DTByteAngel, 0, 360));
		z.secAlarm.add(alarm("Ventil", 82, KnixDataTypes.DTByteScale, "%"));
		z.secAlarm.add(alarm("Wind", 83, KnixDataTypes.DTByteAngel, "°"));
		screen.launch(profile(port(false), z));
		screen.openZone(0);
		ControlControl angle = find(screen.tab(R.string.lbl_controls), ControlControl.class).get(0);
		// Sliding to 90 sends round(90 × 255 / 360) = round(63.75) = 64. The field then shows the
		// angle read back from that byte: 64 × 360 / 255 = 90.35, not the 90 the slider was moved
		// to.
		slide(angle.findViewById(R.id.slider), true, 90);
		onDevice(33, 64);
		until("angle shown", () -> text(angle, R.id.set_value).equals("90.35"));

		List<AlarmControl> states = find(screen.tab(R.string.lbl_alert), AlarmControl.class);
		// Scaled byte 255 reads as 255 × 100 / 255 = 100.0 %, and angle byte 128 as 128 × 360 /
		// 255 = 180.7 °, both with one decimal and the unit.
		fromBus(82, 255);
		fromBus(83, 128);
		// The message supplier reports both texts as they stand when the wait times out.
		until(() -> "states shown: " + text(states.get(0), R.id.alarm_status_text) + ", "
				+ text(states.get(1), R.id.alarm_status_text),
				() -> text(states.get(0), R.id.alarm_status_text).equals("100.0 %")
						&& text(states.get(1), R.id.alarm_status_text).equals("180.7 °"));
	}

	@Test
	public void fourByteValuesSignedUnsignedAndFloat() throws Exception {
		Zone z = zone("Technik");
		// Signed and unsigned four-byte controls plus a float control; the unsigned range reaches
		// 4e9, beyond Integer.MAX_VALUE.
		z.controls.add(control("Zähler", 45, KnixDataTypes.DTFourByteS, -1000, 1000));
		z.controls.add(control("Energie", 48, KnixDataTypes.DTFourByteU, 0, 4e9f));
		z.controls.add(control("Druck", 42, KnixDataTypes.DTFloat, 900, 1100));
		z.secAlarm.add(alarm("Saldo", 86, KnixDataTypes.DTFourByteS, "Wh"));
		z.secAlarm.add(alarm("Summe", 87, KnixDataTypes.DTFourByteU, "Wh"));
		z.secAlarm.add(alarm("Luftdruck", 85, KnixDataTypes.DTFloat, "hPa"));
		screen.launch(profile(port(false), z));
		screen.openZone(0);
		List<ControlControl> controls = find(screen.tab(R.string.lbl_controls), ControlControl.class);
		enter(controls.get(0), "-2");
		enter(controls.get(1), "3000000000");
		// The comma in "1013,25" is read as a decimal point.
		enter(controls.get(2), "1013,25");
		// Four bytes each, most significant first. 0xFFFFFFFE is -2 as signed, and 0xB2D05E00 is
		// 3000000000 as unsigned, a value that fits only unsigned. The float bytes are the ones
		// paired with 1013.25 throughout this test.
		onDevice(45, 0xFF, 0xFF, 0xFF, 0xFE);
		onDevice(48, 0xB2, 0xD0, 0x5E, 0x00);
		onDevice(42, 0x44, 0x7D, 0x50, 0x00);
		// Set values are shown with two decimals whatever the type.
		until("set values shown", () -> text(controls.get(0), R.id.set_value).equals("-2.00")
				&& text(controls.get(1), R.id.set_value).equals("3000000000.00")
				&& text(controls.get(2), R.id.set_value).equals("1013.25"));

		List<AlarmControl> states = find(screen.tab(R.string.lbl_alert), AlarmControl.class);
		// The same bytes from the bus show on the states: the integer types without decimals, the
		// float with its two, each followed by its unit.
		fromBus(86, 0xFF, 0xFF, 0xFF, 0xFE);
		fromBus(87, 0xB2, 0xD0, 0x5E, 0x00);
		fromBus(85, 0x44, 0x7D, 0x50, 0x00);
		until("states shown", () -> text(states.get(0), R.id.alarm_status_text).equals("-2 Wh")
				&& text(states.get(1), R.id.alarm_status_text).equals("3000000000 Wh")
				&& text(states.get(2), R.id.alarm_status_text).equals("1013.25 hPa"));
	}

	@Test
	public void feedbackOfBytesAbove127AndOfMiniFloats() throws Exception {
		Zone z = zone("Küche");
		// the device parameters hold the byte 200; the parser gives its value as Byte.toString
		z.aux.add(aux("Stufe 3", 65, KnixDataTypes.DTByteFB, "-56"));
		// A feedback type: the button counts as selected when the device holds its value.
		z.aux.add(aux("Komfort", 68, KnixDataTypes.DTMini_floatFB, "21.5"));
		z.secAlarm.add(alarm("Feuchte", 81, KnixDataTypes.DTByte, "%"));
		screen.launch(profile(port(false), z));
		screen.openZone(0);
		List<Button> buttons = find(screen.tab(R.string.lbl_aux), Button.class);
		touch(buttons.get(0), MotionEvent.ACTION_DOWN);
		touch(buttons.get(0), MotionEvent.ACTION_UP);
		// The stored "-56" goes out as the unsigned byte 200, since -56 + 256 = 200.
		onDevice(65, 200);
		touch(buttons.get(1), MotionEvent.ACTION_DOWN);
		touch(buttons.get(1), MotionEvent.ACTION_UP);
		onDevice(68, mini(21.5));
		until("feedback selects both buttons", () -> buttons.get(0).isSelected() && buttons.get(1).isSelected());

		AlarmControl state = find(screen.tab(R.string.lbl_alert), AlarmControl.class).get(0);
		// A plain DTByte state shows 200 unsigned, not -56.
		fromBus(81, 200);
		until(() -> "byte shown: " + text(state, R.id.alarm_status_text),
				() -> text(state, R.id.alarm_status_text).equals("200 %"));
	}
}
