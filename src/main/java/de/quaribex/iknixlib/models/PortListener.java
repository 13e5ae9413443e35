/*
 * Callbacks a port uses to hand value and initialization events to observers.
 */
package de.quaribex.iknixlib.models;

public interface PortListener {
	public void PortNotification(PortValueEvent ev);
	public void PortNotification(PortInitializingEvent ev);
}
