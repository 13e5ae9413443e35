/*
 * Weather-station actor reading six datapoints: east, west and south values, rain, wind and
 * temperature. On zone init it registers all six for value requests on its port. It matches only
 * incoming responses for them and turns each into a named event for its listeners. It never
 * matches a request datapoint. Fields travel in a Parcel as aid, type code, name, port id, the six
 * datapoints and the north flag.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectResponse;

import java.io.Serializable;
import java.util.Vector;

public class WeatherActor extends Actor implements Parcelable, Serializable 
{
	private static final long serialVersionUID = 9112195504804237186L;

	/**
	 * Carried through the parcel as 1 or 0, after the six datapoints.
	 */
	public boolean isNorth = false;
	public int dpEast;
	public int dpWest;
	public int dpSouth;
	public int dpRain;
	public int dpWind;
	public int dpTemp;
	
	
	public WeatherActor()
	{
		super(ActorType.ATWeathers);
	}

	private WeatherActor(Parcel in) 
	{
		this.aid = in.readInt();
    	this.type = ActorType.getEnum(in.readInt());
    	this.name = in.readString();
    	this.portId = in.readInt();
		
    	// Read order east, west, south, rain, wind, temp, which is the order writeToParcel writes.
    	this.dpEast = in.readInt();
		this.dpWest = in.readInt();
		this.dpSouth = in.readInt();
		this.dpRain = in.readInt();
		this.dpWind = in.readInt();
		this.dpTemp = in.readInt();
		
		this.isNorth = (in.readInt() == 1);
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void onZoneInit() 
	{
		// Without a linked port nothing is registered, so the port has to be set before the zone
		// is initialised.
		if (this.port != null)
		{
			this.port.registerValueRequest(this.dpEast);
			this.port.registerValueRequest(this.dpWest);
			this.port.registerValueRequest(this.dpSouth);
			this.port.registerValueRequest(this.dpWind);
			this.port.registerValueRequest(this.dpRain);
			this.port.registerValueRequest(this.dpTemp);
		}
	}
	
	@Override
	public void onPortInit() {
		
	}
	
	@Override
	public void refresh() {
		
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(this.aid);
		out.writeInt(this.type.getActorType());
		out.writeString(this.name);
		out.writeInt(this.portId);
		out.writeInt(this.dpEast);
		out.writeInt(this.dpWest);
		out.writeInt(this.dpSouth);
		out.writeInt(this.dpRain);
		out.writeInt(this.dpWind);
		out.writeInt(this.dpTemp);
		out.writeInt(this.isNorth ? 1 : 0);
	}

	public static final Parcelable.Creator<WeatherActor> CREATOR
	= new Parcelable.Creator<WeatherActor>() 
	{
		public WeatherActor createFromParcel(Parcel in) 
		{
		    return new WeatherActor(in);
		}
		
		public WeatherActor[] newArray(int size) 
		{
		    return new WeatherActor[size];
		}
	};
	
	@Override
	public boolean hasReqDatapoint(int datapoint) 
	{
		// False for any id; only incoming values for the six datapoints are matched, in
		// hasResDatapoint.
		return false;
	}

	@Override
	public boolean hasResDatapoint(int datapoint) 
	{
		return (this.dpEast == datapoint || this.dpWest == datapoint || this.dpSouth == datapoint || this.dpTemp == datapoint || this.dpWind == datapoint || this.dpRain == datapoint);
	}

	@Override
	public boolean processResponse(ServerObjectResponse resp) 
	{
		return false;
	}

	@Override
	public boolean processServerObjectItem(ServerObjectItem soItm) {
		ActorValueChangedEvent avce;
		// Checked in the order east, south, west, wind, rain, temp, so when two ids are equal the
		// first in that order names the event; an unmatched id returns false.
		if (soItm.itemID == this.dpEast)
		{
			avce = new ActorValueChangedEvent(this, soItm, "set_east");
		}
		else if (soItm.itemID == this.dpSouth)
		{
			avce = new ActorValueChangedEvent(this, soItm, "set_south");
		}
		else if (soItm.itemID == this.dpWest)
		{
			avce = new ActorValueChangedEvent(this, soItm, "set_west");
		}
		else if (soItm.itemID == this.dpWind)
		{
			avce = new ActorValueChangedEvent(this, soItm, "set_wind");
		}
		else if (soItm.itemID == this.dpRain)
		{
			avce = new ActorValueChangedEvent(this, soItm, "set_rain");
		}
		else if (soItm.itemID == this.dpTemp)
		{
			avce = new ActorValueChangedEvent(this, soItm, "set_temp");
		}
		else 
			return false;

		if(this.listeners != null)
		{
			@SuppressWarnings("rawtypes")
			Vector vtemp = (Vector)this.listeners.clone();

			for(int x=0; x < vtemp.size(); x++) 
			{
				ActorListener target = (ActorListener)vtemp.elementAt(x);
				target.ActorNotification(avce);
			}
		}
		
		// A matched item returns true even when no listener is registered.
		return true;
	}

}
