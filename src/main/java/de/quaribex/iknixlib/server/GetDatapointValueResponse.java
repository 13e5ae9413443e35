/*
 * Parses a get-datapoint-value response from a private copy of the received bytes. After the
 * service bytes, the start datapoint and count are read in the widths the protocol version sets. A
 * count of zero means the next byte is an error code and no items follow. Otherwise each item is
 * decoded from a slice that begins at its first byte, and messageLen sums the header and the len
 * of every item.
 */
package de.quaribex.iknixlib.server;

/**
 * GetDatapointValueResponse
 * @extends ServerObjectResponse
 */

public class GetDatapointValueResponse extends ServerObjectResponse {

    // 'Constructor'
    public GetDatapointValueResponse(ProtocolType type) {
        typeName = "GetDatapointValueResponse";
        subService = ServerObjectServiceType.SOSTGetDataPointValueResponse;
        setType(type);
        return;
    }

    public GetDatapointValueResponse(byte[] buf, ProtocolType version) {
        super();
        int offset = 0;
        buf = buf.clone();  // the items are shifted to the front below; the caller's bytes stay as they are

        typeName = "GetDatapointValueResponse";
        subService = ServerObjectServiceType.SOSTGetDataPointValueResponse;
        setType(version);

        if ((0xFF & buf[0]) == (0xFF & mainService) && (0xFF & buf[1]) == subService.getServerObjectServiceType())
            offset += 2;
        else
            System.out.println("Incompatible response subservice type");

        if (type == ProtocolType.PVTwo) {
            startDatapoint = (0xFF & buf[offset++]) << 8;
            startDatapoint += 0xFF & buf[offset++];
            numberOfDatapoints = (0xFF & buf[offset++]) << 8;
            numberOfDatapoints += 0xFF & buf[offset++];
        } else {
            startDatapoint = 0xFF & buf[offset++];
            numberOfDatapoints = 0xFF & buf[offset++];
        }
        // With PVOne, the bytes F0, subservice, 05, 00, 03 leave the count at 0, pass 3 to getEnum
        // and set messageLen to 5.
        if (numberOfDatapoints == 0) {
            errorCode = ServerObjectErrorCode.getEnum(0xFF & buf[offset++]);
            messageLen = offset;
            return;     // no values included
        }
        messageLen = offset;

        byte[] oneBuffer;

        // The loop also stops early once offset reaches the end of the buffer, which leaves fewer
        // items than the count.
        for (int i = 0; i < numberOfDatapoints; i++) {
            // The constructor of ServerObjectItem is expecting an array starting with the item
            if (offset < 0 || offset >= buf.length)
                break;
            oneBuffer = new byte[buf.length - offset];
            System.arraycopy(buf, offset, oneBuffer, 0, buf.length - offset);
            ServerObjectItem itm = new ServerObjectItem(oneBuffer, version);

            // The shift makes the item's len the start of the next item on the following pass.
            System.arraycopy(buf, offset, buf, 0, buf.length - offset);

            offset = itm.len;
            messageLen += offset;
            serverObjectItems.add(itm);
        }
        return;
    }

}
