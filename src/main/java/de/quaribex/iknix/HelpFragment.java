/*
 * Shows the help page. It inflates a layout that holds a WebView, reads a style sheet chosen by
 * the skin option and the help HTML from assets, joins them with the style first, and loads the
 * result into the WebView.
 */
package de.quaribex.iknix;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import de.quaribex.iknixlib.IKnixOptions;

import java.io.IOException;
import java.io.InputStream;

public class HelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		RelativeLayout myFrame = new RelativeLayout(getActivity());		
		// Passing myFrame with attachToRoot false gives the inflated view layout params from the
		// frame, and it is then added explicitly.
		ViewGroup head = (ViewGroup)inflater.inflate(R.layout.help_view, myFrame, false);

		myFrame.addView(head);


		// Retrieve the help file name and load the help file from assets
		CharSequence name = getResources().getText(R.string.help_file_name);
		
		WebView wv = (WebView) head.findViewById(R.id.help_webview);

		byte buffer[] = null; 
		
		try {
			InputStream in = getActivity().getAssets().open(name.toString());
			// The buffer is sized from available() and filled by a single read, so the whole asset
			// is assumed to be readable at once.
			int size = in.available();
			buffer = new byte[size];
			in.read(buffer);
			in.close();
			 
		} catch (IOException e) {
			e.printStackTrace();
		    
		}
		
		byte bufferStyle[] = null;

		// Style sheet depends on the selected skin
		try {			
			InputStream in;
			// The skin option decides which style sheet asset is prepended.
			if (IKnixOptions.getClassicSkinSelected(getActivity()))
				in = getActivity().getAssets().open( "css_cl.htm");
			else
				in = getActivity().getAssets().open( "css_bl.htm");				
			int size = in.available();
			bufferStyle = new byte[size];
			in.read(bufferStyle);
			in.close();
			 
		} catch (IOException e) {
			e.printStackTrace();
		    
		}

		// The style text comes before the help text, so its rules appear ahead of the body.
		String strHelp = new String(bufferStyle) + new String(buffer);		
		
		// With the base URL at the assets folder, relative references in the HTML resolve to asset
		// files.
		wv.loadDataWithBaseURL("file:///android_asset/", strHelp, "text/html", "UTF-8", null);
		// A transparent background lets the frame's background show behind the page.
		wv.setBackgroundColor(Color.TRANSPARENT);
		wv.setVerticalScrollbarOverlay(true);
		

		
		return myFrame;
	}
}
