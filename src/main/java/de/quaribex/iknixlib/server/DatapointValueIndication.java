/*
 * Models a datapoint value indication: the first constructor prepares one to send on the bus, the
 * second parses received bytes into startDatapoint, numberOfDatapoints and a list of
 * ServerObjectItem entries. Parsing checks the service bytes, reads a header whose field widths
 * depend on the protocol version, then cuts items off one after another by shifting each to the
 * front of a working buffer. messageLen ends as the header length plus the len of every parsed
 * item.
 */
package de.quaribex.iknixlib.server;

/**
 * DatapointValueIndication
 * @extends ServerObjectResponse
 */

public class DatapointValueIndication extends ServerObjectResponse {

    /** Constructor 1 constructs an indication to send on the bus */
    public DatapointValueIndication(ProtocolType version) {
        typeName = "DatapointValueIndication";
        subService = ServerObjectServiceType.SOSTDataPointValueIndication;
        setType(version);
        errorCode = ServerObjectErrorCode.SOECNoError;
        return;
    }

    /** Constructor 2 constructs an indication to receive from bus */
    public DatapointValueIndication(byte[] buf, ProtocolType version) {
        super();
        int bufferSize = 512;
        int offset = 0;

        type = version;
        typeName = "DatapointValueIndication";
        subService = ServerObjectServiceType.SOSTDataPointValueIndication;
        errorCode = ServerObjectErrorCode.SOECNoError;

        setType(version);
        // The working copy is at least 512 bytes long, so reads past the end of short input return
        // trailing zeros.
        byte[] buffer = new byte[Math.max(bufferSize, buf.length)];
        System.arraycopy(buf, 0, buffer, 0, buf.length);

        // A mismatch is only printed; offset stays 0 and the header is then read from byte 0.
        if ((0xFF & buffer[0]) == (0xFF & mainService) && (0xFF & buffer[1]) == subService.getServerObjectServiceType())
            offset += 2;
        else
            System.out.println("Incompatible response subservice type");

        if (type == ProtocolType.PVTwo) {
            startDatapoint = (0xFF & buffer[offset++]) << 8;
            startDatapoint += 0xFF & buffer[offset++];
            numberOfDatapoints = (0xFF & buffer[offset++]) << 8;
            numberOfDatapoints += 0xFF & buffer[offset++];
        } else {
            startDatapoint = 0xFF & buffer[offset++];
            numberOfDatapoints = 0xFF & buffer[offset++];
        }
        messageLen = offset;

        for (int i = 0; i < numberOfDatapoints; i++) {
            // The constructor of ServerObjectItem is expecting an array starting with the item
            if (offset < 0 || offset >= buffer.length)
                break;
            // The shift moves the next item to index 0, so that item's len is also where the item
            // after it starts.
            System.arraycopy(buffer, offset, buffer, 0, buffer.length - offset);

            ServerObjectItem itm = new ServerObjectItem(buffer, version);
            offset = itm.len;
            messageLen += offset;
            serverObjectItems.add(itm);
        }
        return;
    }

}
