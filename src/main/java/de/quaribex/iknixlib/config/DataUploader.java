/*
 * Uploads a file from the app's cache directory to an FTP server on port 21 and reports start,
 * completion or failure to an UploadListener. uploadFile runs on the caller's thread: it connects,
 * logs in, changes to the named directory when one is given, uploads through MyTransferListener
 * and disconnects. A failed connect reports an error and returns; any later exception reports the
 * same error and disconnects if the client is still connected.
 */
package de.quaribex.iknixlib.config;

import android.app.Activity;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;

public	class DataUploader {

    String fileName = "";
    UploadListener listener = null;
    Activity activity = null;

	public DataUploader(Activity act, UploadListener l) {
        super();
		listener = l;
		activity = act;
	}

	public void uploadFile(String fileName, String ip, String where) {
        File file = new File(activity.getCacheDir(), fileName);
        // Kept so the completion callback can report which file was uploaded.
        this.fileName = fileName;

		FTPClient client = new FTPClient();
		try {
            client.setAutoNoopTimeout(5000);
            try {
                client.connect(ip,21);
            } catch (Exception e) {
                didFailed("Could not connect.");
				return;
			}
			client.login("pi", "YOUR_FTP_PASSWORD");
            if(!"".equals(where)){
                client.changeDirectory(where);
            }
            client.upload(file, new MyTransferListener());
            client.disconnect(true);
		} catch (Exception e) {
			e.printStackTrace();
            didFailed("Could not connect.");
            try {
                if(client.isConnected()) {
                    client.disconnect(true);
                }
            } catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	public class MyTransferListener implements FTPDataTransferListener {

		public void started() {
			didStart();
		}

		public void transferred(int length) {
		}

		public void completed() {
			didFinish();
		}

		public void aborted() {
            DataUploader.this.didFailed(" transfer aborted , please try again...");
		}

		public void failed() {
			DataUploader.this.didFailed(" failed ...");
		}

	}

    private void didStart() {
        listener.loadBegin();
    }

    private void didFinish() {
        listener.didUploadFile(fileName);
    }

    private void didFailed(String error) {
        listener.loadError(error);
    }
}
