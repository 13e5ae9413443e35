package de.quaribex.iknixlib;

/**
 * Callbacks of the port status dialog (PortControlFragment) to its host.
 */
public interface OnPortControlInterface {

	/**
	 * is fired when every port of the dialog has connected.
	 */
	public void portStatusAllPortsConnected();

	public void portStatusRetry();

	public void portStatusCancel();
}
