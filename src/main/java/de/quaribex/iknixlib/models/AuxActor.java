/*
 * Drives one auxiliary datapoint dp. switchOn turns the configured value string into a
 * set-and-send request on the port's send queue, encoded according to dataType. switchOff either
 * sends 0 (DTHalfbyte only) or stops a running DTByteCont repeat. For feedback types, onZoneInit
 * asks the port for the current value, and processServerObjectItem turns the reply into a
 * set_button event saying whether the button counts as pressed. toggleValue links the two sides,
 * since the last feedback decides what the next toggle sends, and the timer-driven resend shares
 * contTimer under the object's lock.
 */
package de.quaribex.iknixlib.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.server.ServerObjectDPCommand;
import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectRequestItem;
import de.quaribex.iknixlib.server.ServerObjectResponse;
import de.quaribex.iknixlib.server.SetDatapointValueRequest;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AuxActor extends Actor implements Parcelable,Serializable {

	private static final long serialVersionUID = -6521083047443424700L;

	public int dp;
	public String value;
	public KnixDataTypes dataType;
	/**
	 * Last feedback byte seen for dp, 0 before any arrives. A DTTogglebit switchOn sends its
	 * complement.
	 */
	int toggleValue;
	/**
	 * Non-null only while a DTByteCont repeat is scheduled; switchOff clears it, and SendCall
	 * reads it under the same lock.
	 */
	Timer contTimer;
	
	public AuxActor(){
		super(ActorType.ATAux);
		toggleValue=0;
	}
	
	 
    public int describeContents() {
    	return 0;
    }

    /**
     * Fields go out in the order the Parcel constructor reads them back. toggleValue and contTimer
     * are not written, so a restored actor starts with toggleValue 0 and no repeat.
     */
    public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(this.aid);
    	out.writeInt(type.getActorType ());
    	out.writeString(name);
    	out.writeInt(this.portId);
    	out.writeInt(this.dp);
        out.writeInt(this.dataType.getKnixDataTypes());
        out.writeString(this.value);
    }

    public static final Parcelable.Creator<AuxActor> CREATOR
    = new Parcelable.Creator<AuxActor>() {
    	public AuxActor createFromParcel(Parcel in) {
    		return new AuxActor(in);
    	}

    	public AuxActor[] newArray(int size) {
    		return new AuxActor[size];
    	}
    };

    private AuxActor(Parcel in) {
    	this.aid=in.readInt();
    	type=ActorType.getEnum(in.readInt());
    	name=in.readString();
    	this.portId=in.readInt();
    	this.dp=in.readInt();
    	this.dataType=KnixDataTypes.getEnum(in.readInt());
    	this.value=in.readString();
    }

 
    @Override
	public void onPortInit() {
	
	}
    
    /**
     * This variant needs a Context that is also an Activity, because the failure dialog casts it
     * to one. Unlike switchOn(), for DTUrl it also opens the value as a link through a view
     * intent.
     */
    public synchronized boolean switchOn(Context context){
        SetDatapointValueRequest req=new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        
        soItem.itemID=dp;
       
        
        if(dataType==KnixDataTypes.DTUrl) {
        	// The byte 1 is queued for a URL even when no app can open it, because the request is
        	// built and sent after the whole if chain.
        	soItem.setByteValue(1);
		
        	String url;
        	// The URL is lowercased before it is parsed into a Uri.
        	url=this.value.toLowerCase();
		
        	try {
        		Intent appIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			
        		context.startActivity(appIntent);
        	} catch(ActivityNotFoundException  anfe) {
        		anfe.printStackTrace();
            
        		new AlertDialog.Builder((Activity)context)
            	.setTitle(R.string.lbl_info)
                .setMessage(String.format("%s : %s",this.value,context.getString(R.string.lbl_not_possible)))
                .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
        	}
        }
        else if (dataType==KnixDataTypes.DTMini_float || dataType==KnixDataTypes.DTMini_floatFB) 
        	soItem.setMiniFloatValue(Float.parseFloat(this.value));
        else if (dataType==KnixDataTypes.DTTogglebit) 
        	soItem.setByteValue(1-this.toggleValue);
        else {
        	// Any other type takes value as a decimal integer. A non-numeric value throws
        	// NumberFormatException before anything is queued.
        	soItem.setByteValue(Integer.parseInt(this.value));
        	// DTByteCont repeats itself. Each send cancels the timer before it and schedules
        	// SendCall on a new one, which calls switchOn again after 250 ms, so the value goes out
        	// about four times a second until switchOff cancels the latest timer.
        	if(dataType==KnixDataTypes.DTByteCont) {
        		if(contTimer != null) contTimer.cancel();
        		contTimer = new Timer();
        		contTimer.schedule(new SendCall(), 250);
        	}
        }
        ServerObjectDPCommand cmd;
        cmd=ServerObjectDPCommand.SODCSetNewValueAndSendOnBus;
        soItem.setCommand((byte)cmd.getServerObjectDPCommand());
        req.addItem(soItem);
        
        // True is returned once the request is queued; no result from the bus is waited for here.
        port.addToSendQueue(req);
 
    	return true;
    }
    
	@Override
	public synchronized boolean switchOn(){
        SetDatapointValueRequest req=new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        
        soItem.itemID=dp;
        
        // For DTUrl only the byte 1 is sent here, with no intent. For DTTogglebit, a last feedback
        // of 1 sends 0 and a last feedback of 0 sends 1.
        if(dataType==KnixDataTypes.DTUrl)
        	soItem.setByteValue(1);
        else if (dataType==KnixDataTypes.DTMini_float || dataType==KnixDataTypes.DTMini_floatFB) 
        	soItem.setMiniFloatValue(Float.parseFloat(this.value));
        else if (dataType==KnixDataTypes.DTTogglebit) 
        	soItem.setByteValue(1-this.toggleValue);
        else {
        	soItem.setByteValue(Integer.parseInt(this.value));
        	
        	System.out.printf("We send Aux Value %s\n",this.value);
        	
        	if(dataType==KnixDataTypes.DTByteCont) {
        		if(contTimer != null) contTimer.cancel();
        		contTimer = new Timer();
        		contTimer.schedule(new SendCall(), 250);
        	}
        }
        
        ServerObjectDPCommand cmd;
        cmd=ServerObjectDPCommand.SODCSetNewValueAndSendOnBus;
        soItem.setCommand((byte)cmd.getServerObjectDPCommand());
        req.addItem(soItem);

        port.addToSendQueue(req);
        
    	return true;
    }
    
	
	
	@Override
	public synchronized boolean switchOff(){
        // Only DTHalfbyte has an off value to send. For any other type switchOff just stops a
        // running repeat and returns false with nothing queued.
        if(this.dataType!=KnixDataTypes.DTHalfbyte) {
        	if(this.contTimer != null) {
        		this.contTimer.cancel();
        		this.contTimer=null;
        	}
        	return false;
        	
        	
        }
        
        SetDatapointValueRequest req=new SetDatapointValueRequest(port.protocolType);
        ServerObjectRequestItem soItem = new ServerObjectRequestItem(port.protocolType);
        
        soItem.itemID=dp;
        soItem.setByteValue(0);
        
        ServerObjectDPCommand cmd;
        cmd=ServerObjectDPCommand.SODCSetNewValueAndSendOnBus;
        soItem.setCommand((byte)cmd.getServerObjectDPCommand());
        req.addItem(soItem);

        port.addToSendQueue(req);
        
    	return true;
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
	public void refresh() {
	}
	
	@Override
	public boolean processResponse(ServerObjectResponse resp) {
		return false;
	}
	
	
	
	@Override
	public boolean processServerObjectItem(ServerObjectItem soItm) {
		boolean retVal;
		boolean buttonState;
		
		retVal=false;
		buttonState=false;
		
		if((soItm.itemID==dp)&&((dataType==KnixDataTypes.DTTogglebit)||(dataType==KnixDataTypes.DTByteFB)||(dataType==KnixDataTypes.DTBooleanFB))){
			// The raw byte is masked to 0..255, so a signed -1 becomes 255 before it is compared.
			this.toggleValue=soItm.getValues()[0]&0xff;
			
			if(dataType==KnixDataTypes.DTTogglebit) {
				if(this.toggleValue==1)
					buttonState=true;
			} else {
				// The button counts as pressed when the feedback equals the configured value,
				// which is masked the same way: a value of "300" is compared against 44.
				if(this.toggleValue==(Integer.parseInt(this.value)&0xff))
					buttonState=true;
			}
			
			final ActorValueChangedEvent avce= new ActorValueChangedEvent(
					this,
					buttonState,
					"set_button");
			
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

		} else if ((soItm.itemID==dp)&&(dataType==KnixDataTypes.DTMini_floatFB)){

			float val;
			val=soItm.getMiniFloatValue();
			
			// This is exact float equality, so the feedback must decode to the same float that
			// value parses to.
			if(val==Float.parseFloat(this.value))
				buttonState=true;
			
			final ActorValueChangedEvent avce= new ActorValueChangedEvent(
					this,
					buttonState,
					"set_button");
			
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
		} else
			System.out.println("leave server item unprocessed.");

		
		// False means the item was for another datapoint or dp has a type without feedback.
		return retVal;
	}
	
	/**
	 * This runs on the timer's thread, not on the thread that called switchOn. It sends again only
	 * while no switchOff has cancelled the repeat.
	 */
	class SendCall extends TimerTask {
		 
        public void run() {
        	synchronized (AuxActor.this) {
        		// A task that started just before switchOff waits for this lock, then finds
        		// contTimer null and sends nothing.
        		if(contTimer != null) switchOn();
        	}
        }
    }

	@Override
	public void onZoneInit() {
		// Only feedback types have a state to read back, so only they request the current value.
		// Because onPortInit is empty, this request is made on zone init only.
		if((this.dp>0)&&((dataType==KnixDataTypes.DTTogglebit)||(dataType==KnixDataTypes.DTByteFB)||(dataType==KnixDataTypes.DTBooleanFB)||(dataType==KnixDataTypes.DTMini_floatFB)))
			port.registerValueRequest(dp);
	}

	
	
}
