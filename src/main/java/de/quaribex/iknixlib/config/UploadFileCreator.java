/*
 * Fills text templates from the app's assets with String.format and writes the results into the
 * cache directory. writeRulesFile uses sonos entries 2 to 6 and radio entries 0 to 4;
 * writeConfigFile passes a fixed log pattern followed by sonos entries 0 to 6. Each returns true
 * only when its file was written without an IOException.
 */
package de.quaribex.iknixlib.config;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class UploadFileCreator {
	Activity activity;
	public UploadFileCreator(Activity act) {
		activity = act;
	}
	
	public boolean writeRulesFile(ArrayList<String> sonos, ArrayList<String> radio) {
		File rulesFile = new File(activity.getCacheDir(), "5zones.rules");
		
		String template = "";
		try
		{
			InputStream is = activity.getAssets().open("5zones.rules");

			// available() is taken as the whole asset size and a single read is expected to fill
			// the buffer.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			// Decoded with the platform default charset.
			template = new String(buffer);
		} catch (IOException io) {
			io.printStackTrace();
		}

		String config = null;
		// template starts as "" and is never null, so formatting always runs; if the asset cannot
		// be read, an empty file is written and true returned.
		if (template != null) {
			// sonos needs at least 7 entries and radio at least 5, otherwise get throws
			// IndexOutOfBoundsException.
			config = String.format(template,
					sonos.get(2),
					sonos.get(3),
					sonos.get(4),
					sonos.get(5),
					sonos.get(6),
					radio.get(0),
					radio.get(1),
					radio.get(2),
					radio.get(3),
					radio.get(4));
		}

		boolean success;
		
		if (config != null) {
			try {
				// The cache file is overwritten on each call.
				OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(rulesFile)));
				writer.write(config);
				writer.close();
				success = true;
			} catch (IOException e) {
				success = false;
				Log.e("Exception", "File write failed: " + e.toString());
			}
		} else success = false;
		return success;
	}
	
	public boolean writeConfigFile(ArrayList<String> sonos) {
		File configFile = new File(activity.getCacheDir(), "openhab.cfg");

		
		String template = "";
		try
		{
			InputStream is = activity.getAssets().open("openhab.cfg");

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			template = new String(buffer);
		} catch (IOException io) {
			io.printStackTrace();
		}

		String config = null;
		if (template != null) {
			// Requires at least 7 sonos entries.
			config = String.format(template,
					"%date{ISO8601} - %-25logger: %msg%n",
					sonos.get(0),
					sonos.get(1),
					sonos.get(2),
					sonos.get(3),
					sonos.get(4),
					sonos.get(5),
					sonos.get(6));
		}

		boolean success;
		
		if (config != null) {
			try {
				OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(configFile)));
				writer.write(config);
				writer.close();
				success = true;
			} catch (IOException e) {
				success = false;
				Log.e("Exception", "File write failed: " + e.toString());
			}
		} else success = false;
		return success;
	}

}
