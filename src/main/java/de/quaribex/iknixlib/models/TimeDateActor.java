/*
 * Actor for a time datapoint and a date datapoint. It can ask the port to read both, and it can
 * write a packed three-byte time or date as a set-value request sent on the bus. It turns incoming
 * items for either datapoint into set_time or set_date events for its listeners. Both ids count as
 * request and response datapoints. Fields travel in a Parcel in the order writeToParcel uses.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.quaribex.iknixlib.server.ServerObjectDPCommand;
import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectRequestItem;
import de.quaribex.iknixlib.server.ServerObjectResponse;
import de.quaribex.iknixlib.server.SetDatapointValueRequest;

import java.io.Serializable;
import java.util.Vector;

public class TimeDateActor extends Actor implements Parcelable, Serializable
{
	private static final long serialVersionUID = -3805016860779622840L;
	/**
	 * A value of 0 or less counts as not configured in askForTimeDate.
	 */
	public int dpTime;
	public int dpDate;
	public String weatherCode;
	public boolean useForecast;
	
	public TimeDateActor()
	{
		super(ActorType.ATTimeDate);
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void onPortInit() {
		
	}
	
	@Override
	public void onZoneInit() {
		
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
		out.writeInt(this.dpTime);
		out.writeInt(this.dpDate);
		out.writeString(this.weatherCode);
		out.writeInt(this.useForecast ? 1 : 0);
	}

	public static final Parcelable.Creator<TimeDateActor> CREATOR
	= new Parcelable.Creator<TimeDateActor>() 
	{
		public TimeDateActor createFromParcel(Parcel in) 
		{
		    return new TimeDateActor(in);
		}
		
		public TimeDateActor[] newArray(int size) 
		{
		    return new TimeDateActor[size];
		}
	};

    private TimeDateActor(Parcel in) 
    {
    	this.aid = in.readInt();
    	this.type = ActorType.getEnum(in.readInt());
    	this.name = in.readString();
    	this.portId = in.readInt();
    	
    	this.dpTime = in.readInt();
    	this.dpDate = in.readInt();
    	this.weatherCode = in.readString();
    	this.useForecast = (in.readInt() == 1);
    }
  
	@Override
	public boolean hasReqDatapoint(int datapoint) 
	{
		return (this.dpTime == datapoint || this.dpDate == datapoint);
	}

	@Override
	public boolean hasResDatapoint(int datapoint) 
	{
		return (this.dpTime == datapoint || this.dpDate == datapoint);
	}
		
	public void askForTimeDate()
	{
		// Does nothing without a linked port; each datapoint is registered only when its id is
		// positive.
		if (this.port != null)
		{
			if (dpTime > 0)
				this.port.registerValueRequest(dpTime);
			
			if (dpDate > 0)
				this.port.registerValueRequest(dpDate);
		}
	}
	
	public boolean setTimeToValue(int hour, int minute, int second, int weekday)
	{
		// Needs a linked port, since protocolType and the send queue come from it.
		SetDatapointValueRequest req = new SetDatapointValueRequest(this.port.protocolType);
		ServerObjectRequestItem soItem = new ServerObjectRequestItem(this.port.protocolType);
		soItem.itemID = this.dpTime;
		
		byte[] val = new byte[3];
		// Weekday fills the top three bits and hour the low five; weekday 3 and hour 14 give
		// (3<<5)+14 = 110 (0x6E), and minute 30, second 5 give the bytes 30 and 5.
		val[0] = (byte)(((weekday << 5) & 0xE0) + (hour & 0x1F));
		val[1] = (byte)(minute & 0x3F);
		val[2] = (byte)(second & 0x3F);
		
		soItem.setStringValue(val, 3);
		
		soItem.setCommand((byte)ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
		
		req.addItem(soItem);
		
		this.port.addToSendQueue(req);
		return true;
	}
	
	public boolean setDateToValue(int day, int month, int year)
	{
		SetDatapointValueRequest req = new SetDatapointValueRequest(this.port.protocolType);
		ServerObjectRequestItem soItem = new ServerObjectRequestItem(this.port.protocolType);
		soItem.itemID = this.dpDate;
		
		byte[] val = new byte[3];
		// Day keeps five bits, month four and year seven; day 5, month 11, year 24 give the bytes
		// 0x05, 0x0B, 0x18.
		val[0] = (byte)(day & 0x1F);
		val[1] = (byte)(month & 0x0F);
		val[2] = (byte)(year & 0x7F);

		System.out.printf(" Date : %x / %x / %x\n", val[0], val[1], val[2]);
		
		soItem.setStringValue(val, 3);
		
		soItem.setCommand((byte)ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
		
		req.addItem(soItem);
		
		this.port.addToSendQueue(req);
		return true;
	}
	
	@Override
	public boolean processServerObjectItem(ServerObjectItem soItm) 
	{
		ActorValueChangedEvent avce;
		// dpTime is checked first, so if both ids are equal the item is reported as set_time.
		if (soItm.itemID == this.dpTime)
			avce = new ActorValueChangedEvent(this, soItm, "set_time");
		else if (soItm.itemID == this.dpDate)
			avce = new ActorValueChangedEvent(this, soItm, "set_date");
		else 
			return false;

		if(this.listeners != null)
		{
			// Listeners are copied first, so a listener that adds or removes listeners while being
			// notified does not change the list being walked.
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

	@Override
	public boolean processResponse(ServerObjectResponse resp) 
	{
		return false;
	}
		
}
