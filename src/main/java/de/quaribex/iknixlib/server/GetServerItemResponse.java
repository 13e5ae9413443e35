/*
 * Parses a server item response into ServerItem entries. After the service check and the
 * version-dependent start and count, a count of zero means an error code byte follows. Otherwise
 * each ServerItem is built from the private copy once its bytes have been shifted to index 0, and
 * messageLen sums the header and the len of each item.
 */
package de.quaribex.iknixlib.server;

/**
 * GetServerItemResponse
 * @extends ServerObjectResponse
 */

public class GetServerItemResponse extends ServerObjectResponse {

    // 'Constructor'
    public GetServerItemResponse() {
        typeName = "GetServerItemResponse";
        subService = ServerObjectServiceType.SOSTGetServerItemResponse;
        return;
    }

    public GetServerItemResponse(byte[] buf, ProtocolType version) {
        super();
        int offset = 0;
        buf = buf.clone();  // the items are shifted to the front below; the caller's bytes stay as they are

        type = version;
        typeName = "GetServerItemResponse";
        subService = ServerObjectServiceType.SOSTGetServerItemResponse;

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
        if (numberOfDatapoints == 0) {
            errorCode = ServerObjectErrorCode.getEnum(0xFF & buf[offset++]);
            messageLen = offset;
            return;     // no values included
        }
        messageLen = offset;

        // Example in PVOne: a header of F0, subservice, 01, 02 followed by the items 01 01 07 and
        // 02 02 08 09 gives item lengths 3 and 4 and a messageLen of 11.
        for (int i = 0; i < numberOfDatapoints; i++) {
            // the constructor of ServerItem is expecting an array starting with the item
            if (offset < 0 || offset >= buf.length)
                break;
            System.arraycopy(buf, offset, buf, 0, buf.length - offset);

            ServerItem itm = new ServerItem(buf, version);
            // A ServerItem's len is its ID and count bytes plus its value bytes, which after the
            // shift is where the next item starts.
            offset = itm.len;
            messageLen += offset;
            serverItems.add(itm);
        }
        return;
    }

}
