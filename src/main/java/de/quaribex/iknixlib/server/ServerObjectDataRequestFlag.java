package de.quaribex.iknixlib.server;

/**
 * SODRIdle and SODRResponse share code 0, so the code alone cannot tell them apart.
 */
public enum ServerObjectDataRequestFlag {
    SODRIdle(0),            // Ressource inaktiv
    SODRResponse(0),        // Response auf Daten Anforderung
    SODRDataRequest(1);   // Daten Update Anforderung


    private int code;

    ServerObjectDataRequestFlag(int c) {
        this.code = c;
    }
    public int getServerObjectDataRequestFlag() {
        return code;
    };
}
