package de.quaribex.iknixlib.server;

/**
 * ServerObjectDPCommand
 *
 * Value transmission mode to apply when ServerObjectItems
 * are transmitted to a datapoint.
 */
public enum ServerObjectDPCommand {
    SODCNoCommand(0),
    SODCSetNewValue(1),
    SODCSendValueOnBus(2),
    SODCSetNewValueAndSendOnBus(3),
    SODCReadNewValueViaBus(4),
    SODCClearDatapointTransmissionState(5);

    private int code;

    ServerObjectDPCommand(int c) {
        code = c;
    }

    public int getServerObjectDPCommand() {
        return code;
    }
}
