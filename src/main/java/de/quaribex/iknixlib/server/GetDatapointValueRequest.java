/*
 * Request for datapoint values that writes the main service, subservice, start datapoint and count
 * into the caller's buffer. PVTwo uses 16-bit big-endian fields plus a trailing zero byte, for 7
 * bytes; PVOne uses single-byte fields, for 4 bytes.
 */
package de.quaribex.iknixlib.server;

/**
 * GetDatapointValueRequest
 * @extends ServerObjectRequest
 */

public class GetDatapointValueRequest extends ServerObjectRequest {

    // 'Constructor'
    public GetDatapointValueRequest(ProtocolType version) {
        typeName = "GetDatapointValueRequest";
        subService = ServerObjectServiceType.SOSTGetDataPointValueRequest;
        setType(version);
        return;
    }

    // ------------------- Mandatory Overrides ------------------
    @Override
    public int assembleMessage(byte[] msg) {
        msg[0] = mainService;
        msg[1] = (byte) subService.getServerObjectServiceType();
        if (type == ProtocolType.PVTwo) {
            msg[2] = (byte) ((startDatapoint >> 8) & 0xFF);
            msg[3] = (byte) (startDatapoint & 0xFF);
            msg[4] = (byte) ((numberOfDatapoints >> 8) & 0xFF);
            msg[5] = (byte) (numberOfDatapoints & 0xFF);
            msg[6] = 0x00;
        }
        else {
            // Only the low byte is kept, so a start of 300 is sent as 44.
            msg[2] = (byte) startDatapoint;
            msg[3] = (byte) numberOfDatapoints;
        }
        return ((type == ProtocolType.PVTwo) ? 7 : 4) ;
    }

    @Override
    public void getHeader(byte[] h, byte seqNo) {
        super.getHeader(h, seqNo);
        // Byte 5 of the header is set to 14 after the base class has filled it.
        h[5] = 14;
    }

}
