/*
 * Downloads a profile list over HTTPS and parses the XML reply with SAX on a background thread,
 * with this object as its own handler. download builds the URL from the device key, a fixed
 * protocol value and the language, calls delegate.loadBegin and starts the thread whose parse
 * drives startElement, characters and endElement. The field elem holds a compound state such as
 * "ProfileName": startElement derives it from the tag and the enclosing record, characters writes
 * text into the current Profile, and endElement restores the parent state. A closing Profile hands
 * the record to delegate.itemLoaded, and a closing Response reports loadError or loadComplete
 * depending on the Success value.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.models.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProfileListLoader extends DefaultHandler {
	public static final int MAX_ENTITIES = 50;
	
	/**
	 * Static, so all instances share one count; startDocument resets it and each Profile start tag
	 * increments it.
	 */
	static int parsedEntitiesCounter = 0;
	/**
	 * Parser state naming the element whose text comes next, e.g. "Project" or "ProjectCity"; null
	 * until the first recognised tag.
	 */
	String elem;
	String actorType;
	URL url;
	final String scheme = "https";
	final String auth = "gateway.example";
	final String path = "/gateway/profilelist.php";
	Profile current;
	ConfigurationLoaderInterface delegate;
	/**
	 * Holds this object so the anonymous Runnable can pass the handler to parse, where a bare this
	 * would mean the Runnable.
	 */
	final ProfileListLoader loader;
	String language;
	/**
	 * Set only from the Success element's text; while false, ErrorInfo text is collected into
	 * lastError.
	 */
	boolean success;
	String lastError;
	
	public ProfileListLoader(ConfigurationLoaderInterface configurationLoaderInterface, String language) {
		this.delegate = configurationLoaderInterface;
		this.loader = this;
		this.language = language;
		this.success = false;
		this.lastError = "";
	}
	
	/**
	 * download the profile list for the given device key
	 * @param k	device key
	 */
	public void download(String k) {
		// For key "abc" and language "de" this gives "key=abc&pv=1001&lang=de"; the multi-argument
		// URI constructor then quotes characters that are illegal in a query.
		String query = new String("key=")
			.concat(k)
			.concat("&pv=")
			.concat("1001")
			.concat("&lang=")
			.concat(language).toString();

		try {
			// On failure the exception is only printed and url keeps its previous value.
			url = new URI(scheme, auth, path, query, null).toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		// Runs on the caller's thread before the download starts; every later delegate call comes
		// from the background thread.
		delegate.loadBegin();
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
				    URLConnection con = url.openConnection();
				    // Connect waits at most 5 s and each read 10 s; expiry raises
				    // SocketTimeoutException, which is reported through loadError.
				    con.setConnectTimeout(5000);
				    con.setReadTimeout(10000);
				    InputStream	in = con.getInputStream();
				    SAXParser saxParser = factory.newSAXParser();
				    // Blocks until the document ends, calling the handler methods below on this
				    // thread.
				    saxParser.parse(in, loader);	// this will kick off the parsing
				} catch (SocketTimeoutException e) {
					delegate.loadError(e.getMessage());
				} catch (IOException e) {
					delegate.loadError(e.getMessage());
				} catch (Throwable err) {
					err.printStackTrace();	           
					delegate.loadError(err.getMessage());
				} 
			}
		});
		
		t.start();		
	}

	/*
	 * External entities are never fetched; they resolve to empty content.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() throws SAXException {
		// Starts a fresh count for each parsed document.
		parsedEntitiesCounter = 0;
	}

	@Override
	public void endDocument() throws SAXException {
		System.out.println("end Document");
	}

	@Override
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
		// SAX may or may not use name space stuff, shamelessly clean up
		// dealing with tag parsing that way.
		String eName = sName;
		// The qualified name is preferred; a factory that is not namespace-aware, as the default
		// one is, may leave the local name empty.
		if (qName != null)
			eName = qName;
		/*
		 * We look for Success w/o checking
		 */
		if (eName.equals("Success")) {
			elem = "Success";
		}
		else if (!success && eName.equals("ErrorInfo")) {
			elem = "ErrorInfo";
		} else if (eName.equals("Profile")) {
			elem = "Profile";
			++parsedEntitiesCounter;
			current = null;
			// Each Profile start tag begins a new record, so fields never carry over from the
			// previous profile.
			current = new Profile();
		} else if (eName.equals("Project")) {	
			elem = "Project";
		} else if (eName.equals("ID")) {
			// ID, Name and Notes are mapped by the enclosing state: an ID read while elem is
			// "Project" becomes "ProjectID", under "Profile" it becomes "ProfileID".
			if (elem.equals("Profile")) elem = "ProfileID";
			else if (elem.equals("Project")) elem = "ProjectID"; 
		} else if (eName.equals("Name")) {
			if (elem.equals("Profile")) elem = "ProfileName";
			else if (elem.equals("Project")) elem = "ProjectName"; 
		} else if (eName.equals("Notes")) { 
			if (elem.equals("Project")) elem = "ProjectNotes"; 
			else if (elem.equals("Profile")) elem = "ProfileNotes"; 
		} else if (eName.equals("AddressLine1")) {
			if (elem.equals("Project")) elem = "ProjectAddressLine1"; 
		} else if (eName.equals("AddressLine2")) {
			if (elem.equals("Project")) elem = "ProjectAddressLine2"; 
		} else if (eName.equals("Zip")) {
			if (elem.equals("Project")) elem = "ProjectZip"; 
		} else if (eName.equals("City")) {
			if (elem.equals("Project")) elem = "ProjectCity"; 
		} else if (eName.equals("CountryCode")) {
			if (elem.equals("Project")) elem = "ProjectCountry"; 
		} else if (eName.equals("State")) {
			if (elem.equals("Project")) elem = "ProjectState"; 
		} else if (eName.equals("PortCount")) {
			// Count tags are accepted in any state, and endElement always returns from them to
			// "Profile".
			elem = "PortCount"; 
		} else if (eName.equals("ZoneCount")) {
			elem = "ZoneCount"; 
		} else if (eName.equals("LightCount")) {
			elem = "LightCount"; 
		} else if (eName.equals("BlindCount")) {
			elem = "BlindCount"; 
		} else if (eName.equals("HeatCount")) {
			elem = "HeatCount"; 
		} else if (eName.equals("WeatherCount")) {
			elem = "WeatherCount"; 
		} else if (eName.equals("SceneCount")) {
			elem = "SceneCount"; 
		} else if (eName.equals("AuxCount")) {
			elem = "AuxCount"; 
		} else if (eName.equals("AlarmCount")) {
			elem = "AlarmCount"; 
		}
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		if (qName != null)
			sName = qName;
		/*
		 * When ending the item record, this will hand off the item to
		 * the Delegate. 
		 */
		if (sName.equals("Profile")) {
			// Passes the finished record on; the same object is replaced at the next Profile start
			// tag.
			delegate.itemLoaded(current, false);
		}
		
		else if (sName.equals("Response")) {		
			// The end of Response is the only place the overall outcome is reported; the return
			// skips the state handling below.
			if (!success) {
				delegate.loadError(lastError);
			} else
				delegate.loadComplete(false);
			return;
		}	
		
		else if (elem.equals("Success")) {
			// Reached only when Success had no text, since characters already clears the state
			// after reading it.
			elem = "";
		}
		else if (elem.equals("ProfileID")) {
			elem = "Profile";
		} else if (elem.equals("ProfileName")) {
			elem = "Profile";
		} else if (elem.equals("ProfileNotes")) {
			elem = "Profile";
		} else if (elem.equals("ProjectID")) {
			elem = "Project";
		} else if (elem.equals("ProjectName")) {
			elem = "Project";
		} else if (elem.equals("ProjectNotes")) {
			elem = "Project";
		} else if (elem.equals("ProjectAddressLine1")) {
			elem = "Project";
		} else if (elem.equals("ProjectAddressLine2")) {
			elem = "Project";
		} else if (elem.equals("ProjectCity")) {
			elem = "Project";
		} else if (elem.equals("ProjectZip")) {
			elem = "Project";
		} else if (elem.equals("ProjectCountry")) {
			elem = "Project";
		} else if (elem.equals("ProjectState")) {
			elem = "Project";
		} else if (elem.equals("PortCount")) {
			elem = "Profile";
		} else if (elem.equals("ZoneCount")) {
			elem = "Profile"; 
		} else if (elem.equals("LightCount")) {
			elem = "Profile";
		} else if (elem.equals("BlindCount")) {
			elem = "Profile";
		} else if (elem.equals("HeatCount")) {
			elem = "Profile";
		} else if (elem.equals("WeatherCount")) {
			elem = "Profile";
		} else if (elem.equals("SceneCount")) {
			elem = "Profile";
		} else if (elem.equals("AuxCount")) {
			elem = "Profile";
		} else if (elem.equals("AlarmCount")) {
			elem = "Profile";
		}
	}

	@Override
	public void characters(char buf[], int offset, int len) throws SAXException {
		// The string is built before the guard, so it is created even when the call returns early.
		String s = new String(buf, offset, len);
		// Text arriving before any recognised tag, or with zero length, is ignored.
		if (len <= 0 || elem == null)
			return;
		
		if (elem.equals("Success")) {
			// Text "1" sets success, "0" clears it; non-numeric text throws NumberFormatException
			// and aborts the parse.
			success = Integer.parseInt(s) == 1;
			// Clears the state at once so whitespace following the Success element is not parsed
			// as a number.
			elem = "";
		} else if (elem.equals("ErrorInfo")) {
			lastError = null;
			lastError = s;
		} else if (elem.equals("ProfileID")) {
			current.pid = Integer.parseInt(s);
		} else if (elem.equals("ProfileName")) {
			current.name = s;
		} else if (elem.equals("ProfileNotes")) {
			current.description = s;
		} else if (elem.equals("ProjectID")) {
			current.project.pid = Integer.parseInt(s);
		} else if (elem.equals("ProjectName")) {
			current.project.name = s;
		} else if (elem.equals("ProjectNotes")) {
			current.project.description = s;
		} else if (elem.equals("ProjectAddressLine1")) {
			current.project.addressLine1 = s;
		} else if (elem.equals("ProjectAddressLine2")) {
			current.project.addressLine2 = s;
		} else if (elem.equals("ProjectCity")) {
			current.project.city = s;
		} else if (elem.equals("ProjectZip")) {
			current.project.zip = s;
		} else if (elem.equals("ProjectCountry")) {
			current.project.country = s;
		} else if (elem.equals("ProjectState")) {
			current.project.state = s;
		} else if (elem.equals("PortCount")) {
			// Counts are kept as the raw text strings, not parsed into numbers.
			current.portCount = s;
		} else if (elem.equals("ZoneCount")) {
			current.zoneCount = s;
		} else if (elem.equals("LightCount")) {
			current.lightCount = s; 
		} else if (elem.equals("BlindCount")) {
			current.blindCount = s;
		} else if (elem.equals("HeatCount")) {
			current.heatCount = s;
		} else if (elem.equals("WeatherCount")) {
			current.weatherCount = s;
		} else if (elem.equals("SceneCount")) {
			current.sceneCount = s;
		} else if (elem.equals("AuxCount")) {
			current.auxCount = s;
		} else if (elem.equals("AlarmCount")) {
			current.alarmCount = s; 
		}
	}
}
