package de.quaribex.iknixlib.models;

/**
 * Callbacks for the connection state of a Port; each call names the port concerned.
 */
public interface OnPortChangedInterface {
    public String getString(int stringId);

    public void portConnectionBegin(Port p);

    /**
     * is fired on a progress notification.
     */
    public void portConnectionProgress(Port p);

    /**
     * is fired when a connection to the port was successfully established
     */
    public void portConnectionSuccess(Port p);

    public void portConnectionFailed(Port p);

    public void portConnectionLost(Port p);

    public void portInvalidHardwareType(Port p);

    public void portCommunicationError(String errorIdentifier);

    /**
     * Reports a change in the given group and zone.
     */
    public void onChange(int group, int zone);

}
