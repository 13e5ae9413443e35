/*
 * Callbacks through which a connector reports connection progress, failure, loss and received
 * message bytes.
 */
package de.quaribex.iknixlib.connect;

public interface ConnectorInterface {
    void connectionBegin();
    void connectionFailed();
    void connectionLost();
    void connectionProgress();
    void connectionSuccess();
    void processMessage(byte[] msg);
}
