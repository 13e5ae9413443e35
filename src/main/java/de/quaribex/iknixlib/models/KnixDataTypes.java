/*
 * Lists the datapoint value types as enum constants, each with a fixed int code from 0x00 to 0x15.
 * getKnixDataTypes returns the code, for example when writing to a Parcel, and getEnum turns a
 * code back into a constant.
 */
package de.quaribex.iknixlib.models;

public enum KnixDataTypes {

    DTUndefined(0x00), DTBoolean(0x01), DTTogglebit(0x02), DTHalfbyte(0x03),
    DTSixbit(0x04), DTByte(0x05), DTMini_float(0x06), DTFloat(0x07),
    DTDate(0x08), DTShort(0x09), DTByteScale(0x0A), DTFourByteS(0x0B),
    DTFourByteU(0x0C), DTUrl(0x0D), DTString(0x0E), DTTime(0x0F),
    DTByteFB(0x10), DTByteCont(0x11), DTBooleanFB(0x12), DTByteAngel(0x13),
    DTMini_floatFB(0x14), DTIpaddress(0x15);

    /**
     * This is the stable wire and parcel value, so changing a code breaks data written earlier.
     */
    private int code;

    private KnixDataTypes(int c) {
        code = c;
    }

    public int getKnixDataTypes() {
        return code;
    }

    /**
     * Each code from 0x00 to 0x15 maps to its constant, for example 0x0A gives DTByteScale. Any
     * other code falls through to DTUndefined rather than failing.
     */
    public static KnixDataTypes getEnum(int c) {
        switch (c) {
            case 0x00:
                return DTUndefined;
            case 0x01:
                return DTBoolean;
            case 0x02:
                return DTTogglebit;
            case 0x03:
                return DTHalfbyte;
            case 0x04:
                return DTSixbit;
            case 0x05:
                return DTByte;
            case 0x06:
                return DTMini_float;
            case 0x07:
                return DTFloat;
            case 0x08:
                return DTDate;
            case 0x09:
                return DTShort;
            case 0x0A:
                return DTByteScale;
            case 0x0B:
                return DTFourByteS;
            case 0x0C:
                return DTFourByteU;
            case 0x0D:
                return DTUrl;
            case 0x0E:
                return DTString;
            case 0x0F:
                return DTTime;
            case 0x10:
                return DTByteFB;
            case 0x11:
                return DTByteCont;
            case 0x12:
                return DTBooleanFB;
            case 0x13:
                return DTByteAngel;
            case 0x14:
                return DTMini_floatFB;
            case 0x15:
                return DTIpaddress;
        }
        return DTUndefined;
    }
}
