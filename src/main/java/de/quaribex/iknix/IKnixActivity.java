/*
 * Main screen: it loads the stored profile, applies the chosen skin and keep-screen-on setting,
 * and manages the connections to the profile's ports. Each resume opens the ports through
 * ConnectionAsyncTask while a PortControlFragment dialog, tagged "dialog", shows their state; Port
 * callbacks update that dialog on the UI thread, and each pause closes the connected ports and
 * dismisses it. Once all ports connect and the profile has a forecast, the first zone time-date
 * actor is asked for the bus time and date. ActorNotification compares those with the stored local
 * values and writes the local ones back to the bus when they differ. Results from the settings
 * screen reload the profile and refresh the zone fragments, or restart the activity when the skin
 * changed.
 */
package de.quaribex.iknix;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.OnPortControlInterface;
import de.quaribex.iknixlib.PortControlFragment;
import de.quaribex.iknixlib.config.ConfigurationLoaderInterface;
import de.quaribex.iknixlib.config.ForecastLoader;
import de.quaribex.iknixlib.models.ActorListener;
import de.quaribex.iknixlib.models.ActorValueChangedEvent;
import de.quaribex.iknixlib.models.OnPortChangedInterface;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.Project;
import de.quaribex.iknixlib.models.TimeDateActor;
import de.quaribex.iknixlib.models.Zone;
import de.quaribex.iknixlib.server.ServerObjectItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Acts as delegate for the port dialog, the ports, the forecast loader and the time-date actor, so
 * all their callbacks land here.
 */
public class IKnixActivity extends Activity implements 
	OnPortControlInterface, 
	OnPortChangedInterface,
	ConfigurationLoaderInterface,
	ActorListener {
	
    /**
     * Request code passed by showSettings; onActivityResult handles only results carrying it.
     */
    private static final int GET_CODE = 0;
    public static final int INFO_ID = 1;

    /**
     * Static, so it is shared by every instance of this activity; it is replaced in onCreate and
     * after a non-cancelled settings result.
     */
    private static Profile mProfile;

    /**
     * Skin in force when the layout was built; onActivityResult compares it with the stored option
     * to detect a skin change.
     */
    private boolean mIsClassic;
    Fragment info;

    /**
     * Together with selectedZone, records whether the last dialog covered the whole profile or one
     * zone, so portInvalidHardwareType and portStatusRetry can reopen the same scope.
     */
    private boolean askForZone;
    private Zone selectedZone;
    
    /**
     * Created in onStart; loadError and loadComplete set it back to null.
     */
    ForecastLoader forecastLoader = null;
    /**
     * Set when onResume starts openPorts and cleared by closePorts on pause, so each resume after
     * a pause opens the ports again.
     */
    Boolean hasAskForConnection = false;

    /**
     * Last dialog this activity knows of; several methods look it up again by the "dialog" tag,
     * because the fragment manager may hold another instance.
     */
    PortControlFragment portStatusCtl;
    
    /**
     * Every menu item, whatever featureId and item are, opens the settings screen.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	showSettings();
    	return true;
    }
    
    @Override
    public void onStart() {
    	System.out.printf("MainActivity onStart\n");
    	super.onStart();
    	// The forecast is requested with the weatherCode of the first time-date actor found,
    	// scanning zones in order and stopping at the first with a non-empty timeDate list; if no
    	// zone has one, nothing is downloaded.
    	if (mProfile != null 
    		&& mProfile.hasForecast) {
    	  	forecastLoader = new ForecastLoader(this, IKnixOptions.getCurrentLanguage(this));
    	  	TimeDateActor actor = null;
            for (Zone z : mProfile.zones) {
    	  		if (z.timeDate.size() != 0) {
    	  			actor = z.timeDate.get(0);
    	  			break;
    	  		}
    	  	}//for
    	  	if (actor != null)
    	  		forecastLoader.download(actor.weatherCode);
    	} 
    }//OnStart
    
    @Override
    public void onStop() {
    	System.out.printf("MainActivity onStop\n");
    	super.onStop();
    }//OnStop
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("listHidden", 
    			getFragmentManager().findFragmentById(R.id.zone_list).isHidden());
    }//onSaveInstanceState

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.printf("MainActivity onCreate\n");
        
        // Cleared so the first onResume opens the ports.
        hasAskForConnection = false;
        
        if (IKnixOptions.getIdleTimerDisabled(this))
        {
            getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // setActorPorts runs only on a profile loaded from options; the empty Profile fallback
        // skips it.
        mProfile = IKnixOptions.getProfile(this);
        if (mProfile == null) {
            mProfile = new Profile();
        } else {
            mProfile.setActorPorts();
        }

        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with it.
        mIsClassic = IKnixOptions.getClassicSkinSelected(this);
        if (mIsClassic) {
        	setTheme(R.style.iKnixTheme_Classic);
        } else {
        	setTheme(R.style.iKnixTheme_Blue);
        }
        setContentView(R.layout.activity_iknix);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Restores the hidden state saved by onSaveInstanceState.
        if (savedInstanceState != null
        		&& savedInstanceState.getBoolean("listHidden")) {
        	ft.hide(getFragmentManager().findFragmentById(R.id.zone_list));
        }

        // A MenuFragment is added only when none tagged "f1" exists, so a recreated activity keeps
        // the restored one instead of adding a second.
        info = fm.findFragmentByTag("f1");
        if (info == null) {
            /* Add icon fragment to receive menu callbacks. */
            info = new MenuFragment();
            ft.add(info, "f1");
        }

        // One commit applies both the hide and the add.
        ft.commit();

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        System.out.printf("MainActivity onActivityResult\n");
    	super.onActivityResult(requestCode, resultCode, intent);
    	// Only results from the settings screen started by showSettings are handled.
    	if (requestCode == GET_CODE) {
            // The theme can only be applied in onCreate, so a skin change finishes this instance
            // and starts a new one.
            if (mIsClassic != IKnixOptions.getClassicSkinSelected(this)) {
            	// close the app and open it again
            	finish();
                System.out.printf("MainActivity restart Activity\n");
                Intent i = new Intent(this, getClass());
                startActivity(i);
            } else {
               // Cancelled: the list is refreshed with false and no profile reload. Otherwise the
               // profile is reloaded, the list refreshed with true, and any zone control is
               // removed and the list shown again.
               if (resultCode == RESULT_CANCELED) {
                   ZoneListFragment frag =
                           (ZoneListFragment) getFragmentManager().findFragmentById(
                                   R.id.zone_list);
                   if (frag != null) frag.refresh(false);
                   ZoneControlFragment control = 
                           (ZoneControlFragment) getFragmentManager()
                           .findFragmentById(R.id.zone_control);
                   if (control != null) {
                	   control.refresh();
                   }
               } else {
                   mProfile = IKnixOptions.getProfile(this);                                      
                   if (mProfile == null) {
                       mProfile = new Profile();
                   } else {
                       mProfile.setActorPorts();
                   }
                   ZoneListFragment frag =
                           (ZoneListFragment) getFragmentManager().findFragmentById(
                                   R.id.zone_list);
                   if (frag != null) frag.refresh(true);
                   ZoneControlFragment control = 
                           (ZoneControlFragment) getFragmentManager()
                           .findFragmentById(R.id.zone_control);
                   if (control != null) {
                	   FragmentTransaction ft = getFragmentManager().beginTransaction();
                	   ft.remove(control);
                	   ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                	   ft.show(frag);
                	   ft.commit();
                   }
               }
            }
            // Applied after every settings result, because the idle-timer option may have changed.
            if (IKnixOptions.getIdleTimerDisabled(this))
            {
                getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        System.out.printf("MainActivity onDestroy\n");
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // release the sockets on pause
        closePorts();
    
        portStatusCtl = (PortControlFragment) getFragmentManager().findFragmentByTag("dialog");
        if (portStatusCtl != null) {
            System.out.printf("PortStatusOnPause\n");
            portStatusCtl.clearPorts();
            portStatusCtl.dismiss();
        }
        
        super.onPause();
        System.out.println("Another activity is taking focus (this activity is about to be paused)\n");
    }
   
    @Override
    protected void onResume() {
        System.out.println("The activity has become visible (it is now resumed)");
        // Ports are opened at most once per resume cycle; when the profile has no port list
        // nothing is opened, and the settings screen follows below.
        if (!hasAskForConnection) {
            if (mProfile.inclPorts != null) {
                System.out.println("we open connection here");
                hasAskForConnection = true;
                openPorts();
            }
        }
        super.onResume();
        // Without a port list the user is sent to settings; onActivityResult handles the outcome.
        if (mProfile.inclPorts == null) {
            showSettings();
        }   
    }
    
    public Profile getProfile() {
        return mProfile;
    }

    private void showSettings() {
    	
        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, GET_CODE);
    }
    
    /**
     * Profile-wide dialog: any existing one is cleared and removed with commitAllowingStateLoss,
     * because this can run from callbacks after state is saved. A new one then gets every included
     * port and is shown unless the activity is finishing. executePendingTransactions lets a later
     * findFragmentByTag find it at once; exceptions are printed and swallowed.
     */
    private void showPortStatus() {    	
        try {
            askForZone = false;
            portStatusCtl = (PortControlFragment) getFragmentManager().findFragmentByTag("dialog");
            if (portStatusCtl != null) {
                portStatusCtl.clearPorts();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
		        ft.remove(portStatusCtl);
		        ft.commitAllowingStateLoss();
            }
            portStatusCtl = PortControlFragment.newInstance(R.string.title_activity_iknix);
            portStatusCtl.setDelegate(this);    
                  
            for (int i = 0; i < mProfile.inclPorts.size(); i++) {
                Port p = mProfile.inclPorts.get(i);
                portStatusCtl.addPort(p);
            }
            if (!isFinishing()) {
                portStatusCtl.show(getFragmentManager(), "dialog");
                getFragmentManager().executePendingTransactions();
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Zone-scoped variant: remembers the zone and scope for later reopening, then replaces the
     * dialog in the same way, filled with only that zone's ports.
     */
    private void showPortStatus(Zone z) {    	
        try {
            selectedZone = z;
            askForZone = true;

            portStatusCtl = (PortControlFragment) getFragmentManager().findFragmentByTag("dialog");
            if (portStatusCtl != null) {
                portStatusCtl.clearPorts();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(portStatusCtl);
                ft.commitAllowingStateLoss();
            }

            portStatusCtl = PortControlFragment.newInstance(R.string.title_activity_iknix);

            portStatusCtl.setDelegate(this);
            for (int i = 0; i < z.includedPorts.size(); i++) {
                Port p = z.includedPorts.get(i);
                portStatusCtl.addPort(p);
                System.out.printf(" Zone : portStatusCtl add %s\n", p.name);
            }
            portStatusCtl.show(getFragmentManager(), "dialog");
            getFragmentManager().executePendingTransactions();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * With an empty port list nothing happens. The dialog is shown before any connect starts so
     * progress callbacks have a target. Each port gets its own AsyncTask, and only ports neither
     * connected nor connecting, so active attempts are not doubled.
     */
    private void openPorts() {
 
        if (mProfile.inclPorts.size() > 0) {
            showPortStatus();

        	for (int i = 0; i < mProfile.inclPorts.size(); i++) {
        		
        		Port p = mProfile.inclPorts.get(i);
                System.out.printf(" %s   c:%d cing:%d\n", 
                        p.ipAddress, 
                        (p.connected ? 1 : 0), 
                        (p.connecting ? 1 : 0));
        		p.setDelegate(this);

        		if (!p.connected
                    && !p.connecting) {
                    new ConnectionAsyncTask().execute(p);
    			}
    		}
   		}
    }

    /**
     * The zone dialog is shown once, right before the first port that needs a connection; if every
     * zone port is already connected or connecting, no dialog appears.
     */
    protected void openPorts(Zone z) {
   		Boolean isShown = false;
   		for (int i = 0; i < z.includedPorts.size(); i++) {
   			Port p = z.includedPorts.get(i);
   			p.setDelegate(this);
   			if (!p.connected
                && !p.connecting) {
   				if (!isShown)
   					showPortStatus(z);
                new ConnectionAsyncTask().execute(p);
   				isShown = true;
   			}
   		}//for   		
    }

    /**
     * Only connected ports are closed and marked closed in the dialog; ports still connecting are
     * left as they are.
     */
    private void closePorts() {
        System.out.printf("MainView close Ports %d\n", (hasAskForConnection ? 1 : 0));
   		hasAskForConnection = false;
    	if (mProfile.inclPorts != null) {
            for (int i = 0; i < mProfile.inclPorts.size(); i++) {
                Port p = mProfile.inclPorts.get(i);
                System.out.printf(" %s c:%d cing:%d\n", 
                        p.ipAddress, 
                        (p.connected ? 1 : 0), 
                        (p.connecting ? 1 : 0));
                if (p.connected) {
                    p.close();
                    if (portStatusCtl != null) {
                    	portStatusCtl.setClosed(p);
                    }
                }
    	  	}	  	
       	}
    }

    public void onChange(int dp, int val) {
           
    }
    
    public void portConnectionBegin(Port p) {
        
    }
    
    /**
     * Port callbacks are forwarded with runOnUiThread so the dialog is changed only on the UI
     * thread; the null check covers the case where no dialog has been created.
     */
    public void portConnectionProgress(final Port p) {
        System.out.printf("MainView Conn progress %d\n", p.getConnectionProgress());
        runOnUiThread(new Runnable() {
            public void run() {
                if (portStatusCtl != null)
                	portStatusCtl.setProgress(p);
            }
        });     
    }
    
    public void portConnectionSuccess(final Port p) {
        
        runOnUiThread(new Runnable() {
            public void run() {
            	if (portStatusCtl != null)
            		portStatusCtl.setConnected(p);
            }
        });     
    }
    
    public void portConnectionFailed(final Port p) {
        System.out.printf("MainView Conn failed %d\n", (hasAskForConnection ? 1 : 0));
        runOnUiThread(new Runnable() {
            public void run() {
            	if (portStatusCtl != null)
                	portStatusCtl.setFailed(p);
            }
        });
    }
    
    /**
     * A lost port reopens the profile-wide dialog and starts a new connection attempt for that one
     * port.
     */
    public void portConnectionLost(final Port p) {
        System.out.println("MainView Conn Lost\n");
        runOnUiThread(new Runnable() {
            public void run() {
                showPortStatus();
                new ConnectionAsyncTask().execute(p);
            }
        });
    }
    
    /**
     * Communication errors reach the user only as a short toast.
     */
    public void portCommunicationError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The port is marked failed and closed only when it is one of the profile's ports, compared by
     * identity. If the dialog is gone, it is shown again with the last scope.
     */
    public void portInvalidHardwareType(final Port p) {
        System.out.printf("Main InvalidHW Type: %s", p.name);
        for (int i = 0; i < mProfile.inclPorts.size(); i++) {
            Port aPort = mProfile.inclPorts.get(i);
            if (p == aPort) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (portStatusCtl != null) 
                        	portStatusCtl.setFailed(p);
                    }
                }); 
            
                // The close runs right away on the calling thread, while setFailed is posted to
                // the UI thread.
                p.close();
            }
      	}//for
        runOnUiThread(new Runnable() {
            public void run() {
                portStatusCtl = (PortControlFragment) getFragmentManager().findFragmentByTag("dialog");
                if (portStatusCtl == null) {
                    if (!askForZone)
                        showPortStatus();
                    else
                        showPortStatus(selectedZone);
                }
            }
        });
    }
    
    /**
     * Called by the dialog. After dismissing it, time sync starts: this activity registers on the
     * first zone time-date actor and asks it for the bus time and date; the answers come back
     * through ActorNotification.
     */
    public void portStatusAllPortsConnected() {
        System.out.println("Got: All ports connected\n");
        portStatusCtl = (PortControlFragment) getFragmentManager().findFragmentByTag("dialog");
        if (portStatusCtl != null) {
            portStatusCtl.clearPorts();
            portStatusCtl.dismiss();
        }
        if (mProfile.hasForecast) {
         	TimeDateActor actor = null;
          	for (Zone z : mProfile.zones) {
           		if (z.timeDate.size() != 0) {
           			actor = z.timeDate.get(0);
           			break;
           		}
           	}
            if (actor != null) {
            	actor.addListener(this);
                actor.askForTimeDate();
            }
        }
    }

    public void portStatusDidDisappear() {
    	
    }
    
	/**
	 * Clears the current dialog, reopens it in the last scope, then starts a new attempt for each
	 * profile port neither connected nor connecting.
	 */
	public void portStatusRetry() {
		portStatusCtl.clearPorts();

       	if (mProfile.inclPorts.size() > 0) {
        	if (!askForZone)
        		showPortStatus();
        	else
        		showPortStatus(selectedZone);         		
       		for (int i = 0; i < mProfile.inclPorts.size(); i++) {	
       			// add again
        		Port p = mProfile.inclPorts.get(i);
        		p.setDelegate(this);
        		if (!p.connected 
                    && !p.connecting) {
                    System.out.printf(" Retry %s\n", p.ipAddress);
                    new ConnectionAsyncTask().execute(p);
        		} else 
                    System.out.printf(" Retry Connected %s\n", p.ipAddress);
       		}
       	}         		
	}
    
	/**
	 * Closes the ports and empties the dialog; if a zone control is shown, it is removed with a
	 * fade and the zone list shown again.
	 */
	public void portStatusCancel() {
		closePorts();
		portStatusCtl.clearPorts();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment control = getFragmentManager().findFragmentById(R.id.zone_control);
		if (control != null) {
			ft.remove(control);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.show(getFragmentManager().findFragmentById(R.id.zone_list));
			ft.commit();			
		}
	}
	
	public void itemLoaded(Project proj) {
		
	}
	public void itemLoaded(Profile prof, boolean isComplete) {
		
	}
	public void loadBegin() {
			
	}
	/**
	 * Storing "unknown" for time, date and weekday makes ActorNotification skip its bus updates.
	 */
	public void loadError(String error) {
		Log.d("iknix", "Weather error " + error);
 	   	IKnixOptions.setLocalTime("unknown", this);
 	   	IKnixOptions.setLocalDate("unknown", this);
 	   	IKnixOptions.setLocalWeekday("unknown", this);
		forecastLoader = null;
	}
	public void loadComplete(boolean isComplete) {
		Log.d("iknix", "Weather loaded");
		forecastLoader = null;
	}
    @Override
    public void ActorNotification(ActorValueChangedEvent avce) {
 		ServerObjectItem itm = avce.getData();
		String notifType = avce.getType();
		TimeDateActor actor = null;
    	// compare the bus time and date with the local ones and update the bus if they differ
        for (Zone z : mProfile.zones) {
        	if (z.timeDate.size() != 0) {
        		actor = z.timeDate.get(0);
        		break;
        	}
        }//for
	
        // Date reply with three value bytes: day is the low 5 bits of the first byte and month the
        // low 4 bits of the second, e.g. first byte 0x2F gives day 15. Only this branch removes
        // the listener.
        if (notifType.equals("set_date") && itm.getValueLength() == 3) {			
			int busDay = itm.getValues()[0] & 0x1F;
			int busMonth = itm.getValues()[1] & 0xF;
			actor.removeListener(this);
	 	   	// The stored local date is "dd:mm"; "unknown" stops the update.
	 	   	String[] dateParts = IKnixOptions.getLocalDate(this).split(":"); // dd:mm or unknown
	 	   	if (dateParts[0].equals("unknown"))
	 	   		return;
	 	   	
	 	   	// now it's time to compare the date and do an update on bus
			int localDay = Integer.parseInt(dateParts[0]);
			int localMonth = Integer.parseInt(dateParts[1]);
		
			System.out.printf(" Got Date Notif: %d %d %d %d\n", busDay, busMonth, localDay, localMonth);			
			// The sum of absolute differences is zero only when day and month both match; e.g.
			// local 05:03 against bus day 5, month 4 gives 1, so the bus is updated.
			int diff = Math.abs(localDay - busDay) + Math.abs(localMonth - busMonth);

			if (diff == 0) {
				// all is ok
				return;
			}
			
			//  lets do the update
			SimpleDateFormat dateFormat = new SimpleDateFormat("yy");
			Calendar cal = Calendar.getInstance();
			// The "yy" pattern gives the two last year digits, parsed to an int, so a leading zero
			// is dropped.
			int localYear = Integer.parseInt(dateFormat.format(cal.getTime()));				
			actor.setDateToValue(localDay, localMonth, localYear);
	 	   	String[] timeParts = IKnixOptions.getLocalTime(this).split(":"); // hh:mm or unknown
	 	   	if (timeParts[0].equals("unknown"))
	 	   		return;
			int localHour = Integer.parseInt(timeParts[0]);
			// An hour above 23 wraps to 0, e.g. "24:10" becomes 0:10.
			if (localHour > 23)
				localHour = 0;
			int localMinute = Integer.parseInt(timeParts[1]);
			System.out.printf(" Time change: %d %d\n", localHour, localMinute);
			// Seconds are sent as 0, and the weekday is stored as a string and parsed to an int.
			actor.setTimeToValue(localHour, localMinute, 0, Integer.parseInt(IKnixOptions.getLocalWeekday(this)));
    	} 

        // Time reply: hour is the low 5 bits of the first byte and minute the low 6 bits of the
        // second; both times are turned into minutes since midnight.
        if (notifType.equals("set_time") && itm.getValueLength() == 3) {			
			int busHour = itm.getValues()[0] & 0x1F; // mask high bits
			int busMinute = itm.getValues()[1] & 0x3F;
	 	   	String[] timeParts = IKnixOptions.getLocalTime(this).split(":"); // hh:mm or unknown
	 	   	if (timeParts[0].equals("unknown"))
	 	   		return;
			int localHour = Integer.parseInt(timeParts[0]);
			if (localHour > 23)
				localHour = 0;
			int localMinute = Integer.parseInt(timeParts[1]);			
			int localCount = localMinute + localHour * 60;
			int busCount = busMinute + busHour * 60;			
			
			System.out.printf(" Got Time Notif: %d %d %d %d\n", busHour, busMinute, localHour, localMinute);			
			int diff = Math.abs(localCount - busCount);
			// Only a gap over 5 minutes triggers an update: local 10:07 (607) against bus 10:01
			// (601) gives 6 and updates, while bus 10:02 gives 5 and does not. The date is then
			// written too, if known.
			if (diff > 5) {
				// make now time update
				actor.setTimeToValue(localHour, localMinute, 0, Integer.parseInt(IKnixOptions.getLocalWeekday(this)));
				// update the date too
	 		   	String[] dateParts = IKnixOptions.getLocalDate(this).split(":"); // dd:mm or unknown
	 		   	if (dateParts[0].equals("unknown"))
	 		   		return;
				int localDay = Integer.parseInt(dateParts[0]);
				int localMonth = Integer.parseInt(dateParts[1]);
				System.out.printf(" Date Change: %d %d\n", localDay, localMonth);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yy");
				Calendar cal = Calendar.getInstance();
				int localYear = Integer.parseInt(dateFormat.format(cal.getTime()));				
				actor.setDateToValue(localDay, localMonth, localYear);
			}		
    	}
	}

    /**
     * Fragment with no view, added in onCreate only to put the info action into the menu;
     * selecting it reaches onMenuItemSelected, which opens settings.
     */
    public static class MenuFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setHasOptionsMenu(true);
        }
        
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            menu.add(R.string.info).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Opens the given ports on a background thread. The result is the last port's openConnection
     * outcome; an exception leaves the earlier value, so a single failing port yields false.
     * Callers pass one port, and the result is only logged.
     */
    public class ConnectionAsyncTask extends AsyncTask<Port, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(Port... ports) {
            boolean res = false;
            for (Port p : ports) {
                try {
                    res = p.openConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return res;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            System.out.printf("----------------------------------------onPostExecute : %d\n", (result ? 1 : 0));
        }

        @Override
        protected void onCancelled() {
            System.out.println("-------------------------------------------onCancelled\n");
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        protected void onProgressUpdate() {
            
        }
    }
}
