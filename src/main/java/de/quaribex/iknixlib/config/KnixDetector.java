/*
 * Runs a UDP discovery round for devices and reports each find to a delegate Fragment, which must
 * implement OnKnixDetectorInterface or the casts throw ClassCastException. startDetection opens a
 * socket, starts a cListener on it in a new thread and arms a 5 second Timer. processSearchMessage
 * filters each reply, restarts that timer for every accepted device, and either dispatches the
 * Port or queues it while the delegate is marked busy. When the timer fires, timeout stops the
 * listener and closes the socket. setIsDelegateBusy(false) drains the queue one Port per call and
 * reports a held-back timeout once the queue is empty. startDetection, timeout, stopDetection,
 * processSearchMessage and setIsDelegateBusy are synchronized because the timer calls timeout on
 * its own thread.
 */
package de.quaribex.iknixlib.config;

import android.app.Fragment;

import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.server.ProtocolType;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class KnixDetector {
	DatagramSocket sock		= null;
	Fragment	delegate;
    /**
     * Devices to ignore, matched by IP address only. Entries persist across detection runs, since
     * startDetection does not clear them.
     */
    ArrayList<Port> 	exclude;
	ArrayList<Port> 	detectedQueue;	// to delegate
	boolean			isDelegateBusy;
	/**
	 * Set when the timer fires, so setIsDelegateBusy can deliver a timeout that was held back
	 * while the delegate was busy.
	 */
	boolean			didTimeout;
	cListener 		listenerThread;
	TimerTask 		mTimerTask;
	Timer 			timeoutTimer;
	boolean			stop;


	public KnixDetector(Fragment del) {
		delegate = del;
		exclude = new ArrayList<>();
		detectedQueue = new ArrayList<>();
		isDelegateBusy = false;
		didTimeout = false;
	}

	public synchronized void startDetection() {

		try {
			// The no-argument socket binds to any free local port. If that fails, the delegate
			// gets knixDetectorDidFail and no timer is armed.
			sock = new DatagramSocket();  // create new socket
		} catch (IOException e) {
			((OnKnixDetectorInterface)delegate).knixDetectorDidFail(this);
            System.out.printf("create Socket failed \n ");
			return;
		}
		try {
			// A listener failure is only logged; the start callback and the timeout still follow.
			initListener();
		} catch (IOException e) {
			System.out.printf("initListener failed");
			e.printStackTrace();
		}

		// tell the delegate that we started
	    ((OnKnixDetectorInterface)delegate).knixDetectorDidStart(this);

        // clear search queue and the timeout of an earlier detection
		detectedQueue.clear();
		didTimeout = false;


		// Start the timeout timer
		if( timeoutTimer == null )
			timeoutTimer = new Timer();

		this.mTimerTask = new SocketTimeoutTimer(this);
		this.timeoutTimer.schedule(this.mTimerTask, 5000); // 5s timeout

	}

    public void initListener() throws IOException {
        if( listenerThread != null) {        // stop old listener
            listenerThread.stop();
            listenerThread = null;
        }

        listenerThread = new cListener(sock, this);
        Thread t = new Thread(listenerThread);
        t.start();
    }

    // **********************************
    // timeout. Stop underlying thread in anycase, call delegate receiver only when its not busy
    // **********************************
    public synchronized void timeout() {
        didTimeout = true;
        if( this.mTimerTask != null ) {
            this.mTimerTask.cancel();
            this.mTimerTask = null;
        }

        if( listenerThread != null) {
            listenerThread.stop();
            listenerThread = null;
        }

        // Closing the socket ends this round; a new startDetection opens a fresh one.
        sock.close();

        // delegate should not be busy... but anycase
        if (!isDelegateBusy)
            ((OnKnixDetectorInterface)delegate).knixDetectorDidTimeout(this);
    }

	// **********************************
	// stop and clean
	// **********************************
	public synchronized void stopDetection()
	{
		if( this.mTimerTask != null ) {
			this.mTimerTask.cancel();
			this.mTimerTask = null;
		}

		// Ports still queued for a busy delegate are dropped, not delivered.
		detectedQueue.clear();

		if( listenerThread != null) {
			listenerThread.stop();
			listenerThread = null;
		}
		this.sock.close();

		((OnKnixDetectorInterface)(delegate)).knixDetectorDidEnd(this);

	}

	synchronized void processSearchMessage(String make, String ipAddress, ProtocolType protVersion) {

        Port port = new Port();

        port.ipAddress = ipAddress;
		port.make = make;
        port.protocolType = protVersion;
        port.number = null;


        System.out.printf("found %s\n", make);

        // A make such as "Name#0" has a second #-separated field other than "1", so its address
        // goes on the exclude list. "Name#1", or a make with no #, goes on to the next check.
        String[] entries = make.split("#");
        if( entries.length > 1 && entries[1].equals("1")  == false )    // Dump device
        {
            addExclude(port);
        }
        else
            if( port != null && port.protocolType == ProtocolType.PVTwo) { // 2.knix
                if( !checkExclude(port) ) {

                    // restart the timeout timer
                    if (this.mTimerTask != null) {
                        // Each accepted device pushes the timeout back by a full 5 seconds from
                        // now.
                        this.mTimerTask.cancel();
                        this.mTimerTask = null;
                    }
                    if (this.timeoutTimer == null)
                        this.timeoutTimer = new Timer();

                    this.mTimerTask = new SocketTimeoutTimer(this);
                    this.timeoutTimer.schedule(this.mTimerTask, 5000); // 5s timeout


                    if (!isDelegateBusy) {
                        dispatchDidFindEventWithKnix(port);
                    } else {
                        detectedQueue.add(port);
                    }
                }
            }
	}

	void dispatchDidFindEventWithKnix(Port port) {
		((OnKnixDetectorInterface)delegate).knixDetectorDidFindKnix(this,port);
	}

	void didEndWithError() {
		((OnKnixDetectorInterface)delegate).knixDetectorDidFail(this);
	}


	public String getLocalIpAddress() {
		try {
			ArrayList<NetworkInterface> nilist = Collections.list(NetworkInterface
					.getNetworkInterfaces());

			for (NetworkInterface ni : nilist) {
				ArrayList<InetAddress> ialist = Collections.list(ni
						.getInetAddresses());

				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress()
							&& address instanceof Inet4Address) {
						// Returns the first non-loopback IPv4 address in the order the interfaces
						// are enumerated, or null if there is none or the lookup fails.
						return address.getHostAddress();
					}
				}
			}

		} catch (SocketException ex) {
			return null;
		}

		return null;
	}

	// **********************************
	// exclude list
	// **********************************
    public void addExclude(Port port) {exclude.add(port); }

    private boolean checkExclude(Port port) {
        for (Port entry : exclude) {
            if (entry.ipAddress.equals(port.ipAddress))
                return true;
        }
        return false;
    }

	// **********************************
	// delegate busy
	// **********************************
	public synchronized void setIsDelegateBusy(boolean busy) {
        isDelegateBusy = busy;

		if (isDelegateBusy == false)
        {
            if (detectedQueue.size() > 0) {
                // Queued ports leave in arrival order, one per call. The exclude check is repeated
                // because addExclude is public and may have listed the address after it was
                // queued.
                Port rec = detectedQueue.get(0);
                if (checkExclude(rec) == false)
                    dispatchDidFindEventWithKnix(rec);
                detectedQueue.remove(0);
            }

            else if( didTimeout)
                ((OnKnixDetectorInterface)delegate).knixDetectorDidTimeout(this);
        }
	}

    /**
     * run executes on the Timer's thread and calls the enclosing detector's timeout.
     */
    class SocketTimeoutTimer extends TimerTask {
        KnixDetector caller;

        SocketTimeoutTimer(KnixDetector del) {caller = del; }

        @Override
        public void run() {
            timeout();
        }

    }


}
