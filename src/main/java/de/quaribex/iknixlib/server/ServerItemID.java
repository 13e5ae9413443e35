/*
 * Numbers the server items from 1 to 17, each constant holding the code that getServerItemID
 * returns. The codes are consecutive and follow the declaration order.
 */
package de.quaribex.iknixlib.server;

/**
 * ServerItemID
 */
public enum ServerItemID {
    SIIDHardwareType(1),
    SIIDHardwareVersion(2),
    SIIDFirmwareVersion(3),
    SIIDKNXManufacturerCodeDEV(4),
    SIIDKNXManufactirerCodeAPP(5),
    SIIDApplicationID(6),
    SIIDApplicationVersion(7),
    SIIDSerialNumber(8),
    SIIDTimeSinceReset(9),
    SIIDBusConnectionState(10),
    SIIDMaximalBufferSize(11),
    SIIDLengthOFDescriptionString(12),
    SIIDBaudrate(13),
    SIIDCurrentBufferSize(14),
    SIIDProgrammingMode(15),
    SIIDProtocolVersion(16),
    SIIDIndicationSending(17);

    private int code;

    ServerItemID(int c) {
        code = c;
    }

    public int getServerItemID() {
        return code;
    }
}
