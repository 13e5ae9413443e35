package de.quaribex.iknixlib.models;

import de.quaribex.iknixlib.server.ServerObjectItem;
import de.quaribex.iknixlib.server.ServerObjectResponse;

import java.io.Serializable;
import java.util.Vector;

/**
 * Abstract frontend class to represent a positor, abstraction for a kikon or kikonlist entity
 * it handles the special case for internal events. A events will be supplied for each of both during ininitalizing
 * and during event fired - its up to you to handle the event
 */

abstract public class Actor implements Serializable,PortListener {

	private static final long serialVersionUID = -8009810913526651055L;


	/**
	 * The Actor Name
	 */
			public String name;
	
			 Port port;
	 
	/**
	 * The Port ID which routes on what port the kikon or kikonlist entry 
	 * will be routed. It directly maps on the port list defined.
	 * 
	 * See particular implementation of the Port/PortListAdapter implementation
	 */
	public int portId;

	
	/**
	 * The Type which describes which control has been defined
	 */
	 
	public ActorType type;
	
	/**
	 * This position defines at what position the entity is visible in the 
	 * gui
	 */
	int position;
	boolean active=true;
	
	int aid=0;

	/**
	 * List of registered Actor Listeners
	 */
	protected Vector<ActorListener> listeners;

	
	
	/**
	 * Create a Actor based on a specific Type
	 */
	
	public Actor(){
		// Subclass constructors, including the private Parcel ones, run through here. This means
		// listeners is never null at first, and type stays ATUndefined until a subclass replaces
		// it.
		listeners = new Vector<ActorListener>();
		setType(ActorType.ATUndefined);
	}
	
	public Actor(ActorType atype){
		listeners = new Vector<ActorListener>();
		setType(atype);
	}
	/**
	 * Sets the type of the actor
	 * 
	 * @param atype the type of the Actor
	 */
	
	public void setType(ActorType atype){
		type=atype;
	}

	
	/**
	 * Assigned a port ID to the actor
	 * 
	 * @param pID the port id
	 */
	
	public void setPortID(int pID){
		portId=pID;
		
		
	}
	
	/**
	 * Assign a Port Class to the Actor implicitely 
	 * 
	 * @param p the port reference
	 */
	
	public void setPort(Port p){
		// Besides storing the port, this subscribes the actor to the port's events, so p must not
		// be null. Subclasses call port methods without checking it first, so this must run before
		// any init, refresh or switch call.
		port=p;
		p.addListener(this);
	
	}
	
	/**
	 * Gets the port from the actor
	 * @return the port
	 */
	public Port getPort(){
		return port;
	}

	/**
	 * Returns the type of the Actor
	 * 
	 * @return the ActorType
	 */
	
	public ActorType getType(){
		return type;
	}

	/**
	 * Can be ignored for this client implementation
	 */
	public boolean switchOn(){
		// The default actions do nothing and return false to mean not handled. Subclasses override
		// only the ones their control supports.
		return false;
	}
	
	/**
	 * Can be ignored for this client implementation
	 */
	public boolean switchOff(){
		return false;
	}
	
	/**
	 * Can be ignored for this client implementation
	 */
	public boolean switchOnShort(){
		return false;
	}
	
	/**
	 * Can be ignored for this client implementation
	 */
	public boolean switchOffShort(){
		return false;
	}

	/**
	 * Can be ignored for this client implementation
	 */
	public boolean setMode(int mode){
		return false;
	}
	
	/**
	 * Can be ignored for this client implementation
	 */
	public boolean dimmToValue(int val){
		return false;
	}

	/**
	 * sets the color to red green and blue
	 */
	public boolean setColor(int val1, int val2, int val3){
		return false;
	}

	/**
	 * Can be ignored for this client implementation
	 */
	public boolean setRedToValue(int val){
		return false;
	}
	
	/**
	 * Can be ignored for this client implementation
	 */
	public boolean setGreenToValue(int val){
		return false;
	}
	
	/**
	 * Can be ignored for this client implementation
	 */
	public boolean setBlueToValue(int val){
		return false;
	}
	
	/**
	 * Can be ignored for this client implementation
	 */
	public abstract boolean processServerObjectItem(ServerObjectItem soItm);

	/**
	 * Can be ignored for this client implementation
	 */
	public abstract boolean processResponse(ServerObjectResponse resp);

	/**
	 * Refreshes the current ActorView
	 * 
	 */
	public abstract void refresh();

	/**
	 * Will be called if a new zone has been initialised within the given port
	 */
	public void onZoneInit() {
		
	}
	
	/**
	 * Will be called if a new port will be activated. 
	 * 
	 * During the activation a hook can be applied to do the initial
	 * activation
	 */
	public abstract void onPortInit();
	

	/**
	 * Returns true, if a request datapoint has been defined
	 * 
	 * 
	 *
	 * @param datapoint the Datapoint ID
	 * @return true (if defined), otherwise false
	 */
	public abstract boolean hasReqDatapoint(int datapoint);
	
	/**
	 * Returns true, if a response datapoint has been defined
	 * 
	 *
	 * @param datapoint the Datapoint ID
	 * @return true (if defined), otherwise false
	 */
	public abstract boolean hasResDatapoint(int datapoint);
	

	/**
	 * Returns true, if either a feedback (reponse) or a request datapoint identical
	 * to a given one has been registered.
	 * 
	 *
	 * @param datapoint the Datapoint ID
	 * @return true (if defined), otherwise false
	 */
	public boolean hasDatapoint(int datapoint){
		// True if the id matches either side, so an indication reaches the actor both for the
		// datapoint it writes and for the one it reads back.
		return hasReqDatapoint(datapoint)||hasResDatapoint(datapoint);
	};
	
	/**
	 * Adds a new actor listener
	 * 
	 */
	
	public void addListener(ActorListener pl){
		// The list is created again if it is null. A listener that is already present is not added
		// a second time.
		if(listeners==null)
			listeners = new Vector<ActorListener>();
		
		if(!listeners.contains(pl))
			listeners.addElement(pl);
	}

	
	/**
	 *Removes the  actor listener
	 */
	public void removeListener(ActorListener pl){
		// Removing a listener that is not present, or when there is no list at all, has no effect.
		if(listeners!=null)
			listeners.remove(pl);
	}

	
	/**
	 * Receives a port notification just when a event arrvied from a regular
	 * port listener.
	 */
	@Override
	public void PortNotification(PortInitializingEvent pie) {
			// Only the "init" type leads to onPortInit; every other type is handled as a zone
			// init.
			if(pie.getType()=="init")
                this.onPortInit();
            else
                this.onZoneInit();
            }

	/**
	 * Receives a port notification just when a event arrvied from a regular
	 * port listener
	 */
	@Override
	public void PortNotification(PortValueEvent pve) {
		final ServerObjectResponse ind=pve.getResponse();
		String notifType=pve.getType();

		// A set-value response is matched only on its start datapoint against the request
		// datapoints, and is passed whole to processResponse. Indications and get-value responses
		// are handled item by item. Any other type is ignored.
		if(notifType=="setvalueresponse"){

			if(hasReqDatapoint(ind.startDatapoint))
				processResponse(ind);
	
		} else {
			for(int i=0;i<ind.serverObjectItems.size();i++){
				ServerObjectItem itm = ind.serverObjectItems.get(i);
	
				// Indications accept both request and response datapoints; get-value responses
				// accept only response datapoints.
				if(notifType=="indication"){
					if(hasDatapoint(itm.itemID))
						processServerObjectItem(itm);
				} else if
					(notifType=="getvalueresponse"){
					if(hasResDatapoint(itm.itemID))
						processServerObjectItem(itm);
	
				}
			}
		}
	}
	

	
}
