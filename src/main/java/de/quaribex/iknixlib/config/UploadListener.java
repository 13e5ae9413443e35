/*
 * Callbacks reporting an upload's start, completion, error message and uploaded file.
 */
package de.quaribex.iknixlib.config;

public interface UploadListener {
    public void didUploadFile(String s);
    public void loadError(String s);
    public void loadBegin();
    public void loadComplete();
}
