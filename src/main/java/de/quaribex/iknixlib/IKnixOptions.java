/*
 * Keeps the app's settings in one private SharedPreferences file and its larger objects in
 * serialized files in the app's private storage. Each boolean or string option has a getter that
 * reads one key with a fallback default and a setter that writes that key and commits, while
 * setDefaultOptions writes a batch of these keys at once. A profile, a list of key profiles and a
 * weather forecast list are written with Java object serialization to profile.dat, keyList.dat and
 * forecast.dat and read back, with read errors logged and turned into a null or partial result.
 * User name and password live only in static fields for the running process, and page layout
 * counts are constants returned by their getters.
 */
package de.quaribex.iknixlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.WeatherForecastActor;
import de.quaribex.iknixlib.models.Zone;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * All members are static, so callers use the class without an instance, and every preference
 * method reopens the same named preferences file through the Activity it is given.
 */
public class IKnixOptions {

	/**
	 * Shared by every preference getter and setter; renaming it would make values saved under the
	 * old name unreachable, because they stay in the old file.
	 */
	private static final String APP_SHARED_PREFS = "de.quaribex.IKnixOptions_preferences";

	/**
	 * The user of the project list, kept for the running app only.
	 */
	private static String userName;
	/**
	 * Held in memory only, like userName: nothing in this class writes it to preferences or a
	 * file, so it is gone when the process ends.
	 */
	private static String password;
	

	/* -----------------------------------------------
	 *  set Defaults
	 * -----------------------------------------------
	 */

	public static void setDefaultOptions (Activity ctx) {
		// Overwrites any values already stored for these keys. IdleTimerDisabled is not written
		// here, so its getter falls back to its own default of true until setIdleTimerDisabled
		// runs.
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();

		e.putBoolean("ConfirmSaveScene", true);
		e.putBoolean("LightSlideContinuous", true);
		e.putBoolean("DemoModeActivated", false);
		e.putBoolean("IndexModeActivated", false);
		e.putBoolean("LightIndicatorLeft", true);
		e.putBoolean("IndicatorPermanent", false);
		e.putBoolean("CelsiusActivated", true);
		e.putBoolean("ClassicSelected", true);
		e.putBoolean("HardwareCheck", true);
		// Time, date and weekday are all reset to "unknown". After this runs, getLocalWeekday
		// returns "unknown" rather than its own fallback "0" until a weekday setter stores a
		// number.
		e.putString("CurrentLocalTime", "unknown");
		e.putString("CurrentLocalDate", "unknown");
		e.putString("CurrentLocalWeekday", "unknown");
		// commit writes to disk synchronously and returns whether it succeeded; that result is
		// ignored here and in every setter below.
		e.commit();
	}
	
	
	/* -----------------------------------------------
	 *  get current language
	 * -----------------------------------------------
	 */
	
	public static String getCurrentLanguage (Activity ctx) {
		// getText returns a CharSequence, so the cast relies on the resource being plain text
		// without styling spans.
		String currentLanguage = (String) ctx.getResources().getText(R.string.lbl_language);
		return currentLanguage;
	}
	
	
	/* -----------------------------------------------
	 *  get/set gateway
	 * -----------------------------------------------
	 */
	public static String getGateway () {
		return null;
	}

	public static void setGateway (String gateway) {
	}
	

	/* -----------------------------------------------
	 *  get/set port
	 * -----------------------------------------------
	 */

	public static int getPort () {
		// Constant result: the port does not depend on any stored value or on what setPort was
		// given.
		return 1050;
	}

	public static void setPort (int port) {
	}
	
	
	/* -----------------------------------------------
	 *  get/set username
	 * -----------------------------------------------
	 */

	public static String getUserName () {
		// Null until setUserName has been called in this process.
		return userName;
	}

	public static void setUserName (String usrName) {
		userName = usrName;
	}
	
	
	/* -----------------------------------------------
	 *  get/set password
	 * -----------------------------------------------
	 */
	
	public static String getPassword () {
		return password;
	}

	public static void setPassword (String pw) {
		password = pw;
	}
	

	/* -----------------------------------------------
	 * get/set: confirm saving a scene
	 * -----------------------------------------------
	 */

	public static boolean getConfirmSaveScene (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback true matches the value setDefaultOptions writes, so before and after
		// defaults the answer is the same.
		return appSharedPrefs.getBoolean("ConfirmSaveScene", true);
	}

	public static void setConfirmSaveScene (boolean conf , Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("ConfirmSaveScene", conf);
		e.commit();
	}
	
	/* -----------------------------------------------
	 *  get/set profile
	 * -----------------------------------------------
	 */
	
	public static void saveProfile(Profile p, Context ctx) {
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE truncates any earlier profile.dat, so each save replaces the previous
			// profile. Profile and everything it references must be serializable, or writeObject
			// throws an IOException that is printed and leaves a partly written file.
			fileOut = ctx.openFileOutput("profile.dat", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fileOut);
			out.writeObject(p);
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Flush before close so buffered block data reaches the file. out is null when the
			// stream could not be created, and then nothing is flushed.
			if(out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public static boolean removeProfileFile (Activity a){
		boolean deleted = false;
		// deleteFile returns false when there was no file to remove, so false does not mean an I/O
		// failure only.
		if (a.deleteFile("profile.dat")){
			deleted = true;
		}
		return deleted;
	}
	
	public static Profile getProfile(Context ctx) {
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		Profile p = null;
		try {
			// Returns null when the file is missing, empty, unreadable or holds an incompatible
			// class, so every caller must check for null.
			fileIn = ctx.openFileInput("profile.dat");
			in = new ObjectInputStream(fileIn);
			p = (Profile) in.readObject();
		} catch(InvalidClassException e) {
			System.out.println("wrong class in profile.");
		} catch (EOFException e) {
			System.out.println("End of file reached.");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			System.out.println("Profile-File not found.");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if(fileIn != null) {
				// the object stream was never made (an empty or cut header): close the file itself
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Fields absent from the stored stream come back as null after deserialization.
		// controlCount is set to "0" and each zone gets an empty controls list so callers can
		// iterate without null checks; the loop itself requires p.zones to be non-null.
		if (p != null){
			if (p.controlCount == null){
				p.controlCount = "0";
			}
			for(Zone z : p.zones){
				if (z.controls == null){
					z.controls = new ArrayList<>();
				}
			}
		}	
		return p;
	}

	/* -----------------------------------------------
	 *  get/set profilekeylist
	 * -----------------------------------------------
	 */
	
	public static void saveProfileKeyList(ArrayList<Profile> keyList, Context ctx) {
		// One stream holds the profiles back to back, with no count and no end marker, so the
		// reader stops at end of file. An empty list gives a file that holds only the stream
		// header.
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try {
			fileOut = ctx.openFileOutput("keyList.dat", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fileOut);
			// A null element is written as a null reference, which getProfileKeyList treats as the
			// end. For example, saving [A, null, B] writes three entries, but reading returns only
			// [A].
			for(int i = 0; i < keyList.size(); i++) {
				Profile p = keyList.get(i);
				out.writeObject(p);
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Never returns null: a missing file gives an empty list, and a failure partway returns the
	 * profiles read before it.
	 */
	public static ArrayList<Profile> getProfileKeyList(Context ctx) {
		ArrayList<Profile> list = new ArrayList<Profile>();
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = ctx.openFileInput("keyList.dat");
			in = new ObjectInputStream(fileIn);
			Object tmp = null; 
			// read until a null entry or the end of the file
			while((tmp = in.readObject()) != null) {
				// Objects of any other type in the stream are skipped rather than aborting the
				// read.
				if(tmp instanceof Profile) {
					list.add((Profile)tmp);
				}
			}
		} catch (EOFException e) {
			System.out.println("End of file reached.");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			System.out.println("ProfileList-File not found.");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	
	/* -----------------------------------------------
	 *  (Weather-)Forecast List: get/set
	 * -----------------------------------------------
	 */
	
	public static void saveForecastList(ArrayList<WeatherForecastActor> forecastList, Context ctx) {
		// Same layout as keyList.dat: forecast entries written one after another in one stream,
		// replacing the previous file.
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		try {
			fileOut = ctx.openFileOutput("forecast.dat", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fileOut);
			// As with the key list, a null entry here would cut off every entry after it when the
			// list is read back.
			for(int i = 0; i < forecastList.size(); i++) {
				WeatherForecastActor p = forecastList.get(i);
				out.writeObject(p);
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Mirrors getProfileKeyList: an empty list when the file is missing, otherwise the entries up
	 * to end of file or the first null entry.
	 */
	public static ArrayList<WeatherForecastActor> getForecastList(Context ctx) {
		ArrayList<WeatherForecastActor> list = new ArrayList<WeatherForecastActor>();
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = ctx.openFileInput("forecast.dat");
			in = new ObjectInputStream(fileIn);
			Object tmp = null; 
			// read until a null entry or the end of the file
			while((tmp = in.readObject()) != null) {
				if(tmp instanceof WeatherForecastActor) {
					list.add((WeatherForecastActor)tmp);
				}
			}
		} catch (EOFException e) {
			// Expected end of the stream, because saveForecastList writes no count or end marker.
			System.out.println("End of file reached.");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			System.out.println("ForecastList-File not found.");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	

	/* -----------------------------------------------
	 * Number of Lights/Blinds/Heats/Weathers/Aux/Alarm 
	 *                controls to Display Per Page 
	 * (fixed values, the setters have no effect)
	 * -----------------------------------------------
	 */

	// LIGHTS
	public static int getLightColsPerPage (){
		// Lights use a 6 × 1 grid, so 6 light controls fit on one page.
		return 6;
	}
	public static int getLightRowsPerPage (){
		return 1;
	}
	
	public static void setLightColsPerPage (int lpp, Activity ctx){
	}


	// BLINDS
	public static int getBlindColsPerPage (){
		// Blinds use a 3 × 1 grid, so 3 blinds fit on one page.
		return 3;
	}
	public static int getBlindRowsPerPage (){
		return 1;
	}
	
	public static void setBlindColsPerPage (int bpp, Activity ctx){
	}

	// Heats
	public static int getHeatColsPerPage (){
		// Heats use a 1 × 1 grid: one heating control per page.
		return 1;
	}
	public static int getHeatRowsPerPage (){
		return 1;
	}
	
	public static void setHeatColsPerPage (int hpp, Activity ctx){
	}

	// Weather Activity
	public static int getWeathersPerPage (){
		// Weather also uses a 1 × 1 grid: one weather view per page.
		return 1;
	}
	public static int getWeatherRowsPerPage (){
		return 1;
	}
	
	public static void setWeathersPerPage (int wpp, Activity ctx){
	}
	
	
	// Aux
	public static int getAuxColsPerPage (){
		// Aux controls use a 3 × 2 grid, so 6 aux controls fit on one page.
		return 3;
	}
	public static int getAuxRowsPerPage (){
		return 2;
	}
	
	public static void setAuxColsPerPage (int wpp, Activity ctx){
	}
	
	// Alarm 
	public static int getAlarmColsPerPage (){
		// Alarms use a 3 × 1 grid, so 3 alarm controls fit on one page.
		return 3;
	}
	public static int getAlarmRowsPerPage (){
		return 1;
	}
	
	public static void setAlarmColsPerPage (int alpp, Activity ctx){
	}


	/* -----------------------------------------------
	 * get/set: "slide light button continously"
	 * -----------------------------------------------
	 */

	public static boolean getLightSlideContinuous (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback false differs from the true that setDefaultOptions writes, so false is
		// returned only while defaults have not yet been written.
		return appSharedPrefs.getBoolean("LightSlideContinuous", false);
	}
	
	
	/* -----------------------------------------------
	 * get/set: "hardwarecheck"
	 * -----------------------------------------------
	 */

	public static boolean getHardwareCheck (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback true matches setDefaultOptions.
		return appSharedPrefs.getBoolean("HardwareCheck", true);
	}

	public static void setHardwareCheck (boolean hwc , Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		// Unlike the Boolean-typed setters, this takes a primitive, so it cannot receive null.
		e.putBoolean("HardwareCheck", hwc);
		e.commit();
	}
	

	/**
	 * Takes a Boolean object; passing null throws a NullPointerException when it is unboxed for
	 * putBoolean. The same holds for the other Boolean setters below.
	 */
	public static void setLightSlideContinuous (Boolean s ,Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("LightSlideContinuous", s);
		e.commit();
	}	

	/* -----------------------------------------------
	 * get/set: indicator options
	 * -----------------------------------------------
	 */
	
	public static boolean getIndicatorPermanent (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback false matches setDefaultOptions.
		return appSharedPrefs.getBoolean("IndicatorPermanent", false);
	}
	
	public static void setIndicatorPermanent (Boolean s ,Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("IndicatorPermanent", s);
		e.commit();
	}

	
	public static boolean getLightIndicatorLeft (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback true matches setDefaultOptions.
		return appSharedPrefs.getBoolean("LightIndicatorLeft", true);
	}	
	
	public static void setLightIndicatorLeft (Boolean s ,Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("LightIndicatorLeft", s);
		e.commit();
	}

	
	/* -----------------------------------------------
	 * get/set: idle timer
	 * -----------------------------------------------
	 */

	public static boolean getIdleTimerDisabled (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// No default for this key is written by setDefaultOptions, so true applies until
		// setIdleTimerDisabled stores a value.
		return appSharedPrefs.getBoolean("IdleTimerDisabled", true);
	}	


	public static void setIdleTimerDisabled (Boolean disabled ,Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("IdleTimerDisabled", disabled);
		e.commit();
	}	
	
	/* -----------------------------------------------
	 * get/set: DemoModeActivated
	 * -----------------------------------------------
	 */

	public static boolean getDemoModeActivated (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback false matches setDefaultOptions.
		return appSharedPrefs.getBoolean("DemoModeActivated", false);
	}	
	
	public static void setDemoModeActivated (Boolean activated ,Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("DemoModeActivated", activated);
		e.commit();
	}	

	/* -----------------------------------------------
	 * get/set: CelsiusActivated
	 * -----------------------------------------------
	 */

	public static boolean getCelsiusActivated (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback true matches setDefaultOptions.
		return appSharedPrefs.getBoolean("CelsiusActivated", true);
	}	
	
	public static void setCelsiusActivated (Boolean activated , Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("CelsiusActivated", activated);
		e.commit();
	}

	/* -----------------------------------------------
	 * get/set: IndexModeActivated
	 * -----------------------------------------------
	 */

	public static boolean getIndexModeActivated (Activity ctx) {
		// The only getter that accepts a null Activity: it then returns false without touching
		// preferences.
		if (ctx != null) {
			SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
			return appSharedPrefs.getBoolean("IndexModeActivated", false);
		} else
			return false;
	}	
	
	public static void setIndexModeActivated (Boolean activated ,Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("IndexModeActivated", activated);
		e.commit();
	}

	/* -----------------------------------------------
	 * get/set: classic- or modern-skin selected
	 * -----------------------------------------------
	 */

	public static boolean getClassicSkinSelected (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The fallback true matches setDefaultOptions, so the classic skin is selected until set
		// otherwise.
		return appSharedPrefs.getBoolean("ClassicSelected", true);
	}	
	
	public static void setClassicSkinSelected (Boolean selected , Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putBoolean("ClassicSelected", selected);
		e.commit();
	}
	
	/* -----------------------------------------------
	 * get/set: current local time, date, and weekday
	 * -----------------------------------------------
	 */

	// TIME -------------------
	public static String getLocalTime (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// The string is stored and returned as given, with no format check. "unknown" is both the
		// fallback and the value setDefaultOptions writes.
		return appSharedPrefs.getString("CurrentLocalTime", "unknown");
	}	
	
	public static void setLocalTime (String time , Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putString("CurrentLocalTime", time);
		e.commit();
	}	
	
	// DATE -------------------
	public static String getLocalDate (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		return appSharedPrefs.getString("CurrentLocalDate", "unknown");
	}	
	
	/**
	 * The date text is stored as passed, with no parsing or validation.
	 */
	public static void setLocalDate (String date , Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();
		e.putString("CurrentLocalDate", date);
		e.commit();
	}	
	
	
	// WeekDay ---------------
	public static String getLocalWeekday (Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		// "0" is also what setLocalWeekday(String) stores for a name it does not know, so "0"
		// means either unset or unrecognized.
		return appSharedPrefs.getString("CurrentLocalWeekday", "0");
	}	
	
	public static void setLocalWeekday (String day , Activity ctx) {
		SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
				Activity.MODE_PRIVATE);		
		Editor e = appSharedPrefs.edit();		
		// Maps exact, case-sensitive English day names to "1" for Monday through "7" for Sunday.
		// Anything else, such as "monday", is stored as "0", and a null day throws a
		// NullPointerException.
		String no = "0"; 
		if (day.equals("Monday")) no="1";
		else if (day.equals("Tuesday")) no="2";
		else if (day.equals("Wednesday")) no="3";
		else if (day.equals("Thursday")) no="4";
		else if (day.equals("Friday")) no="5";
		else if (day.equals("Saturday")) no="6";
		else if (day.equals("Sunday")) no="7";
		e.putString("CurrentLocalWeekday", no);
		e.commit();
	}	
  
  /**
   * Called instead of the String overload when the argument is an Integer. The number is stored as
   * text with no range check, for example 3 becomes "3" and 9 stays "9"; a null dow throws a
   * NullPointerException.
   */
  public static void setLocalWeekday (Integer dow , Activity ctx) {
    SharedPreferences appSharedPrefs = ctx.getSharedPreferences(APP_SHARED_PREFS, 
        Activity.MODE_PRIVATE);   
    Editor e = appSharedPrefs.edit();   
                  
    e.putString("CurrentLocalWeekday", dow.toString());
    e.commit();
  } 
}
