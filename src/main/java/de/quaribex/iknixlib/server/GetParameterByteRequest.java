/*
 * Request for parameter bytes that writes the main service, subservice, start and count into the
 * caller's buffer and returns the byte count. PVTwo gives 6 bytes with 16-bit big-endian fields;
 * PVOne gives 4 bytes with single-byte fields.
 */
package de.quaribex.iknixlib.server;

/**
 * GetParameterByteRequest
 * @extends ServerObjectRequest
 */

public class GetParameterByteRequest extends ServerObjectRequest {

    // 'Constructor'
    public GetParameterByteRequest(ProtocolType version) {
        typeName = "GetParameterByteRequest";
        subService = ServerObjectServiceType.SOSTGetParameterByteRequest;
        setType(version);
        return;
    }

    // ------------------- Mandatory Overrides ------------------
    @Override
    public int assembleMessage(byte[] msg) {
        msg[0] = mainService;
        msg[1] = (byte) subService.getServerObjectServiceType();
        if (type == ProtocolType.PVTwo) {
            // Example: a start of 258 is written as 0x01, 0x02.
            msg[2] = (byte) ((startDatapoint >> 8) & 0xFF);
            msg[3] = (byte) (startDatapoint & 0xFF);
            msg[4] = (byte) ((numberOfDatapoints >> 8) & 0xFF);
            msg[5] = (byte) (numberOfDatapoints & 0xFF);
        } else {
            // PVOne keeps only the low byte, so values above 255 wrap.
            msg[2] = (byte) (startDatapoint & 0xFF);
            msg[3] = (byte) (numberOfDatapoints & 0xFF);
        }
        return ((type == ProtocolType.PVTwo) ? 6 : 4) ;
    }

}
