/*
 * Pairs each server-object service with its wire code. Each response code is its request code with
 * bit 0x80 set, as in 0x05 and 0x85, and the indication uses 0xc1. getEnum maps a received code
 * back to a constant.
 */
package de.quaribex.iknixlib.server;

public enum ServerObjectServiceType {
    SOSTUndefined(0x00),
    SOSTGetServerItemRequest(0x01),
    SOSTGetServerItemResponse(0x81),
    SOSTGetDataPointValueRequest(0x05),
    SOSTGetDataPointValueResponse(0x85),
    SOSTSetDataPointValueRequest(0x06),
    SOSTSetDataPointValueResponse(0x86),
    SOSTGetParameterByteRequest(0x07),
    SOSTGetParameterByteResponse(0x87),
    SOSTDataPointValueIndication(0xc1);

    private int code;

    ServerObjectServiceType(int c) {
        this.code = c;
    }

        public int getServerObjectServiceType() {
                return code;
        };

    /**
     * Any code that is not listed, including 0x00, yields SOSTUndefined, so unknown input gives
     * that constant rather than an exception.
     */
    public static ServerObjectServiceType getEnum(int c) {
        ServerObjectServiceType ret = ServerObjectServiceType.SOSTUndefined;

        switch (c){
            case 0x01: ret = ServerObjectServiceType.SOSTGetServerItemRequest; break;
            case 0x81: ret = ServerObjectServiceType.SOSTGetServerItemResponse; break;
            case 0x05: ret = ServerObjectServiceType.SOSTGetDataPointValueRequest; break;
            case 0x85: ret = ServerObjectServiceType.SOSTGetDataPointValueResponse; break;
            case 0x06: ret = ServerObjectServiceType.SOSTSetDataPointValueRequest; break;
            case 0x86: ret = ServerObjectServiceType.SOSTSetDataPointValueResponse; break;
            case 0x07: ret = ServerObjectServiceType.SOSTGetParameterByteRequest; break;
            case 0x87: ret = ServerObjectServiceType.SOSTGetParameterByteResponse; break;
            case 0xc1: ret = ServerObjectServiceType.SOSTDataPointValueIndication; break;
        }

        return ret;
    }

}
