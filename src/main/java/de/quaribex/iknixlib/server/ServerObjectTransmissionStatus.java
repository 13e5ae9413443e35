/*
 * Four plain transmission states with no codes attached.
 */
package de.quaribex.iknixlib.server;

public enum ServerObjectTransmissionStatus {
    SOTSOk,
    SOTSError,
    SOTSTransmissinInProgress,
    SOTSTransmissionRequest
}
