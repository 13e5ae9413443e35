/*
 * Maps the numeric status carried in server-object responses to constants for codes 0 to 11 and
 * back; getServerObjectErrorCode gives the number and getEnum turns a received number into a
 * constant.
 */
package de.quaribex.iknixlib.server;

public enum ServerObjectErrorCode {
    SOECNoError(0),
    SOECInternalError(1),
    SOECNoItemFound(2),
    SOECBufferIsTooSmall(3),
    SOECItemIsNotWriteable(4),
    SOECServiceIsNotSupported(5),
    SOECBadServiceParameter(6),
    SOECWrongDatapointID(7),
    SOECBadDatapointCommand(8),
    SOECBadLengthOfTheDatapointValue(9),
    SOECMessageInconsistent(10),
    SOECObjectServerBusy(11);

    private int code;

    ServerObjectErrorCode(int c) {
        this.code = c;
    }
    public int getServerObjectErrorCode() {
        return code;
    } ;

    /**
     * Looks up the constant for a received code with a switch, starting from SOECNoError. Any code
     * outside 1 to 11, including negative ones, falls back to SOECNoError and reads as success.
     * Example: getEnum(7) gives SOECWrongDatapointID.
     */
    public static ServerObjectErrorCode getEnum(int c) {
        ServerObjectErrorCode ret = ServerObjectErrorCode.SOECNoError;

        switch (c) {
            case 1: ret = ServerObjectErrorCode.SOECInternalError; break;
            case 2: ret = ServerObjectErrorCode.SOECNoItemFound; break;
            case 3: ret = ServerObjectErrorCode.SOECBufferIsTooSmall; break;
            case 4: ret = ServerObjectErrorCode.SOECItemIsNotWriteable; break;
            case 5: ret = ServerObjectErrorCode.SOECServiceIsNotSupported; break;
            case 6: ret = ServerObjectErrorCode.SOECBadServiceParameter; break;
            case 7: ret = ServerObjectErrorCode.SOECWrongDatapointID; break;
            case 8: ret = ServerObjectErrorCode.SOECBadDatapointCommand; break;
            case 9: ret = ServerObjectErrorCode.SOECBadLengthOfTheDatapointValue; break;
            case 10: ret = ServerObjectErrorCode.SOECMessageInconsistent; break;
            case 11: ret = ServerObjectErrorCode.SOECObjectServerBusy; break;
        }
        return ret;
    }
}
