package de.quaribex.iknixlib.models;

import de.quaribex.iknixlib.server.ServerObjectItem;

import java.util.EventObject;

/**
 * Notifies about a change which happened within a actor. This can
 * be cause of bus communication or any other event describing an event
 * caused by a device driver.
 */
public class ActorValueChangedEvent extends EventObject {
	

	private static final long serialVersionUID = -607145202696104522L;
	private ServerObjectItem data;
	private String type;
	private boolean isActive=false;

	/**
	 * Events built from an item always leave isActive false.
	 */
	public ActorValueChangedEvent(Object source,ServerObjectItem sdata,String stype) {
		super(source);
		data=sdata;
		type=stype;
	}

	/**
	 * State-only events such as "set_button" carry no item, so getData returns null for them; use
	 * getActive instead.
	 */
	public ActorValueChangedEvent(Object source,boolean sdata,String stype) {
		super(source);
		data=null;
		isActive=sdata;
		type=stype;
	}

	
	/**
	 * Returns the current ServerObject item
	 * 
	 * @return the reference to a valid ServerObjectItem
	 */
	
	public ServerObjectItem getData(){
		return data;			
	}
	
	/**
	 * Returns the type describing what happened
	 * 
	 * @return the string descriptor
	 */
	public String getType(){
		return type;
	}
	
	public boolean getActive(){
		return isActive;
	}
}
