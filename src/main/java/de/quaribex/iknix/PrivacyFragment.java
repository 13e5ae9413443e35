/*
 * Shows the privacy text asset named by a string resource in a WebView, with a skin-specific CSS
 * asset put in front of it. The combined HTML is loaded with the asset folder as base URL, so
 * relative references resolve against the assets.
 */
package de.quaribex.iknix;

import android.app.Fragment;
import android.content.res.AssetManager;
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

public class PrivacyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching, then added, so the inflated root gets layout params from
        // myFrame.
        RelativeLayout myFrame = new RelativeLayout(getActivity());
        ViewGroup head =
                (ViewGroup) inflater.inflate(R.layout.help_view, myFrame, false);
        myFrame.addView(head);        
        
        CharSequence name = getResources().getText(R.string.privacy_file_name);
        WebView wv = (WebView) head.findViewById(R.id.help_webview);
        
	    byte[] cssBuffer = null;
	    byte[] textBuffer = null;
	    try {
	        AssetManager am = getActivity().getAssets();
	        InputStream in = am.open(name.toString());
	        // Each buffer is sized from available() and filled by a single read call.
	        int size = in.available();
	        textBuffer = new byte[size];
	        in.read(textBuffer);
	        in.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
    
	    try {
	        AssetManager am = getActivity().getAssets();
	        InputStream in;
	        // The classic skin option picks which CSS asset is used.
	        if (IKnixOptions.getClassicSkinSelected(getActivity()))
	        	in = am.open("css_cl.htm");
	        else
	            in = am.open("css_bl.htm");
	        
	        int size = in.available();
	        cssBuffer = new byte[size];
	        in.read(cssBuffer);
	        in.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	
	    // CSS goes first so its styles come before the text; both byte arrays are decoded with the
	    // platform default charset.
	    String content = new String(cssBuffer);
	    content += new String(textBuffer);
	    wv.loadDataWithBaseURL("file:///android_asset/", content, 
	    		"text/html", "UTF-8", null);
	    // make the webview background transparent
	    wv.setBackgroundColor(Color.TRANSPARENT);
	    wv.setVerticalScrollbarOverlay(true);
	    return myFrame;
    }
}
