package de.quaribex.iknix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import de.quaribex.iknixlib.IKnixOptions;

/**
 * Settings screen with four tabs: manage profiles, settings, help and privacy. Every fragment is
 * added once under the tag of its label and only shown or hidden, so the fragments find each
 * other by tag while another tab shows. The Intent extra "tab" picks the tab shown first.
 */
public class SettingsActivity extends Activity implements ActionBar.TabListener {

	private static final int[] LABELS = { R.string.lbl_manage_profiles, R.string.lbl_settings,
			R.string.lbl_help, R.string.lbl_privacy };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (IKnixOptions.getClassicSkinSelected(this))
			setTheme(R.style.iKnixTheme_Classic);
		else
			setTheme(R.style.iKnixTheme_Blue);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int label : LABELS) {
			String tag = getString(label);
			Fragment frag = fm.findFragmentByTag(tag);
			if (frag == null) {
				frag = newFragment(label);
				ft.add(R.id.real_tabcontent, frag, tag);
			}
			ft.hide(frag);
		}
		ft.commit();
		fm.executePendingTransactions();

		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int selected = getIntent().getIntExtra("tab", 0);
		for (int i = 0; i < LABELS.length; i++) {
			bar.addTab(bar.newTab().setText(LABELS[i]).setTag(getString(LABELS[i]))
					.setTabListener(this), i == selected);
		}
	}

	private static Fragment newFragment(int label) {
		switch (label) {
		case R.string.lbl_manage_profiles:
			return new AddProfileFragment();
		case R.string.lbl_settings:
			return new SettingsFragment();
		case R.string.lbl_help:
			return new HelpFragment();
		default:
			return new PrivacyFragment();
		}
	}

	/**
	 * The demo profile was removed: the main screen reloads its profile.
	 */
	public void setDemoRemoved() {
		setResult(RESULT_OK);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.show(getFragmentManager().findFragmentByTag((String) tab.getTag()));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.hide(getFragmentManager().findFragmentByTag((String) tab.getTag()));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
