/*
 * Base for requests, writing a fixed 10-byte header with the caller's sequence number.
 */
package de.quaribex.iknixlib.server;

public class ServerObjectRequest extends ServerObject {
    
    public ServerObjectRequest(){

        typeName = "ServerObjectRequest";

    }


    /**
     * h needs 10 bytes; seqNo is also kept in sequenceNumber.
     */
    @Override
    public void getHeader(byte[] h, byte seqNo){

        this.sequenceNumber = seqNo;
        h[0] = 0x06;
        h[1] = 0x10;
        h[2] = (byte) 0xf0;
        h[3] = (byte) 0x80;

        h[4] = 0;
        h[5] = 0x11;
        h[6] = 0x04;
        h[7] = 0x37;
        h[8] = sequenceNumber;
        h[9] = 0x00;
    }



}
