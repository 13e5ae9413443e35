/*
 * Works each kind of zone control as a user would and checks what the device then holds. Each test
 * builds a zone from actor objects, launches it through a ZoneScreen, opens zone 0 and finds the
 * control views on a tab. It then presses, slides or types and checks the held bytes with onDevice
 * or held, or sends another participant's values with fromBus and waits with until for the views
 * to follow. ValueEncodingTest shares the static builders aux, alarm and control, and drawn reads
 * which drawable resource an image view shows. The last test runs on the demo port, which answers
 * the controls itself. The screen is closed after each test.
 */
package de.quaribex.iknix;

import static de.quaribex.iknix.ZoneScreen.find;
import static de.quaribex.iknix.ZoneScreen.fromBus;
import static de.quaribex.iknix.ZoneScreen.held;
import static de.quaribex.iknix.ZoneScreen.mini;
import static de.quaribex.iknix.ZoneScreen.onDevice;
import static de.quaribex.iknix.ZoneScreen.pause;
import static de.quaribex.iknix.ZoneScreen.port;
import static de.quaribex.iknix.ZoneScreen.profile;
import static de.quaribex.iknix.ZoneScreen.slide;
import static de.quaribex.iknix.ZoneScreen.text;
import static de.quaribex.iknix.ZoneScreen.touch;
import static de.quaribex.iknix.ZoneScreen.until;
import static de.quaribex.iknix.ZoneScreen.zone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.AlarmActor;
import de.quaribex.iknixlib.models.AuxActor;
import de.quaribex.iknixlib.models.BlindActor;
import de.quaribex.iknixlib.models.ControlActor;
import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.models.KnixDataTypes;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.SceneActor;
import de.quaribex.iknixlib.models.TimeDateActor;
import de.quaribex.iknixlib.models.WeatherActor;
import de.quaribex.iknixlib.models.WeatherForecastActor;
import de.quaribex.iknixlib.models.Zone;
import de.quaribex.iknixlib.views.AlarmControl;
import de.quaribex.iknixlib.views.AuxControl;
import de.quaribex.iknixlib.views.ColorWheelDialog;
import de.quaribex.iknixlib.views.ControlControl;
import de.quaribex.iknixlib.views.HeatControl;
import de.quaribex.iknixlib.views.HorizontalBlindControl;
import de.quaribex.iknixlib.views.HorizontalLightControl;
import de.quaribex.iknixlib.views.SceneControl;
import de.quaribex.iknixlib.views.WeatherControl;
import de.quaribex.iknixlib.views.WeatherForecast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Issue 5, jobs 1 to 9: each control of the zone screen operates the device stand-in "Zonen", tried
 * as a user would (ZoneScreen); what the device then holds is read back from the stand-in, and
 * values set on the bus by another participant move the views. Last, the demo port.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneControlJobsTest {

	/**
	 * A new ZoneScreen per test, since JUnit creates a fresh instance of the class for each test
	 * method.
	 */
	private final ZoneScreen screen = new ZoneScreen();

	@After
	public void closePorts() {
		screen.close();
	}

	static int drawn(ImageView v) {
		// The resource id the view's drawable was created from, for comparing with R.drawable
		// values; the view must already hold a drawable.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static AuxActor aux(String name, int dp, KnixDataTypes type, String value) {
		AuxActor a = new AuxActor();
		a.name = name;
		a.dp = dp;
		a.dataType = type;
		a.value = value;
		return a;
	}

	static AlarmActor alarm(String name, int dp, KnixDataTypes type, String unit) {
		AlarmActor a = new AlarmActor();
		a.name = name;
		a.dp = dp;
		a.dataType = type;
		a.unit = unit;
		a.isHighActive = true;
		// Only boolean alarms count as alarms; the others show a value with their unit.
		a.isAlarm = type == KnixDataTypes.DTBoolean;
		return a;
	}

	static ControlActor control(String name, int dp, KnixDataTypes type, float min, float max) {
		ControlActor c = new ControlActor();
		c.name = name;
		c.dpSet = dp;
		// The set return sits one above the set dp and the actual value two above, so a control on
		// dp 30 answers on 31 and shows its actual value from 32.
		c.dpSetRet = dp + 1;
		c.dpAct = dp + 2;
		c.dataType = type;
		c.unit = "";
		c.minVal = min;
		c.maxVal = max;
		// Both typing into the field and sliding are enabled, so a test may use either.
		c.isEditable = c.isSliderable = true;
		return c;
	}

	static HeatActor heat(String name) {
		HeatActor h = new HeatActor();
		h.name = name;
		// Fixed dps: actual temperature 20, set point 21, set return 22 and heating state 24.
		// Tests add the mode dps themselves.
		h.dpCurrent = 20;
		h.dpSet = 21;
		h.dpSetRet = 22;
		h.dpHeat = 24;
		return h;
	}

	@Test
	public void job1LightSwitchesDimsAndTakesAColour() throws Exception {
		Zone z = zone("Wohnen");
		LightActor light = new LightActor();
		light.name = "Decke";
		light.dpSwitch = 1;
		light.dpSwitchRet = 2;
		light.dpDimm = 3;
		light.dpDimmRet = 4;
		// red, green and blue in one value
		light.dpRed = light.dpRedRet = 5;
		// Both the dimming slider and the colour button are enabled, so the control shows both.
		light.color = light.slider = true;
		z.lights.add(light);
		IKnixActivity main = screen.launch(profile(port(false), z));
		// The options are set before the zone opens, so the control is built with them: the slider
		// sends only on release, the indicator stays shown, and it sits on the right.
		IKnixOptions.setLightSlideContinuous(false, main);
		IKnixOptions.setIndicatorPermanent(true, main);
		IKnixOptions.setLightIndicatorLeft(false, main);
		screen.openZone(0);
		View c = find(screen.tab(R.string.lbl_lights), HorizontalLightControl.class).get(0);
		// the indicator on the right and kept, the colour button on the other side
		assertEquals(View.VISIBLE, c.findViewById(R.id.indicator_right).getVisibility());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.indicator_left).getVisibility());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.color_btn_right).getVisibility());

		// The top button switches the light on. dp 1 then holds 1, and the button becomes selected
		// once the value comes back on the return dp.
		c.findViewById(R.id.top_btn).performClick();
		onDevice(1, 1);
		until("on shown", () -> c.findViewById(R.id.top_btn).isSelected());

		SeekBar slider = c.findViewById(R.id.slider);
		// the value goes out when the finger lets go
		slide(slider, false, 100);
		// 400 ms after sliding to 100, dp 3 still holds only 0, because nothing goes out while the
		// finger stays down.
		pause(400);
		assertArrayEquals(new int[] { 0 }, held(3));
		ZoneScreen.release(slider);
		// After release, 100 goes out and the indicator shows it as a percentage: 100 × 100 / 255
		// = 39.2, shown as "39 %".
		onDevice(3, 100);
		assertEquals("39 %", text(c, R.id.indicator_right));
		// values that arrive while the finger is on the slider (and 120 ms after) are ignored
		pause(200);
		fromBus(3, 200);
		// Bus value 200 sets the slider to 200, so the slider runs over raw bytes 0 to 255.
		until("slider moved by the device", () -> slider.getProgress() == 200);

		c.findViewById(R.id.color_btn_left).performClick();
		ColorWheelDialog wheel = (ColorWheelDialog) ShadowDialog.getLatestDialog();
		// the wheel is laid out and shows the light's colour (white when off or black)
		pause(400);
		// The disc is the cursor's grandparent view, which receives the touches.
		View disc = (View) wheel.findViewById(R.id.cursor).getParent().getParent();
		// red lies at 3 o'clock on the rim
		float x = disc.getWidth() / 2f + Math.min(disc.getWidth(), disc.getHeight()) / 2f, y = disc.getHeight() / 2f;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
			disc.dispatchTouchEvent(e);
			e.recycle();
		}
		// Touching red sends the three bytes 255, 0, 0 to dp 5 while the dialog is still open; OK
		// then closes it.
		onDevice(5, 255, 0, 0);
		wheel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(wheel.isShowing());

		// The down button switches off: dp 1 goes to 0 and down becomes the selected button.
		c.findViewById(R.id.down_btn).performClick();
		onDevice(1, 0);
		until("off shown", () -> c.findViewById(R.id.down_btn).isSelected());

		// with continuous sliding the value goes out while the finger moves
		IKnixOptions.setLightSlideContinuous(true, main);
		// Going to the zone list and opening the zone again builds a new light control, which
		// picks up the changed option.
		screen.tab(R.string.lbl_zones);
		screen.openZone(0);
		View again = find(screen.tab(R.string.lbl_lights), HorizontalLightControl.class).get(0);
		// After a short wait for layout, sliding to 50 sends 50 without any release.
		pause(300);
		slide(again.findViewById(R.id.slider), false, 50);
		onDevice(3, 50);

		// the indicator moved to the left in the settings: the colour button, now on the right,
		// opens the wheel
		shadowOf(main).clickMenuItem(0);
		// Menu item 0 opens settings. The option is set on the activity returned by settle, and
		// going back resumes the main screen.
		IKnixOptions.setLightIndicatorLeft(true, screen.host.settle());
		screen.host.back();
		// Resuming reconnects the ports. The test waits for the first port to connect and for no
		// fragment tagged "dialog" to remain before it touches the control.
		until("ports connected again", () -> main.getProfile().inclPorts.get(0).connected
				&& main.getFragmentManager().findFragmentByTag("dialog") == null);
		// The control built earlier now opens the wheel from its right button, and the dialog must
		// be a new wheel, not the one from before.
		again.findViewById(R.id.color_btn_right).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ColorWheelDialog && ShadowDialog.getLatestDialog() != wheel);
	}

	@Test
	public void job2BlindMovesSlatsAndPosition() throws Exception {
		Zone z = zone("Wohnen");
		BlindActor blind = new BlindActor();
		blind.name = "Rollladen";
		blind.dpUpDown = 10;
		blind.dpLamelle = 11;
		blind.dpPos = 12;
		blind.dpPosRet = 13;
		z.blinds.add(blind);
		screen.launch(profile(port(false), z));
		screen.openZone(0);
		View c = find(screen.tab(R.string.lbl_blinds), HorizontalBlindControl.class).get(0);

		// A short press steps the slats on dp 11, 1 for down and 0 for up. A long press moves the
		// blind on dp 10, 1 for up and 0 for down.
		c.findViewById(R.id.down_btn).performClick();
		onDevice(11, 1);
		c.findViewById(R.id.up_btn).performClick();
		onDevice(11, 0);
		c.findViewById(R.id.up_btn).performLongClick();
		onDevice(10, 1);
		c.findViewById(R.id.down_btn).performLongClick();
		onDevice(10, 0);

		// not high-active: the position goes out mirrored and comes back mirrored
		SeekBar slider = c.findViewById(R.id.slider);
		// Slider 200 sends 255 − 200 = 55, and 155 from the bus puts the slider at 255 − 155 =
		// 100.
		slide(slider, true, 200);
		onDevice(12, 55);
		fromBus(12, 155);
		until("slider moved by the device", () -> slider.getProgress() == 100);
	}

	@Test
	public void job3HeatingModesSetpointAndStatus() throws Exception {
		Zone z = zone("Wohnen");
		HeatActor byMode = heat("Heizung");
		byMode.dpMode = 23;
		HeatActor byBits = heat("Bad");
		byBits.dpModeH = 25;
		byBits.dpModeL = 26;
		z.heats.add(byMode);
		z.heats.add(byBits);
		IKnixActivity main = screen.launch(profile(port(false), z));
		// Fahrenheit display, set before the zone opens so the heat controls are built with it.
		IKnixOptions.setCelsiusActivated(false, main);
		screen.openZone(0);
		List<HeatControl> heats = find(screen.tab(R.string.lbl_heats), HeatControl.class);
		HeatControl a = heats.get(0), b = heats.get(1);
		// Shown in °F with one decimal, converted from the Celsius values the device holds.
		until("values in Fahrenheit", () -> text(a, R.id.curr_temperature_value).equals("68.9°F")
				&& text(a, R.id.set_temperature_value).equals("70.7°F"));

		// Heater a has one mode dp, and button three sends 3 to dp 23. Heater b splits its mode
		// over two dps: button two writes 0 to dp 26, and button three writes 1 to dp 25.
		a.findViewById(R.id.button_three).performClick();
		onDevice(23, 3);
		b.findViewById(R.id.button_two).performClick();
		onDevice(26, 0);
		b.findViewById(R.id.button_three).performClick();
		onDevice(25, 1);
		// Mode 1 from the bus checks button one and enables the set-point slider.
		fromBus(23, 1);
		until("mode from the device", () -> ((android.widget.RadioButton) a.findViewById(R.id.button_one)).isChecked()
				&& a.findViewById(R.id.slider_temp).isEnabled());

		// Slider value 70 sends 22.0 °C as a mini-float, shown back as 22.0 × 9 / 5 + 32 = 71.6
		// °F.
		slide(a.findViewById(R.id.slider_temp), true, 70);
		onDevice(21, mini(22.0));
		until("set point shown", () -> text(a, R.id.set_temperature_value).equals("71.6°F"));

		// The picker works in Fahrenheit: 72 and 5 tenths is 72.5 °F, which goes out as (72.5 −
		// 32) × 5 / 9 = 22.5 °C.
		touch(a.findViewById(R.id.set_temperature_value), MotionEvent.ACTION_DOWN);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(72);
		((NumberPicker) picker.findViewById(R.id.numberPicker2)).setValue(5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		onDevice(21, mini(22.5));

		// An actual 23.5 °C shows as 23.5 × 9 / 5 + 32 = 74.3 °F, and heating state 1 turns the
		// status LED red.
		fromBus(20, mini(23.5));
		fromBus(24, 1);
		until("actual temperature and heating LED", () -> text(a, R.id.curr_temperature_value).equals("74.3°F")
				&& drawn(a.findViewById(R.id.heat_status)) == R.drawable.status_led_red);
	}

	@Test
	public void job4ControlsSendInTheirDataTypeAndShowTheActualValue() throws Exception {
		Zone z = zone("Technik");
		z.controls.add(control("Lüftung", 30, KnixDataTypes.DTByteScale, 0, 100));
		z.controls.add(control("Vorlauf", 39, KnixDataTypes.DTMini_float, 10, 60));
		screen.launch(profile(port(false), z));
		screen.openZone(0);
		List<ControlControl> controls = find(screen.tab(R.string.lbl_controls), ControlControl.class);
		ControlControl scale = controls.get(0), mini = controls.get(1);

		// Slider 50 on a 0 to 100 scale sends round(50 × 255 / 100) = round(127.5) = 128, shown
		// back as 128 × 100 / 255 = 50.20.
		slide(scale.findViewById(R.id.slider), true, 50);
		onDevice(30, 128);
		until("set value shown", () -> text(scale, R.id.set_value).equals("50.20"));

		EditText field = mini.findViewById(R.id.set_value);
		// a cleared field sends nothing
		field.setText("");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// With a comma as decimal separator, "21,5" goes out as the mini-float 21.5 on dp 39.
		field.setText("21,5");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		onDevice(39, mini(21.5));

		// Actual values arrive two above the set dp: byte 64 on dp 32 reads as 64 × 100 / 255 =
		// 25.10, and 35.5 on dp 41 as 35.50.
		fromBus(32, 64);
		fromBus(41, mini(35.5));
		until("actual values shown", () -> text(scale, R.id.act_value).equals("25.10")
				&& text(mini, R.id.act_value).equals("35.50"));
	}

	@Test
	public void job5AuxButtonsPressAndRelease() throws Exception {
		Zone z = zone("Küche");
		z.aux.add(aux("Licht", 60, KnixDataTypes.DTBoolean, "1"));
		z.aux.add(aux("Markise", 61, KnixDataTypes.DTHalfbyte, "9"));
		z.aux.add(aux("Lüfter", 62, KnixDataTypes.DTTogglebit, "0"));
		z.aux.add(aux("Radio", 63, KnixDataTypes.DTByte, "120"));
		z.aux.add(aux("Dimmen", 64, KnixDataTypes.DTByteCont, "5"));
		z.aux.add(aux("Pumpe", 66, KnixDataTypes.DTBooleanFB, "1"));
		z.aux.add(aux("Kamera", 69, KnixDataTypes.DTUrl, "HTTP://cam.example/Live"));
		screen.launch(profile(port(false), z));
		screen.openZone(0);
		List<Button> b = find(screen.tab(R.string.lbl_aux), Button.class);

		// A boolean button sends its value 1 on the tap.
		touch(b.get(0), MotionEvent.ACTION_DOWN);
		touch(b.get(0), MotionEvent.ACTION_UP);
		onDevice(60, 1);
		// The half-byte button holds 9 while pressed and sends 0 when let go.
		touch(b.get(1), MotionEvent.ACTION_DOWN);
		onDevice(61, 9);
		touch(b.get(1), MotionEvent.ACTION_UP);
		onDevice(61, 0);
		// The toggle bit alternates. The first tap sends 1 and shows the button selected; the
		// second sends 0 and clears it.
		for (int i = 1; i >= 0; i--) {
			touch(b.get(2), MotionEvent.ACTION_DOWN);
			touch(b.get(2), MotionEvent.ACTION_UP);
			onDevice(62, i);
			boolean on = i == 1;
			until("toggle shown", () -> b.get(2).isSelected() == on);
		}
		// A plain byte goes out on touch down.
		touch(b.get(3), MotionEvent.ACTION_DOWN);
		onDevice(63, 120);
		// held, the byte repeats; released, it stops
		touch(b.get(4), MotionEvent.ACTION_DOWN);
		onDevice(64, 5);
		touch(b.get(4), MotionEvent.ACTION_UP);
		// The bus value 0 overwrites dp 64, so any repeat after release would show up again during
		// the 600 ms pause.
		pause(300);
		fromBus(64, 0);
		pause(600);
		assertArrayEquals(new int[] { 0 }, held(64));
		// For a boolean with feedback, the button becomes selected once the device holds 1.
		touch(b.get(5), MotionEvent.ACTION_DOWN);
		onDevice(66, 1);
		until("feedback selects the button", () -> b.get(5).isSelected());

		// The URL button sends 1 and starts a view intent for the address, which reaches the
		// intent lower-cased.
		touch(b.get(6), MotionEvent.ACTION_DOWN);
		onDevice(69, 1);
		Intent link = shadowOf(screen.main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://cam.example/live", link.getDataString());
	}

	@Test
	public void job6AlarmsShowTheirStateAndLightTheZoneList() throws Exception {
		Zone z = zone("Wohnen");
		z.secAlarm.add(alarm("Tür", 80, KnixDataTypes.DTBoolean, ""));
		z.secAlarm.add(alarm("Außen", 84, KnixDataTypes.DTMini_float, "°C"));
		screen.launch(profile(port(false), z, zone("Küche")));
		screen.openZone(0);
		List<AlarmControl> alarms = find(screen.tab(R.string.lbl_alert), AlarmControl.class);
		// The door LED starts white while its dp is 0.
		ImageView led = alarms.get(0).findViewById(R.id.alarm_status_image);
		until("closed door", () -> led.getDrawable() != null && drawn(led) == R.drawable.status_led_white);

		// Door value 1 turns the LED yellow, and the mini-float 21.5 shows with its unit as "21.5
		// °C".
		fromBus(80, 1);
		fromBus(84, mini(21.5));
		until("open door and temperature", () -> drawn(led) == R.drawable.status_led_yellow
				&& text(alarms.get(1), R.id.alarm_status_text).equals("21.5 °C"));

		screen.tab(R.string.lbl_zones);
		// The zone list is read from its fragment in the main activity once the zones tab is
		// shown.
		ListView list = screen.main.getFragmentManager().findFragmentById(R.id.zone_list).getView()
				.findViewById(R.id.zone_listView);
		// Row 0 shows the alarm icon while the door is open, and Küche, which has no alarms, shows
		// none. Door 0 clears the icon again.
		until("zone list LED on", () -> zoneLed(list, 0) && !zoneLed(list, 1));
		fromBus(80, 0);
		until("zone list LED off", () -> !zoneLed(list, 0));
	}

	private static boolean zoneLed(ListView list, int row) {
		// populateItems makes the list create its child rows. The LED counts as on when the icon
		// holds a bitmap drawable with a bitmap.
		shadowOf(list).populateItems();
		BitmapDrawable led = (BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.icon)).getDrawable();
		return led != null && led.getBitmap() != null;
	}

	@Test
	public void job7WeatherFromTheDeviceAndForecastDays() throws Exception {
		Zone z = zone("Außen");
		WeatherActor w = new WeatherActor();
		w.name = "Wetter";
		w.dpEast = 91;
		w.dpSouth = 92;
		w.dpWest = 93;
		w.dpWind = 94;
		w.dpTemp = 95;
		w.dpRain = 96;
		z.weathers.add(w);
		TimeDateActor clock = new TimeDateActor();
		// Forecast is turned on for the clock, so the weather tab also shows forecast days.
		clock.useForecast = true;
		clock.weatherCode = "2867714";
		z.timeDate.add(clock);
		IKnixActivity main = screen.launch(profile(port(false), z));
		ArrayList<WeatherForecastActor> days = new ArrayList<>();
		for (String day : new String[] { "Munich Mon", "Munich Tue" }) {
			WeatherForecastActor f = new WeatherForecastActor();
			f.name = day;
			f.low = 3;
			f.high = 9;
			f.wind = 12;
			f.humid = 80;
			f.pressure = 1013;
			f.dayIcon = 21;
			f.nightIcon = 26;
			days.add(f);
		}
		// Two forecast days are stored before the zone opens, and the tab shows one view for each.
		IKnixOptions.saveForecastList(days, main);
		screen.openZone(0);
		View tab = screen.tab(R.string.lbl_weather);
		WeatherControl c = find(tab, WeatherControl.class).get(0);
		// The wait ends once the rain icon is set and the temperature shows. The brightness and
		// wind icons checked below come from the same device values.
		until("values of the device", () -> c.<ImageView>findViewById(R.id.rain).getDrawable() != null
				&& text(c, R.id.curr_temp_value).equals("12.5°C"));
		assertEquals(R.drawable.bt_helligkeit_3, drawn(c.findViewById(R.id.bright_east)));
		assertEquals(R.drawable.bt_helligkeit_5, drawn(c.findViewById(R.id.bright_south)));
		assertEquals(R.drawable.bt_helligkeit_2, drawn(c.findViewById(R.id.bright_west)));
		assertEquals(R.drawable.bt_wind_3, drawn(c.findViewById(R.id.wind)));
		// With no rain, the dry field shows the sun label.
		assertEquals(main.getString(R.string.lbl_sun), text(c, R.id.text_dry));

		// Rain 1 switches to the rain icon, and wind 15 as a mini-float switches to wind icon
		// level 7.
		fromBus(96, 1);
		fromBus(94, mini(15));
		until("rain and wind", () -> drawn(c.findViewById(R.id.rain)) == R.drawable.bt_regen
				&& drawn(c.findViewById(R.id.wind)) == R.drawable.bt_wind_7);

		List<WeatherForecast> forecast = find(tab, WeatherForecast.class);
		assertEquals(2, forecast.size());
		WeatherForecast tue = forecast.get(1);
		// Low and high show with one decimal in °C, wind in km/h, humidity in % and pressure in
		// hPa in the rise_val field. The day icon is the background weather_ plus the day icon
		// number.
		assertEquals("Munich Tue", text(tue, R.id.weekday));
		assertEquals("3.0°C", text(tue, R.id.min_val));
		assertEquals("9.0°C", text(tue, R.id.max_val));
		assertEquals("12 km/h", text(tue, R.id.wind_val));
		assertEquals("80 %", text(tue, R.id.humid_val));
		assertEquals("1013 hPa", text(tue, R.id.rise_val));
		assertEquals(R.drawable.weather_21, shadowOf(tue.findViewById(R.id.day_icon).getBackground()).getCreatedFromResId());
	}

	@Test
	public void job8ScenesRecallAndSaveWithConfirmation() throws Exception {
		Zone z = zone("Wohnen");
		// Two scenes share dp 97: Abend, value 3, may be saved; Kino, value 5, may not.
		for (Object[] s : new Object[][] { { "Abend", 3, true }, { "Kino", 5, false } }) {
			SceneActor scene = new SceneActor();
			scene.name = (String) s[0];
			scene.dp = 97;
			scene.value = (Integer) s[1];
			scene.save = (Boolean) s[2];
			z.scenes.add(scene);
		}
		IKnixActivity main = screen.launch(profile(port(false), z));
		// Saving a scene now asks for confirmation first.
		IKnixOptions.setConfirmSaveScene(true, main);
		screen.openZone(0);
		List<SceneControl> scenes = find(screen.tabHost().getRootView(), SceneControl.class);
		assertEquals("Abend", scenes.get(0).getText().toString());

		// A click recalls the scene, writing its value to dp 97.
		scenes.get(0).performClick();
		onDevice(97, 3);
		// a scene that may not be saved recalls on a long press too
		scenes.get(1).performLongClick();
		onDevice(97, 5);

		// Emptied, so the first sound pool created after this is the one checked below.
		LoadingSoundPool.pools.clear();
		// A long press on a saveable scene opens a dialog titled with the save label and the scene
		// name. Until it is confirmed, dp 97 still holds 5.
		scenes.get(0).performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.lbl_save) + " : Abend", shadowOf(ask).getTitle().toString());
		pause(100);
		assertArrayEquals(new int[] { 5 }, held(97));
		// Confirming sends the value with bit 7 set, 128 + 3 = 131, and plays klak0.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		onDevice(97, 131);
		until("klak0 played", () -> shadowOf(LoadingSoundPool.pools.get(0)).wasResourcePlayed(R.raw.klak0));

		// Without confirmation the long press sends 131 at once. Resetting dp 97 to 0 first lets
		// onDevice see the new write.
		IKnixOptions.setConfirmSaveScene(false, main);
		fromBus(97, 0);
		scenes.get(0).performLongClick();
		onDevice(97, 131);
	}

	@Test
	public void job9BusTimeAndDateFollowTheLocalOnes() throws Exception {
		Zone z = zone("Außen");
		TimeDateActor clock = new TimeDateActor();
		clock.dpTime = 98;
		clock.dpDate = 99;
		clock.weatherCode = "2867714";
		z.timeDate.add(clock);
		Profile p = profile(port(false), z);
		// Forecast on the profile starts a download at launch.
		p.hasForecast = true;
		IKnixActivity main = screen.launch(p);
		// the forecast download at the start ends (it stores its own local time or "unknown")
		until("forecast load ended", () -> main.forecastLoader == null);
		// Set only after the loader is gone, so these are the values compared with the bus.
		IKnixOptions.setLocalTime("07:45", main);
		IKnixOptions.setLocalDate("03:02", main);
		IKnixOptions.setLocalWeekday("Tuesday", main);

		// the user leaves the app and comes back: the ports reconnect and the bus is compared
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		// The year goes out as two digits.
		int year = Calendar.getInstance().get(Calendar.YEAR) % 100;
		// Time is three bytes. The weekday sits in the top three bits over the hour, so 2 << 5 | 7
		// = 71 for Tuesday at 7; then come minutes 45 and seconds 0.
		onDevice(98, 2 << 5 | 7, 45, 0);
		// Date is day 3 and month 2, taken from "03:02" in dd:MM, followed by the year.
		onDevice(99, 3, 2, year);
	}

	@Test
	public void theDemoPortAnswersTheZoneControls() throws Exception {
		Zone z = zone("Living room");
		LightActor ceiling = new LightActor();
		ceiling.name = "Ceiling";
		ceiling.dpSwitch = 1;
		ceiling.dpSwitchRet = 3;
		ceiling.dpDimm = 2;
		ceiling.dpDimmRet = 4;
		ceiling.slider = true;
		z.lights.add(ceiling);
		HeatActor radiator = new HeatActor();
		radiator.name = "Radiator";
		radiator.dpCurrent = 27;
		// The set point and its return share dp 28.
		radiator.dpSet = radiator.dpSetRet = 28;
		radiator.dpMode = 29;
		radiator.dpHeat = 30;
		z.heats.add(radiator);
		SceneActor allOff = new SceneActor();
		allOff.name = "All off";
		allOff.dp = 16;
		allOff.value = 1;
		z.scenes.add(allOff);
		z.aux.add(aux("Fan", 33, KnixDataTypes.DTBoolean, "1"));
		z.secAlarm.add(alarm("Terrace door", 5, KnixDataTypes.DTBoolean, ""));
		WeatherActor w = new WeatherActor();
		w.dpEast = 21;
		w.dpTemp = 25;
		z.weathers.add(w);
		// port(true) is the demo port. It answers the writes itself, so the views are checked
		// instead of the held bytes.
		screen.launch(profile(port(true), z));
		screen.openZone(0);

		View light = find(screen.tab(R.string.lbl_lights), HorizontalLightControl.class).get(0);
		SeekBar slider = light.findViewById(R.id.slider);
		// Switching on brings the dim return to 255, full level, and the scene All off brings it
		// back to 0.
		light.findViewById(R.id.top_btn).performClick();
		until("light on at full level", () -> slider.getProgress() == 255);
		find(screen.tabHost().getRootView(), SceneControl.class).get(0).performClick();
		until("all off", () -> slider.getProgress() == 0);

		View heat = find(screen.tab(R.string.lbl_heats), HeatControl.class).get(0);
		// The radiator's values come from the demo port, and mode 3 makes it set 17 °C.
		until("radiator values", () -> text(heat, R.id.curr_temperature_value).equals("20.3°C"));
		heat.findViewById(R.id.button_three).performClick();
		until("mode 3 sets 17 degrees", () -> text(heat, R.id.set_temperature_value).equals("17.0°C"));

		View fan = find(screen.tab(R.string.lbl_aux), AuxControl.class).get(0);
		// Pressing Fan on dp 33 turns the Terrace door LED on dp 5 yellow, so the demo port ties
		// the two dps together.
		touch(fan.findViewById(R.id.aux_button), MotionEvent.ACTION_DOWN);
		ImageView door = find(screen.tab(R.string.lbl_alert), AlarmControl.class).get(0)
				.findViewById(R.id.alarm_status_image);
		until("the fan's state on the alarm", () -> door.getDrawable() != null
				&& drawn(door) == R.drawable.status_led_yellow);

		View weather = find(screen.tab(R.string.lbl_weather), WeatherControl.class).get(0);
		// The weather temperature 22.6 °C and east brightness level 5 also come from the demo
		// port.
		until("weather values", () -> text(weather, R.id.curr_temp_value).equals("22.6°C"));
		assertEquals(R.drawable.bt_helligkeit_5, drawn(weather.findViewById(R.id.bright_east)));
	}
}
