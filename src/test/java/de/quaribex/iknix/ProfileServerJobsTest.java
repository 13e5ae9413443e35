/*
 * Drives the profile and forecast screens end to end under Robolectric. Before each test
 * WebStandIn is started and a fresh AppHost is made; the host launches activities, returns the one
 * on top and settles pending work. Every step reads its result from that top activity or from
 * IKnixOptions. The helpers rest on await, which polls with settling until a condition holds or
 * ten seconds pass, and on the latest AlertDialog, matched by message or by title. Loading a key
 * is load followed by save, which waits for the dialog listing the profiles and presses its
 * positive button. The profile ports are closed after each test.
 */
package de.quaribex.iknix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.config.LoaderActivity;
import de.quaribex.iknixlib.config.ProfileLoader;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.WeatherForecastActor;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebStandIn;

/**
 * Issue 3, jobs 1 to 4: profiles and forecasts from the web stand-in, tried through the screens as
 * a new user would (AppHost starts what the app starts and hands the results back).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileServerJobsTest {

	/**
	 * Replaced in setUp and once more inside forecastOnStart, so the activities it tracks never
	 * carry over from an earlier launch.
	 */
	private AppHost host;

	@Before
	public void startStandIn() {
		WebStandIn.start();
		host = new AppHost();
	}

	@After
	public void closePorts() {
		ZoneScreen.closeProfilePorts();
	}

	/** Settles the screens until the condition holds, for at most 10 s. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// The deadline lies ten seconds ahead. Once it passes, the assertion inside the loop fails
		// the test with "timed out", so a condition that never holds cannot hang the run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Settling runs what the screens have queued. The 20 ms sleep lets real time pass
			// between polls, so work that does not finish during a settle gets its chance.
			host.settle();
			Thread.sleep(20);
		}
		// One more settle after the condition holds, so views changed by the result it saw are up
		// to date before the caller reads them.
		host.settle();
	}

	private static AlertDialog dialogSaying(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns the latest dialog only while it is showing and its message contains the text,
		// and null otherwise, so it can serve directly as an await condition. A missing message
		// becomes "null" through String.valueOf and simply fails the match.
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text) ? d : null;
	}

	private static AlertDialog dialogTitled(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Like dialogSaying, but the title must equal the given text exactly.
		return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
	}

	/** The texts of view id in each row of the list. */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// The adapter builds each row's view fresh, with no view to reuse, so every row is read
		// even if the list was never laid out.
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	/** Types the key on the manage-profiles tab and presses Load. */
	private void load(String key) {
		// Works on whatever activity is on top, so the settings screen with the manage-profiles
		// tab must already be showing.
		Activity settings = host.top();
		((EditText) settings.findViewById(R.id.key)).setText(key);
		settings.findViewById(R.id.load).performClick();
	}

	/** Loads the key's profiles and saves them from the dialog that lists them. */
	private void addProfiles(String key, String line) throws InterruptedException {
		load(key);
		save(line);
	}

	/** Saves the loaded profiles from the dialog that lists them. */
	private void save(String line) throws InterruptedException {
		// The load answers asynchronously, hence the wait. The line only has to be contained in
		// the message, so a dialog listing more profiles than the one named still matches.
		await(() -> dialogSaying(line) != null);
		dialogSaying(line).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private void longPress(int row) {
		ListView list = host.top().findViewById(R.id.n_profile_listView);
		// Calls the long-click listener directly, with no child view and the row as both position
		// and id. It then settles, so the menu dialog it opens becomes the latest dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		host.settle();
	}

	private List<String> zonesShown() {
		return rows(host.top().findViewById(R.id.zone_listView), R.id.zone);
	}

	private void openSettings(int tab) {
		// Menu item 0 of the top activity opens the settings screen. Once that screen is on top
		// after settling, the tab is picked on its action bar.
		host.top().onMenuItemSelected(0, null);
		host.settle();
		host.top().getActionBar().setSelectedNavigationItem(tab);
		host.settle();
	}

	@Test
	public void addProfilesByKey() throws Exception {
		// With no profile stored yet, launching the main activity ends on the settings screen.
		assertTrue(host.launch(IKnixActivity.class) instanceof SettingsActivity);

		// The dialog lists both profiles of the key, one line each as house and profile name, and
		// saving stores both of them.
		addProfiles("MEIER2026", "Meier house: Family\nMeier house: Guests\n");
		ArrayList<Profile> stored = IKnixOptions.getProfileKeyList(host.top());
		assertEquals(2, stored.size());
		// The second stored profile carries the key it was loaded with.
		assertEquals("MEIER2026", stored.get(1).key);
		ListView list = host.top().findViewById(R.id.n_profile_listView);
		// The main line shows the house and the second line the profile name, in stored order.
		assertEquals(List.of("Meier house", "Meier house"), rows(list, R.id.mainline));
		assertEquals(List.of("Family", "Guests"), rows(list, R.id.secondline));

		// An unknown key brings up an error dialog and leaves the two stored profiles untouched.
		load("NOSUCHKEY");
		await(() -> dialogSaying("Unknown key") != null);
		assertEquals(2, IKnixOptions.getProfileKeyList(host.top()).size());
	}

	@Test
	public void activateUpdateAndDeleteAProfile() throws Exception {
		host.launch(IKnixActivity.class);
		addProfiles("MEIER2026", "Meier house: Family");

		// The first item of the row's menu, titled with the house name, activates the profile. The
		// main activity returns with it as the current profile and lists its four zones.
		longPress(0);
		shadowOf(dialogTitled("Meier house")).clickOnItem(0);
		await(() -> host.top() instanceof IKnixActivity);
		assertEquals("Family", IKnixOptions.getProfile(host.top()).name);
		assertEquals(List.of("Living room", "Kitchen", "Office", "Outdoor"), zonesShown());

		// Back in settings, the first item on the active profile leads to the same listing dialog.
		// Saving it gives row 0 a drawable in its update icon.
		openSettings(0);
		longPress(0);
		shadowOf(dialogTitled("Meier house")).clickOnItem(0);
		save("Meier house: Family");
		ListView list = host.top().findViewById(R.id.n_profile_listView);
		ImageView update = list.getAdapter().getView(0, null, list).findViewById(R.id.icon_update);
		assertNotNull(update.getDrawable());

		// The third menu item deletes the profile in row 1, Guests. A single remaining profile
		// shows that the update replaced Family instead of adding a copy.
		longPress(1);
		shadowOf(dialogTitled("Meier house")).clickOnItem(2);
		assertEquals(List.of("Family"), rows(list, R.id.secondline));
		assertEquals(1, IKnixOptions.getProfileKeyList(host.top()).size());
	}

	@Test
	public void demoMode() throws Exception {
		host.launch(IKnixActivity.class);
		// Tab 1 of the settings screen holds the demo toggle. Switching it on opens the main
		// activity with the three-zone demo profile.
		host.top().getActionBar().setSelectedNavigationItem(1);
		host.settle();
		host.top().findViewById(R.id.toggle_demo).performClick();
		await(() -> host.top() instanceof IKnixActivity);
		assertTrue(IKnixOptions.getDemoModeActivated(host.top()));
		assertEquals(List.of("Living room", "Kitchen", "Outdoor"), zonesShown());
		Profile demo = ((IKnixActivity) host.top()).getProfile();
		// The test goes on only once the demo profile's first port reports connected.
		await(() -> demo.inclPorts.get(0).connected);

		openSettings(1);
		ToggleButton toggle = host.top().findViewById(R.id.toggle_demo);
		assertTrue(toggle.isChecked());
		// Switching demo mode off clears the current profile as well as the flag.
		toggle.performClick();
		assertNull(IKnixOptions.getProfile(host.top()));
		assertFalse(IKnixOptions.getDemoModeActivated(host.top()));
		// With no profile left, going back does not return to the main activity; settings stays on
		// top.
		host.back();
		assertTrue(host.top() instanceof SettingsActivity);

		// With WebStandIn stopped, turning demo mode on fails: the toggle falls back to unchecked
		// and the flag stays off.
		WebStandIn.stop();
		try {
			host.top().getActionBar().setSelectedNavigationItem(1);
			host.settle();
			ToggleButton again = host.top().findViewById(R.id.toggle_demo);
			again.performClick();
			await(() -> !again.isChecked());
			assertFalse(IKnixOptions.getDemoModeActivated(host.top()));
		} finally {
			// Restarted in finally, so later steps and tests find it running even if an assertion
			// above failed.
			WebStandIn.start();
		}
	}

	@Test
	public void forecastOnStart() throws Exception {
		// A loader activity downloads the key's profiles directly. The first one, Family, is saved
		// as the current profile so that the next launch starts with it.
		LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		new ProfileLoader(loader, "en").download(101, "MEIER2026");
		await(() -> !loader.profiles.isEmpty());
		Profile family = loader.profiles.get(0);
		IKnixOptions.saveProfile(family, loader);

		Activity main = host.launch(IKnixActivity.class);
		// Launching the main activity downloads the forecast for the stored profile; the test
		// waits until days are stored.
		await(() -> !IKnixOptions.getForecastList(main).isEmpty());
		ArrayList<WeatherForecastActor> days = IKnixOptions.getForecastList(main);
		assertEquals(4, days.size());
		assertTrue(days.get(0).name, days.get(0).name.startsWith("Munich DE "));
		assertEquals(18, days.get(0).current);
		// Date and weekday are checked against today at UTC+1. The date is day and month as dd:MM,
		// and the weekday is the ISO number, with Monday 1 and Sunday 7. The time is checked only
		// for its hh:mm form.
		LocalDate munich = LocalDate.now(ZoneOffset.ofHours(1));
		assertEquals(munich.format(DateTimeFormatter.ofPattern("dd:MM")), IKnixOptions.getLocalDate(main));
		assertEquals(String.valueOf(munich.getDayOfWeek().getValue()), IKnixOptions.getLocalWeekday(main));
		assertTrue(IKnixOptions.getLocalTime(main).matches("\\d\\d:\\d\\d"));

		// the pause closes only connected ports: one still connecting would stay open
		ZoneScreen.closeProfilePorts();
		// The main activity is finished and settled before the profile is changed and saved again.
		// A fresh host then relaunches it, and with weather code "1" on zone 3's first time entry,
		// the stored local time and date become "unknown".
		main.finish();
		host.settle();
		family.zones.get(3).timeDate.get(0).weatherCode = "1";
		IKnixOptions.saveProfile(family, loader);
		host = new AppHost();
		Activity again = host.launch(IKnixActivity.class);
		await(() -> "unknown".equals(IKnixOptions.getLocalTime(again)));
		assertEquals("unknown", IKnixOptions.getLocalDate(again));
	}
}
