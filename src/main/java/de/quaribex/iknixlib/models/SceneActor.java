/*
 * Scene actor bound to one datapoint: switching it on queues a request that writes its configured
 * value to that datapoint on the bus through its port. It matches that same datapoint for requests
 * and for responses. It reports every incoming item as handled without notifying listeners. It
 * travels in a Parcel with its id, type code, name, port id and scene fields.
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

public class SceneActor extends Actor implements Parcelable, Serializable 
{

	private static final long serialVersionUID = 6286950252348305039L;

	/**
	 * Datapoint id used both as the item id sent by switchOn and for matching in hasReqDatapoint
	 * and hasResDatapoint.
	 */
	public int dp;
	public int value;
	public boolean save;
		
	public SceneActor()
	{
		super(ActorType.ATScenes);
	}
	
	@Override
	public void onZoneInit() {
		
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
	public void refresh() {
		
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// Order must match the Parcel constructor; save is stored as 1 or 0.
		out.writeInt(this.aid);
		out.writeInt(this.type.getActorType());
		out.writeString(this.name);
		out.writeInt(this.portId);
		out.writeInt(this.dp);
		out.writeInt(this.value);
		out.writeInt(this.save ? 1 : 0);
	}

	public static final Parcelable.Creator<SceneActor> CREATOR
	= new Parcelable.Creator<SceneActor>() 
	{
		public SceneActor createFromParcel(Parcel in) 
		{
		    return new SceneActor(in);
		}
		
		public SceneActor[] newArray(int size) 
		{
		    return new SceneActor[size];
		}
	};

    private SceneActor(Parcel in) 
    {
    	this.aid = in.readInt();
    	this.type = ActorType.getEnum(in.readInt());
    	this.name = in.readString();
    	this.portId = in.readInt();
    	this.dp = in.readInt();
    	this.value = in.readInt();
    	this.save = (in.readInt() == 1);
    }
        
	@Override
	public boolean switchOn() 
	{
		// Requires port to be linked first, as Profile.setActorPorts does; returns true once the
		// request is handed to the port's send queue.
		SetDatapointValueRequest req = new SetDatapointValueRequest(this.port.protocolType);
		ServerObjectRequestItem soItem = new ServerObjectRequestItem(this.port.protocolType);
		soItem.itemID = this.dp;
		
		soItem.setByteValue(this.value);
		
		soItem.setCommand((byte)ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
		
		req.addItem(soItem);
		
		this.port.addToSendQueue(req);
		
		return true;
	}
	
	@Override
	public boolean switchOnShort() 
	{
		SetDatapointValueRequest req = new SetDatapointValueRequest(this.port.protocolType);
		ServerObjectRequestItem soItem = new ServerObjectRequestItem(this.port.protocolType);
		soItem.itemID = this.dp;
		
		// Same request as switchOn, but with 128 added to the value, so a value of 5 is sent as
		// 133.
		soItem.setByteValue(this.value + 128);
		
		soItem.setCommand((byte)ServerObjectDPCommand.SODCSetNewValueAndSendOnBus.getServerObjectDPCommand());
		
		req.addItem(soItem);
		
		this.port.addToSendQueue(req);
		
		return true;
	}
	
	@Override
	public boolean hasReqDatapoint(int datapoint) 
	{
		return (this.dp == datapoint);
	}

	@Override
	public boolean hasResDatapoint(int datapoint) 
	{
		return (this.dp == datapoint);
	}

	@Override
	public boolean processResponse(ServerObjectResponse resp) 
	{
		return false;
	}

	@Override
	public boolean processServerObjectItem(ServerObjectItem soItm) 
	{
		// Returns true for any item, whatever its itemID, and raises no event.
		return true;
	}
	
}
