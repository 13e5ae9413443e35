/*
 * Lets the user add, activate, update and remove stored profiles, fetched by key from a
 * profile-list download, from a device found by network detection, or from a host typed as an
 * address. A load starts a loader or detector whose callbacks here show and dismiss a spinner and
 * open numbered dialogs built by MyAlertDialogFragment. The profile lists, current profile,
 * detected port, parameter loader, password candidates and counters all live in static fields.
 * That way the static dialog, adapter and task classes and the static loadProfile can reach them.
 * A device spread over several consecutive addresses is loaded one address at a time, with each
 * result merged into the first entry of mAddedProfileList. When combineCount runs out, the merged
 * profile is saved and the activity finishes.
 */
package de.quaribex.iknix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.config.ConfigurationLoaderInterface;
import de.quaribex.iknixlib.config.KnixDetector;
import de.quaribex.iknixlib.config.LocalLoaderInterface;
import de.quaribex.iknixlib.config.OnKnixDetectorInterface;
import de.quaribex.iknixlib.config.ParameterLoader;
import de.quaribex.iknixlib.config.ProfileListLoader;
import de.quaribex.iknixlib.config.ProfileLoader;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Project;
import de.quaribex.iknixlib.models.Zone;

import java.util.ArrayList;

public class AddProfileFragment extends Fragment
        implements ConfigurationLoaderInterface,
        OnKnixDetectorInterface, LocalLoaderInterface {

    /**
     * The static fields are shared with the nested static classes and outlive any one fragment
     * instance. onCreateView reloads loadDemo, isClassic, both profile lists and mCurrProfile. The
     * other fields keep whatever an earlier load left in them.
     */
    static KnixDetector detector;
    /**
     * The port being loaded, either chosen in detection dialog 5 or taken from a stored profile's
     * first port. loadProfile strips its make down to the part before the first '#'.
     * loadComplete(Profile) advances its ipAddress in place while combining.
     */
    static Port lastDetectedPort;
    /**
     * The active profile as read from the options. Rows are compared to it by pid to pick icons
     * and to choose which dialog a long click opens.
     */
    static Profile mCurrProfile;
    static ListView mListView;
    /**
     * Loader for the current device connection. It is replaced by every load and used by the
     * password dialog and by loadComplete(Profile) to load and close.
     */
    static ParameterLoader pLoader;
    /**
     * Error text that loadError stores before opening dialog 2, which reads it when it is built.
     */
    static String mError;
    /**
     * Key that itemLoaded stamps onto each incomplete profile coming from a list download.
     */
    static String mCurrentKey;
    /**
     * Backs the adapter and is persisted with saveProfileKeyList after every change.
     */
    static ArrayList<Profile> mProfileList;
    /**
     * Profiles gathered by the current load. Entry 0 is the merge target in mergeProfile, and the
     * whole list is what dialog 3 offers to save.
     */
    static ArrayList<Profile> mAddedProfileList;
    static boolean isClassic;
    static boolean loadDemo;
    /**
     * Row index set on long click, then read by dialogs 0, 1 and 8 and by itemLoaded when a
     * re-downloaded profile replaces its row.
     */
    static int selectedProfile;
    /**
     * Password candidates from the loader. The index of the one the user matches is passed to
     * pLoader.loadProfile.
     */
    static ArrayList<String> passWords;
    static boolean hasAsked = false;
    /**
     * Counts wrong password entries in dialog 7. Once it is nonzero the hint shows the error text,
     * and a wrong entry made while it is already 2 closes the connection.
     */
    protected static int loginCounter = 0;
    Button mLoadButton;
    EditText mKeyEdit;
    Button mClearButton;
    /**
     * Number of consecutive addresses still to load for one device. The default of 1 means a
     * single address. It is set from the third '#' field of a port's make or from a stored
     * profile's port count.
     */
    protected static int combineCount = 1;

    /**
     * Shows the non-cancelable spinner under the tag "progress", which dismissProgress looks up.
     * Any exception from show is printed and ignored, so a callback arriving while the fragment
     * can't show dialogs does not end the load flow.
     */
    void showProgress() {
        DialogFragment newFragment = MyProgressDialogFragment.newInstance();
        try {
            newFragment.show(getFragmentManager(), "progress");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void dismissProgress() {
        // getFragmentManager is null once the fragment is detached, and loader or detector
        // callbacks can still arrive then.
        if (getFragmentManager() != null) {
            DialogFragment df = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("progress");
            if (df != null) {
                try {
                    df.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The id picks a case in MyAlertDialogFragment.onCreateDialog. Every dialog uses the tag
     * "dialog", and failures to show are printed and ignored like in showProgress.
     */
    void showDialog(int id) {
        DialogFragment newFragment = null;
        try {
            newFragment = MyAlertDialogFragment.newInstance(id);
            newFragment.show(getFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * adds the new profile object to our list of profiles and store it in our preferences
     *
     * @param item the profile object to store
     * @param c    the needed context
     */
    public static void addProfile(Profile item, Context c) {
        // A profile with the same pid replaces the stored entry in place; otherwise it is
        // appended, and the list is persisted in both cases. Example: stored pids [3, 7] and an
        // item with pid 7 replace index 1 and the list stays two long; pid 9 is appended as index
        // 2.
        boolean found = false;
        Profile p;
        for (int i = 0; i < mProfileList.size(); ++i) {
            p = mProfileList.get(i);
            if (p.pid == item.pid) {
                mProfileList.set(i, item);
                found = true;
                IKnixOptions.saveProfileKeyList(mProfileList, c);
                break;
            }
        }
        if (!found) {
            mProfileList.add(item);
            IKnixOptions.saveProfileKeyList(mProfileList, c);
        }
    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void itemLoaded(Project proj) {

    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void itemLoaded(Profile prof, boolean isComplete) {
        // A complete profile is a full download. The demo profile is only saved as current with
        // demo mode on and never enters the list. Any other complete profile replaces row
        // selectedProfile, so it relies on that index being set by the long click that started
        // activateProfile or updateProfile.
        if (isComplete) {
            if (loadDemo) {
                loadDemo = false;
                IKnixOptions.setDemoModeActivated(true, getActivity());

            } else {
                mProfileList.set(selectedProfile, prof);
                mCurrProfile = prof;
                IKnixOptions.setDemoModeActivated(false, getActivity());
            }
            IKnixOptions.saveProfile(prof, getActivity());
        } else {
            // An incomplete profile is a list entry from a key download. It gets the key it came
            // from so it can be downloaded again later, and it is collected for the save prompt in
            // dialog 3.
            prof.key = mCurrentKey;
            mAddedProfileList.add(prof);
        }
    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void loadBegin() {
        showProgress();
    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void loadError(String error) {
        // A failed demo download turns demo mode off and resets the settings screen's demo button.
        // That screen is found by its tag, and the button is changed on the UI thread because
        // loader callbacks may arrive elsewhere.
        if (loadDemo) {
            IKnixOptions.setDemoModeActivated(false, getActivity());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsFragment frag = (SettingsFragment) getFragmentManager()
                            .findFragmentByTag(getString(R.string.lbl_settings));
                    frag.setDemoButton(false);
                }
            });
        }
        loadDemo = false;
        // mError must be set before showDialog(2), since the dialog reads it when it is created.
        mError = error;
        dismissProgress();
        showDialog(2);
    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void loadComplete(boolean isComplete) {
        System.out.printf("loadComplete %s\n", isComplete ? "ja" : "nein");
        loadDemo = false;
        // A complete load finishes the activity with RESULT_OK and the action "Updated". An
        // incomplete one asks in dialog 3 whether to save the profiles gathered in
        // mAddedProfileList.
        if (isComplete) {
            // The detected port is cleared, because onLoadButtonClicked prefers a detected port
            // over the typed text.
            if (lastDetectedPort != null) {
                lastDetectedPort = null;
            }

            getActivity().setResult(Activity.RESULT_OK, new Intent().setAction("Updated"));
            getActivity().finish();
        } else {
            showDialog(3);
        }

        dismissProgress();
    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void loadComplete(ArrayList<String> passwds) {

        // The parameter loader reports the device's password candidates here after
        // PasswordAsyncTask opened it.
        askUserForPassword(passwds);
    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void loadComplete(Profile prof) {
        if (combineCount <= 1) {
            boolean found = false;
            Profile p;
            // Merging first guarantees that entry 0 exists: for a single address the list was
            // cleared before the load, so mergeProfile simply adds prof.
            mergeProfile(prof);
            Profile aProfile = mAddedProfileList.get(0);
            for (int i = 0; i < mProfileList.size(); ++i) {
                p = mProfileList.get(i);
                // Same pid-based replace-or-append as addProfile, applied to the merged profile.
                // After that, the merged profile is made current and saved.
                if (p.pid == aProfile.pid) {
                    mProfileList.set(i, aProfile);
                    found = true;
                    IKnixOptions.saveProfileKeyList(mProfileList, getActivity());
                    break;
                }
            }
            if (!found) {
                mProfileList.add(aProfile);
                IKnixOptions.saveProfileKeyList(mProfileList, getActivity());
            }
            mCurrProfile = aProfile;
            IKnixOptions.setDemoModeActivated(false, getActivity());
            IKnixOptions.saveProfile(aProfile, getActivity());
            pLoader.closeConnection();
            // Reuses the complete-load path, which also clears lastDetectedPort and finishes the
            // activity.
            loadComplete(true);
            return;
        }
        combineCount--;

        String[] items = lastDetectedPort.ipAddress.split("\\.");
        int lastNumber = Integer.parseInt(items[3]);
        lastNumber++;


        mergeProfile(prof);
        lastDetectedPort.ipAddress = String.format("%s.%s.%s.%d", items[0],
                items[1],
                items[2],
                lastNumber);

        // The finished connection is closed and dropped, because loadProfile builds a new
        // ParameterLoader for the next address.
        pLoader.closeConnection();
        pLoader = null;
        // This fragment is looked up by its tag and passed as the loader delegate.
        loadProfile(getActivity().getFragmentManager()
                .findFragmentByTag(getString(R.string.lbl_manage_profiles)));
    }

    /**
     * @see de.quaribex.iknixlib.config.ConfigurationLoaderInterface
     */
    @Override
    public void loadEnd() {
        dismissProgress();
    }

    /**
     * The first profile becomes the base, and later ones fold into it. Zones are matched by name:
     * a match appends the new zone's device lists to the base zone, and an unknown zone is
     * appended with zid set to the base zone count plus one and zoneCount raised by one. Example:
     * base zones [Kitchen, Hall] and prof zones [Hall, Garage] extend Hall and add Garage with zid
     * 3.
     */
    protected void mergeProfile(Profile prof) {
        Zone z = null;
        if (mAddedProfileList.size() == 0) {
            mAddedProfileList.add(prof);
        } else {
            Profile aProfile = mAddedProfileList.get(0);
            for (int i = 0; i < prof.zones.size(); ++i) {
                Zone zl = prof.zones.get(i);
                Boolean hasFound = false;
                for (int j = 0; j < aProfile.zones.size(); ++j) {
                    z = aProfile.zones.get(j);
                    if (z.name.equals(zl.name)) {
                        hasFound = true;
                        break;
                    }
                }
                // z still holds the zone matched before the break. It is only used when a match
                // was found.
                if (hasFound) {
                    z.aux.addAll(zl.aux);
                    z.lights.addAll(zl.lights);
                    z.heats.addAll(zl.heats);
                    z.blinds.addAll(zl.blinds);
                    z.secAlarm.addAll(zl.secAlarm);
                    z.scenes.addAll(zl.scenes);
                    z.controls.addAll(zl.controls);

                } else {
                    zl.zid = aProfile.zones.size() + 1;
                    aProfile.zoneCount = String.valueOf(1 + Integer.parseInt(aProfile.zoneCount));
                    aProfile.zones.add(zl);
                }
            }
            // portCount rises by one per merged profile, however many ports that profile adds to
            // the list.
            aProfile.portCount = String.valueOf(1 + Integer.parseInt(aProfile.portCount));
            aProfile.ports.addAll(prof.ports);

            // Counts are kept as numeric strings and summed through parseInt, so a non-numeric
            // count throws NumberFormatException. Example: base lightCount "4" and prof "3" give
            // "7".
            aProfile.lightCount = String.valueOf(Integer.parseInt(aProfile.lightCount) + Integer.parseInt(prof.lightCount));
            aProfile.blindCount = String.valueOf(Integer.parseInt(aProfile.blindCount) + Integer.parseInt(prof.blindCount));
            aProfile.controlCount = String.valueOf(Integer.parseInt(aProfile.controlCount) + Integer.parseInt(prof.controlCount));
            aProfile.auxCount = String.valueOf(Integer.parseInt(aProfile.auxCount) + Integer.parseInt(prof.auxCount));
            aProfile.heatCount = String.valueOf(Integer.parseInt(aProfile.heatCount) + Integer.parseInt(prof.heatCount));
            aProfile.sceneCount = String.valueOf(Integer.parseInt(aProfile.sceneCount) + Integer.parseInt(prof.sceneCount));
            aProfile.alarmCount = String.valueOf(Integer.parseInt(aProfile.alarmCount) + Integer.parseInt(prof.alarmCount));
        }
    }

    /**
     * @see android.app.Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadDemo = false;
        mAddedProfileList = new ArrayList<>();
        mProfileList = new ArrayList<>();
        isClassic = IKnixOptions.getClassicSkinSelected(getActivity());
        // The freshly created list is replaced by the stored one.
        mProfileList = IKnixOptions.getProfileKeyList(getActivity());
        mCurrProfile = IKnixOptions.getProfile(getActivity());
        // A blank profile stands in when none is stored, so the pid and date comparisons in the
        // adapter and long click always have an object to read.
        if (mCurrProfile == null) {
            mCurrProfile = new Profile();
        }
        RelativeLayout myFrame = new RelativeLayout(getActivity());
        ViewGroup head = (ViewGroup) inflater.inflate(R.layout.available_view,
                myFrame, false);
        myFrame.addView(head);

        mLoadButton = (Button) head.findViewById(R.id.load);
        // The load button goes through onDetectButtonClicked: empty text starts network detection,
        // any text loads it.
        mLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDetectButtonClicked(v);
            }
        });

        mClearButton = (Button) head.findViewById(R.id.button_clear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearButtonClicked(v);

            }
        });

        mKeyEdit = (EditText) head.findViewById(R.id.key);
        mKeyEdit.setSingleLine(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(mKeyEdit.getWindowToken(), 0, 0);
        // Enter pressed down loads the typed text and hides the keyboard. Returning true consumes
        // that key, while every other key passes through to the field.
        mKeyEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            onLoadButtonClicked(v);
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mKeyEdit.getWindowToken(), 0);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // Only onTextChanged matters here: it keeps the clear button visibility in step with the
        // text.
        mKeyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setClearButtonVisibility();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        setClearButtonVisibility();

        mListView = (ListView) head.findViewById(R.id.n_profile_listView);
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The adapter reads the static mProfileList directly, so every change to that list must be
        // followed by notifyDataSetChanged.
        mListView.setAdapter(new ProfileAdapter(getActivity()
                .getApplicationContext()));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showInfo(position);
            }
        });
        // The dialog is chosen against the current profile. A different pid opens dialog 0
        // (activate, update or delete). The same pid with a stored entry created later than the
        // current one opens dialog 8 (update or activate). The same pid that is not newer opens
        // dialog 1 (update only).
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                selectedProfile = position;
                if (mProfileList.get(position).pid != mCurrProfile.pid) {
                    showDialog(0);
                } else {
                    if (mProfileList.get(position).created.after(mCurrProfile.created)) {
                        showDialog(8);
                    } else {

                        showDialog(1);
                    }
                }
                return true;
            }
        });

        return myFrame;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * activates the demo mode
     */
    public void activateDemoMode() {
        // loadDemo is set before the download, so that itemLoaded and loadError treat the result
        // as the demo. The demo pid and key come from string resources, and the pid is parsed as
        // an int. Without a network, loadError reverts the demo state.
        loadDemo = true;
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            ProfileLoader cl = new ProfileLoader(this, IKnixOptions.getCurrentLanguage(getActivity()));
            String pid = getString(R.string.lbl_demo_id);
            cl.download(Integer.parseInt(pid), getString(R.string.lbl_demokey));
        } else {
            loadError(getResources().getString(R.string.err_no_internet));
        }
    }

    /**
     * activates the profile by the given position in our list of profile
     *
     * @param pos the position in our list
     */
    final void activateProfile(int pos) {
        // A profile with an empty key is saved as current and the activity finishes with no
        // download. Otherwise it is downloaded again by pid and key. The result arrives in
        // itemLoaded with isComplete true, which replaces row selectedProfile and saves it.
        Profile prof = mProfileList.get(pos);

        if (prof.key.equals("")) {
            IKnixOptions.setDemoModeActivated(false, getActivity());
            IKnixOptions.saveProfile(prof, getActivity());
            getActivity().setResult(Activity.RESULT_OK, new Intent().setAction("Updated"));
            getActivity().finish();
        } else {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                ProfileLoader cl = new ProfileLoader(this, IKnixOptions.getCurrentLanguage(getActivity()));

                cl.download(prof.pid, prof.key);
            } else {
                loadError(getResources().getString(R.string.err_no_internet));
            }
        }
    }

    /**
     * updates the profile by the given position in our list of profile
     *
     * @param pos the position in our list
     */
    final void updateProfile(int pos) {
        // Refreshes stored row pos. A keyed profile downloads its list again by key, remembering
        // the key for itemLoaded. A profile with an empty key is reloaded from its device instead,
        // starting at its first port.
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            ProfileListLoader cl = new ProfileListLoader(this, IKnixOptions.getCurrentLanguage(getActivity()));
            Profile prof = mProfileList.get(pos);
            if (mAddedProfileList.size() > 0) {
                mAddedProfileList.clear();
            }
            if (prof.key.equals("")) {
                if (lastDetectedPort != null) {
                    lastDetectedPort = null;
                }
                // One address per stored port. For example, three ports give combineCount 3, and
                // loadProfile steps the last octet from the first port's address. A '#' field in
                // make can still override this count in loadProfile. At least one port is
                // required.
                combineCount = prof.ports.size();
                lastDetectedPort = prof.ports.get(0);
                // loadProfile splits make, so make falls back to the port name when it is null.
                if (lastDetectedPort.make == null) {
                    lastDetectedPort.make = lastDetectedPort.name;
                }
                loadProfile(getActivity().getFragmentManager()
                        .findFragmentByTag(getString(R.string.lbl_manage_profiles)));
            } else {
                mCurrentKey = prof.key;
                cl.download(prof.key);
            }
        } else {
            loadError(getResources().getString(R.string.err_no_internet));
        }
    }

    /**
     * Opens the info screen with the tapped profile as a Parcelable extra.
     */
    private void showInfo(final int position) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                i.putExtra("prof", (Parcelable) mProfileList.get(position));
                startActivity(i);
            }
        });

    }

    private void onClearButtonClicked(View v) {
        mKeyEdit.setText("");
    }

    /**
     * INVISIBLE hides the button but keeps its layout space.
     */
    private void setClearButtonVisibility() {
        if (mKeyEdit.getText().toString().isEmpty()) {
            mClearButton.setVisibility(View.INVISIBLE);
        } else {
            mClearButton.setVisibility(View.VISIBLE);
        }
    }

    private void onLoadButtonClicked(View v) {
        String keyToLoad = mKeyEdit.getText().toString();
        if (keyToLoad.length() != 0 || lastDetectedPort != null) {
            // Earlier results are dropped so that dialog 3 and mergeProfile see only this load's
            // profiles.
            if (mAddedProfileList.size() > 0) {
                mAddedProfileList.clear();
            }
            ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {

                if (lastDetectedPort != null) {
                    pLoader = new ParameterLoader(lastDetectedPort.ipAddress, lastDetectedPort.make, lastDetectedPort.number);
                    pLoader.setDelegate(this);
                    // Opening for passwords runs off the UI thread. The candidates come back
                    // through loadComplete(ArrayList).
                    new PasswordAsyncTask().execute(pLoader);
                } else if (keyToLoad.contains(".")) {
                    String[] hostAndPort = keyToLoad.split(":");
                    // The host also stands in for make, since a typed address carries no make.
                    pLoader = new ParameterLoader(hostAndPort[0], hostAndPort[0], hostAndPort.length > 1 ? hostAndPort[1] : null);
                    pLoader.setDelegate(this);
                    new PasswordAsyncTask().execute(pLoader);

                } else {
                    mCurrentKey = keyToLoad;
                    ProfileListLoader cl = new ProfileListLoader(this, IKnixOptions.getCurrentLanguage(getActivity()));
                    cl.download(keyToLoad);
                }


            } else {
                loadError(getResources().getString(R.string.err_no_internet));
            }
        }
    }

    private void onDetectButtonClicked(View v) {
        //check empty line
        String keyToLoad = mKeyEdit.getText().toString();
        // Non-empty text is loaded directly. Otherwise a new detector is started, with this
        // fragment receiving the knixDetector callbacks below.
        if (!keyToLoad.isEmpty()) {
            onLoadButtonClicked(v);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mKeyEdit.getWindowToken(), 0);
        } else {

            if (mAddedProfileList.size() > 0) {
                mAddedProfileList.clear();
            }
            ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                detector = new KnixDetector(this);
                detector.startDetection();
            } else {
                loadError(getResources().getString(R.string.err_no_internet));
            }
        }
    }

    /**
     * Reads the first four candidates, so the list must hold at least four. If all four are empty,
     * the profile loads with index 0 and no prompt; otherwise the password dialog opens.
     */
    private void askUserForPassword(ArrayList<String> passwds) {
        hasAsked = true;
        passWords = passwds;
        if (passwds.get(0).isEmpty()
                && passwds.get(1).isEmpty()
                && passwds.get(2).isEmpty()
                && passwds.get(3).isEmpty()) {
            pLoader.loadProfile(0);
        } else {
            showDialog(7);
        }
    }

    /**
     * clears the added profiles and loads the profile of the last detected port
     *
     * @param frag the delegate for the parameter loader
     */
    private static void prepareLoadProfiles(Fragment frag) {
        if (lastDetectedPort != null) {
            if (mAddedProfileList.size() > 0) {
                mAddedProfileList.clear();
            }
            loadProfile(frag);
        }
    }

    /**
     * The make may carry '#'-separated fields: "X#Y#3" leaves make "X" and sets combineCount to 3.
     * Because make is overwritten with its first field, later calls for the next addresses keep
     * the count unchanged. A new loader is made each time with frag as delegate and is opened for
     * passwords in the background.
     */
    static void loadProfile(Fragment frag) {
        if (lastDetectedPort != null) {
            String[] entries = lastDetectedPort.make.split("#");
            if (entries.length > 0) {
                if (entries.length >= 3) {
                    combineCount = Integer.parseInt(entries[2]);
                }
                lastDetectedPort.make = entries[0];
            }
            System.out.printf("ip:%s make: %s port:%s\n", lastDetectedPort.ipAddress,
                    lastDetectedPort.make,
                    lastDetectedPort.number);
            pLoader = new ParameterLoader(lastDetectedPort.ipAddress,
                    lastDetectedPort.make,
                    lastDetectedPort.number);
            pLoader.setDelegate(frag);
            new PasswordAsyncTask().execute(pLoader);
        }
    }

    @Override
    public void knixDetectorDidStart(KnixDetector detector) {
        showProgress();
    }

    @Override
    public void knixDetectorDidFail(KnixDetector detector) {
        dismissProgress();
        showDialog(4);
    }

    @Override
    public void knixDetectorDidFindKnix(KnixDetector detector, Port port) {
        detector.setIsDelegateBusy(true);

        if (lastDetectedPort != null) {
            lastDetectedPort = null;
        }
        lastDetectedPort = port;
        showDialog(5);

    }

    @Override
    public void knixDetectorDidEnd(KnixDetector detector) {
        dismissProgress();

    }

    @Override
    public void knixDetectorDidTimeout(KnixDetector detector) {
        dismissProgress();
        showDialog(6);

    }

    /**
     * Displays the known profiles
     */
    private static class ProfileAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap updateIcon;
        private Bitmap activatedIcon;

        public ProfileAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            updateIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.refresh);
            activatedIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.checked);

        }

        @Override
        public int getCount() {
            return mProfileList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder stored as the view's tag. Text styles are
         * applied only when a row is first inflated, chosen by isClassic at that moment.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.profil_row,
                        null);
                holder = new ViewHolder();
                holder.mainText = (TextView) convertView.findViewById(R.id.mainline);
                holder.mainText.setTextAppearance(parent.getContext(),
                        isClassic ? R.style.prof_list_text_main_cl
                                : R.style.prof_list_text_main_bl);
                holder.subText = (TextView) convertView.findViewById(R.id.secondline);
                holder.subText.setTextAppearance(parent.getContext(),
                        isClassic ? R.style.prof_list_text_sub_cl
                                : R.style.prof_list_text_sub_bl);

                holder.aIcon = (ImageView) convertView.findViewById(R.id.icon_active);
                holder.uIcon = (ImageView) convertView.findViewById(R.id.icon_update);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mainText.setText(mProfileList.get(position).project.name);
            holder.subText.setText(mProfileList.get(position).name);

            //set icon for activation and update
            if (mCurrProfile != null) {
                if (mProfileList.get(position).pid == mCurrProfile.pid) {
                    holder.aIcon.setImageBitmap(activatedIcon);

                    if (mProfileList.get(position).created.after(mCurrProfile.created)) {
                        holder.uIcon.setImageBitmap(updateIcon);
                    } else {
                        holder.uIcon.setImageBitmap(null);
                    }
                } else {
                    holder.aIcon.setImageBitmap(null);
                    holder.uIcon.setImageBitmap(null);
                }
            } else {
                holder.aIcon.setImageBitmap(null);
                holder.uIcon.setImageBitmap(null);

            }
            return convertView;
        }

        static class ViewHolder {
            TextView mainText;
            TextView subText;
            ImageView aIcon;
            ImageView uIcon;
        }
    }

    /**
     * The dialog id lives in the arguments bundle so it survives recreation. Each case reads the
     * static state at the moment it is built.
     */
    public static class MyAlertDialogFragment extends DialogFragment {

        public static MyAlertDialogFragment newInstance(int id) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int id = getArguments().getInt("id");
            AlertDialog dialog;
            switch (id) {
                case 0:
                    //profil switch
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(mProfileList.get(selectedProfile).project.name)
                            .setItems(R.array.select_profile_items,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (which == 0) {
                                                // The dialog holds no reference to the fragment, so
                                                // it finds it by its tag.
                                                AddProfileFragment frag = (AddProfileFragment) getFragmentManager()
                                                        .findFragmentByTag(getString(R.string.lbl_manage_profiles));
                                                frag.activateProfile(selectedProfile);
                                            } else if (which == 1) {
                                                AddProfileFragment frag = (AddProfileFragment) getFragmentManager()
                                                        .findFragmentByTag(getString(R.string.lbl_manage_profiles));
                                                frag.updateProfile(selectedProfile);
                                            } else {

                                                // Deleting removes the row, persists the list and
                                                // refreshes the list view through its adapter.
                                                mProfileList.remove(selectedProfile);
                                                IKnixOptions.saveProfileKeyList(mProfileList, getActivity());
                                                BaseAdapter adap = (BaseAdapter)mListView.getAdapter();
                                                adap.notifyDataSetChanged();

                                            }
                                        }
                                    }).create();
                    break;
                case 1:
                    //profil update
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(mProfileList.get(selectedProfile).project.name)
                            .setItems(R.array.select_profileupdate_items,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (which == 0) {
                                                AddProfileFragment frag = (AddProfileFragment) getFragmentManager()
                                                        .findFragmentByTag(getString(R.string.lbl_manage_profiles));
                                                frag.updateProfile(selectedProfile);
                                            }
                                        }
                                    }).create();
                    break;
                case 2:
                    //error
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.lbl_add_profile)
                            .setMessage(mError)
                            .setPositiveButton(R.string.lbl_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {

                                        }
                                    }).create();
                    break;
                case 3:
                    // confirm saving the loaded profiles
                    String msg = "";
                    for (int i = 0; i < mAddedProfileList.size(); ++i) {
                        msg += mAddedProfileList.get(i).project.name
                                + ": " + mAddedProfileList.get(i).name
                                + "\n";
                    }
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.lbl_add_profile)
                            .setMessage(msg)
                            .setPositiveButton(R.string.lbl_save,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            Profile item;
                                            boolean found;
                                            Profile p;
                                            // Save applies the pid-based replace-or-append to each
                                            // gathered profile in order. If two gathered profiles
                                            // share a pid, the later one ends up in the stored
                                            // list.
                                            for (int j = 0; j < mAddedProfileList.size(); ++j) {
                                                found = false;
                                                item = mAddedProfileList.get(j);
                                                for (int i = 0; i < mProfileList.size(); ++i) {
                                                    p = mProfileList.get(i);
                                                    if (p.pid == item.pid) {
                                                        mProfileList.set(i, item);
                                                        found = true;
                                                        IKnixOptions.saveProfileKeyList(mProfileList, getActivity());
                                                        break;
                                                    }
                                                }
                                                if (!found) {
                                                    mProfileList.add(item);
                                                    IKnixOptions.saveProfileKeyList(mProfileList, getActivity());
                                                }
                                            }
                                            BaseAdapter adap = (BaseAdapter)mListView.getAdapter();
                                            adap.notifyDataSetChanged();

                                        }
                                    })
                            .setNegativeButton(R.string.lbl_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {

                                        }
                                    })

                            .create();
                    break;
                case 4:
                    // KnixDetector failed
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(R.string.err_connection_failed)
                            .setPositiveButton(R.string.lbl_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).create();
                    break;
                case 5:
                    // ask to apply the Knix found by the KnixDetector
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(String.format("%s : %s", lastDetectedPort.make,
                                    lastDetectedPort.ipAddress))
                            .setMessage(R.string.lbl_apply_knix)
                            .setPositiveButton(R.string.lbl_ok,
                                    new DialogInterface.OnClickListener() {
                                        // Accepting stops detection, drops earlier results and
                                        // loads the device at lastDetectedPort.
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            detector.stopDetection();
                                            if (mAddedProfileList.size() > 0) {
                                                mAddedProfileList.clear();
                                            }
                                            loadProfile(getActivity().getFragmentManager()
                                                    .findFragmentByTag(getString(R.string.lbl_manage_profiles)));
                                        }
                                    })
                            .setNeutralButton(R.string.lbl_go_on,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            detector.addExclude(lastDetectedPort);
                                            detector.setIsDelegateBusy(false);
                                        }
                                    })
                            .setNegativeButton(R.string.lbl_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // Cancel stops detection and forgets both the detector
                                            // and the port, so the load button falls back to the
                                            // typed text.
                                            if (detector != null) {
                                                detector.stopDetection();
                                                detector = null;
                                            }
                                            if (lastDetectedPort != null) {
                                                lastDetectedPort = null;
                                            }
                                        }
                                    })
                            .create();
                    break;
                case 6:
                    // ask for no KnixDetector found and retry
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(R.string.lbl_no_knix_detected)
                            .setPositiveButton(R.string.lbl_retry,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // Retry restarts the detector left from the timed-out
                                            // run.
                                            detector.startDetection();
                                        }
                                    })
                            .setNegativeButton(R.string.lbl_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // Cancel forgets the detector and any port.
                                            detector = null;
                                            if (lastDetectedPort != null) {
                                                lastDetectedPort = null;
                                            }
                                        }
                                    })
                            .create();
                    break;
                case 7:
                    final EditText input = new EditText(getActivity());
                    // The hint shows the error text once a wrong entry has been made.
                    input.setHint(loginCounter == 0 ? R.string.lbl_password : R.string.lbl_error);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input.setSingleLine(true);
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setView(input)
                            .setMessage(R.string.lbl_password)
                            .setPositiveButton(R.string.lbl_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            String pass = input.getText().toString();
                                            boolean isWrong = true;
                                            // The typed text is compared with each candidate, and
                                            // indexOf passes the index of the first equal one. If
                                            // two candidates are equal, the lower index is loaded.
                                            for (String aPass : passWords) {
                                                if (aPass.equals(pass)) {
                                                    isWrong = false;
                                                    hasAsked = false;
                                                    loginCounter = 0;
                                                    pLoader.loadProfile(passWords.indexOf(aPass));
                                                    break;
                                                }

                                            }
                                            if (isWrong) {
                                                // Entries are counted from the counter. Wrong at 0
                                                // becomes 1 and the dialog shows again; wrong at 1
                                                // becomes 2 and it shows again; wrong at 2 closes
                                                // the connection and resets the counter. That allows
                                                // three attempts in all.
                                                if (loginCounter < 2) {
                                                    ++loginCounter;
                                                    input.setHint(R.string.lbl_error);
                                                    // The clicked dialog is dismissed, so a new instance
                                                    // is shown; it reads loginCounter for its hint.
                                                    DialogFragment newFragment = MyAlertDialogFragment.newInstance(7);
                                                    newFragment.show(getFragmentManager(), "dialog");
                                                } else {
                                                    pLoader.closeConnection();
                                                    hasAsked = false;
                                                    loginCounter = 0;
                                                }
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.lbl_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            pLoader.closeConnection();
                                            hasAsked = false;
                                            loginCounter = 0;
                                        }
                                    })
                            .create();
                    break;
                case 8:
                    // update or activate profile
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(mProfileList.get(selectedProfile).project.name)
                            .setItems(R.array.select_profileupdate_activate_items,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Item 0 updates the selected row; any other item
                                            // activates it.
                                            AddProfileFragment frag = (AddProfileFragment) getFragmentManager()
                                                    .findFragmentByTag(getString(R.string.lbl_manage_profiles));
                                            if (which == 0) {
                                                frag.updateProfile(selectedProfile);
                                            } else {
                                                frag.activateProfile(selectedProfile);
                                            }
                                        }
                                    }).create();
                    break;
                default:
                    // An unknown id yields no dialog.
                    dialog = null;
            }
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // the password dialog left by the back key or a touch outside ends as its Cancel does
            if (getArguments().getInt("id") == 7) {
                pLoader.closeConnection();
                hasAsked = false;
                loginCounter = 0;
            }
        }
    }

    public static class MyProgressDialogFragment extends DialogFragment {

        public static MyProgressDialogFragment newInstance() {
            MyProgressDialogFragment frag = new MyProgressDialogFragment();
            Bundle args = new Bundle();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.msg_loading));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so only dismissProgress removes it.
            pd.setCancelable(false);
            return pd;
        }
    }

    /**
     * Opens loaders for their passwords off the UI thread. The candidates are delivered through
     * the loader's delegate, not through this task's result.
     */
    public static class PasswordAsyncTask extends AsyncTask<ParameterLoader, Void, Boolean> {


        @Override
        protected void onPostExecute(final Boolean result) {
            System.out.printf("----------------------------------------onPostExecute : %d", result ? 1 : 0);

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(final ParameterLoader... loader) {
            // request the passwords of each loader
            boolean res = false;
            // A failure on one loader is printed and does not stop the others. The result stays
            // false in every case.
            for (ParameterLoader l : loader) {
                try {
                    l.openForPasswords();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return res;
        }


        protected void onProgressUpdate() {
        }

        @Override
        protected void onCancelled() {
            System.out.println("-------------------------------------------onCancelled");

        }

    }
}
