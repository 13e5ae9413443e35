package de.quaribex.iknixlib.server;

/**
 * ServerItem
 * A PVOne server item looks like this:
 *
 * 1 byte   : Server item ID
 * 1 byte   : Value byte count 'n' (bc)
 * n bytes  : Data, byte array
 *
 * A PVTwo server item looks like this:
 *
 * 2 bytes  : Server item ID
 * 1 byte   : Value byte count 'n' (bc)
 * n bytes  : Data, byte array
 *
 * The array 'value' contains only the actual value, no pre- or postfix
 * bytes like ID or length.
 */

public class ServerItem implements ProtocolInterface {

    ProtocolType type;      // PVOne or PVTwo

    public int itemID;          // 8 or 16 bits
    int length;         // byte count ('n')
    public byte[] value;        // array of n bytes

    int len;            // byte count of ServerItem in buffer

    public ServerItem () {
    }

    public ServerItem (byte[] buf, ProtocolType type) {
        setType(type);
        int bufferSize = 128;
        byte[] buffer = new byte[Math.max(bufferSize, buf.length)];
        System.arraycopy(buf, 0, buffer, 0, buf.length);

        int pos;    // position of first value byte
        if (type == ProtocolType.PVTwo) {
            itemID = (0xFF & buffer[0]) << 8;
            itemID += 0xFF & buffer[1];
            length = 0xFF & buffer[2];      // number of following bytes
            pos = 3;
        }
        else {
            itemID = 0xFF & buffer[0];
            length = 0xFF & buffer[1];      // number of following bytes
            pos = 2;
        }

        if (length != 1) { // a single byte goes through setByteValue
            value = new byte[length];
            for (int i = 0; i < length && pos + i < buffer.length; i++)
                value[i] = buffer[pos + i];
        }
        else setByteValue(buffer[pos]);
        len = length + pos;
        return;
    }

    public void setType(ProtocolType type) {
        this.type = type;
    }

    public ProtocolType getType() {
        return type;
    }

    // The data are returned as provided, the caller needs to interpret
    public byte[] getValues() {
        return value;
    }

    /**
     * Assemble a message for later transmission.
     *
     * @param   msg    The buffer the item is written to, starting at index 0
     * @return  The length of the message (byte count)
     */
    public int assembleMessage(byte[] msg)  {
        int count = 0;
        int i = 0;

        if (type == ProtocolType.PVTwo) {
            msg[i++] = (byte) ((itemID >> 8) & 0xFF);
            msg[i++] = (byte) (itemID & 0xFF);
        }
        else {
            msg[i++] = (byte) itemID;
        }

        msg[i++] = (byte) length;
        for (count = 0; count < length; i++)
            msg[i] = value[count++];

        return i;
    }

    /**
     * Fill in one (1) byte value for a single byte type,
     * being Byte for a single byte "ByteValue"
     */
    public void setByteValue(Byte val) {
        value = new byte[1];
        value[0] = val;
        length = 1;
        if (type == ProtocolType.PVTwo)
            len = 4;
        else
            len = 3;
    }

    /* Fill in a byte array for a text type, being usually a String.getBytes()
     */
    public void setStringValue(byte[] val, int sLength) {
        value = new byte[sLength];
        System.arraycopy(val, 0, value, 0, sLength);

        length = sLength;
    }

    /* Returns the value length (byte count)
     */
    public int getValueLength() {
        return length;
    }

}
