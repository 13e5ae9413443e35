/*
 * Shows one profile's name, description, project address, key and per-type element counts in a
 * themed screen. onCreate picks the theme from the stored skin option and takes the profile from
 * the intent extra "prof", or after recreation from the saved state. It then binds the text views
 * and fills them through updateView. onSaveInstanceState writes the current profile back under
 * "lastProfile" so it survives recreation, and clearView resets every field to its empty state.
 */
package de.quaribex.iknix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.Profile;

/**
 * This class displays detailed information about a selected Profile.
 */
public class ProfileInfoActivity extends Activity {

	private Profile mCurrProfile;
	public final static String KEY_PROFILEID = "_id";
	private TextView mName;
	private TextView mDescription;
	private TextView mAddress;
	private TextView mProfileKey;
	private TextView mZoneCount;
	private TextView mPortCount;
	private TextView mLightCount;
	private TextView mBlindCount;
	private TextView mHeatCount;
	private TextView mAuxCount;
	private TextView mStatusCount;
	private TextView mControlCount;
	private TextView mWeatherCount;
	private TextView mSceneCount;

	/**
	 * This method sets the User Interface and registers necessary Views to update.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the layout is inflated with it.
		if(IKnixOptions.getClassicSkinSelected(this))
			this.setTheme(R.style.iKnixTheme_Classic);
		else
			this.setTheme(R.style.iKnixTheme_Blue);
		Bundle extras = getIntent().getExtras();
		mCurrProfile = null;
		if (extras != null)
			mCurrProfile = (Profile) extras.getParcelable("prof");
		setContentView(R.layout.activity_info);
		mName = (TextView) findViewById(R.id.profile_name);
		mDescription = (TextView) findViewById(R.id.profile_description);
		mAddress = (TextView) findViewById(R.id.profile_address);
		mProfileKey = (TextView) findViewById(R.id.profile_key);
		mZoneCount = (TextView) findViewById(R.id.profile_z_c);
		mPortCount = (TextView) findViewById(R.id.profile_p_c);
		mLightCount = (TextView) findViewById(R.id.profile_l_c);
		mBlindCount = (TextView) findViewById(R.id.profile_j_c);
		mHeatCount = (TextView) findViewById(R.id.profile_h_c);
		mAuxCount = (TextView) findViewById(R.id.profile_a_c);
		mStatusCount = (TextView) findViewById(R.id.profile_s_c);
		mControlCount = (TextView) findViewById(R.id.profile_c_c);
		mWeatherCount = (TextView) findViewById(R.id.profile_w_c);
		mSceneCount = (TextView) findViewById(R.id.profile_sc_c);
        // After recreation the saved profile replaces the one from the intent; if none was saved
        // this yields null and the fields keep their layout text.
        if(savedInstanceState!=null)
            mCurrProfile = (Profile) savedInstanceState.getParcelable("lastProfile");
		if (mCurrProfile != null)
			this.updateView(mCurrProfile);
	}
	
	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the currently selected profile
        outState.putParcelable("lastProfile", mCurrProfile);
    }
	
	/**
	 * This method fills all values of the selected profile into the corresponding View elements.
	 * @param profile
	 */
	public void updateView(Profile profile) {
		System.out.println("UpdateView");
		// The profile is recorded as current here so that a later onSaveInstanceState keeps what
		// is on screen.
		this.mCurrProfile = profile;
		mName.setText(profile.name);
		mDescription.setText(profile.description);
		
		// Without a project the address view is left untouched. A missing name, first line, zip,
		// city or country still leaves its slot (an empty line or space), while a missing second
		// line or state is skipped; e.g. name "N", line1 "L1", zip "Z", city "C", country "K" with
		// no line2 or state give "N\nL1\nZ C\nK".
		if(profile.project != null) {
			String address = (profile.project.name != null ? profile.project.name : "")+"\n";
			address += (profile.project.addressLine1 != null ? profile.project.addressLine1 : "")+"\n";
			if(profile.project.addressLine2 != null)
				address += profile.project.addressLine2+"\n";
			address += (profile.project.zip != null ? profile.project.zip : "")+" ";
			address += (profile.project.city != null ? profile.project.city : "")+"\n";
			if(profile.project.state != null)
				address += profile.project.state+" ";
			address += (profile.project.country != null ? profile.project.country : "");
			mAddress.setText(getString(R.string.lbl_project)+" : "+address);
		}
		mProfileKey.setText(getString(R.string.lbl_profile_key)+" : "+profile.key);
		mZoneCount.setText(profile.zoneCount);
		mPortCount.setText(profile.portCount);
		mLightCount.setText(profile.lightCount);
		mBlindCount.setText(profile.blindCount);
		mHeatCount.setText(profile.heatCount);
		mAuxCount.setText(profile.auxCount);
		// The status counter shows the profile's alarm count.
		mStatusCount.setText(profile.alarmCount);
		mControlCount.setText(profile.controlCount);
		mWeatherCount.setText(profile.weatherCount);
		mSceneCount.setText(profile.sceneCount);
	}
	
	/*
	 * Clears all information of the last active profile from the Views.
	 */
	public void clearView() {
		mCurrProfile = null;
		mName.setText("");
		mDescription.setText("");
		// The address and key views keep their label prefix, so the labels stay visible with no
		// value after them.
		mAddress.setText(getString(R.string.lbl_project)+" : ");
		mProfileKey.setText(getString(R.string.lbl_profile_key)+" : ");
		mZoneCount.setText("");
		mPortCount.setText("");
		mLightCount.setText("");
		mBlindCount.setText("");
		mHeatCount.setText("");
		mAuxCount.setText("");
		mStatusCount.setText("");
		mControlCount.setText("");
		mWeatherCount.setText("");
		mSceneCount.setText("");
	}

}
