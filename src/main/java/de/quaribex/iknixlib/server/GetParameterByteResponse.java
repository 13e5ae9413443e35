/*
 * Parses a parameter byte response into a single ServerObjectParameter. It checks the service
 * bytes, reads start and count in the widths of the version, and treats a count of zero as an
 * error reply whose next byte is the error code. Otherwise the remaining bytes are moved to the
 * front of a private copy and passed, with start and count, to the parameter constructor.
 * messageLen adds that parameter's length to the header length.
 */
package de.quaribex.iknixlib.server;

/**
 * GetParameterByteResponse
 * @extends ServerObjectResponse
 */

public class GetParameterByteResponse extends ServerObjectResponse {

    // 'Constructor'
    public GetParameterByteResponse() {
        // The no-argument form fixes the version to PVTwo directly, without calling setType.
        type = ProtocolType.PVTwo;
        typeName = "GetParameterByteResponse";
        subService = ServerObjectServiceType.SOSTGetParameterByteResponse;
        return;
    }

    public GetParameterByteResponse(byte[] buf, ProtocolType version) {
        super();
        int offset = 0;
        buf = buf.clone();  // the parameter bytes are shifted to the front below; the caller's bytes stay as they are

        type = version;
        typeName = "GetParameterByteResponse";
        subService = ServerObjectServiceType.SOSTGetParameterByteResponse;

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
        // Example in PVTwo: the header is 6 bytes, so the bytes from index 6 onward move to index
        // 0.
        System.arraycopy(buf, offset, buf, 0, buf.length - offset);

        // the constructor of ServerObjectParameter is expecting an array starting with the item
        ServerObjectParameter para = new ServerObjectParameter(buf, startDatapoint, numberOfDatapoints);
        offset = para.length;
        messageLen += offset;
        serverObjectParameters.add(para);
        return;
    }

}
