/*
 * Lists value-size constants from 1 bit to 14 bytes, whose codes 0 to 14 match their declaration
 * order; getServerObjectDPValueType returns that code.
 */
package de.quaribex.iknixlib.server;

public enum ServerObjectDPValueType {
    SOVT1Bit(0),
    SOVT2Bit(1),
    SOVT3Bit(2),
    SOVT4Bit(3),
    SOVT5Bit(4),
    SOVT6Bit(5),
    SOVT7Bit(6),
    SOVT1Byte(7),
    SOVT2Byte(8),
    SOVT3Byte(9),
    SOVT4Byte(10),
    SOVT6Byte(11),
    SOVT8Byte(12),
    SOVT10Byte(13),
    SOVT14Byte(14);

    private int code;

    ServerObjectDPValueType(int c) {
        this.code = c;
    }
    public int getServerObjectDPValueType() {
        return code;
    };


}
