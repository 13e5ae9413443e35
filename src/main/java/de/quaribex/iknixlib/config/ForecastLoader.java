/*
 * Downloads a forecast for a location id from the OpenWeatherMap forecast service as XML and
 * parses it with SAX, using itself as the handler. download builds the URL and reports loadBegin.
 * It then starts a new thread that reads the response Date header and streams the body into the
 * parser. The elem string tracks which element incoming text belongs to. Each midnight time block
 * starts a new forecast actor that collects the night icon and temperature extremes; the next noon
 * block fills in the name and current values and adds the actor to the list. At document end the
 * list is saved through IKnixOptions and the delegate is told loading finished. The delegate must
 * also be an Activity, since it is cast for resources and storage.
 */
package de.quaribex.iknixlib.config;

import android.app.Activity;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.WeatherForecastActor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ForecastLoader extends DefaultHandler {
    final String scheme = "https";
    final String auth = "api.openweathermap.org";
    /**
     * Refers to this instance from inside the anonymous Runnable, where this would mean the
     * Runnable.
     */
    final ForecastLoader loader;

    URL url;
    boolean success;
    String lastError;
    String elem;
    String locName;
    int currentTemp;
    Date currDate = null;
    Date responseDate = null;
    String actorType;
    /**
     * True while inside a noon time element, which supplies the day icon, wind, current
     * temperature, pressure and humidity.
     */
    Boolean useTimeElement;
    /**
     * True while inside a midnight time element, whose symbol gives the night icon.
     */
    Boolean useNightElement;
    public static final int MAX_ENTITIES = 1;
    /**
     * Counts forecast elements in the current document. It is static, so all loaders share it, and
     * startDocument resets it.
     */
    static int parsedEntitiesCounter;
    WeatherForecastActor actor = null;

    ArrayList<WeatherForecastActor> list;
    ConfigurationLoaderInterface delegate;
    String language;

    public ForecastLoader(ConfigurationLoaderInterface delegate, String lang) {
        super();
        this.delegate = delegate;
        loader = this;
        this.language = lang;
        this.success = false;
        this.lastError = "";
    }

    public void download(String weathercode)  {
        String path = new String("/data/2.5/forecast");
        String query = new String("id=").concat(weathercode).concat("&mode=xml&appid=YOUR_OPENWEATHERMAP_APPID");
        System.out.printf("Try to load Weather.\n");
        try {
            url = new URI(scheme, auth, path,query,null).toURL();
            System.out.printf("URL: %s\n", url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }

        // Called on the caller's thread; every later callback, including loadError and
        // loadComplete, comes from the worker thread.
        delegate.loadBegin();
        new Thread(new Runnable(){
            @Override
            public void run() {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    URLConnection con = url.openConnection();

                    con.setConnectTimeout(5000); // set the connection timeout value to 5 seconds (5000 milliseconds)
                    con.setReadTimeout(30000); // set the socket timeout value to 30 seconds (30000 milliseconds)
                    try (InputStream in = con.getInputStream()) {
                        String nowDate = con.getHeaderField("Date");
                        System.out.printf("date: %s\n", nowDate);
                        // Parses the HTTP Date header as GMT into responseDate, which the timezone
                        // handler later uses as the current time. A missing or malformed header
                        // ends in loadError before any XML is parsed.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        responseDate = dateFormat.parse(nowDate);
                        System.out.printf("response: %s  %d \n", responseDate.toString(), responseDate.getTime());
                        System.out.println("UTC Time is: "+dateFormat.format(responseDate));

                        SAXParser saxParser = factory.newSAXParser();
                        saxParser.parse(in, loader );
                    }
                } catch (SocketTimeoutException e) {
                    delegate.loadError("Error:SocketTimeout");
                } catch (IOException e) {
                    delegate.loadError(e.getMessage());
                } catch (ParseException e) {
                    delegate.loadError(e.getMessage());
                } catch (Throwable err) {
                    err.printStackTrace();
                    delegate.loadError(err.getMessage());
                }
            }
        }).start();
    }

    // never resolve external entities from the downloaded document
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    public void startDocument() throws SAXException {
        parsedEntitiesCounter = 0 ;
        useTimeElement = useNightElement = Boolean.FALSE;
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
        // The qualified name is used when present, so the plain tag names below match either way.
        if(null != qName) {
            sName=qName;
        }

        if(sName.equals("weatherdata")) {
            elem="Weather";
        }else if(sName.equals("error")) {
            elem="Error";
        }else if(sName.equals("ClientError")){
            elem = "ClientError";
        }else if(sName.equals("forecast")) {
            elem="Forecast";
            parsedEntitiesCounter++;
            list = new ArrayList<WeatherForecastActor>();
        } else if(sName.equals("location")) {
            if(elem.equals("Weather")) {
                elem = "Location";
            } else if(elem.equals("Location")) {
                elem = "LocationData";
            }
        } else if(sName.equals("name")) {
            elem="Name";
        } else if(sName.equals("country")) {
            elem="Country";
        } else if(sName.equals("timezone")) {
            elem="Timezone";
        } else if(sName.equals("message")) {
            elem="Message";
        } else if(sName.equals("time")) {
            elem="Time";
            String fromString = attrs.getValue("from");
            System.out.printf("Time : from %s \n", fromString);
            // Midnight blocks start a fresh actor with placeholder extremes, high -100 and low
            // 100, so the first real temperatures replace them.
            if(fromString.contains("T00:00:00")) {
                useNightElement = true;
                actor = null;
                actor = new WeatherForecastActor();
                actor.dayIcon = -1;
                actor.nightIcon = -1;
                actor.high = -100;
                actor.low = 100;
              } else if(fromString.contains("T12:00:00")) {
                useNightElement = false;
                useTimeElement = true;
                // A noon block with no earlier midnight block creates the actor here, so the later
                // field writes have an object to fill.
                if(actor==null) {
                    actor = new WeatherForecastActor();
                    actor.dayIcon = -1;
                    actor.nightIcon = -1;
                    actor.high = -100;
                    actor.low = 100;
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", new Locale("en", "US"));
                try {
                    currDate = dateFormat.parse(fromString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The actor name is the location name plus the date in the device locale, in the
                // pattern EEE dd.MM.yy.
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("EEE dd.MM.yy", ((Activity)delegate).getResources().getConfiguration().locale);
                Calendar c   = Calendar.getInstance();
                c.setTime(currDate);
                actor.name = locName + " " + dateFormat1.format(new Date(c.getTimeInMillis()));
            } else {
                useNightElement = false;
            }
        } else if(sName.equals("symbol")) {
            // Symbol var codes such as 01d are turned into icon numbers by mapIcons.
            if(useTimeElement) {
                actor.dayIcon = mapIcons(attrs.getValue("var"));
            }else if(useNightElement) {
                actor.nightIcon = mapIcons(attrs.getValue("var"));
            }
        } else if(sName.equals("windSpeed")) {
            // speed: kph (kilometers per hour)
            if(useTimeElement) {
                // Metres per second times 3.6 gives km/h, rounded; 5.0 m/s becomes 18.
                actor.wind = (int)Math.round(Float.parseFloat(attrs.getValue("mps"))*3.6);
            }
        } else if(sName.equals("temperature")) {
            if(actor!=null) {
                // Kelvin minus 273.15 gives Celsius, so a max of 295.65 gives 22.5, which rounds
                // to 23. High and low keep the extremes across every time block since the actor
                // was created.
                int val = Math.round(Float.parseFloat(attrs.getValue("max"))-273.15f);
                if(actor.high < val ){ actor.high = val; };
                val = Math.round(Float.parseFloat(attrs.getValue("min"))-273.15f);
                if(actor.low > val ){ actor.low = val; };
                if(useTimeElement) {
                    actor.current = Math.round(Float.parseFloat(attrs.getValue("value"))-273.15f);
                }
            }
        } else if(sName.equals("pressure")) {
            if(useTimeElement) {
                actor.pressure = Integer.parseInt(attrs.getValue("value"));
            }
        } else if(sName.equals("humidity")) {
            if(useTimeElement) {
                actor.humid = Integer.parseInt(attrs.getValue("value"));
            }
        } else if(sName.equals("sun")) {

        }
    }

    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
        if(null != qName) {
            sName=qName;
        }

        if(sName.equals("weatherdata")) {
            // loadComplete fires before the list is saved.
            delegate.loadComplete(true);
            IKnixOptions.saveForecastList(list,(Activity)delegate);
        } else if(sName.equals("forecast")) {
            elem="Weather";
        } else if(sName.equals("location")) {
            if(elem.equals("LocationData")) {
                elem = "Location";
            } else {
                elem = "Weather";
            }
        } else if(sName.equals("name")) {
            elem="Location";
        } else if(sName.equals("timezone")) {
            elem="Location";
        } else if(sName.equals("country")) {
            elem="Location";
        } else if(sName.equals("message")) {
            elem="ClientError";
        } else if(sName.equals("time")) {
            elem="Forecast";
            // Only noon blocks add the actor, so midnight and other blocks only feed values into
            // it.
            if(useTimeElement) {
                useTimeElement =false;
                list.add(actor);
            }
        } else if(sName.equals("windDirection")) {
            elem="Time";
        } else if(sName.equals("windSpeed")) {
            elem="Time";
        } else if(sName.equals("temperature")) {
            elem="Time";
        } else if(sName.equals("pressure")) {
            elem="Time";
        } else if(sName.equals("humidity")) {
            elem="Time";
        } else if(sName.equals("error")) {
            // lastError holds the text collected from the error or message element.
            delegate.loadError(lastError);
        } else if(sName.equals("ClientError")){
            delegate.loadError(lastError);
        }
    }

    public void characters(char buf [], int offset, int length)
            throws SAXException  {
        if(length>0) {
            String myString = new String(buf,offset,length);
            // Text directly under weatherdata clears elem, so that text matches no branch until
            // the next start tag.
            if(elem.equals("Weather")) {
                elem="";
            } else if(elem.equals("Error")) {
                lastError=null;
                lastError=myString;
            } else if(elem.equals("Message")) {
                lastError=null;
                lastError=myString;
            } else if(elem.equals("Name")) {
                elem="Location";
                // Only the part before the first comma-space is kept; the country text is appended
                // after a space.
                String[] sArray=myString.split(", ");
                locName = sArray[0];
            } else if(elem.equals("Country")) {
                elem="Location";
                String[] sArray=myString.split(", ");
                locName = locName + " " + sArray[0];
            } else if(elem.equals("Timezone")) {
                elem="Location";
                // get TimeZone
                Integer myUTCOffset = Integer.parseInt(myString)*1000;
                Calendar c   = Calendar.getInstance();
                c.setTime(responseDate);
                Integer  myDeviceOffset = c.get(Calendar.DST_OFFSET) + c.get(Calendar.ZONE_OFFSET);
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss", ((Activity)delegate).getResources().getConfiguration().locale);
                // The timezone text is the location's UTC offset in seconds, made into
                // milliseconds above. Adding that offset and subtracting the device's own offset
                // makes formatting in the device zone show the location's wall clock. For example,
                // with a location offset of 3600 and a device at UTC, the time shown is one hour
                // later.
                Date today = new Date(responseDate.getTime() + myUTCOffset - myDeviceOffset );
                System.out.printf("OffsetDate: %s\n", dateFormat.format(today));
                dateFormat = new SimpleDateFormat("dd:MM", ((Activity)delegate).getResources().getConfiguration().locale);
                IKnixOptions.setLocalDate(dateFormat.format(today),(Activity)delegate);
                dateFormat = new SimpleDateFormat("HH:mm", ((Activity)delegate).getResources().getConfiguration().locale);
                IKnixOptions.setLocalTime(dateFormat.format(today),(Activity)delegate);
                c.setTime(today);
                // Calendar counts Sunday as 1, so subtracting one and mapping 0 to 7 gives Monday
                // 1 through Sunday 7.
                Integer dow = c.get(Calendar.DAY_OF_WEEK) - 1;
                if(dow == 0 ) dow = 7;
                IKnixOptions.setLocalWeekday(dow,(Activity)delegate);
            }
        }
    }

    /**
     * Reads the first two characters as a number and treats the third as day when it is d, night
     * otherwise. Codes 1, 2, 3 and 10 have separate day and night values, the other listed codes
     * one value each, and any unlisted code gives -1. For example, 01d yields 32 and 01n yields
     * 31.
     */
    private int mapIcons(String icon) {
        int no = Integer.parseInt(icon.substring(0, 2));
        Boolean isDay = icon.substring(2, 3).equals("d");
        int retVal = 0;
        switch (no) {
            case 1:
                retVal = isDay?32:31;
                break;
            case 2:
                retVal = isDay?34:33;
                break;
            case 3:
                retVal = isDay?30:29;
                break;
            case 4:
                retVal = 26;
                break;
            case 9:
                retVal = 40;
                break;
            case 10:
                retVal = isDay?39:45;
                break;
            case 11:
                retVal = 35;
                break;
            case 13:
                retVal = 41;
                break;
            case 50:
                retVal = 21;
                break;
            default:
                retVal = -1;
                break;
        }

        return retVal;
    }
}
