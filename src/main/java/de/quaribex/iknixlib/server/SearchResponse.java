package de.quaribex.iknixlib.server;

import java.io.UnsupportedEncodingException;

/**
 * SearchResponse
 * @extends ServerObjectResponse
 */

public class SearchResponse extends ServerObjectResponse {

    public String ipAddress;
    public String make;
    boolean hwTypeOk;

    // 'Constructor'
    public SearchResponse() {
        return;
    }

    public SearchResponse(byte[] buf, ProtocolType type) {
        typeName = "SearchResponse";

        if (buf[2] != 2 || buf[3] != 2)
            System.out.println("Incompatible response type");

        ipAddress = "" + (0xFF & buf[8]) + "." + (0xFF & buf[9]) + "."
                       + (0xFF & buf[10]) + "." + (0xFF & buf[11]);

        // The name may be encoded in Latin-1 or UTF-8. There is no way to know which one
        // other than studying the content, so the shorter decoding is taken.

        int maxNameLength = 30;
        int i = 0;
        try {
            while ((buf[38 + i] != 0) && (i < maxNameLength))
                i++;
            make = new String(buf, 38, i, "ISO-8859-1");
            String make2 = new String(buf, 38, i, "UTF-8");
            if (make2.length() < make.length())   // Not necessarily correct, see above ...
                make = make2;
        } catch (UnsupportedEncodingException e) {
            make = "";
            e.printStackTrace();
        }
        hwTypeOk = true;

        setType(buf[83] == 0x20 ? ProtocolType.PVTwo : ProtocolType.PVOne);
    }

}
