/*
 * Stand-in for the ftp4j library's FTPClient (no registry serves ftp4j): only the members that
 * DataUploader calls, handing the work on to Apache commons-net's FTPClient.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

	/**
	 * Sends NOOPs on the control connection while a transfer has been idle this many ms.
	 */
	public void setAutoNoopTimeout(long autoNoopTimeout) {
		client.setControlKeepAliveTimeout(Duration.ofMillis(autoNoopTimeout));
	}

	public String[] connect(String host, int port) throws IOException {
		client.connect(host, port);
		check("connect");
		return client.getReplyStrings();
	}

	public void login(String username, String password) throws IOException {
		if (!client.login(username, password))
			throw new IOException("login refused: " + client.getReplyString());
	}

	public void changeDirectory(String path) throws IOException {
		if (!client.changeWorkingDirectory(path))
			throw new IOException("no directory " + path + ": " + client.getReplyString());
	}

	/**
	 * Stores the file under its own name in the current directory, in binary mode.
	 */
	public void upload(File file, FTPDataTransferListener listener) throws IOException {
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		try (InputStream in = new FileInputStream(file)) {
			if (listener != null)
				listener.started();
			boolean done;
			try {
				done = client.storeFile(file.getName(), in);
			} catch (IOException e) {
				if (listener != null)
					listener.failed();
				throw e;
			}
			if (!done) {
				if (listener != null)
					listener.failed();
				throw new IOException("upload refused: " + client.getReplyString());
			}
			if (listener != null) {
				listener.transferred((int) file.length());
				listener.completed();
			}
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/**
	 * With sendQuitCommand the server is told QUIT before the connection closes.
	 */
	public void disconnect(boolean sendQuitCommand) throws IOException {
		try {
			if (sendQuitCommand)
				client.logout();
		} finally {
			client.disconnect();
		}
	}

	private void check(String what) throws IOException {
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			throw new IOException(what + " refused: " + client.getReplyString());
		}
	}
}
