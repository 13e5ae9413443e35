/*
 * Shows the profile's zones as a plain list or as an expandable list grouped by the first three
 * letters of each name, depending on the index-mode option. onCreateView registers the fragment as
 * a listener on every zone's alarm actors and builds the layout through fillLayout. A "set_alarm"
 * notification calls refresh on the UI thread so the yellow alarm icons are redrawn. Tapping a
 * zone opens its ports, swaps in a ZoneControlFragment for that zone and hides the list. The
 * static profile, skin flag and list views are shared with the static adapters, which read zones
 * from mCurrProfile directly.
 */
package de.quaribex.iknix;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Zone;

import java.io.IOException;
import java.util.ArrayList;

public class ZoneListFragment extends Fragment implements ActorListener
{
	/**
	 * Index into mCurrProfile.zones of the last opened zone, or -1 before any is opened; saved
	 * under "curChoice" and reused by refreshZone.
	 */
	int					mCurZoneNumber = -1;

	static ListView mListView = null;
	static boolean		isClassic;
	static ExpandableListView mExpandableListView = null;
	/**
	 * Static so the static nested adapters can read the zones without holding a fragment
	 * reference.
	 */
	static Profile mCurrProfile;

	boolean isExpandable;
	LayoutInflater mInflater;
	LinearLayout myFrame;

	ImageButton infoBtn = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Read before the adapters are created because their row styles depend on it.
		isClassic = IKnixOptions.getClassicSkinSelected(getActivity());

		if (savedInstanceState != null)
		{
			mCurZoneNumber = savedInstanceState.getInt("curChoice", 0);
			isExpandable = savedInstanceState.getBoolean("exp",false);
		}

		mCurrProfile = ((IKnixActivity) getActivity()).getProfile ();
		for (int z = 0; z < mCurrProfile.zones.size(); z++)
		{
			Zone zo = mCurrProfile.zones.get(z);
			if (zo.secAlarm.size() > 0)
			{
				for (int j = 0; j < zo.secAlarm.size(); j++)
					zo.secAlarm.get(j).addListener (this);
			}
		}

		mInflater = inflater;
		myFrame = new LinearLayout(getActivity());
		// The option read here replaces any value restored from the saved state above.
		isExpandable = IKnixOptions.getIndexModeActivated(getActivity());

		fillLayout ();

		return myFrame;
	}

	@Override
	public void onDestroyView()
	{
		// onCreateView registers again for the alarm actors
		for (int z = 0; z < mCurrProfile.zones.size(); z++)
		{
			Zone zo = mCurrProfile.zones.get(z);
			for (int j = 0; j < zo.secAlarm.size(); j++)
				zo.secAlarm.get(j).removeListener (this);
		}
		super.onDestroyView();
	}

	/**
	 * With reload true the profile is fetched again and listeners are added to its alarm actors.
	 * If the index-mode option changed since the last build, the layout is rebuilt from scratch;
	 * otherwise only the current adapter is told its data changed.
	 */
	public void refresh(Boolean reload)
	{
		if (reload)
		{
			mCurrProfile = ((IKnixActivity) getActivity()).getProfile ();
			for (int z = 0; z < mCurrProfile.zones.size(); z++)
			{
				Zone zo = mCurrProfile.zones.get(z);
				if (zo.secAlarm.size() > 0)
				{
					for (int j = 0; j < zo.secAlarm.size(); j++)
						zo.secAlarm.get(j).addListener (this);
				}
			}
		}

		if(isExpandable != IKnixOptions.getIndexModeActivated(getActivity()))
		{
			isExpandable = IKnixOptions.getIndexModeActivated(getActivity());
			myFrame.removeAllViews();
			fillLayout();
		} else if (isExpandable)
		{
			// The expandable adapter caches its groups, so a reload must regroup before notifying;
			// the plain adapter reads mCurrProfile on every call and needs only the notify.
			if(reload) ((ExpandableZoneAdapter)mExpandableListView.getExpandableListAdapter()).reloadItems();
			BaseExpandableListAdapter adap = (BaseExpandableListAdapter) mExpandableListView.getExpandableListAdapter();
			adap.notifyDataSetChanged();
		} else
		{
			BaseAdapter adap = (BaseAdapter) mListView.getAdapter ();
			adap.notifyDataSetChanged ();
		}
	}

	/**
	 * Inflates one of two layouts into myFrame and keeps exactly one of mListView and
	 * mExpandableListView non-null, which is what refresh relies on when it picks a branch.
	 */
	private void fillLayout()
	{
		ViewGroup zl;

		if(isExpandable)
		{
			zl = (ViewGroup) mInflater.inflate(R.layout.expandable_zone_list_view, myFrame, false);
			mListView = null;
			mExpandableListView = (ExpandableListView) zl.findViewById(R.id.zone_listView);
			mExpandableListView.setItemsCanFocus(false);
			mExpandableListView.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
			mExpandableListView.setTextFilterEnabled(true);
		} else
		{
			zl = (ViewGroup) mInflater.inflate(R.layout.zone_list_view, myFrame, false);
			mExpandableListView = null;
			mListView = (ListView) zl.findViewById(R.id.zone_listView);
			mListView.setItemsCanFocus(false);
			mListView.setTextFilterEnabled(true);
		}

		myFrame.addView(zl);

		if (isExpandable)
		{
			mExpandableListView.setAdapter(new ExpandableZoneAdapter(getActivity().getApplicationContext()));
			mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@Override
				public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
				{
					// The child index is local to its group, so the Zone is mapped back to its
					// position in the whole profile list, which is what showZone and
					// ZoneControlFragment expect.
					Zone z = (Zone) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
					showZone(mCurrProfile.zones.indexOf(z));
					return true;
				}
			});
		} else
		{
			mListView.setAdapter(new ZoneAdapter(getActivity().getApplicationContext()));
			mListView.setOnItemClickListener (new AdapterView.OnItemClickListener ()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					showZone(position);
				}
			});
		}
	}

	/**
	 * zoneNumber must be a valid index into mCurrProfile.zones.
	 */
	private void showZone(int zoneNumber)
	{
		((IKnixActivity)getActivity()).openPorts(mCurrProfile.zones.get(zoneNumber));
		mCurZoneNumber = zoneNumber;

		ZoneControlFragment control = (ZoneControlFragment) getFragmentManager ().findFragmentById(R.id.zone_control);
		FragmentTransaction ft = getFragmentManager ().beginTransaction ();

		// A new control fragment is created only if none is shown or it shows another zone; hiding
		// the list and committing happen in both cases.
		if (control == null || control.getShownIndex () != zoneNumber)
		{
			control = ZoneControlFragment.newInstance (zoneNumber);
			ft.replace (R.id.zone_control, control);
			ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		}
		ft.hide (getFragmentManager ().findFragmentById (R.id.zone_list));
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit ();
	}

	/**
	 * Always replaces the control fragment, even for the same zone, so its content is rebuilt;
	 * uses the index stored by showZone.
	 */
	public void refreshZone()
	{
		ZoneControlFragment control = ZoneControlFragment.newInstance (mCurZoneNumber);
		FragmentTransaction ft = getFragmentManager ().beginTransaction ();
		ft.replace (R.id.zone_control, control);
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit ();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurZoneNumber);
		outState.putBoolean("exp",isExpandable);
	}

	@Override
	public void ActorNotification(ActorValueChangedEvent avce) {
		// Notifications of any other type are ignored.
		String notifType = avce.getType();

		// Skipped when the fragment is not attached, since getActivity is then null and there is
		// no UI thread to post to.
		if ((getActivity() != null) && ("set_alarm".equals(notifType)))
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh(false);
				}
			});
		}
	}

	/**
	 * Flat adapter with one row per zone in profile order, so a row position equals the zone
	 * index.
	 */
	private static class ZoneAdapter extends BaseAdapter
	{
		private LayoutInflater	mInflater;
		private Bitmap mAlarmIcon;

		public ZoneAdapter (Context context)
		{
			mInflater = LayoutInflater.from (context);
			mAlarmIcon = BitmapFactory.decodeResource (context.getResources (), R.drawable.status_led_yellow);
		}

		@Override
		public int getCount()
		{
			return mCurrProfile.zones.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself; the click listener uses the position, not this value.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.zone_row, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.zone);
				holder.text.setTextAppearance(parent.getContext(), isClassic ? R.style.text_zone_cl : R.style.text_zone_bl);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Zone z = mCurrProfile.zones.get(position);
			holder.text.setText(z.name);

			// The dpValue of all alarm actors of the zone are summed; any total above zero shows
			// the alarm icon, e.g. values 0 and 1 give 1 and the icon appears, all zeros clear it.
			int alCount = 0;
			ImageView iconView = holder.icon;
			if (z.secAlarm.size() > 0)
			{
				for (int i=0; i < z.secAlarm.size(); i++)
					alCount += z.secAlarm.get(i).dpValue;
			}

			iconView.setImageBitmap((alCount > 0) ? mAlarmIcon : null);

			return convertView;
		}

		static class ViewHolder
		{
			TextView text;
			ImageView icon;
		}
	}

	/**
	 * Groups zones by the first three characters of their name, keeping groups in order of first
	 * appearance and zones in profile order within a group.
	 */
	private static class ExpandableZoneAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater mInflater;
		private Bitmap mAlarmIcon;
		private Context mContext;

		private ArrayList<String> groups = new ArrayList<String>();
		/**
		 * One zone list per group, indexed in step with groups; there are slots for 100 groups, or
		 * for as many as the profile has zones.
		 */
		private ArrayList<Zone>[] children = (ArrayList<Zone>[]) new ArrayList[100];

		public ExpandableZoneAdapter(Context context)
		{
			mContext = context;
			reloadItems ();
			mInflater = LayoutInflater.from(context);
			mAlarmIcon = BitmapFactory.decodeResource (context.getResources (), R.drawable.status_led_yellow);
		}

		/**
		 * Rebuilds groups and children from mCurrProfile; the view must be notified afterwards, as
		 * refresh does.
		 */
		protected void reloadItems()
		{
			int index,ind;
			String firstLetters;
			// The old group count is taken before groups is cleared, because the loop below needs
			// it to know how many child lists to drop.
			int indCnt = groups.size();
			int len;

			if(groups.size() != 0) groups.clear();

			for(index = 0; index < indCnt; index++)
			{
				children[index].clear();
				children[index] = null;
			}
			indCnt=0;
			// The array only grows, and only when the profile has more zones than slots.
			if (children.length < mCurrProfile.zones.size ())
				children = (ArrayList<Zone>[]) new ArrayList[mCurrProfile.zones.size ()];
			for(index = 0; index < mCurrProfile.zones.size (); index ++)
			{
				Zone z = mCurrProfile.zones.get (index);

				// Names shorter than three characters form a group of their own full text; e.g.
				// "Kitchen" and "Kit corner" both go to "Kit", while "WC" goes to "WC".
				if (z.name.length () < 3)
					len = z.name.length ();
				else
					len = 3;

				// An empty name gets the empty string as its group key.
				if (z.name.isEmpty())
					firstLetters = "";
				else
					firstLetters = z.name.substring (0, len);

				// The first zone with a new key opens the next slot, so slot indexCnt stays in
				// step with the group's index in groups.
				if (!groups.contains (firstLetters))
				{
					groups.add (firstLetters);
					children[indCnt] = new ArrayList <Zone> ();
					children[indCnt].add (z);
					indCnt ++;
				} else
				{
					ind = groups.indexOf (firstLetters);
					children[ind].add (z);
				}
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return children[groupPosition].get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return children[groupPosition].size();
		}

		/**
		 * Builds a standalone row text view: full width, text left and vertically centred, 30
		 * pixels of left padding, 18sp text in a fixed colour.
		 */
		public TextView getGenericView()
		{
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			TextView textView = new TextView (mContext);
			textView.setLayoutParams (lp);
			textView.setGravity (Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setPadding (30, 0, 0, 0);
			textView.setTextSize (18f);
			textView.setTextColor (0xffaa8246);
			return textView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			Zone z;

			if (convertView == null)
			{
				convertView = mInflater.inflate (R.layout.zone_row, null);
				holder = new ViewHolder ();
				holder.text = (TextView) convertView.findViewById(R.id.zone);
				holder.text.setTextAppearance(parent.getContext(), isClassic ? R.style.text_zone_cl : R.style.text_zone_bl);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Positions come from the list view and must lie within groups and the matching child
			// list built by reloadItems.
			z = children[groupPosition].get(childPosition);
			holder.text.setText(z.name);

			ImageView iconView = holder.icon;
			// Same alarm summation as the flat adapter: the icon shows only when the dpValue sum
			// is above zero.
			int alCount = 0;
			if (z.secAlarm.size() > 0)
			{
				for (int i=0; i < z.secAlarm.size(); i++)
					alCount += z.secAlarm.get(i).dpValue;
			}

			iconView.setImageBitmap((alCount > 0) ? mAlarmIcon : null);

			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.zone_group, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.zone);
				holder.text.setTextAppearance(parent.getContext(), isClassic ? R.style.text_group_cl : R.style.text_group_bl);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Group headers show the three-letter key itself, or the shorter name or empty string
			// for short names.
			holder.text.setText(getGroup(groupPosition).toString());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		/**
		 * Clears the groups and drops the child lists for each current group, the same teardown
		 * reloadItems does before regrouping.
		 */
		@Override
		protected void finalize() throws IOException
		{
			int index;
			int groupCount = groups.size();

			if(groupCount != 0) groups.clear();

			for(index = 0; index < groupCount; index++)
			{
				children[index].clear();
				children[index] = null;
			}
		}


		static class ViewHolder
		{
			TextView text;
			ImageView icon;
		}
	}
}
