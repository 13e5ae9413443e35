/*
 * Builds a fixed 14-byte search request that carries the caller's IPv4 address and port. Each call
 * to message() fills and returns a new array and sets messageLen to 14.
 */
package de.quaribex.iknixlib.server;

/**
 * SearchRequest
 * @extends ServerObject
 */

public class SearchRequest extends ServerObject {

    byte[] ipAddress;
    int port;

    // 'Constructor'
    public SearchRequest(byte[] ip, int p) {
        typeName = "SearchRequest";
        // Only the first four bytes of ip are read, so the array needs at least four.
        ipAddress = ip;
        port = p;
        return;
    }

    public byte[] message() {
        messageLen = 14;
        message = new byte[messageLen];
        message[0] = 6;             // header length
        message[1] = 16;            // protocol version
        message[2] = (byte) 0x02;   // service type
        message[3] = (byte) 0x01;
        message[4] = 0;
        message[5] = 14;            // total length
        message[6] = 8;
        message[7] = 1;             // IPv4/UDP
        message[8] = ipAddress[0];
        message[9] = ipAddress[1];
        message[10] = ipAddress[2];
        message[11] = ipAddress[3];
        // The port is written big-endian, so 1000 becomes 0x03, 0xE8.
        message[12] = (byte) ((port >> 8) & 0xFF);
        message[13] = (byte) (port & 0xFF);
        return message;
    }

}
