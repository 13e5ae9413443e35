/*
 * Stand-in for the ftp4j library's FTPDataTransferListener (no registry serves ftp4j): the
 * callbacks of one transfer, as DataUploader implements them.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	public void started();

	public void transferred(int length);

	public void completed();

	public void aborted();

	public void failed();
}
