/*
 * Holds one profile's project, ports, zones, dates and display counts, and moves them between
 * Android components as a Parcel. After ports and zones are read back, setActorPorts links each
 * actor in each zone to the Port whose pid matches its portId. It also collects the distinct ports
 * in use, once per zone and once for the whole profile. getPortByID and getZoneByID are linear
 * searches that return the first match or null, and hasWeather picks the first weather actor found
 * across the zones.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Profile implements Parcelable, Serializable 
{

	private static final long serialVersionUID = 5729161337054990153L;

	public int pid = 0;
	public String key;
	public String name;
	public String description;
	public String zoneCount = "";
	public Date created = new Date();
	public Date expired = new Date();
	public Project project;

	public ArrayList<Zone> zones = new ArrayList<Zone>();
	public ArrayList<Port> ports = new ArrayList<Port>();
	
	public boolean hasForecast = false;
	/**
	 * Starts as an empty WeatherActor from the no-arg constructor; hasWeather replaces it with the
	 * first weather actor of the first zone that has one.
	 */
	public Actor weather;
	/**
	 * Stays null until setActorPorts creates it, then holds each distinct port used by any actor
	 * of any zone, in the order first met.
	 */
	public ArrayList<Port> inclPorts = null;

	
	/**
	 * Counts are kept as strings; the no-arg constructor sets each to "0", and the parcel carries
	 * them in writeToParcel's order, not the order declared here.
	 */
	public String portCount;
	public String lightCount;
	public String blindCount;
	public String heatCount;
	public String sceneCount;
	public String weatherCount;
	public String auxCount;
	public String alarmCount;
	public String controlCount;
			
	public Profile()
	{
		project = new Project();
		this.zoneCount = "0";
		this.portCount = "0";
		this.lightCount = "0";
		this.blindCount = "0";
		this.heatCount = "0";
		this.sceneCount = "0";
		this.weatherCount = "0";
		this.auxCount = "0";
		this.alarmCount = "0";
		this.controlCount = "0";
		
		this.weather = new WeatherActor();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// The Parcel constructor reads these fields back in exactly this order, so any field added
		// here must be read at the same position there.
		out.writeInt(this.pid);
		out.writeString(this.key);
		out.writeString(this.name);
		out.writeString(this.description);
		out.writeParcelable(this.project, 0);
		out.writeTypedList(this.ports);
		out.writeTypedList(this.zones);
		out.writeInt(this.hasForecast ? 1 : 0);
		// Dates travel as epoch milliseconds and are rebuilt with new Date(long).
		out.writeLong(this.created.getTime());
		out.writeLong(this.expired.getTime());
		out.writeString(this.zoneCount);
		out.writeString(this.portCount);
		out.writeString(this.blindCount);
		out.writeString(this.weatherCount);
		out.writeString(this.sceneCount);
		out.writeString(this.lightCount);
		out.writeString(this.heatCount);
		out.writeString(this.auxCount);
		out.writeString(this.alarmCount);
		out.writeString(this.controlCount);
	}

	public static final Parcelable.Creator<Profile> CREATOR
	= new Parcelable.Creator<Profile>() 
	{
		public Profile createFromParcel(Parcel in) 
		{
		    return new Profile(in);
		}
		
		public Profile[] newArray(int size) 
		{
		    return new Profile[size];
		}
	};

    private Profile(Parcel in) 
    {
    	this.pid  = in.readInt();
    	this.key = in.readString();
    	this.name = in.readString();
    	this.description = in.readString();
    	this.project = in.readParcelable(Project.class.getClassLoader());
    	// Ports are read before zones so both lists are complete when setActorPorts runs at the
    	// end of the constructor.
    	this.ports = in.createTypedArrayList(Port.CREATOR);
    	this.zones = in.createTypedArrayList(Zone.CREATOR);
    	this.hasForecast = in.readInt() == 1 ? true : false;
    	this.created = new Date(in.readLong());
    	this.expired = new Date(in.readLong());
    	
    	this.zoneCount = in.readString();
    	this.portCount = in.readString();
    	this.blindCount = in.readString();
    	this.weatherCount = in.readString();
    	this.sceneCount = in.readString();
    	this.lightCount = in.readString();
    	this.heatCount = in.readString();
    	this.auxCount = in.readString();
    	this.alarmCount = in.readString();
    	this.controlCount = in.readString();
    	
    	// A null control count is replaced with "0", matching what the no-arg constructor gives.
    	if (this.controlCount == null) this.controlCount = "0";
    	
    	// Must run last, since it looks up each actor's portId in the ports list just read and
    	// fills the zones' port lists.
    	setActorPorts();
    }
    
    /**
     * Has a side effect: on a match it stores that weather actor in this.weather; with no weather
     * actor anywhere, it returns false and leaves weather unchanged.
     */
    public boolean hasWeather(){
    	boolean hasIt = false;
    	
    	for (int i = 0; i < this.zones.size(); i++){
    		Zone z = this.zones.get(i);
    		if (z.weathers.size() > 0){
    			this.weather = z.weathers.get(0);
    			hasIt = true;
    			break;
    		}
    	}
    	
    	return hasIt;
    }
    
    /**
     * Goes through the nine actor lists of each zone, links each actor to its port, and merges the
     * ports found into the zone and into inclPorts. Ports already present are skipped, so calling
     * it again adds no duplicates.
     */
    public void setActorPorts(){
    	// set ports for actors
    	
    	if (this.inclPorts == null) this.inclPorts = new ArrayList<Port>(); 
    	
    	for (int i = 0; i < this.zones.size(); i++){
    		Zone z = this.zones.get(i);
    		ArrayList<Port> includedPorts = null;
    		
    		includedPorts = setPortForActors(z.getList(z.lights));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.scenes));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.heats));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.blinds));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.weathers));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.aux));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.secAlarm));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.controls));
    		z.addIncludedPorts(includedPorts);
    		
    		includedPorts = setPortForActors(z.getList(z.timeDate));
    		z.addIncludedPorts(includedPorts);
    		    		
    		for (int j = 0; j < z.includedPorts.size(); j++){
    			
    			Port aPort = z.includedPorts.get(j);
    			
    			if (!this.inclPorts.contains(aPort)) 
    				this.inclPorts.add(aPort);
    		}
    		
    	}
    	
    }
    
    /**
     * Example: actors with portIds 3, 3 and 7, where only pid 3 is in ports, give both first
     * actors port 3, leave the third unlinked and return a one-element list.
     */
    public ArrayList<Port> setPortForActors(ArrayList<Actor> actors){
    			
    	ArrayList<Port> includedPorts = new ArrayList<Port>();
    	
    	for (int i = 0; i < actors.size(); i++){
    		Actor a = actors.get(i);
    		
    		Port p = getPortByID(a.portId);
    		if (p != null){
    			a.setPort(p);
    			if (!includedPorts.contains(p)) includedPorts.add(p);
    		}

    	}
    	return includedPorts;
    }
    
    public Zone getZoneByID(int zid){
    	Zone z = null;
    	
    	for (int i = 0; i < this.zones.size(); i++){
    		z = this.zones.get(i);
    		if (z.zid == zid) break;
    		// Reset so that a search with no match ends with null instead of the last zone
    		// checked.
    		z = null;
    	}
    	
    	return z;
    }
    
    public Port getPortByID(int portid){
    	Port p = null;
    	
    	for (int i = 0; i < this.ports.size(); i++){
    		p = this.ports.get(i);
    		if (p.pid == portid) break;
    		p = null;
    	}
    	
    	return p;
    }
    
}
