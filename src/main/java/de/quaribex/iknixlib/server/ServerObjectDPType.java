/*
 * Pairs each datapoint type constant with its numeric code: 0x00 for disabled, 0x01 through 0x12
 * in order, 0x13 for reserved and 0xff for unknown; getServerObjectDPType returns the code.
 */
package de.quaribex.iknixlib.server;

public enum ServerObjectDPType {
    SODPTDisabled(0x00),
    SODPT1(0x01),
    SODPT2(0x02),
    SODPT3(0x03),
    SODPT4(0x04),
    SODPT5(0x05),
    SODPT6(0x06),
    SODPT7(0x07),
    SODPT8(0x08),
    SODPT9(0x09),
    SODPT10(0x0a),
    SODPT11(0x0b),
    SODPT12(0x0c),
    SODPT13(0x0d),
    SODPT14(0x0e),
    SODPT15(0x0f),
    SODPT16(0x10),
    SODPT17(0x11),
    SODPT18(0x12),
    SODPTReserved(0x13),
    SODPTUnknown(0xff);

    private int code;

    ServerObjectDPType(int c) {
        this.code = c;
    }
    public int getServerObjectDPType() {
        return code;
    }

}
