/*
 * Parses a set-datapoint-value response in order: a subservice check, the start datapoint and
 * count, then one error-code byte. The no-argument constructor builds an empty response.
 */
package de.quaribex.iknixlib.server;

public class SetDatapointValueResponse extends ServerObjectResponse {

    public SetDatapointValueResponse(){
        typeName = "SetDatapointValueResponse";

        subService = ServerObjectServiceType.SOSTSetDataPointValueResponse;

    }

    public SetDatapointValueResponse(byte[] buf, ProtocolType version){
        int pos;

        typeName = "SetDatapointValueResponse";

        subService = ServerObjectServiceType.SOSTSetDataPointValueResponse;

        setType(version);

        pos =0;
        // A mismatched prefix is only reported on standard output, and parsing then continues from
        // index 0.
        if (((buf[pos] & 0xff) == 0xf0) && ((buf[pos+1] &0xff) == subService.getServerObjectServiceType())) pos +=2;
        else System.out.println("Incompatible response subservice type");

        if (type == ProtocolType.PVTwo) {
            startDatapoint = (buf[pos++] & 0xff) << 8; startDatapoint += buf[pos++] & 0xff;
            numberOfDatapoints = (buf[pos++] & 0xff) << 8; numberOfDatapoints += (buf[pos++] & 0xff);
        }
        else {
            startDatapoint = buf[pos++] & 0xff;
            numberOfDatapoints = buf[pos++] & 0xff;
        }
        errorCode = ServerObjectErrorCode.getEnum(buf[pos++] &0xff);
        // messageLen is the number of bytes consumed; non-PVTwo input f0 86 03 02 00 gives start
        // 3, count 2, no error and 5.
        messageLen = pos;
    }
}
