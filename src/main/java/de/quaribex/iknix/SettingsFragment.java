package de.quaribex.iknix;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import de.quaribex.iknixlib.IKnixOptions;

/**
 * Application Settings Screen
 */

public class SettingsFragment extends Fragment {
	private ToggleButton mLeftRightButton;
	private ToggleButton mIndPermaButton;
	private ToggleButton mDimmContButton;
	private ToggleButton mCelsiusButton;
	private ToggleButton mAutoLockButton;
	private ToggleButton mListButton;
	private ToggleButton mSkinButton;
	private ToggleButton mDemoButton;
	private ToggleButton mSaveSceneButton;
	
	
	/**
	 * Each toggle is initialised from the stored IKnixOptions value and writes its new state back
	 * on click. Nothing is cached in the fragment.
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup head;
		// A ScrollView may host only one direct child. The layout is inflated unattached and added
		// once at the end.
		ScrollView myFrame = new ScrollView(getActivity());
		// Register Views
		head = (ViewGroup) inflater.inflate(R.layout.settings_view, myFrame, false);
		mSaveSceneButton = (ToggleButton) head.findViewById(R.id.toggle_save_scene);
		// Set default Values
		mSaveSceneButton.setChecked(IKnixOptions.getConfirmSaveScene(getActivity()));
		// Set Action Listener
		mSaveSceneButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onSaveSceneButtonClicked();
				}
			});
		
		// Register Views
		mAutoLockButton = (ToggleButton) head.findViewById(R.id.toggle_auto_lock);
		// Set default Values
		mAutoLockButton.setChecked(IKnixOptions.getIdleTimerDisabled(getActivity()));
		// Set Action Listener
		mAutoLockButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onAutoLockButtonClicked();
				}
			});
		
		// Register Views
		mDimmContButton = (ToggleButton) head.findViewById(R.id.toggle_dimm_cont);
		// Set default Values
		mDimmContButton.setChecked(IKnixOptions.getLightSlideContinuous(getActivity()));
		// Set Action Listener
		mDimmContButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDimmContButtonClicked();
				}
			});
		
		// Register Views
		mIndPermaButton = (ToggleButton) head.findViewById(R.id.toggle_ind_permanent);
		// Set default Values
		mIndPermaButton.setChecked(IKnixOptions.getIndicatorPermanent(getActivity()));
		// Set Action Listener
		mIndPermaButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onIndPermaButtonClicked();
				}
			});
		
		// Find the ToggleButton Views
		mLeftRightButton = (ToggleButton) head.findViewById(R.id.toggle_indicator);
		// Set default Values
		mLeftRightButton.setChecked(IKnixOptions.getLightIndicatorLeft(getActivity()));
		// Set Action Listener
		mLeftRightButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onLeftRightButtonClicked();
				}
			});
		
		// Find the ToggleButton Views
		mCelsiusButton = (ToggleButton) head.findViewById(R.id.toggle_celcius);
		// Set default Values
		mCelsiusButton.setChecked(IKnixOptions.getCelsiusActivated(getActivity()));
		// Set Action Listener
		mCelsiusButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onCelsiusButtonClicked();
				}
			});
        // Register Views
		mDemoButton = (ToggleButton) head.findViewById(R.id.toggle_demo);
		// The demo toggle has no stored default of its own. Its state follows getDemoModeActivated
		// and can be changed later through setDemoButton.
		mDemoButton.setChecked(IKnixOptions.getDemoModeActivated(getActivity()));
		mDemoButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onDemoButtonClicked();
				}
			}
        );
        
        // Find the ToggleButton Views
		mListButton = (ToggleButton) head.findViewById(R.id.toggle_list);
		// Set default Values
		mListButton.setChecked(IKnixOptions.getIndexModeActivated(getActivity()));
		// Set Action Listener
		mListButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onListButtonClicked();
				}
			});
			
		// Find the ToggleButton Views
		mSkinButton = (ToggleButton) head.findViewById(R.id.toggle_skin);
		// Set default Values
		mSkinButton.setChecked(IKnixOptions.getClassicSkinSelected(getActivity()));
		// Set Action Listener
		mSkinButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					onSkinButtonClicked();
				}
			});
        myFrame.addView(head);
		return myFrame;
	}
	
	private void onSaveSceneButtonClicked() {
        IKnixOptions.setConfirmSaveScene(mSaveSceneButton.isChecked(), getActivity());
	}
	
	private void onAutoLockButtonClicked() {
        IKnixOptions.setIdleTimerDisabled(mAutoLockButton.isChecked(), getActivity());
	}
	
	private void onDimmContButtonClicked() {
		IKnixOptions.setLightSlideContinuous(mDimmContButton.isChecked(), getActivity());
	}
	
	private void onIndPermaButtonClicked() {
        IKnixOptions.setIndicatorPermanent(mIndPermaButton.isChecked(), getActivity());
	}
	
	/**
	 * This listener is triggered once the Toggle-Button for choosing the side of the light indicator is clicked.
	 */
	private void onLeftRightButtonClicked() {
		IKnixOptions.setLightIndicatorLeft(mLeftRightButton.isChecked(), getActivity());
	}
	
	/**
	 * This listener is triggered once the Toggle-Button for choosing the temperature-scala is clicked.
	 */
	private void onCelsiusButtonClicked() {
		IKnixOptions.setCelsiusActivated(mCelsiusButton.isChecked(), getActivity());
	}
	
	/**
	 * This listener is triggered once the Toggle-Button for choosing the NAvigation-Mode is clicked.
	 */
	private void onListButtonClicked() {
		IKnixOptions.setIndexModeActivated(mListButton.isChecked(), getActivity());
	}
	/**
	 * This listener is triggered once the Toggle-Button for choosing the Design of the Application is clicked.
	 * Therefore the activity is ended and restarted afterwards to allow the user to see the changes.
	 */
	private void onSkinButtonClicked() {
		// The skin is only applied when an activity is created, so the host is finished and a
		// fresh instance of the same class is started. The option must be stored before the
		// restart. The new instance receives "tab" = 1.
		IKnixOptions.setClassicSkinSelected(mSkinButton.isChecked(), getActivity());
		getActivity().finish();
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.putExtra("tab", 1);
        startActivity(intent);
	}

    /**
    * This listener is triggered once the "Demo" button is clicked.<br>
    * Therefore methods are called which restore or remove the sample profile.
    */
    private void onDemoButtonClicked() {
        // A ToggleButton flips its checked state before the click listener runs, so isChecked is
        // the newly chosen state.
        if(mDemoButton.isChecked()) {
            activateDemo();
        } else {
            removeDemo();
        }
    }

    /**
     * This method will try to add sample data to start the application immediately.
     */
    private void activateDemo() {
        // The AddProfileFragment must already be registered under the tag given by
        // lbl_manage_profiles.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AddProfileFragment frag = (AddProfileFragment)getFragmentManager().findFragmentByTag(getString(R.string.lbl_manage_profiles));
                frag.activateDemoMode();
            }
        });
    }

    /**
    * This method will try to remove the sample profile file.
    */
    private void removeDemo() {
        // The demo flag is cleared and the host notified only when removing the profile file
        // succeeds; otherwise the toggle shows demo mode on again. The host must be a
        // SettingsActivity.
        if(IKnixOptions.removeProfileFile(getActivity())) {
            IKnixOptions.setDemoModeActivated(false, getActivity());
            ((SettingsActivity)getActivity()).setDemoRemoved();
        } else {
            mDemoButton.setChecked(true);
        }
    }

    /**
     * setChecked does not trigger the OnClickListener, so syncing the toggle here writes no
     * options and does not add or remove demo data.
     */
    public void setDemoButton(Boolean isChecked) {
        mDemoButton.setChecked(isChecked);
    }

}
