package de.quaribex.iknixlib.models;

/**
 * Lists the same public actions as Actor, but Actor does not declare this interface. It also adds
 * setMode(boolean) and setMode(boolean, boolean), which Actor lacks, so a class using both must
 * supply those two itself. Like in Actor, a false return from an action means it was not handled
 * by this client.
 */
public interface ActorInterface {
	
	/**
	 * Will be called if a new zone has been initialised within the given port
	 */
	void onZoneInit() ;
	
	/**
	 * Will be called if a new port will be activated. 
	 * 
	 * During the activation a hook can be applied to do the initial
	 * activation
	 */
	void onPortInit();
		
	/**
	 * Returns true, if a request datapoint has been defined
	 * 
	 * 
	 *
	 * @param datapoint the Datapoint ID
	 * @return true (if defined), otherwise false
	 */
	boolean hasReqDatapoint(int datapoint);
	
	/**
	 * Returns true, if a response datapoint has been defined
	 * 
	 *
	 * @param datapoint the Datapoint ID
	 * @return true (if defined), otherwise false
	 */
	boolean hasResDatapoint(int datapoint);
	
	/**
	 * Returns true, if either a feedback (reponse) or a request datapoint identical
	 * to a given one has been registered.
	 * 
	 *
	 * @param datapoint the Datapoint ID
	 * @return true (if defined), otherwise false
	 */
	boolean hasDatapoint(int datapoint);
	
	/**
	 * Sets the type of the actor
	 * 
	 * @param atype the type of the Actor
	 */
	
	void setType(ActorType atype);
	
	/**
	 * Assigned a port ID to the actor
	 * 
	 * @param pID the port id
	 */
	
	void setPortID(int pID);
	
	/**
	 * Assign a Port Class to the Actor implicitely 
	 * 
	 * @param p the port reference
	 */
	
	void setPort(Port p);
	
	/**
	 * Returns the type of the Actor
	 * 
	 * @return the ActorType
	 */
	
	ActorType getType();
	
	/**
	 * Refreshes the current ActorView
	 * 
	 */
	void refresh();
	
	/**
	* Can be ignored for this client implementation
	*/
	boolean setMode(boolean on);

	/**
	* Can be ignored for this client implementation
	*/
	
	boolean setMode(boolean up,boolean down);

	/**
	* Can be ignored for this client implementation
	*/
	boolean switchOn();
	
	/**
	* Can be ignored for this client implementation
	*/
	boolean switchOff();
	
	/**
	* Can be ignored for this client implementation
	*/
	boolean switchOnShort();
	
	/**
	* Can be ignored for this client implementation
	*/
	boolean switchOffShort();

	/**
	* Can be ignored for this client implementation
	*/
	boolean setMode(int mode);
	
	/**
	* Can be ignored for this client implementation
	*/
	boolean dimmToValue(int val);

	/**
	* Can be ignored for this client implementation
	*/
	boolean setRedToValue(int val);
	
	/**
	* Can be ignored for this client implementation
	*/
	boolean setGreenToValue(int val);
	
	/**
	* Can be ignored for this client implementation
	*/
	boolean setBlueToValue(int val);

	/**
	* Can be ignored for this client implementation
	*/
	boolean setColor(int val1, int val2, int val3);
}
