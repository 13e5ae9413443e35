/*
 * Callbacks KnixDetector invokes on its delegate Fragment, which must implement this interface;
 * each receives the detector, and the find callback also gets the Port.
 */
package de.quaribex.iknixlib.config;

import de.quaribex.iknixlib.models.Port;

public interface OnKnixDetectorInterface {
    public void knixDetectorDidStart(KnixDetector knixDetector);

    public void knixDetectorDidTimeout(KnixDetector knixDetector);

    public void knixDetectorDidFindKnix(KnixDetector knixDetector, Port knixDev);

    public void knixDetectorDidEnd(KnixDetector knixDetector);

    public void knixDetectorDidFail(KnixDetector knixDetector);
}
