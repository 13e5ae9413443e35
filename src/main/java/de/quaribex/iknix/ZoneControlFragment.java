/*
 * Shows one zone of the host activity's profile as a TabHost above a row of scene buttons,
 * choosing the zone by the index that newInstance stores in the fragment arguments. onCreateView
 * adds a first tab labelled with the zones label, then one tab per non-empty actor group, each
 * tagged with its label. TabHost later calls createTabContent with that tag, and it builds the
 * actor list for the tab. Selecting the zones tab runs onTabChanged, which removes this fragment
 * and shows the zone list. The light, heat and weather tab views are kept so that refresh can make
 * them update.
 */
package de.quaribex.iknix;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.Actor;
import de.quaribex.iknixlib.models.WeatherForecastActor;
import de.quaribex.iknixlib.models.Zone;
import de.quaribex.iknixlib.views.SceneControl;

import java.util.ArrayList;

/**
 * This class manages the visual representation of a zone and its actors<br>
 * It creates separate Tabs for groups of actors and fills the visible tab with the proper Views and values
 * 
 */
public class ZoneControlFragment extends Fragment implements TabHost.TabContentFactory, TabHost.OnTabChangeListener{
	private Zone mZone;
	/**
	 * Kept from onCreateView because createTabContent, which TabHost calls later, inflates with
	 * it.
	 */
	LayoutInflater mInflater;
	/**
	 * Set only when the light, weather or heat tab content is built and null until then; refresh
	 * skips null entries.
	 */
	private View lightScroll = null;
	private View weatherScroll = null;
	private View heatScroll = null;
	TabHost mTabHost;
    /**
     * The index sits in the arguments rather than in a field, so it is still there when the system
     * recreates the fragment.
     */
    public static ZoneControlFragment newInstance(int index) {
        ZoneControlFragment f = new ZoneControlFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Returns -1 when no index was given, which makes onCreateView return no view.
        return getArguments().getInt("index", -1);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fragment without a view (no container or no index) has no tabs to keep.
        if (mTabHost != null)
            outState.putString("tab", mTabHost.getCurrentTabTag());
    }
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
        // Without a container the fragment is not being placed in a layout, so no view is built.
        if (container == null) {
            return null;
        }
		mInflater = inflater;
		int index=-1;
		if((index = getShownIndex()) >= 0) {
			// The host activity must be an IKnixActivity, and the index must lie within the
			// profile's zone list.
			mZone = ((IKnixActivity)this.getActivity()).getProfile().zones.get(index);
			LinearLayout myFrame = new LinearLayout(getActivity());
			ViewGroup head = (ViewGroup) inflater.inflate(R.layout.zone_control_layout, myFrame, false);
			mTabHost = (TabHost) head.findViewById(android.R.id.tabhost);
			// setup must run before any addTab on a TabHost that was found by id.
			mTabHost.setup();

			String label = getString(R.string.lbl_zones);
			// The zones tab always comes first and serves as the way back to the zone list.
			mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
					.setContent(this));
			if(!mZone.lights.isEmpty()) {
				label = getString(R.string.lbl_lights);
				mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
						.setContent(this));
			}
			if(!mZone.heats.isEmpty()) {
				label = getString(R.string.lbl_heats);
				mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
						.setContent(this));
			}
			if(!mZone.blinds.isEmpty()) {
				label = getString(R.string.lbl_blinds);
				mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
						.setContent(this));
			}
			if(!mZone.controls.isEmpty()) {
				label = getString(R.string.lbl_controls);
				mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
						.setContent(this));
			}
			if(!mZone.aux.isEmpty()) {
				label = getString(R.string.lbl_aux);
				mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
						.setContent(this));
			}
			if(!mZone.secAlarm.isEmpty()) {
				label = getString(R.string.lbl_alert);
				mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
						.setContent(this));
			}
			// The weather tab also appears with no weather actors when the zone's first timeDate
			// entry has useForecast set.
			if(!mZone.weathers.isEmpty() || (!mZone.timeDate.isEmpty() && mZone.timeDate.get(0).useForecast)) {
				label = getString(R.string.lbl_weather);
				mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
						.setContent(this));
			}
			// Only the zones tab exists: add an empty tab so the scenes are shown
			if (mTabHost.getTabWidget().getTabCount() == 1) {
				if (!mZone.scenes.isEmpty()) {
					// The empty tag gives a tab with no actor view, so only the scene row is shown
					// under it.
					label = "";
					mTabHost.addTab(mTabHost.newTabSpec(label).setIndicator(label)
							.setContent(this));
				}
			}
			// Tab 1 is the first tab after the zones tab, so the zones tab is not selected on
			// open. The listener is set only after this, so adding and selecting tabs here cannot
			// trigger showList.
			mTabHost.setCurrentTab(1);
			mTabHost.setOnTabChangedListener(this);
            // The tag saved in onSaveInstanceState reselects the tab that was open before
            // recreation.
            if(savedInstanceState != null) {
                mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
            }
			TextView textview = (TextView) head
					.findViewById(R.id.scene_head);
			textview.setText(mZone.name);

			LinearLayout btnFrame = (LinearLayout) head
					.findViewById(R.id.scenes_btns);
			for (int ind = 0; ind < mZone.scenes.size(); ind++) {
				SceneControl btn = new SceneControl(getActivity(),
						mZone.scenes.get(ind));
				// Each scene button gets id 1000+ind and tag "100"+ind; e.g. ind 2 gives id 1002
				// and tag "1002", but ind 12 gives id 1012 and tag "10012".
				btn.setId(ind + 1000);
				btn.setTag("100" + ind);
				btnFrame.addView(btn);
				// After addView the params come from the LinearLayout, which makes the margin cast
				// valid; each button gets a 6 px right margin.
				ViewGroup.LayoutParams params = btn.getLayoutParams();
				((ViewGroup.MarginLayoutParams) params).setMargins(0, 0,
						6, 0);
				btn.setLayoutParams(params);
				btn.setGravity(Gravity.CENTER);
			}
			
			myFrame.addView(head);
	        return myFrame;
		}
		else
			return null;
	}
	
	/*
	 * Removes this fragment.
	 */
	private void showList() {
		// Removes this fragment with a fade and shows the fragment under R.id.zone_list, which
		// must exist in the same manager.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.show(getFragmentManager().findFragmentById(R.id.zone_list));
        transaction.commit();
	}
	
	/*
	 * Triggers the registered views to refresh itself.
	 */
	public void refresh() {
		// Only tabs whose content has been built are refreshed; the other actor tabs are not
		// tracked.
		if(lightScroll != null)
			((ActorScrollView)lightScroll).changeControl();
		if(heatScroll != null)
			((ActorScrollView)heatScroll).changeControl();
		if(weatherScroll != null)
			((ActorScrollView)weatherScroll).changeControl();
	}

	@Override
	public View createTabContent(String tag) {
		LinearLayout myTabFrame = new LinearLayout(getActivity());

		// Inflating with attach set to true adds the scroll layout to myTabFrame, so the scroll
		// view is looked up inside it.
		ViewGroup tabBtns = (ViewGroup) mInflater.inflate(R.layout.scroll,
				myTabFrame, true);
		ScrollView btnFrame = (ScrollView) tabBtns
				.findViewById(R.id.verticalScrollView1);

		// The list is a copy of the zone's group. For the zones tab and the empty scenes tab it
		// stays null and is never used.
		ArrayList<Actor> actorList = null;
		if(tag.equalsIgnoreCase(getString(R.string.lbl_aux)))
			actorList = new ArrayList<Actor>(mZone.aux);
		else if(tag.equalsIgnoreCase(getString(R.string.lbl_alert)))
			actorList = new ArrayList<Actor>(mZone.secAlarm);
		else if(tag.equalsIgnoreCase(getString(R.string.lbl_lights)))
			actorList = new ArrayList<Actor>(mZone.lights);
		else if(tag.equalsIgnoreCase(getString(R.string.lbl_heats)))
			actorList = new ArrayList<Actor>(mZone.heats);
		else if(tag.equalsIgnoreCase(getString(R.string.lbl_blinds)))
			actorList = new ArrayList<Actor>(mZone.blinds);
		else if(tag.equalsIgnoreCase(getString(R.string.lbl_controls)))
			actorList = new ArrayList<Actor>(mZone.controls);
		else if(tag.equalsIgnoreCase(getString(R.string.lbl_weather))) {
			actorList = new ArrayList<Actor>(mZone.weathers);
			if(!mZone.timeDate.isEmpty() && mZone.timeDate.get(0).useForecast) {
			    // The first forecast is skipped only when the zone has weather actors and there
			    // are more than five forecasts. For example, 7 forecasts and 2 weather actors
			    // append forecasts 1 to 6, while with no weather actors, or with five or fewer
			    // forecasts, all of them are appended.
			    int index = 1;
			    if(mZone.weathers.size() == 0)
			        index = 0;
			    ArrayList<WeatherForecastActor> forecasts = IKnixOptions.getForecastList(getActivity());
			    if(forecasts.size() > 5)
			        actorList.addAll(forecasts.subList(index, forecasts.size()));
			    else
			        actorList.addAll(forecasts.subList(0, forecasts.size()));
			}
		}
		// The zones tab and the empty scenes tab get an empty frame; every other tag gets an
		// ActorScrollView over the scroll view.
		if(!(tag.equalsIgnoreCase(getString(R.string.lbl_zones)) || tag.equals(""))) {
			ActorScrollView msc = new ActorScrollView(getActivity(), actorList, btnFrame);
			if(tag.equalsIgnoreCase(getString(R.string.lbl_lights)))
				lightScroll = msc;
			else if(tag.equalsIgnoreCase(getString(R.string.lbl_heats)))
				heatScroll = msc;
			else if(tag.equalsIgnoreCase(getString(R.string.lbl_weather)))
				weatherScroll = msc;
		}

		return myTabFrame;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Choosing the zones tab closes this zone view and returns to the list.
		if(tabId.equalsIgnoreCase(getString(R.string.lbl_zones))) {
			showList();
		}
	}
}
