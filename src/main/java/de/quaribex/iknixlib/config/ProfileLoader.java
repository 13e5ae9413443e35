/*
 * Downloads a profile XML document over HTTPS on a background thread and parses it with SAX into a
 * Profile made of zones, ports and typed actors, reporting progress to a
 * ConfigurationLoaderInterface delegate. The context string elem links the parts. startElement
 * combines each opening tag with the current elem to choose a context key. characters reads that
 * key to decide which field of the current profile, project, port, zone or actor receives the
 * text, and mostly switches elem back to the parent context. endElement attaches finished zones,
 * ports and actors to their parents and fires the delegate callbacks. loadBegin runs on the
 * calling thread; itemLoaded, loadComplete and loadError run on the worker thread.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.models.Actor;
import de.quaribex.iknixlib.models.AlarmActor;
import de.quaribex.iknixlib.models.AuxActor;
import de.quaribex.iknixlib.models.BlindActor;
import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.models.KnixDataTypes;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.SceneActor;
import de.quaribex.iknixlib.models.TimeDateActor;
import de.quaribex.iknixlib.models.WeatherActor;
import de.quaribex.iknixlib.models.Zone;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Parser for Profile XML File
 *
 */
public class ProfileLoader extends DefaultHandler
{
    public static final int MAX_ENTITIES = 1;
    /**
     * Static, so one counter is shared by every ProfileLoader instance; startDocument resets it
     * and each Profile start tag increments it.
     */
    static int parsedEntitiesCounter = 0;

    /**
     * Profile under construction, replaced by a new instance at each Profile start tag and handed
     * to the delegate when that tag closes.
     */
    Profile p;
    /**
     * Port most recently opened by a Port or ActorPort tag; the Alarm branch of startElement reads
     * its alarmLogic, so it must already be set when an Alarm element starts.
     */
    Port port;
    Zone zone;
    /**
     * Actor most recently opened; actorType keeps its context name so that closing a nested
     * ActorPort can restore elem to the enclosing actor.
     */
    Actor actor;
    String actorType;
    /**
     * Parse context key: set by startElement, read and usually reset by characters and endElement;
     * null until the first recognised tag, which makes characters ignore earlier text.
     */
    String elem;
    /**
     * Written by download on the caller's thread and read by the worker thread it starts.
     */
    URL url;

    final String scheme = "https";
    final String auth = "gateway.example";

    ConfigurationLoaderInterface delegate;
    /**
     * Holds this handler so the anonymous Runnable can pass it to the SAX parser, where the bare
     * keyword this would refer to the Runnable.
     */
    final ProfileLoader loader;
    String language;

    /**
     * Set from the Success element text; it decides whether ErrorInfo is recorded, whether
     * itemLoaded fires at the end of Profile and which callback the closing Response tag triggers.
     */
    boolean success;
    /**
     * Starts as an empty string and is replaced by ErrorInfo text; passed to loadError when the
     * response ends without success.
     */
    String lastError;

    /**
     * The language is only stored here; download places it in the lang query parameter.
     */
    public ProfileLoader(ConfigurationLoaderInterface d, String lang)
    {
        delegate = d;
        loader = this;
        language = lang;
        success = false;
        lastError = "";
    }

    /**
     * Downloads the profile with the given id in a background thread
     * and parses it with this handler.
     *
     **/
    public void download(int pid, String key)
    {
        // Request path on the host given by scheme and auth; the profile id, key, version and
        // language travel in the query.
        String path = "/gateway/profile.php";
        String sPid = String.valueOf(pid);
        String sPv = "1001"; // profil version
        // For pid 42 and language "de" the query becomes key=<key>&pid=42&pv=1001&lang=de; the
        // multi-argument URI constructor below quotes characters that are not legal in a query.
        String query = new String( "key=" ).concat( key ).concat("&pid=").concat(sPid).concat("&pv=").concat(sPv).concat("&lang=").concat(language);

        // On failure only the stack trace is printed and url keeps its previous value, which is
        // null on a first call; the worker then fails in openConnection and reports through the
        // Throwable branch.
        try {
            url = new URI(scheme, auth, path, query, null).toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Called before the thread starts, so the delegate sees loadBegin ahead of any other
        // callback from this download.
        delegate.loadBegin();

        // download returns at once; the connection, parsing and every handler callback below run
        // on this new thread and mutate the fields shared with the caller.
        new Thread(new Runnable() {

        @Override
        public void run()
        {
            // A fresh factory per download, so the entity features set below apply only to this
            // parse.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try
            {
                // external entities are not resolved
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Connecting may take up to 5 seconds and each read may block up to 30 seconds
                // before a SocketTimeoutException ends the download.
                URLConnection con = url.openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(30000);
                InputStream in = con.getInputStream();
                SAXParser saxParser = factory.newSAXParser();
                // parse pushes startElement, characters and endElement events into this handler;
                // the Profile it builds reaches the caller only through the delegate callbacks.
                saxParser.parse(in, loader);
            }
            catch (SocketTimeoutException se)
            {
                delegate.loadError("Error:SocketTimeout");
            }
            catch (IOException e)
            {
                // The message of an IOException can be null, in which case the delegate receives
                // null.
                delegate.loadError(e.getMessage());
            }
            catch (Throwable t)
            {
                // Catches everything else that ends the parse, including SAXException, parser
                // configuration errors and runtime exceptions such as NumberFormatException thrown
                // from characters on non-numeric text.
                t.printStackTrace();
                delegate.loadError(t.getMessage());
            }
        }
        }).start();


    }



    @Override
    public void startDocument() throws SAXException {
         // Resets the shared counter at the start of each parsed document.
         parsedEntitiesCounter = 0;
}
    /**
     * Nothing happens here; the delegate learns about completion when the Response element closes
     * in endElement.
     */
    public void endDocument() throws SAXException {}

    /**
     * The branch is chosen by tag name; generic child tags such as ID, Name or PortID are
     * qualified by the current elem value. When the current context matches none of the listed
     * parents, elem is left unchanged.
     */
    public void startElement(String namespaceURI,
                String sName, // simple name
                String qName, // qualified name
                Attributes attrs
              ) throws SAXException
        {
            // Uses the qualified name when the parser supplies one, so all comparisons below work
            // on the literal tag text.
            if (qName != null)
                sName = qName;

            if (sName.equals("Success")) {
                elem = "Success";
            } else if (!success && sName.equals("ErrorInfo")) {
                elem = "ErrorInfo";
            } else if (sName.equals("Profile")) {
                elem = "Profile";
                parsedEntitiesCounter++;
                p = new Profile();
            } else if (sName.equals("ExpirationDate")) {
                elem = "ProfileExpiration";
            } else if (sName.equals("Timestamp")) {
                if (sName.equals("ProfileExpiration")) {
                    elem = "ProfileExpired";
                }
            } else if (sName.equals("Timezone")) {
                if (sName.equals("ProfileExpiration")) {
                    elem = "ProfileTimezone";
                }
            } else if (sName.equals("Project")) {
                elem = "Project";
            } else if (sName.equals("Zone")) {
                elem = "Zone";
                // The name starts empty because characters appends each text chunk of a zone Name
                // element to it.
                zone = null;
                zone = new Zone();
                zone.name = "";
            }else if (sName.equals("Port") ||sName.equals("ActorPort")) {
                // Port and ActorPort both start a new Port; a Port is added to the profile when it
                // closes, an ActorPort is attached to the current actor.
                elem = "Port";
                port = null;
                port = new Port();
            } else if (sName.equals("Light")) {
                elem = "Light";
                // elem and actorType both get the actor's context name; only elem is changed by
                // nested tags, so actorType lets ActorPort restore the actor context.
                actorType = "Light";
                actor = null;
                actor = new LightActor();
            } else if (sName.equals("Blind")) {
                elem = "Blind";
                actorType = "Blind";
                actor = null;
                actor = new BlindActor();
            } else if (sName.equals("Heat")) {
                elem = "Heat";
                actorType = "Heat";
                actor = null;
                actor = new HeatActor();
            } else if (sName.equals("Weather")) {
                elem = "Weather";
                actorType = "Weather";
                actor = null;
                actor = new WeatherActor();
            } else if (sName.equals("Scene")) {
                elem = "Scene";
                actorType = "Scene";
                actor = null;
                actor = new SceneActor();
            } else if (sName.equals("Auxe")) {
                // The tag Auxe maps to the context name Aux, which all Aux child keys and
                // endElement's cast rely on.
                elem = "Aux";
                actorType = "Aux";
                actor = null;
                actor = new AuxActor();
            } else if (sName.equals("Alarm")) {
                elem = "Alarm";
                actorType = "Alarm";
                actor = null;
                // Preset from the latest port and later overridden by any HighActive, DataType,
                // Unit or Overview children; the data type defaults to DTBoolean and isAlarm to
                // true.
                actor = new AlarmActor();
                ((AlarmActor)actor).isHighActive = port.alarmLogic;
                ((AlarmActor)actor).dataType = KnixDataTypes.DTBoolean;
                ((AlarmActor)actor).unit = "";
                ((AlarmActor)actor).isAlarm = true;
            } else if (sName.equals("DateTime")) {
                elem = "DateTime";
                actorType = "DateTime";
                actor = null;
                actor = new TimeDateActor();
            } else if (sName.equals("ID")) {
                // ID inside Profile, Project or Port becomes a separate key; in any other context
                // elem is left as it was.
                if (elem.equals("Profile"))
                    elem = "ProfileID";
                else if (elem.equals("Project"))
                    elem = "ProjectID";
                else if (elem.equals("Port"))
                    elem = "PortID";
            } else if (sName.equals("Name")) {
                // One Name tag resolves to a key per context; for a Zone the key ZoneName stays in
                // place until the Name element closes.
                if (elem.equals("Profile"))
                    elem = "ProfileName";
                else if (elem.equals("Project"))
                    elem = "ProjectName";
                else if (elem.equals("Zone"))
                    elem = "ZoneName";
                else if (elem.equals("Port"))
                    elem = "PortName";
                else if (elem.equals("Light"))
                    elem = "LightName";
                else if (elem.equals("Blind"))
                    elem = "BlindName";
                else if (elem.equals("Heat"))
                    elem = "HeatName";
                else if (elem.equals("Weather"))
                    elem = "WeatherName";
                else if (elem.equals("Scene"))
                    elem = "SceneName";
                else if (elem.equals("Aux"))
                    elem = "AuxName";
                else if (elem.equals("Alarm"))
                    elem = "AlarmName";
                else if (elem.equals("DateTime"))
                    elem = "TimeDateName";
            } else if (sName.equals("AddressLine1")) {
                // Address fields are recognised only directly within the Project context.
                if (elem.equals("Project"))
                    elem = "ProjectAddressLine1";
            } else if (sName.equals("AddressLine2")) {
                if (elem.equals("Project"))
                    elem = "ProjectAddressLine2";
            } else if (sName.equals("Zip")) {
                if (elem.equals("Project"))
                    elem = "ProjectZip";
            } else if (sName.equals("City")) {
                if (elem.equals("Project"))
                    elem = "ProjectCity";
            } else if (sName.equals("CountryCode")) {
                if (elem.equals("Project"))
                    elem = "ProjectCountry";
            } else if (sName.equals("State")) {
                if (elem.equals("Project"))
                    elem = "ProjectState";
            } else if (sName.equals("DPS")) {
                if (elem.equals("Light"))
                    elem = "LightDPS";
            } else if (sName.equals("DPSR")) {
                if (elem.equals("Light"))
                    elem = "LightDPSR";
            } else if (sName.equals("DPD")) {
                if (elem.equals("Light"))
                    elem = "LightDPD";
            } else if (sName.equals("DPDR")) {
                if (elem.equals("Light"))
                    elem = "LightDPDR";
            } else if (sName.equals("Slider")) {
                if (elem.equals("Light"))
                    elem = "LightSlider";
            } else if (sName.equals("ControlType")) {
                // Light and Heat share the ControlType tag but characters interprets the value
                // differently for each.
                if (elem.equals("Light"))
                    elem = "LightControlType";
                else if (elem.equals("Heat"))
                    elem = "HeatControlType";
            } else if (sName.equals("Color")) {
                if (elem.equals("Light"))
                    elem = "LightColor";
            } else if (sName.equals("Red")) {
                if (elem.equals("Light"))
                    elem = "LightRed";
            } else if (sName.equals("Green")) {
                if (elem.equals("Light"))
                    elem = "LightGreen";
            } else if (sName.equals("Blue")) {
                if (elem.equals("Light"))
                    elem = "LightBlue";
            } else if (sName.equals("Value")) {
                // Value text is stored as a boolean for Light, an integer for Scene and a raw
                // string for Aux.
                if (elem.equals("Light"))
                    elem = "LightValue";
                else if (elem.equals("Scene"))
                    elem = "SceneValue";
                else if (elem.equals("Aux"))
                    elem = "AuxValue";
            } else if (sName.equals("DPUD")) {
                if (elem.equals("Blind"))
                    elem = "BlindDPUD";
            } else if (sName.equals("DPLAM")) {
                if (elem.equals("Blind"))
                    elem = "BlindDPLAM";
            } else if (sName.equals("DPSTATE")) {
                if (elem.equals("Blind"))
                    elem = "BlindDPSTATE";
            } else if (sName.equals("DPPOS")) {
                if (elem.equals("Blind"))
                    elem = "BlindDPPOS";
            } else if (sName.equals("Icon")) {
                if (elem.equals("Blind"))
                    elem = "BlindIcon";
            } else if (sName.equals("Direction")) {
                if (elem.equals("Blind"))
                    elem = "BlindDirection";
            } else if (sName.equals("Label")) {
                if (elem.equals("Blind"))
                    elem = "BlindLabel";
            } else if (sName.equals("DPCURRENT")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPCURRENT";
            } else if (sName.equals("DPSET")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPSET";
            } else if (sName.equals("DPSETR")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPSETR";
            } else if (sName.equals("DPMODE")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPMODE";
            } else if (sName.equals("DPSETC")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPSETC";
            } else if (sName.equals("DPSETCR")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPSETCR";
            } else if (sName.equals("DPHEAT")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPHEAT";
            } else if (sName.equals("DPWINDOW")) {
                    // This branch and DPWIND switch elem without checking the enclosing context,
                    // unlike their neighbours.
                    elem = "HeatDPWINDOW";
            } else if (sName.equals("ModeHigh")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPHigh";
            } else if (sName.equals("ModeLow")) {
                if (elem.equals("Heat"))
                    elem = "HeatDPLow";
            } else if (sName.equals("DPWIND")) {
                    elem = "WeatherDPWIND";
            } else if (sName.equals("DPEAST")) {
                if (elem.equals("Weather"))
                    elem = "WeatherDPEAST";
            } else if (sName.equals("DPSOUTH")) {
                if (elem.equals("Weather"))
                    elem = "WeatherDPSOUTH";
            } else if (sName.equals("DPWEST")) {
                if (elem.equals("Weather"))
                    elem = "WeatherDPWEST";
            } else if (sName.equals("DPTEMP")) {
                if (elem.equals("Weather"))
                    elem = "WeatherDPTEMP";
            } else if (sName.equals("DPRAIN")) {
                if (elem.equals("Weather"))
                    elem = "WeatherDPRAIN";
            } else if (sName.equals("Save")) {
                if (elem.equals("Scene"))
                    elem = "SceneSave";
            } else if (sName.equals("DP")) {
                if (elem.equals("Scene"))
                    elem = "SceneDP";
                else if (elem.equals("Alarm"))
                    elem = "AlarmDP";
            } else if (sName.equals("Overview")) {
                if (elem.equals("Alarm"))
                    elem = "AlarmOverview";
            } else if (sName.equals("HighActive")) {
                if (elem.equals("Alarm"))
                    elem = "AlarmHighActive";
            } else if (sName.equals("Unit")) {
                if (elem.equals("Alarm"))
                    elem = "AlarmUnit";
            } else if (sName.equals("DPSND")) {
                if (elem.equals("Aux"))
                    elem = "AuxDPSND";
            } else if (sName.equals("DPRES")) {
                if (elem.equals("Aux"))
                    elem = "AuxDPRES";
            } else if (sName.equals("DataType")) {
                if (elem.equals("Aux"))
                    elem = "AuxDataType";
                else if (elem.equals("Alarm"))
                    elem = "AlarmDataType";
            } else if (sName.equals("Date")) {
                // Date and Time tags are only mapped inside a DateTime actor.
                if (elem.equals("DateTime"))
                    elem = "DPDate";
            } else if (sName.equals("Time")) {
                if (elem.equals("DateTime"))
                    elem = "DPTime";
            } else if (sName.equals("WeatherCode")) {
                // The key equals the tag name, and characters handles it outside its main else-if
                // chain.
                if (elem.equals("DateTime"))
                    elem = "WeatherCode";
            } else if (sName.equals("Sync")) {
                if (elem.equals("DateTime"))
                    elem = "useForecast";
            } else if (sName.equals("PortID")) {
                // PortID inside an actor gives a per-type key whose value goes to setPortID; the
                // ID tag is used instead for a Port's own id.
                if (elem.equals("Light")) {
                    elem = "LightPortID";
                } else if (elem.equals("Blind")) {
                    elem = "BlindPortID";
                } else if (elem.equals("Heat")) {
                    elem = "HeatPortID";
                } else if (elem.equals("Weather")) {
                    elem = "WeatherPortID";
                } else if (elem.equals("Scene")) {
                    elem = "ScenePortID";
                } else if (elem.equals("Aux")) {
                    elem = "AuxPortID";
                } else if (elem.equals("Alarm")) {
                    elem = "AlarmPortID";
                } else if (elem.equals("DateTime")) {
                    elem = "TDPortID";
                }
            } else if (sName.equals("IPAddress")){
                // Port attributes are only recognised while elem is still the plain Port context.
                if(elem.equals("Port"))
                    elem = "PortIPAddress";
            } else if (sName.equals("PortNumber")){
                if(elem.equals("Port"))
                    elem = "PortPortNumber";
            } else if (sName.equals("PortType")){
                if(elem.equals("Port"))
                    elem = "PortPortType";
            } else if (sName.equals("AlarmLogic")){
                if(elem.equals("Port"))
                    elem = "PortAlarmLogic";            
            } else if (sName.equals("BlindLogic")){
            if(elem.equals("Port"))
                elem = "PortBlindLogic";
        }
        }

    /**
     * The elem test for ZoneName comes before the tag tests, so the closing Name tag of a zone
     * restores the Zone context; the other branches attach finished objects and move the context
     * back up.
     */
    public void endElement(String namespaceURI,
                    String sName,
                    String qName
                ) throws SAXException
    {
        if (qName != null)
            sName = qName;
        // itemLoaded fires only if Success was already read as 1 when the Profile closes, so
        // Success must precede Profile in the document.
        if (success && sName.equals("Profile")) {
                delegate.itemLoaded(p, true);
        }else if (elem.equals("ZoneName")) {
            elem = "Zone";
        } else if (sName.equals("Zone")) {
            elem = "Profile";
            // Actors were added to this zone at their own end tags, so the zone must stay current
            // until it closes.
            p.zones.add(zone);
        } else if (sName.equals("Port")) {
            elem = "Profile";
            p.ports.add(port);
        }else if (sName.equals("ActorPort")) {
            // Returns to the enclosing actor's context so that tags after the ActorPort still
            // resolve to that actor.
            elem=actorType;
            actor.setPort(port);
        } else if (sName.equals("Light")) {
            // After an actor closes the context becomes Profile rather than Zone.
            elem = "Profile";
            zone.lights.add((LightActor)actor);
        } else if (sName.equals("Blind")) {
            elem = "Profile";
            zone.blinds.add((BlindActor)actor);
        } else if (sName.equals("Heat")) {
            elem = "Profile";
            zone.heats.add((HeatActor)actor);
        } else if (sName.equals("Weather")) {
            elem = "Profile";
            zone.weathers.add((WeatherActor)actor);
        } else if (sName.equals("Scene")) {
            elem = "Profile";
            zone.scenes.add((SceneActor)actor);
        } else if (sName.equals("Auxe")) {
            elem = "Profile";
            zone.aux.add((AuxActor)actor);
        } else if (sName.equals("Alarm")) {
            elem = "Profile";
            // An alarm actor whose data type is anything but DTBoolean ends up with isAlarm false,
            // whatever its Overview value.
            if(((AlarmActor)actor).dataType != KnixDataTypes.DTBoolean)
                ((AlarmActor)actor).isAlarm = false;
            zone.secAlarm.add((AlarmActor)actor);
        } else if (sName.equals("DateTime")) {
            elem = "Profile";
            // A DateTime actor without a WeatherCode is dropped; a kept one marks the profile as
            // having a forecast.
            if(((TimeDateActor)actor).weatherCode!=null){
                zone.timeDate.add((TimeDateActor)actor);
                p.hasForecast=true;
            }
        } else if (sName.equals("ExpirationDate")) {
            elem = "Profile";
        }else if(sName.equals("Response")) {
            if(!success)
                delegate.loadError(lastError);
            else
                delegate.loadComplete(true);
        }
    }

    /**
     * Text is routed by elem. Most branches switch elem back to the parent context after storing a
     * value, so whitespace between later tags matches no key and is ignored.
     */
    public void characters(char buf [], int offset, int length)
            throws SAXException
    {
        // elem is null before the first recognised tag, and empty chunks carry nothing to store.
        if (length > 0 && elem != null) {

            String myString = new String (buf, offset, length);
            if (elem.equals("Success")) {
                // "1" gives true and any other integer false; non-numeric text throws and aborts
                // the parse. Clearing elem makes later text ignored until the next recognised tag.
                success = Integer.parseInt(myString) == 1 ? true : false;
                elem = "";
            } else if(elem.equals("ErrorInfo")) {
                lastError = null;
                lastError = myString;
            }  else if (elem.equals("ProfileID")) {
                elem = "Profile";
                // Profile ids must be integer text; anything else throws NumberFormatException,
                // which aborts the whole download.
                p.pid = Integer.parseInt(myString);
            } else if (elem.equals("ProfileExpired")) {
                System.out.printf("expired: %s  ",myString);
                elem = "ProfileExpiration";
                p.expired = new Date(Long.parseLong(myString));
            } else if (elem.equals("ProfileTimezone")) {
                // the timezone is not used
            } else if (elem.equals("ProfileName")) {
                elem = "Profile";
                p.name = myString;
            } else if (elem.equals("ProjectID")) {
                // The project id text is read but not stored; only the context is restored.
                elem = "Project";
            } else if (elem.equals("ProjectName")) {
                elem = "Project";
                p.project.name = myString;
            } else if (elem.equals("ProjectAddressLine1")) {
                elem = "Project";
                p.project.addressLine1 = myString;
            } else if (elem.equals("ProjectAddressLine2")) {
                elem = "Project";
                p.project.addressLine2 = myString;
            } else if (elem.equals("ProjectCity")) {
                elem = "Project";
                p.project.city = myString;
            } else if (elem.equals("ProjectZip")) {
                elem = "Project";
                p.project.zip = myString;
            } else if (elem.equals("ProjectCountry")) {
                elem = "Project";
                p.project.country = myString;
            } else if (elem.equals("ProjectState")) {
                elem = "Project";
                p.project.state = myString;
            } else if (elem.equals("ZoneName")) {
                System.out.printf("ZoneName: %s\n",myString);

                // Appends rather than assigns, so a name delivered in several characters calls is
                // joined; elem is reset when the Name element closes.
                zone.name = zone.name + myString;
            } else if (elem.equals("PortID")) {
                elem = "Port";
                port.pid = Integer.parseInt(myString);
            } else if (elem.equals("PortName")) {
                elem = "Port";
                port.name = myString;
            } else if (elem.equals("PortIPAddress")) {
                elem = "Port";
                // The text is split on '#': "A#B#C" gives ipAddress A, ipAddressWW B and numberWW
                // C; "A#B" gives A, B and numberWW "12004"; plain "A" sets only ipAddress.
                String[] entries = myString.split("#");
                port.ipAddress = entries[0];
                
                if(entries.length > 2){
                    port.ipAddressWW = entries[1];
                    port.numberWW = entries[2];
                }
                else if(entries.length > 1){
                    port.ipAddressWW = entries[1];
                    port.numberWW = "12004";
                }
            } else if (elem.equals("PortPortNumber")) {
                elem = "Port";
                port.number = myString;
            } else if (elem.equals("PortPortType")) {
                elem = "Port";
                // The integer text is mapped to the enum by Port.PortType.getEnum.
                port.portType = Port.PortType.getEnum(Integer.parseInt(myString));
            } else if (elem.equals("PortAlarmLogic")) {
                elem = "Port";
                // Only the value 1 turns the flag on; any other integer turns it off.
                port.alarmLogic = Integer.parseInt(myString) == 1 ? true : false;                
            } else if (elem.equals("PortBlindLogic")) {
                elem = "Port";
                port.blindLogic = Integer.parseInt(myString) == 1 ? true : false;
            } else if (elem.equals("LightName")) {
                elem = "Light";
                actor.name = myString;
            } else if (elem.equals("LightDPS")) {
                elem = "Light";
                ((LightActor)actor).dpSwitch = Integer.parseInt(myString);
            } else if (elem.equals("LightDPSR")) {
                elem = "Light";
                ((LightActor)actor).dpSwitchRet = Integer.parseInt(myString);
            } else if (elem.equals("LightDPD")) {
                elem = "Light";
                ((LightActor)actor).dpDimm = Integer.parseInt(myString);
            } else if (elem.equals("LightDPDR")) {
                elem = "Light";
                ((LightActor)actor).dpDimmRet = Integer.parseInt(myString);
            } else if (elem.equals("LightSlider")) {
                elem = "Light";
                ((LightActor)actor).slider = Integer.parseInt(myString) == 1 ? true : false;;
            } else if (elem.equals("LightColor")) {
                elem = "Light";
                ((LightActor)actor).color = Integer.parseInt(myString) == 1 ? true : false;;
            } else if (elem.equals("LightControlType")) {
                elem = "Light";
                ((LightActor)actor).controlType = Integer.parseInt(myString);
            } else if (elem.equals("LightRed")) {
                elem = "Light";
                ((LightActor)actor).dpRed = ((LightActor)actor).dpRedRet = Integer.parseInt(myString);
            } else if (elem.equals("LightGreen")) {
                elem = "Light";
                ((LightActor)actor).dpGreen = ((LightActor)actor).dpGreenRet = Integer.parseInt(myString);
            } else if (elem.equals("LightBlue")) {
                elem = "Light";
                ((LightActor)actor).dpBlue = ((LightActor)actor).dpBlueRet = Integer.parseInt(myString);
            } else if (elem.equals("LightValue")) {
                elem = "Light";
                ((LightActor)actor).value = Integer.parseInt(myString) == 1 ? true : false;;
            } else if (elem.equals("LightPortID")) {
                elem = "Light";
                // The port id is handed to the actor via setPortID; the Port object itself is
                // attached when an ActorPort closes.
                actor.setPortID(Integer.parseInt(myString));
            } else if (elem.equals("BlindName")) {
                elem = "Blind";
                actor.name = myString;
            } else if (elem.equals("BlindDPUD")) {
                elem = "Blind";
                ((BlindActor)actor).dpUpDown = Integer.parseInt(myString);
            } else if (elem.equals("BlindDPLAM")) {
                elem = "Blind";
                ((BlindActor)actor).dpLamelle = Integer.parseInt(myString);
            } else if (elem.equals("BlindDPSTATE")) {
                elem = "Blind";
                ((BlindActor)actor).dpPos = Integer.parseInt(myString);
            } else if (elem.equals("BlindDPPOS")) {
                elem = "Blind";
                ((BlindActor)actor).dpPosRet = Integer.parseInt(myString);
             } else if (elem.equals("BlindIcon")) {
                // Icon text is read but not stored.
                elem = "Blind";
            } else if (elem.equals("BlindDirection")) {
                elem = "Blind";
                ((BlindActor)actor).isHighActive = Integer.parseInt(myString) == 1 ? true: false; 
            } else if (elem.equals("BlindLabel")) {
                elem = "Blind";
               ((BlindActor)actor).buttonNameDef = myString;
            } else if (elem.equals("BlindPortID")) {
                elem = "Blind";
                actor.setPortID(Integer.parseInt(myString));
            } else if (elem.equals("HeatName")) {
                elem = "Heat";
                actor.name = myString;
            } else if (elem.equals("HeatDPCURRENT")) {
                elem = "Heat";
                ((HeatActor)actor).dpCurrent = Integer.parseInt(myString);
            } else if (elem.equals("HeatDPSET")) {
                elem = "Heat";
                ((HeatActor)actor).dpSet = Integer.parseInt(myString);
            } else if (elem.equals("HeatDPSETR")) {
                elem = "Heat";
                ((HeatActor)actor).dpSetRet = Integer.parseInt(myString);
            } else if (elem.equals("HeatDPMODE")) {
                elem = "Heat";
                ((HeatActor)actor).dpMode = Integer.parseInt(myString);
            } else if (elem.equals("HeatDPSETC")) {
                // DPSETC and DPSETCR values are read and dropped.
                elem = "Heat";
            } else if (elem.equals("HeatDPSETCR")) {
                elem = "Heat";
            } else if (elem.equals("HeatDPHEAT")) {
                elem = "Heat";
                ((HeatActor)actor).dpHeat = Integer.parseInt(myString);
            } else if (elem.equals("HeatDPWINDOW")) {
                elem = "Heat";
            } else if (elem.equals("HeatDPHigh")) {
                elem = "Heat";
                ((HeatActor)actor).dpModeH = Integer.parseInt(myString);
            } else if (elem.equals("HeatDPLow")) {
                elem = "Heat";
                ((HeatActor)actor).dpModeL = Integer.parseInt(myString);
            } else if (elem.equals("HeatControlType")) {
                 elem = "Heat";
                 // The value clears data points that the chosen mode does not use: 0 clears
                 // dpModeH and dpModeL, 1 clears dpMode, any other value clears all three. These
                 // fields are overwritten, so a ModeHigh, ModeLow or DPMODE element appearing
                 // after ControlType sets its field again.
                 Integer val = Integer.parseInt(myString);
                if(val == 0) {
                     ((HeatActor)actor).dpModeH = ((HeatActor)actor).dpModeL = 0;
                }
                else if(val == 1){
                    ((HeatActor)actor).dpMode = 0;
                }
                else
                   ((HeatActor)actor).dpModeH =  ((HeatActor)actor).dpModeL = ((HeatActor)actor).dpMode = 0;

            } else if (elem.equals("HeatPortID")) {
                elem = "Heat";
                actor.setPortID(Integer.parseInt(myString));
            } else if (elem.equals("WeatherName")) {
                elem = "Weather";
                actor.name = myString;
            } else if (elem.equals("WeatherDPEAST")) {
                elem = "Weather";
                ((WeatherActor)actor).dpEast = Integer.parseInt(myString);
            } else if (elem.equals("WeatherDPSOUTH")) {
                elem = "Weather";
                ((WeatherActor)actor).dpSouth = Integer.parseInt(myString);
            } else if (elem.equals("WeatherDPWEST")) {
                elem = "Weather";
                ((WeatherActor)actor).dpWest = Integer.parseInt(myString);
            } else if (elem.equals("WeatherDPWIND")) {
                elem = "Weather";
                ((WeatherActor)actor).dpWind = Integer.parseInt(myString);
            } else if (elem.equals("WeatherDPTEMP")) {
                elem = "Weather";
                ((WeatherActor)actor).dpTemp = Integer.parseInt(myString);
            } else if (elem.equals("WeatherDPRAIN")) {
                elem = "Weather";
                ((WeatherActor)actor).dpRain = Integer.parseInt(myString);
            } else if (elem.equals("WeatherPortID")) {
                elem = "Weather";
                actor.setPortID(Integer.parseInt(myString));
            } else if (elem.equals("SceneName")) {
                elem = "Scene";
                actor.name = myString;
            } else if (elem.equals("SceneValue")) {
                elem = "Scene";
                ((SceneActor)actor).value = Integer.parseInt(myString);
            } else if (elem.equals("SceneSave")) {
                elem = "Scene";
                ((SceneActor)actor).save = Integer.parseInt(myString) == 1 ? true : false;;
            } else if (elem.equals("SceneDP")) {
                elem = "Scene";
                ((SceneActor)actor).dp = Integer.parseInt(myString);
            } else if (elem.equals("ScenePortID")) {
                elem = "Scene";
                actor.setPortID(Integer.parseInt(myString));
            } else if (elem.equals("AlarmName")) {
                elem = "Alarm";
                actor.name = myString;
            } else if (elem.equals("AlarmDP")) {
                elem = "Alarm";
                ((AlarmActor)actor).dp = Integer.parseInt(myString);
            } else if (elem.equals("AlarmUnit")) {
                elem = "Alarm";
                ((AlarmActor)actor).unit = myString;
            } else if (elem.equals("AlarmHighActive")) {
                elem = "Alarm";
                ((AlarmActor)actor).isHighActive = Integer.parseInt(myString) == 1 ? true : false;;
            } else if (elem.equals("AlarmOverview")) {
                elem = "Alarm";
                ((AlarmActor)actor).isAlarm = Integer.parseInt(myString) == 1 ? true : false;;
            } else if (elem.equals("AlarmDataType")) {
                elem = "Alarm";
                ((AlarmActor)actor).dataType = KnixDataTypes.getEnum(Integer.parseInt(myString));
            } else if (elem.equals("AlarmPortID")) {
                elem = "Alarm";
                actor.setPortID(Integer.parseInt(myString));
            } else if (elem.equals("AuxName")) {
                elem = "Aux";
                actor.name = myString;
            } else if (elem.equals("AuxValue")) {
                // Aux values are kept as raw text, unlike the numeric data point fields.
                elem = "Aux";
                ((AuxActor)actor).value = myString;
            } else if (elem.equals("AuxDPSND")) {
                elem = "Aux";
                ((AuxActor)actor).dp = Integer.parseInt(myString);
            } else if (elem.equals("AuxDPRES")) {
                // DPRES values are read and dropped.
                elem = "Aux";
            } else if (elem.equals("AuxDataType")) {
                elem = "Aux";
                ((AuxActor)actor).dataType = KnixDataTypes.getEnum(Integer.parseInt(myString));
            } else if (elem.equals("AuxPortID")) {
                elem = "Aux";
               actor.setPortID(Integer.parseInt(myString));
            } else if (elem.equals("TimeDateName")) {
                elem = "DateTime";
                actor.name = myString;
            } else if (elem.equals("DPDate")) {
                elem = "DateTime";
                ((TimeDateActor)actor).dpDate = Integer.parseInt(myString);
            } else if (elem.equals("DPTime")) {
                elem = "DateTime";
                ((TimeDateActor)actor).dpTime = Integer.parseInt(myString);
            }
            // This test and the next run after the main chain; branches above switch elem only to
            // contexts or empty text, so these fire only when elem held their key on entry.
            if (elem.equals("WeatherCode")) {
                elem = "DateTime";
                ((TimeDateActor)actor).weatherCode = myString;
            }
            if (elem.equals("useForecast")) {
                elem = "DateTime";
                ((TimeDateActor)actor).useForecast = Integer.parseInt(myString) == 1 ? true : false;
           }
            else if (elem.equals("TDPortID")) {
                elem = "DateTime";
                // As with the other actors, the DateTime port id is passed to setPortID and the
                // context returns to DateTime.
                actor.setPortID(Integer.parseInt(myString));
            }
        }
    }
}
