package de.quaribex.iknixlib.models;

/**
 * Is a listener receiving all events from the Actor class
 */
public interface ActorListener {
	/**
	 * Called if a actor event arrives
	 * 
	 * @param event the ActorValueChangedEvent
	 */
	public void ActorNotification(ActorValueChangedEvent event);
}
