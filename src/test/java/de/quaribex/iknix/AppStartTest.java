/*
 * Drives the app through AppHost as a user would and checks screens against stored options and
 * profiles. With no stored profile, a launch of IKnixActivity settles on SettingsActivity. Tests
 * that need the main screen therefore store a profile, back out and launch again. Options are
 * written through IKnixOptions before a screen is rebuilt, and checks read views or IKnixOptions
 * back. Settings tabs are reached by fragment tag, the label string SettingsActivity adds each
 * fragment under.
 */
package de.quaribex.iknix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.AlarmActor;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's start: the main screen, the settings screen with its four tabs, the zone list and the
 * profile info, run as a user would through AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * JUnit makes a new instance per test, so each test starts with an empty back stack.
	 */
	private final AppHost host = new AppHost();

	/** A stored profile with four zones; "Bath" holds a raised alarm. */
	static Profile storeProfile(Activity ctx) {
		Profile p = new Profile();
		p.pid = 7;
		p.key = "K7";
		p.name = "Home";
		for (String name : new String[] { "Living room", "Library", "Bath", "Bath upstairs" }) {
			Zone z = new Zone();
			z.name = name;
			AlarmActor alarm = new AlarmActor();
			// Only Bath gets value 1. The zone list test expects an LED bitmap on row 2 alone.
			alarm.dpValue = name.equals("Bath") ? 1 : 0;
			z.secAlarm.add(alarm);
			p.zones.add(z);
		}
		IKnixOptions.saveProfile(p, ctx);
		return p;
	}

	private static View tab(Activity settings, int label) {
		return settings.getFragmentManager().findFragmentByTag(settings.getString(label)).getView();
	}

	private static void selectTab(Activity settings, int index) {
		settings.getActionBar().setSelectedNavigationItem(index);
		// Idles the main looper so the tab's show and hide transaction has run before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartOpensSettingsOnManageProfiles() {
		Activity shown = host.launch(IKnixActivity.class);
		// A first start without a profile lands on settings, tab 0, with only its fragment
		// visible.
		assertTrue(shown instanceof SettingsActivity);
		assertEquals(0, shown.getActionBar().getSelectedNavigationIndex());
		assertTrue(shown.getFragmentManager()
				.findFragmentByTag(shown.getString(R.string.lbl_manage_profiles)).isVisible());
		assertFalse(shown.getFragmentManager()
				.findFragmentByTag(shown.getString(R.string.lbl_settings)).isVisible());
	}

	@Test
	public void menuOpensSettingsAndBackReturnsToMain() {
		// The first launch opens settings for want of a profile. After storing one and backing
		// out, the next launch stays on the main screen.
		storeProfile(host.launch(IKnixActivity.class));
		host.back();
		Activity main = host.launch(IKnixActivity.class);
		assertTrue(main instanceof IKnixActivity);
		assertTrue(shadowOf(main).clickMenuItem(0));
		assertTrue(host.settle() instanceof SettingsActivity);
		// Back from settings must resume the same main instance, not a new one.
		assertSame(main, host.back());
	}

	@Test
	public void settingsTogglesShowAndStoreTheirOptions() {
		Activity settings = host.launch(IKnixActivity.class);
		// The options are stored before settings is rebuilt, so its toggles must show them.
		IKnixOptions.setConfirmSaveScene(true, settings);
		IKnixOptions.setIdleTimerDisabled(false, settings);
		IKnixOptions.setLightSlideContinuous(true, settings);
		IKnixOptions.setIndicatorPermanent(false, settings);
		IKnixOptions.setLightIndicatorLeft(true, settings);
		IKnixOptions.setCelsiusActivated(false, settings);
		IKnixOptions.setIndexModeActivated(true, settings);
		// Without a profile, backing out reopens the settings screen.
		settings = host.back();
		selectTab(settings, 1);
		View view = tab(settings, R.string.lbl_settings);
		int[] ids = { R.id.toggle_save_scene, R.id.toggle_auto_lock, R.id.toggle_dimm_cont,
				R.id.toggle_ind_permanent, R.id.toggle_indicator, R.id.toggle_celcius, R.id.toggle_list };
		// Same order as ids. Each toggle is checked against its stored value, then clicked.
		boolean[] stored = { true, false, true, false, true, false, true };
		for (int i = 0; i < ids.length; i++) {
			ToggleButton toggle = view.findViewById(ids[i]);
			assertEquals("toggle " + i, stored[i], toggle.isChecked());
			toggle.performClick();
		}
		// Every option is now the inverse of what was set above, so each click stored its flip.
		assertEquals(Arrays.asList(false, true, false, true, false, true, false), Arrays.asList(
				IKnixOptions.getConfirmSaveScene(settings), IKnixOptions.getIdleTimerDisabled(settings),
				IKnixOptions.getLightSlideContinuous(settings), IKnixOptions.getIndicatorPermanent(settings),
				IKnixOptions.getLightIndicatorLeft(settings), IKnixOptions.getCelsiusActivated(settings),
				IKnixOptions.getIndexModeActivated(settings)));
		// The skin and demo toggles are only compared, not clicked; the next test shows a skin
		// click restarts the screen.
		assertEquals(IKnixOptions.getClassicSkinSelected(settings),
				((ToggleButton) view.findViewById(R.id.toggle_skin)).isChecked());
		assertEquals(IKnixOptions.getDemoModeActivated(settings),
				((ToggleButton) view.findViewById(R.id.toggle_demo)).isChecked());
	}

	@Test
	public void skinToggleRestartsSettingsOnTab1AndThenTheMainScreen() {
		storeProfile(host.launch(IKnixActivity.class));
		host.back();
		Activity main = host.launch(IKnixActivity.class);
		boolean classic = IKnixOptions.getClassicSkinSelected(main);
		shadowOf(main).clickMenuItem(0);
		Activity settings = host.settle();
		selectTab(settings, 1);
		// Auto-lock is flipped first so the rebuilt main screen's keep-screen-on flag reflects a
		// changed option.
		tab(settings, R.string.lbl_settings).findViewById(R.id.toggle_auto_lock).performClick();
		tab(settings, R.string.lbl_settings).findViewById(R.id.toggle_skin).performClick();
		Activity restarted = host.settle();
		assertTrue(restarted instanceof SettingsActivity);
		assertNotSame(settings, restarted);
		// The restarted settings screen reopens on tab 1, the one last shown.
		assertEquals(1, restarted.getActionBar().getSelectedNavigationIndex());
		assertEquals(!classic, IKnixOptions.getClassicSkinSelected(restarted));

		Activity newMain = host.back();
		assertTrue(newMain instanceof IKnixActivity);
		assertNotSame(main, newMain);
		// The old main screen is finishing, so back yields a new one built with the new skin.
		assertTrue(main.isFinishing());
		int flags = newMain.getWindow().getAttributes().flags;
		assertEquals(IKnixOptions.getIdleTimerDisabled(newMain),
				(flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void helpAndPrivacyTabsShowTheirPagesWithTheSkinsStylesheet() throws Exception {
		Activity settings = host.launch(IKnixActivity.class);
		// The stylesheet asset follows the skin: css_cl.htm when classic, otherwise css_bl.htm.
		String css = asset(settings, IKnixOptions.getClassicSkinSelected(settings) ? "css_cl.htm" : "css_bl.htm");
		int[] labels = { R.string.lbl_help, R.string.lbl_privacy };
		int[] files = { R.string.help_file_name, R.string.privacy_file_name };
		for (int i = 0; i < 2; i++) {
			// Indexes 2 and 3 are help and privacy in the tab order.
			selectTab(settings, 2 + i);
			WebView web = tab(settings, labels[i]).findViewById(R.id.help_webview);
			String data = shadowOf(web).getLastLoadDataWithBaseURL().data;
			// The loaded page is the stylesheet followed by the page asset named by the string
			// resource.
			assertEquals(css + asset(settings, settings.getString(files[i])), data);
		}
	}

	private static String asset(Activity a, String name) throws Exception {
		try (InputStream in = a.getAssets().open(name)) {
			// Both sides of the comparison are decoded with the same default charset.
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void zoneListShowsZonesFlatOrGroupedWithAlarmLed() {
		storeProfile(host.launch(IKnixActivity.class));
		host.back();
		Activity main = host.launch(IKnixActivity.class);
		View list = main.getFragmentManager().findFragmentById(R.id.zone_list).getView();
		ListView flat = list.findViewById(R.id.zone_listView);
		// With index mode not set, the zone list is a plain ListView.
		assertFalse(flat instanceof ExpandableListView);
		// Builds the adapter's rows as children so getChildAt can read them.
		shadowOf(flat).populateItems();
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < flat.getChildCount(); i++) {
			View row = flat.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.zone)).getText().toString());
			BitmapDrawable led = (BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable();
			assertEquals(i == 2, led.getBitmap() != null);
		}
		assertEquals(Arrays.asList("Living room", "Library", "Bath", "Bath upstairs"), rows);

		IKnixOptions.setIndexModeActivated(true, main);
		shadowOf(main).clickMenuItem(0);
		// Visiting settings and backing out rebuilds the main screen with index mode on.
		host.settle();
		main = host.back();
		ExpandableListView grouped = main.getFragmentManager().findFragmentById(R.id.zone_list)
				.getView().findViewById(R.id.zone_listView);
		assertEquals(3, grouped.getExpandableListAdapter().getGroupCount());
		assertEquals("Bat", grouped.getExpandableListAdapter().getGroup(2));
		// Group 2, "Bat", holds the two zones Bath and Bath upstairs, and the three groups cover
		// all four zones.
		assertEquals(2, grouped.getExpandableListAdapter().getChildrenCount(2));
	}

	@Test
	public void tappingAStoredProfileShowsItsInfo() {
		Activity settings = host.launch(IKnixActivity.class);
		Profile p = storeProfile(settings);
		p.description = "Our house";
		p.project.name = "Project X";
		p.project.addressLine1 = "Main street 1";
		p.project.zip = "12345";
		p.project.city = "Town";
		p.project.country = "DE";
		p.zoneCount = "4";
		p.lightCount = "9";
		ArrayList<Profile> keys = new ArrayList<>();
		keys.add(p);
		// The detailed copy goes only into the key list. Removing the profile file leaves no
		// active profile, so back reopens settings listing this entry.
		IKnixOptions.saveProfileKeyList(keys, settings);
		IKnixOptions.removeProfileFile(settings);
		settings = host.back();
		ListView profiles = tab(settings, R.string.lbl_manage_profiles).findViewById(R.id.n_profile_listView);
		// Tapping row 0 opens ProfileInfoActivity for that entry.
		shadowOf(profiles).performItemClick(0);
		Activity info = host.settle();
		assertTrue(info instanceof ProfileInfoActivity);
		assertEquals("Home", text(info, R.id.profile_name));
		assertEquals("Our house", text(info, R.id.profile_description));
		// Lines join project name, first address line, zip with city, then country. Unset fields
		// such as addressLine2 and state do not appear.
		assertEquals(info.getString(R.string.lbl_project) + " : Project X\nMain street 1\n12345 Town\nDE",
				text(info, R.id.profile_address));
		assertEquals(info.getString(R.string.lbl_profile_key) + " : K7", text(info, R.id.profile_key));
		assertEquals("4", text(info, R.id.profile_z_c));
		assertEquals("9", text(info, R.id.profile_l_c));
		// The third count was never set on the profile and shows as "0".
		assertEquals("0", text(info, R.id.profile_h_c));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
