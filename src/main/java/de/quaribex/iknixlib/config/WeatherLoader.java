/*
 * Downloads a weather report for a given code over HTTPS on a background thread and parses the XML
 * reply with SAX, using this object as its own handler. A single string field, elem, holds the
 * parse state. startElement moves it into a state, characters reads the text for that state and
 * usually steps back to the parent state, and endElement restores the parent. Each day element
 * becomes a WeatherForecastActor in list, which is handed to IKnixOptions when the root element
 * closes. The delegate gets loadBegin, then loadError or loadComplete, and must also be an
 * Activity because it is cast to one for locale and storage.
 */
package de.quaribex.iknixlib.config;

import android.app.Activity;

import de.quaribex.iknixlib.IKnixOptions;
import de.quaribex.iknixlib.models.WeatherForecastActor;

import java.io.IOException;
import java.io.InputStream;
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

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherLoader extends DefaultHandler{
    /**
     * Gets the load callbacks, and is also cast to Activity throughout for the configured locale
     * and for IKnixOptions storage, so any other implementation fails with ClassCastException
     * while parsing.
     */
    ConfigurationLoaderInterface delegate;
    /**
     * Static, so every WeatherLoader shares one count; startDocument resets it and each head
     * element increments it.
     */
    static int parsedEntitiesCounter = 0;
    public static final int MAX_ENTITIES = 1;
    final String scheme="https";
    final String auth="wxdata.weather.com";
    URL url;

        /**
         * Current parse state, read and rewritten by all three SAX callbacks; text in characters
         * is read according to this value alone.
         */
        String elem;
        WeatherForecastActor actor;
        ArrayList<WeatherForecastActor> list;
        /**
         * Refers to this instance, so the anonymous Runnable can pass the outer object to the
         * parser as its handler.
         */
        final WeatherLoader loader;
        String language;
        String locName;
        /**
         * Base date taken from the lsup text; each day element adds its d offset to it, so lsup
         * must come before the day elements.
         */
        Date currDate=null;
        /**
         * Holds the tmp value, or 268435455 when the text is "N/A" or not a number.
         */
        int currentTemp;
        /**
         * Text of the most recent error element, reported to the delegate when that element
         * closes; it stays empty if no error text was seen.
         */
        String lastError;

        boolean success;

        public WeatherLoader(ConfigurationLoaderInterface delegate,String lang){
            this.delegate = delegate;
            loader = this;
            this.language=lang;
            success = false;
            lastError = "";
        }
        /**
         * starte das downloadhandling
         */
        public void download(String weathercode) {
               
            // For example, download("X1") gives the path "/wxdata/weather/local/X1".
            String path = new String("/wxdata/weather/local/").concat(weathercode);
            // The query is the same for every code; only the path changes between calls.
            String query = new String("cc=*&dayf=5&ut=c&ud=k&us=k&up=m&ur=m%20HTTP/1.1");
            
            System.out.printf("Try to load Weather.\n");
            try {
                    // The multi-argument URI constructor quotes characters that are not legal in a
                    // URI before the URL is built.
                    url = new URI(scheme, auth, path,query, null).toURL();
            } catch (MalformedURLException e) {
                    e.printStackTrace();
            } catch (URISyntaxException e) {
                    e.printStackTrace();
            }   
            // Called on the caller's thread before the worker starts, so it always comes before
            // any loadError or loadComplete.
            delegate.loadBegin();
            // Connecting and parsing run on a new thread, so every later delegate callback,
            // including loadComplete, arrives on that thread rather than the caller's.
            new Thread(new Runnable() {

                public void run() {

                    SAXParserFactory factory = SAXParserFactory.newInstance();

                    try { 
                        // the response is remote data, so external entities are not resolved
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                        URLConnection con = url.openConnection(); 

                        // Allows 5 seconds to connect and 30 seconds per read; when either runs
                        // out, a SocketTimeoutException is thrown and reported below.
                        con.setConnectTimeout(5000);
                        con.setReadTimeout(30000);

                        // try-with-resources closes the response stream after parsing, even when
                        // the parse throws.
                        try (InputStream in = con.getInputStream()) {
                            SAXParser saxParser = factory.newSAXParser();
                            saxParser.parse(in, loader);
                        }
                    }
                    catch (SocketTimeoutException e) {
                        // SocketTimeoutException is a subclass of IOException, so it has to be
                        // caught first to get this fixed message.
                        delegate.loadError("Error:SocketTimeout");
                    }
                    catch (IOException e) {
                        delegate.loadError(e.getMessage());
                    }
                    catch(Throwable t)
                    {
                       // Any other failure, including SAXException, is printed and reported
                       // to the delegate as a load error.
                       t.printStackTrace();
                       delegate.loadError(t.getMessage());
                    }
                }
               
            }).start();
        }
        /**
         * Resets the shared counter at the start of each parsed document.
         */
        public void startDocument () throws SAXException{
            parsedEntitiesCounter = 0; // number of entities 
        }

        public void endDocument () throws SAXException{
        }

        /**
         * Uses qName whenever it is non-null. Child tags such as dnam, tm, lsup, hi, low, sunr,
         * suns, hmid, wind, s, t and icon change the state only when the current state is their
         * expected parent, so the same tag names elsewhere are ignored.
         */
        public void startElement (String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
            if (qName != null) sName=qName;
              if ( sName.equals("weather")) {                    
                elem = "Weather";
            }
              else if ( sName.equals("error")) {                    
                  elem = "Error";
              }
              else if ( sName.equals("head")) {  
                elem = "Head";
                parsedEntitiesCounter++; // counts parsed head entries
                // Each head element starts a new, empty forecast list, replacing any earlier one.
                list = new ArrayList<WeatherForecastActor>();
                  }
              else if ( sName.equals("loc")) {  
                elem = "Location";
              }
              else if ( sName.equals("dnam") && elem.equals("Location")) {  
                elem = "Name";
              }
              
              else if ( sName.equals("tm") && elem.equals("Location")) {  
                elem = "Time";
              }
              
              else if ( sName.equals("cc")) {  
                elem = "Current";
              }
              
              else if ( sName.equals("tmp")) {
                // Unlike most child tags, tmp sets its state whatever the current parent is.
                elem = "CurrentTemperature";
              }
              else if ( sName.equals("dayf")) {  
                elem = "Forecast";
              }
              else if ( sName.equals("lsup") && elem.equals("Forecast")) {  
                elem = "Date";
              }
              else if ( sName.equals("day")) {
                // Starts a new forecast entry. Its name is the location name plus the lsup date
                // shifted by the d attribute, formatted as "EEE dd.MM.yy" in the activity's
                // locale; d="2" gives the date two days after lsup.
                elem = "Day";
                  actor= null;
                  actor =new WeatherForecastActor();
                  SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM.yy",((Activity) delegate).getResources().getConfiguration().locale);
                  Calendar c = Calendar.getInstance();
                  c.setTime(currDate);
                  // Needs both a non-null currDate and an integer d attribute; otherwise setTime
                  // or parseInt throws and the parse fails.
                  c.add(Calendar.DATE, Integer.parseInt(attrs.getValue("d")));
                  actor.name = locName + " " + dateFormat.format(new Date(c.getTimeInMillis()));
                  // Only the first day (d = 0) stores the local date and weekday. Its dt text is
                  // parsed as English "MMM dd", re-emitted as "dd:MM", and kept as the current
                  // time if parsing fails.
                  if (Integer.parseInt(attrs.getValue("d")) == 0) {
                      SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMM dd",Locale.ENGLISH);
                      Date date=new Date();
                      try {
                        date = dateFormat2.parse(attrs.getValue("dt"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                      SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd:MM",((Activity) delegate).getResources().getConfiguration().locale);

                      IKnixOptions.setLocalDate(dateFormat3.format(date),(Activity) delegate);
                      IKnixOptions.setLocalWeekday(attrs.getValue("t"),(Activity) delegate);
                  }
              }
              
              else if ( sName.equals("hi")) {  
                if (elem.equals("Day")) elem = "High";
              }
              else if ( sName.equals("low")){
                if (elem.equals("Day")) elem = "Low";
              }
              else if ( sName.equals("sunr")){
                  if (elem.equals("Day")) elem = "Sunrise";
                }
              else if ( sName.equals("suns")){
                  if (elem.equals("Day")) elem = "Sunset";
              }
              
              else if ( sName.equals("part")){
                  // Needs a p attribute: "d" selects the day part, and any other value selects the
                  // night part.
                  if (attrs.getValue("p").equals("d")) elem = "PartDay";
                  else elem = "PartNight";
              }
              
              else if ( sName.equals("hmid")){
                  // Humidity and wind are read only inside the day part.
                  if (elem.equals("PartDay")) elem = "Humid";
              }
              
              else if ( sName.equals("wind")){
                  if (elem.equals("PartDay")) elem = "Wind";
              }
              else if ( sName.equals("s")){
                  if (elem.equals("Wind")) elem = "Strength";
              }
              else if ( sName.equals("t")){
                  if (elem.equals("Wind")) elem = "Direction";
              }
              
              else if ( sName.equals("icon")){
                  // The same icon tag fills dayIcon or nightIcon depending on which part is open.
                  if (elem.equals("PartDay")) elem = "dayIcon";
                  else if (elem.equals("PartNight")) elem= "nightIcon";
              }
        }

        /**
         * Mirrors startElement: closing a container returns the state to its parent, so the next
         * sibling tag is matched against the right context.
         */
        public void endElement (String namespaceURI, String sName, String qName) throws SAXException {
            if (qName != null) sName=qName;
            if (sName.equals("weather")) {                    
                    // The delegate is told the load completed before the collected list is saved.
                    delegate.loadComplete(true);
                    IKnixOptions.saveForecastList(list,(Activity) delegate);
            }
            
            else if ( sName.equals("head")) {  
                 elem = "Weather";
            }
            
            else if ( sName.equals("loc")) {  
                elem = "Weather";
            }
            else if ( sName.equals("cc")) {  
                 elem = "Weather";
            }
            else if ( sName.equals("dayf")) {  
                 elem = "Weather";
            }
            
            else if ( sName.equals("day")) {
                 elem = "Forecast";
                 // Appends the entry only when its day element closes, after all of its child
                 // values have been filled in.
                 list.add(actor);
            }
            else if ( sName.equals("part")) {
                elem = "Day";
            }
            else if ( sName.equals("wind")){
                // Returns to the day part only if the state is still Wind; the s and t text
                // handlers set it back to Wind after each value.
                if (elem.equals("Wind")) elem = "PartDay";
            }
            else if ( sName.equals("error")){
                // Reports the text captured inside the error element, or an empty string if there
                // was none.
                delegate.loadError(lastError);
        }
        }


        /**
         * Handles one text chunk by state. Most branches read the value and then step the state
         * back to its parent, so later chunks, including whitespace between tags, are not read
         * again; if SAX splits a value, only the first chunk counts.
         */
        public void characters (char buf [], int offset, int length) throws SAXException {
                
          if (length > 0) {
              String myString = new String(buf,offset,length);  
              // Text directly under the root, such as whitespace, clears the state so nothing
              // matches until the next start tag.
              if (elem.equals("Weather")) {
                  elem = "";
              }
              
              else if (elem.equals("Error")) {
                  // Stays in the Error state, so each further chunk replaces the message.
                  lastError = null;
                  lastError = myString;
              }
              
              else if (elem.equals("Name")) {
                  elem = "Location";
                  // Keeps the text before the first ", ": "Town, Region" gives "Town".
                  String[] sArray = myString.split(", ");
                  locName = sArray[0];
              }
              
              else if (elem.equals("Time")) {
                  // Converts 12-hour US time to the kk:mm 24-hour style, whose hours run 1 to 24:
                  // "07:45 PM" gives "19:45" and "12:05 AM" gives "24:05". Unparsable text leaves
                  // the current time.
                  SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa",new Locale("en","US"));
                  Date sun = new Date();
                  try {
                      sun = dateFormat.parse(myString);
                  } catch (ParseException e) {
                      e.printStackTrace();
                  } 
                  SimpleDateFormat dateFormat2 = new SimpleDateFormat("kk:mm",((Activity) delegate).getResources().getConfiguration().locale);
                  IKnixOptions.setLocalTime(dateFormat2.format(sun),(Activity) delegate);
                  System.out.printf("Time: %s  %s\n",myString ,dateFormat2.format(sun));
                  elem = "Location";
              }
              
              else if (elem.equals("Date")) {
                  elem = "Forecast";
                  // Parses the lsup timestamp in the US "MM/dd/yy hh:mm aa" form; the state
                  // returns to Forecast before parsing, so a failure still leaves the state
                  // consistent.
                  SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mm aa",new Locale("en","US"));
                  try {
                        currDate = dateFormat.parse(myString);;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } 

              }
              else if (elem.equals("CurrentTemperature")) {
                  elem = "Current";
                  try {
                        // "N/A" and any non-numeric text both map to the sentinel 268435455.
                        currentTemp = myString.equals("N/A") ? 268435455 : Integer.parseInt(myString);
                    } catch (NumberFormatException  e) {
                        currentTemp = 268435455;
                    }

              }
              
              else if (elem.equals("High")){
                  elem = "Day";
                  try {
                        // High and low use the same 268435455 sentinel for missing values.
                        actor.high = myString.equals("N/A") ? 268435455 : Integer.parseInt(myString);
                    } catch (NumberFormatException  e) {
                        actor.high = 268435455;
                    }
              }
              
              else if (elem.equals("Low")) {
                  elem = "Day";
                  try {
                        actor.low = myString.equals("N/A") ? 268435455 : Integer.parseInt(myString);
                    } catch (NumberFormatException  e) {
                        actor.low = 268435455;
                    }
              }
              
              else if (elem.equals("Sunrise")){
                  elem = "Day";
                  // Sunrise and sunset use the same 12-hour to kk:mm conversion as the location
                  // time, falling back to the current time if parsing fails.
                  SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa",new Locale("en","US"));
                  Date sun = new Date();
                  try {
                      sun = dateFormat.parse(myString);
                  } catch (ParseException e) {
                      e.printStackTrace();
                  } 
                  SimpleDateFormat dateFormat2 = new SimpleDateFormat("kk:mm",((Activity) delegate).getResources().getConfiguration().locale);
                  actor.sunrise= dateFormat2.format(sun);
              }
              else if (elem.equals("Sunset")){
                  elem = "Day";
                  SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa",new Locale("en","US"));
                  Date sun = new Date();
                  try {
                      sun = dateFormat.parse(myString);
                  } catch (ParseException e) {
                      e.printStackTrace();
                  } 
                  SimpleDateFormat dateFormat2 = new SimpleDateFormat("kk:mm",((Activity) delegate).getResources().getConfiguration().locale);
                  actor.sunset= dateFormat2.format(sun);
                  
              }
              
              else if (elem.equals("Strength")) {
                  elem = "Wind";
                  try {
                        // Missing or non-numeric wind strength becomes -1 rather than the
                        // 268435455 sentinel used for temperatures.
                        actor.wind = myString.equals("N/A") ? -1 : Integer.parseInt(myString);
                    } catch (NumberFormatException  e) {
                        actor.wind = -1;
                    }
              }
              
              else if (elem.equals("Direction")) {
                  // The wind direction text is not stored; only the state is restored.
                  elem = "Wind";
              }
              
              else if (elem.equals("Humid")) {
                  elem = "PartDay";
                  try {
                        // Missing or non-numeric humidity becomes -1.
                        actor.humid = myString.equals("N/A") ? -1 : Integer.parseInt(myString);
                    } catch (NumberFormatException  e) {
                        actor.humid = -1;
                    }
              }
              
              else if (elem.equals("dayIcon")) {
                  elem = "PartDay";
                  try {
                    // A non-numeric icon becomes -1, and the state goes back to the open day or
                    // night part.
                    actor.dayIcon= Integer.parseInt(myString);
                } catch (NumberFormatException  e) {
                    actor.dayIcon= -1;
                 }
              }
              else if (elem.equals("nightIcon")) {
                  elem = "PartNight";
                  try {
                    actor.nightIcon= Integer.parseInt(myString);
                } catch (NumberFormatException  e) {
                    actor.nightIcon= -1;
                 }
              }

              
          }
        }
}
