/*
 * Request for server items, laid out like the parameter byte request: main service, subservice,
 * start and count. PVTwo gives 6 bytes with 16-bit fields and PVOne gives 4 bytes with single-byte
 * fields.
 */
package de.quaribex.iknixlib.server;

/**
 * GetServerItemRequest
 * @extends ServerObjectRequest
 */

public class GetServerItemRequest extends ServerObjectRequest {

    // 'Constructor'
    public GetServerItemRequest(ProtocolType version) {
        typeName = "GetServerItemRequest";
        subService = ServerObjectServiceType.SOSTGetServerItemRequest;
        setType(version);
        return;
    }

    // ------------------- Mandatory Overrides ------------------
    @Override
    public int assembleMessage(byte[] msg) {
        msg[0] = mainService;
        msg[1] = (byte) subService.getServerObjectServiceType();
        if (type == ProtocolType.PVTwo) {
            // Example: a start of 1 and a count of 17 in PVTwo give 00 01 00 11.
            msg[2] = (byte) ((startDatapoint >> 8) & 0xFF);
            msg[3] = (byte) (startDatapoint & 0xFF);
            msg[4] = (byte) ((numberOfDatapoints >> 8) & 0xFF);
            msg[5] = (byte) (numberOfDatapoints & 0xFF);
        } else {
            msg[2] = (byte) (startDatapoint & 0xFF);
            msg[3] = (byte) (numberOfDatapoints & 0xFF);
        }
        return ((type == ProtocolType.PVTwo) ? 6 : 4) ;
    }

    @Override
    public void getHeader(byte[] h, byte seqNo) {
        super.getHeader(h, seqNo);
        // Byte 5 of the header filled by the base class is replaced with 14.
        h[5] = 14;
    }

}
