/*
 * Encodes and decodes one datapoint item of a server-object message in one of two layouts, chosen
 * by the ProtocolType. In PVTwo an item is a two-byte ID, a props byte holding the command state,
 * a length byte and the value. In the other layout it is a one-byte ID and a props byte whose high
 * nibble is the command state and whose low nibble is the value length. The value setters and the
 * parsing constructor keep value, props or length, and len in step, so assembleMessage and the
 * typed getters read consistent state.
 */
package de.quaribex.iknixlib.server;

import java.io.UnsupportedEncodingException;

public class ServerObjectItem implements ProtocolInterface {

    public int itemID;
    byte props;
    int length;                         // Value Length für PVTwo
    /**
     * Total encoded size of the item, header plus value bytes; message builders use it to size
     * their buffers.
     */
    int len;
    byte[] value;
    ProtocolType type;

    public ServerObjectItem(ProtocolType type) {
        setType(type);
    }

    /**
     * Parses an item at the start of buf. buf may be at most 512 bytes, because it is copied into
     * a fixed scratch array, and bytes past its end read as zero.
     */
    public ServerObjectItem(byte[] buf, ProtocolType type) {

        int pos;
        int valueLen;

        setType(type);

        byte buffer[] = new byte[512];
        System.arraycopy(buf, 0, buffer, 0, buf.length);

        if (type == ProtocolType.PVTwo){
            itemID = (buffer[0] & 0xff) << 8;
            itemID += buffer[1] & 0xff;
            props = buffer[2];
            valueLen = buffer[3] & 0xff;
            length = valueLen;
            pos = 4;
        }
        else{
            itemID = buffer[0] & 0xff;
            props = buffer[1];
            valueLen = getValueLength();
            pos = 2;
        }

        // One-byte values go through setByteValue, which also sets length or the props nibble; len
        // is then recomputed below in any case.
        if (valueLen ==1)  {
            setByteValue(buffer[pos]);
        }
        else {
            value = new byte[valueLen];
            for (int i = 0; i < valueLen; i++) {
                value[i] = buffer[pos + i];
            }
        }

        len = valueLen + pos;

    }

    public byte[] getValues(){
        return value;
    }

    public void setType(ProtocolType type){
        this.type = type;
    }


    public ProtocolType getType() {
        return type;
    }

    /**
     * Writes the item in its layout from index 0 and returns the bytes written, which equals len
     * when a setter built the item; msg must have room for them.
     */
    public int assembleMessage(byte[] msg){

        int pos = 0;

        if (type == ProtocolType.PVTwo){
            msg[pos++] = (byte) ((itemID >> 8) & 0xff);
            msg[pos++] = (byte) (itemID & 0xff);
            msg[pos++] = props;
            msg[pos++] = (byte) length;
            for (int i = 0; i < length; i++){
                msg[pos++] = value[i];
            }
        }
        else {
            msg[pos++] = (byte) itemID;
            msg[pos++] = props;
            int vlen = getValueLength();
            for (byte i = 0; i < vlen; i++) {
                msg[pos++] = value[i];
            }
        }

        return pos;
    }


    /**
     * Stores the IEEE 754 bits big-endian, most significant byte first; for example, 1.0f becomes
     * 3F 80 00 00.
     */
    public void setFloatValue(float val){
        value = new byte[4];

        int data = Float.floatToIntBits(val);
        value[0] = (byte) (data >>> 24);
        value[1] = (byte) (data >>> 16);
        value[2] = (byte) (data >>> 8);
        value[3] = (byte) (data >>> 0);


        if (type == ProtocolType.PVTwo) {
            length = 4;
            len = 8;
        }
        else{
            props &= 0xF0;
            props |= 4;
            len = 6;
        }
    }


    /**
     * Packs val into two bytes: the sign in bit 7, a 4-bit exponent in bits 3 to 6, and an 11-bit
     * two's-complement mantissa of val*100 that is halved until it fits. For 21.5, 2150 is halved
     * once to 1075 (0x433) with exp 1, which gives the bytes 0C 33.
     */
    public void setMiniFloatValue(float val){
        value = new byte[2];

        int sign;
        if (val<0) sign = 1; else sign=0;
        sign = sign << 7;

        int mantissa = Math.round(val *100);
        int exp = 0;
        while (mantissa > 2047 || mantissa < -2048){
            mantissa = mantissa >> 1;
            exp++;
        }
        exp = exp << 3;
        // only the three upper mantissa bits belong into the first byte
        int msb = (mantissa & 0x0700) >> 8;

        value[0] = (byte) (sign | exp | msb);
        value[1] = (byte) (mantissa & 0xff);

        if (type == ProtocolType.PVTwo) {
            this.length = 2;
            this.len = 6;
        }
        else{
            props &= 0xF0;
            props |=  2;
            this.len = 4;
        }

    }


    /**
     * Reverses setMiniFloatValue and returns 0 unless the value length is 2. For -1.0 the bytes 87
     * 9C give mantissa 0x79C; the two's-complement step turns this into 100, so 0.01*100 is
     * negated to -1.0.
     */
    public float getMiniFloatValue(){
        if (getValueLength() != 2) return 0;

        int sign = (value[0] >> 7) & 1;
        int exp = (value[0] >> 3) & 0x0F;
        int msb = value[0] & 0x07;
        int mantissa = (msb <<8) + (value[1] & 0xff);

        // negative values carry the mantissa in two's complement
        if (sign ==1) mantissa = (mantissa ^ 0x7ff) + 1;
        float ret = (float) (0.01 * (mantissa << exp));
        if (sign==1) ret = -ret;

        return ret;

    }


    /**
     * Returns 0 unless the value length is 4, so a stored 0.0 and a wrong length look the same to
     * the caller.
     */
    public float getFloatValue(){
        if (getValueLength() != 4) return 0;

        int aVal =
                ((value[0] &0xff) << 24) +
                ((value[1] &0xff) << 16) +
                ((value[2] &0xff) << 8) +
                ((value[3] &0xff) << 0);

        return Float.intBitsToFloat(aVal);
    }


    public void  setByteValue(int val){
        value = new byte[1];

        value[0] = (byte) val;

        if (type == ProtocolType.PVTwo) {
            length = 1;
            len = 5;
        }
        else {
            props &= 0xF0;
            props |= 1;
            len = 3;
        }

    }


    /**
     * In the non-PVTwo layout sLength is ORed into the props low nibble, so it must be 15 or less;
     * val must hold at least sLength bytes.
     */
    public void setStringValue(byte[] val, int sLength){
        value = new byte[sLength];
        System.arraycopy(val, 0, value, 0, sLength);

        if (type == ProtocolType.PVTwo) {
            length = sLength;
            len = sLength + 4;
        }
        else {
            props &= 0xF0;
            props |= sLength;
            len = sLength + 2;
        }
    }


    public String getStringValue(){
        int i = 0;

        // Reads up to 14 bytes (at most the value's length) or up to the first zero byte as
        // ISO-8859-1; a value starting with zero yields an empty string.
        for (; i < 14 && i < value.length && value[i]  != (byte) 0x00; i++);
        String ret =  "";

        try {
            if (i != 0)
                ret =  new String(value, 0,i,"ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Reads the value big-endian according to its array length: 4-byte and 2-byte values in full,
     * any other length only the first byte. The long cast on the top byte keeps FF FF FF FF at
     * 4294967295 instead of a negative number.
     */
    public long getUnsignedValue(){

        long ret  = 0;

        if (value.length == 4){
            ret += ((long) (value[0] & 0xff) << 24);
            ret += ((value[1] & 0xff) << 16);
            ret += ((value[2] & 0xff) << 8);
            ret += (value[3] & 0xff);
        }
        else if (value.length ==2){
            ret += ((value[0] & 0xff) << 8);
            ret += (value[1] & 0xff);
        }
        else ret += (value[0] &0xff);

        return ret;
    }


    /**
     * In PVTwo the whole props byte is the command state; in the other layout it is the high
     * nibble, shifted down to 0 to 15.
     */
    public  byte getCommandState(){

        byte ret;

        if (type == ProtocolType.PVTwo) return props;
        else ret = (byte) ((props & 0xF0)>>4);

        return ret;
    }


    /**
     * In the non-PVTwo layout only the high nibble is cleared before cs is ORed in, so the
     * value-length nibble survives.
     */
    public void setCommandState(byte cs){

        if (type == ProtocolType.PVTwo) props = cs;
        else {
            props &= 0x0F;
            props |= cs <<4;
        }
    }


    public int getValueLength(){

        return type == ProtocolType.PVTwo ? length : (props & 0x0F);

    }

}
