/*
 * The two protocol versions, each holding its code of 0x10 or 0x20.
 */
package de.quaribex.iknixlib.server;

public enum ProtocolType {
    PVOne(0x10),
    PVTwo(0x20);

    private int code;

    ProtocolType(int c) {
        code = c;
    }

    public int getProtocolType() {
        return code;
    }
}
