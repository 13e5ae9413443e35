/*
 * Stores start and a copy of buf's first len bytes; start is not the copy offset.
 */
package de.quaribex.iknixlib.server;

public class ServerObjectParameter {

    public int startByte;
    public int length;
    public byte[] value;

    public ServerObjectParameter(byte[]buf, int start, int len){

        startByte = start;
        length = len;
        value = new byte[len];
        System.arraycopy(buf, 0, value, 0, len);

    }

}
