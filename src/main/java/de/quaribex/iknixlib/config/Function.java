/*
 * Decodes one fixed 32-byte record, starting at a given offset in a larger buffer, into public
 * fields. Byte 0 is mapped to a FunctionCodes value, and that type alone decides how the two
 * 4-byte slots at bytes 17-24 are read as numbers. The same slot bytes are also always kept as the
 * text description2. The private helpers turn big-endian byte runs into a decimal float, an
 * unsigned long or a signed int. The caller must supply at least offset+32 bytes, or the
 * constructor throws ArrayIndexOutOfBoundsException.
 */
package de.quaribex.iknixlib.config;

import java.io.UnsupportedEncodingException;

public class Function {

    public boolean profile[] = new boolean[4]; // profile 1 - 4 (true/false), byte 30

    public FunctionCodes functionType;          //  0
    public String description1;           //  1 - 16
    public float value1;            // 17 - 20
    public float value2;            // 21 - 24
    public String description2;      // 17 - 24
    public String unit;             // 25 - 29
    public byte  definition;        // 31

    public Function (byte[] ret, int offset) {


        functionType = FunctionCodes.getEnum((int) ret[offset] & 0xFF);



        int i=0;
        String tmp;
        // Leaves i at the index of the first zero byte, or at 16 when the text fills the whole
        // field, so the name ends at a NUL or is 16 bytes long.
        for (i = 0; i < 16; i++) {
            if (ret[i+1+offset] == 0) break;
        }
        try {
            description1 = (i == 0) ? "" : new String(ret, 1+offset, i, "ISO-8859-1");
            tmp = new String(ret, 1+offset, i, "UTF-8");
            // The bytes are decoded both ways and the shorter string is kept. Valid multi-byte
            // UTF-8 yields fewer characters: bytes C3 A4 give two Latin-1 characters but only one
            // in UTF-8. Plain ASCII gives equal lengths and stays Latin-1.
            if (tmp.length() < description1.length()) description1 = tmp;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        switch (functionType) {
            case  FCAuxMiniFloat:
            case  FCControlMiniFloat:
            case  FCControlFloat:
                value1 = createFloatFromBuffer(ret, 17+offset);
                value2 = createFloatFromBuffer(ret, 21+offset); break;

            case  FCControl4Unsigned:
                value1 = createUnsignedValueFromBuffer(ret, 17+offset, 4);
                value2 = createUnsignedValueFromBuffer(ret, 21+offset, 4);
                break;
            case  FCControl4Signed:
                value1 = createSignedValueFromBuffer(ret, 17+offset);
                value2 = createSignedValueFromBuffer(ret, 21+offset); break;
            case  FCControlScale:
            case  FCControlByte:
                // Scale and byte types use only the last byte of each 4-byte slot, read unsigned
                // as 0-255.
                value1 = ret[20+offset] & 0xFF;
                value2 = ret[24+offset] & 0xFF;
                break;
            case FCControlAngel:
                // Angles are 2-byte big-endian values in the last two bytes of each slot, 19-20 and
                // 23-24; bytes 17-18 and 21-22 are skipped.
                value1 = createUnsignedValueFromBuffer(ret, 19+offset, 2);
                value2 = createUnsignedValueFromBuffer(ret, 23+offset, 2);
                break;
            default:
                value1 =0;
                value2 =0;
        }

        for (i = 0; i < 8; i++) {
            if (ret[i+17+offset] == 0) break;
        }
        try {
            description2    = (i == 0) ? "" : new String(ret, 17+offset, i, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (i = 0; i < 5; i++) {
            if (ret[i+25+offset] == 0) break;
        }
        try {
            unit            = (i == 0) ? "" : new String(ret, 25+offset, i, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The top four bits of byte 30 are the profile flags, highest bit first; for example, 0xA0
        // sets profiles 1 and 3.
        profile[0]      = (ret[30+offset] & 0x80) == 0x80;
        profile[1]      = (ret[30+offset] & 0x40) == 0x40;
        profile[2]      = (ret[30+offset] & 0x20) == 0x20;
        profile[3]      = (ret[30+offset] & 0x10) == 0x10;
        definition      = ret[31+offset];

    }


    // first byte is the negative decimal exponent, followed by a signed 24-bit mantissa
    private float createFloatFromBuffer(byte ret[], int offset)
    {
        // The mantissa is bytes 1-3, big-endian. For example, 02 00 04 D2 gives 1234 times 10^-2,
        // which is 12.34.
        int number = ((int) ret[3+offset] & 0xFF);          // LSB
        number +=(((int) ret[2+offset] & 0xFF) << 8);
        number +=(((int) ret[1+offset] & 0xFF) << 16);

        // Sign-extends the 24-bit value: FF FE 0C is 16776716, and subtracting 0x1000000 gives
        // -500.
        if ((ret[1+offset] & 0x80) == 0x80) number -= 0x1000000;

        int pot = -(((int) ret[offset]) & 0xFF);

        float retVal = (float)(number * Math.pow(10, pot) );
        return retVal;

    }

    /**
     * Reads len bytes big-endian as a non-negative number. A len of 4 gives 0 to 4294967295, and
     * any other len reads exactly 2 bytes.
     */
    private long createUnsignedValueFromBuffer(byte ret[], int offset, int len)
    {
        long number = 0;
        if (len == 4) {
            // The cast to long comes before the 24-bit shift, so a set top bit does not turn into
            // a negative int.
            number += ((long) ((int) ret[offset] & 0xFF)) << 24;
            number += (long) (((int) ret[offset + 1] & 0xFF) << 16);
            number += (long) (((int) ret[offset + 2] & 0xFF) << 8);
            number += (long) ((int) ret[offset + 3] & 0xFF);
        }
        else {
            number += (long) (((int) ret[offset] & 0xFF) << 8);
            number += (long) ((int) ret[offset + 1] & 0xFF);
        }
        return  number;
    }

    private int createSignedValueFromBuffer(byte ret[], int offset)
    {
        int number = 0;
        // Shifting in int lets the first byte's top bit become the sign, so FF FF FF FE reads as
        // -2.
        number += (((int) ret[offset] & 0xFF) << 24);
        number += (((int) ret[offset + 1] & 0xFF) << 16);
        number += (((int) ret[offset + 2] & 0xFF) << 8);
        number += ((int) ret[offset + 3] & 0xFF);

        return  number;
    }

}
