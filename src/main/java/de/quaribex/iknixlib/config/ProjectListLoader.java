/*
 * Downloads the project list for the stored user name and password and parses the XML reply with
 * SAX on a background thread, with this object as handler. elem holds a compound state as in the
 * profile loader, but here characters itself returns ID and Name states to their parent, and
 * endElement only reacts to closing Project and Response tags. Each closing Project passes the
 * record to delegate.itemLoaded; closing Response calls loadError or loadComplete(true) depending
 * on the Success value.
 */
package de.quaribex.iknixlib.config;

import android.net.Uri;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.Project;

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

public class ProjectListLoader extends DefaultHandler {
	public static final int MAX_ENTITIES = 50;
	
	/**
	 * Static and shared by all instances; reset per document and incremented for each Project
	 * start tag.
	 */
	static int parsedEntitiesCounter = 0;
	String elem;
	String actorType;
	URL url;
	final String scheme = "https";
	final String auth = "gateway.example";

	Project current;
	ConfigurationLoaderInterface delegate;
	final ProjectListLoader loader;
	String language;
	boolean success;
	String lastError;
	
	public ProjectListLoader(ConfigurationLoaderInterface delegate, String language) {
		this.delegate = delegate;
		this.loader = this;
		this.language = language;
		this.success = false;
		this.lastError = "";
	}
	
	/**
	 * download the project list for the stored user
	 */
	public void download() {
		final String path = "/gateway/projectlist.php";
		
		// Uri.encode percent-escapes the credentials so an '&' or '=' in a password cannot split
		// the query; a user name "a b" becomes "a%20b".
		String query = new String("usr=")
			.concat(Uri.encode(IKnixOptions.getUserName()))
			.concat("&pwd=")
			.concat(Uri.encode(IKnixOptions.getPassword()))
			.concat("&swv=")
			.concat("1")
			.concat("&pv=")
			.concat("1001").toString();

		try {
			// the values are escaped already, so the query is not quoted again
			url = new URI(scheme + "://" + auth + path + "?" + query).toURL();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		delegate.loadBegin();
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					URLConnection con = url.openConnection();
					// Only a 5 s connect timeout is set on this connection.
					con.setConnectTimeout(5000); 
				    InputStream	in = con.getInputStream();
				    SAXParser saxParser = factory.newSAXParser();
				    // The parse and every delegate call it triggers run on this background thread.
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
		parsedEntitiesCounter = 0;
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing left to do
	}

	@Override
	public void startElement(String namespaceURI, String sName, String qName, 
	                             Attributes attrs) throws SAXException {
		// SAX may or may not use name space stuff, shamelessly clean up
		// dealing with tag parsing that way.
		String eName = sName;
		if (qName != null)
			eName = qName;
		/*
		 * We look for Success w/o checking
		 */
		if (eName.equals("Success")) {
			elem = "Success";
		}
		else if ( !success &&  eName.equals("ErrorInfo")) {
			elem = "ErrorInfo";
		} else if (eName.equals("Project")) {	
			elem = "Project";
			++parsedEntitiesCounter;		
		
			// One Project object per record; nested Profile elements only switch the state and
			// create no objects.
			current = new Project();
		} else if (eName.equals("Profile")) {
			elem = "Profile";
		} else if (eName.equals("ID")) {
			// The same ID tag maps to a project or profile field depending on the enclosing state.
			if (elem.equals("Project")) {
				elem = "ProjectID";
			} else if (elem.equals("Profile")) {
				elem = "ProfileID";
			}
		} else if (eName.equals("Name")) {
			if (elem.equals("Project")) {
				elem = "ProjectName"; 
			} else if (elem.equals("Profile")) {
				elem = "ProfileName"; 
			}
		} 
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException{
		if (qName != null)
			sName = qName;
		/*
		 * When ending the item record, this will hand off the item to
		 * the Delegate. 
		 */
		if (sName.equals("Project")) {
			// Uses the single-argument itemLoaded, unlike the profile loader's two-argument call.
			delegate.itemLoaded(current);
		}
		else if (sName.equals("Profiles")) {
			
		} else if (sName.equals("Response")) {		
			// Success is read from the response's own Success element; a reply without one keeps
			// success false and reports lastError, which starts as "".
			if (!success) {
				delegate.loadError(lastError);
			} else
				delegate.loadComplete(true);
			return;
		}	
	}

	@Override
	public void characters(char buf[], int offset, int len) throws SAXException {
		// Ignores empty text and any text before the first recognised tag.
		if  (len <= 0 || elem == null) return;
		
		String s = new String(buf, offset, len);
		if (elem.equals("Success")) {
			// "1" means success; non-numeric text throws NumberFormatException, which ends the
			// parse and is reported via loadError.
			success = Integer.parseInt(s) == 1;
			elem = "";
		} else if (elem.equals("ErrorInfo")) {
			lastError = s;
		} else if (elem.equals("ProjectID")) {
			// The state returns to the parent inside characters, so for "<ID>12</ID>" pid becomes
			// 12 and the following whitespace matches no branch.
			elem = "Project";
			current.pid = Integer.parseInt(s);
		} else if (elem.equals("ProfileID")) {
			// Profile IDs and names are only consumed to restore the state; their values are
			// dropped.
			elem = "Profile";
		} else if (elem.equals("ProjectName")) {
			elem = "Project";
			current.name = s;
		} else if (elem.equals("ProfileName")) {
			elem = "Profile";
		} 
	}
}
