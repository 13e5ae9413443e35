/*
 * Represents one alarm datapoint dp for the alarm screen. On port init, zone init and refresh it
 * asks the port for the current value of dp. When an item with that ID arrives, it stores the
 * value, inverted when the input is not high active, and notifies listeners. Parceling writes and
 * reads the fields in one fixed order.
 */
package de.quaribex.iknixlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectResponse;

import java.io.Serializable;
import java.util.Vector;

public class AlarmActor extends Actor implements Parcelable,Serializable {

	private static final long serialVersionUID = -2524957883922734735L;
	
	public int dp;
	public int dpValue;
	public KnixDataTypes dataType;
	public String unit;
	public boolean isHighActive;
	public boolean isAlarm;
	
	
	public AlarmActor(){
		super(ActorType.ATSecAlarm);
	}
	
	 
    public int describeContents() {
    	return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, because the values are read
     * back by position. Booleans travel as the ints 1 or 0, and enums as their numeric codes.
     */
    public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(this.aid);
    	out.writeInt(type.getActorType ());
    	out.writeString(name);
    	out.writeInt(this.portId);
    	out.writeInt(this.dp);
    	out.writeInt(this.dpValue);
    	out.writeInt(this.dataType.getKnixDataTypes());
    	out.writeString(this.unit);
    	out.writeInt(this.isHighActive?1:0);
    	out.writeInt(this.isAlarm?1:0);
    }

    public static final Parcelable.Creator<AlarmActor> CREATOR
    = new Parcelable.Creator<AlarmActor>() {
    	public AlarmActor createFromParcel(Parcel in) {
    		return new AlarmActor(in);
    	}

    	public AlarmActor[] newArray(int size) {
    		return new AlarmActor[size];
    	}
    };

    /**
     * The implicit super() runs Actor(), which creates the listener vector and sets ATUndefined
     * before the stored type code replaces it. The port is not in the parcel, so setPort is needed
     * before onPortInit can run.
     */
    private AlarmActor(Parcel in) {
    	this.aid=in.readInt();
    	type=ActorType.getEnum(in.readInt());
    	name=in.readString();
    	this.portId=in.readInt();
    	this.dp=in.readInt();
    	this.dpValue=in.readInt();
    	this.dataType=KnixDataTypes.getEnum(in.readInt());
    	this.unit=in.readString();
    	this.isHighActive=(in.readInt()==1);
    	this.isAlarm=(in.readInt()==1);
    	
    }
    
	public void onPortInit() {
		// A dp of zero or less means no datapoint is set, so nothing is requested.
		if(this.dp>0)
			port.registerValueRequest(dp);
		
	}
	
	@Override
	public boolean hasReqDatapoint(int datapoint) {
		return (this.dp==datapoint);
	}

	@Override
	public boolean hasResDatapoint(int datapoint) {
		return (this.dp==datapoint);
	}
	
	@Override
	public boolean processServerObjectItem(ServerObjectItem soItm) {
		boolean retVal;
		
		retVal=false;
		
		if(soItm.itemID==dp){
			ActorValueChangedEvent avce;
			
			if(isAlarm){
				// dpValue holds the alarm state normalized to high active. With isHighActive
				// false, a raw 0 gives 1 and a raw 1 gives 0.
				if(isHighActive)
					this.dpValue=soItm.getValues()[0];
				else
					this.dpValue=1-soItm.getValues()[0];
				 avce= new ActorValueChangedEvent(
						this,
						soItm,
						"set_alarm");
				
				if(listeners!=null)
				{
					// Listeners are notified from a clone, so a listener that adds or removes
					// itself during the callback does not disturb the loop.
					@SuppressWarnings("unchecked")
					Vector<ActorListener> vtemp = (Vector<ActorListener>) listeners.clone();
					
					for (int x=0;x<vtemp.size();x++) {
						ActorListener target = vtemp.elementAt(x);
						target.ActorNotification(avce);
					}
				}
			}
			
			// Every matching item also produces set_status, and it comes after set_alarm when
			// isAlarm is set, so listeners can get two events for one item.
			avce= new ActorValueChangedEvent(
					this,
					soItm,
					"set_status");
			
			if(listeners!=null)
			{
				@SuppressWarnings("unchecked")
				Vector<ActorListener> vtemp = (Vector<ActorListener>) listeners.clone();
				
				for (int x=0;x<vtemp.size();x++) {
					ActorListener target = vtemp.elementAt(x);
					target.ActorNotification(avce);
				}
			}
			
			retVal=true;

		} 
		return retVal;
	}

	@Override
	public void refresh() {
		onPortInit();
	}
	
	@Override
	public boolean processResponse(ServerObjectResponse resp) {
		return false;
	}
	
	
	
	/**
	 * Will be called if a new zone has been initialised within the given port
	 */
	public void onZoneInit() {
		onPortInit();
	}

	
	/**
	 * Receives a port notification just when a event arrvied from a regular
	 * port listener.
	 */
	@Override
	public void PortNotification(PortInitializingEvent pie) {
		if(pie.getType()=="init")
			this.onPortInit();
		else
			this.onZoneInit();
	}
}
