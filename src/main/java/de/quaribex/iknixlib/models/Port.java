/*
 * Drives the connection lifecycle of one configured port. openConnection picks a connector from
 * portType and testFirst. The connector reports back through connectionBegin, connectionProgress,
 * connectionFailed, connectionSuccess and connectionLost, and each step is passed on to the
 * delegate. When the connector reaches CSDone, the port asks for the hardware type and only marks
 * the link successful once checkHardwareTypeID accepts the reply, with a 3.5 second timer
 * reporting a missing reply. Incoming buffers go through processMessage, which parses each packed
 * message in turn and fans value results out to registered PortListeners, and a failed first
 * attempt can retry once against the alternate address fields.
 */
package de.quaribex.iknixlib.models;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.connect.ConnectionState;
import de.quaribex.iknixlib.connect.Connector;
import de.quaribex.iknixlib.connect.ConnectorInterface;
import de.quaribex.iknixlib.connect.DemoConnector;
import de.quaribex.iknixlib.connect.TCPConnector;
import de.quaribex.iknixlib.server.DatapointValueIndication;
import de.quaribex.iknixlib.server.GetDatapointValueRequest;
import de.quaribex.iknixlib.server.GetDatapointValueResponse;
import de.quaribex.iknixlib.server.GetServerItemRequest;
import de.quaribex.iknixlib.server.GetServerItemResponse;
import de.quaribex.iknixlib.server.ProtocolType;
import de.quaribex.iknixlib.server.ServerItem;
import de.quaribex.iknixlib.server.ServerItemID;
import de.quaribex.iknixlib.server.ServerObject;
import de.quaribex.iknixlib.server.ServerObjectErrorCode;
import de.quaribex.iknixlib.server.ServerObjectServiceType;
import de.quaribex.iknixlib.server.SetDatapointValueResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The parcel carries only the configuration fields; connection state, connector, timers and
 * listeners start fresh on the receiving side.
 */
public class Port implements Parcelable, Serializable, ConnectorInterface {


	public boolean blindLogic;
	public boolean alarmLogic;
	public PortType portType;
	public int pid;
	public String name;
	public String make;
	public String ipAddress;
	public String number;
	public String ipAddressWW;
	public String numberWW;
	public String extURL;
	/**
	 * connecting is set by connectionBegin and cleared on success or failure; connected is set
	 * only by connectionSuccess, after the hardware check passes.
	 */
	public boolean connected;
	public boolean connecting;

	/**
	 * True while the next connector should use ipAddress and number; false switches it to
	 * ipAddressWW and numberWW. close resets it to true.
	 */
	private boolean testFirst;
    
	public ProtocolType protocolType;

	/**
	 * Created lazily by openConnection and dropped by close and connectionFailed, so the next open
	 * builds a new one from the current address fields.
	 */
	Connector connector;
	public String lastError;
	public String lastStatus;
	boolean isRequestValueQueueRunning;
    boolean busy;
    int seqCounter;
    int connectionId;
    /**
     * Set by connectionLost and cleared at the start of every openConnection.
     */
    boolean reconnect;
    ConnectionState portState;
    
    /**
     * mTimer is reused across attempts; mTimerTask is the pending hardware check timeout,
     * cancelled when a hardware type reply arrives.
     */
    Timer mTimer;
    TimerTask mTimerTask;
    
    Date lastSent;

    /**
     * Listeners are notified through clones of this vector, so a listener may change the list
     * during a notification without disturbing the loop in progress.
     */
    private Vector listeners;

 	@Override
	public int describeContents() {
   		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the read order in Port(Parcel); portType travels as the int from
		// PortType.getValue.
		out.writeInt(PortType.getValue(portType));
		out.writeInt(pid);
		out.writeString(name);
		out.writeString(ipAddress);
		out.writeString(number);
		out.writeString(ipAddressWW);
		out.writeString(numberWW);
		out.writeString(extURL);
		// Booleans go through writeValue, so they come back as Boolean objects that the reader
		// unboxes.
		out.writeValue(alarmLogic);
		out.writeValue(blindLogic);
	}

	private Port(Parcel in) {
		// a rebuilt port starts unconnected, with the state of a new one
		this();
		this.portType = PortType.getEnum(in.readInt());
		this.pid = in.readInt();
		this.name = in.readString();
		this.ipAddress = in.readString();
		this.number = in.readString();
		this.ipAddressWW = in.readString();
		this.numberWW = in.readString();
		this.extURL = in.readString();
		this.alarmLogic = (Boolean) in.readValue(boolean.class.getClassLoader());
		this.blindLogic = (Boolean) in.readValue(boolean.class.getClassLoader());
    	this.listeners = new Vector<PortListener>();
	}

	public static final Parcelable.Creator<Port> CREATOR = new Parcelable.Creator<Port>() {
		public Port createFromParcel(Parcel in) {
		    return new Port(in);
		}
		
		public Port[] newArray(int size) {
		    return new Port[size];
		}
	};

    public enum PortType {
    	PTKnxBaos770UDP, PTKnxBaos770TCP, PTDemoPort;
    	
    	/**
    	 * Unknown codes fall back to the UDP type, e.g. getEnum(7) gives PTKnxBaos770UDP, while 1
    	 * and 2 round-trip with getValue.
    	 */
    	public static PortType getEnum(int c) {
    		switch (c) {
    		case 1: return PTKnxBaos770TCP;
    		case 2: return PTDemoPort;
    		default: return PTKnxBaos770UDP;
    		}
    	}
    	
    	public static int getValue(PortType p) {
    		if (p == PTKnxBaos770TCP) return 1;
    		if (p == PTDemoPort) return 2;
    		return 0;	
    	}
    }
    
    private static final long serialVersionUID = -4711385058123889134L;

    /**
     * Defaults are the TCP port type, protocol PVOne, a closed state and a first attempt on the
     * local address.
     */
    public Port() {
    	this.blindLogic = true;
    	this.alarmLogic = true;
    	this.portType = PortType.PTKnxBaos770TCP;
    	this.pid = 0;
    	this.listeners = new Vector<PortListener>();
    	this.protocolType = ProtocolType.PVOne;
    	this.lastError = "";
    	this.lastStatus = ""; 
    	this.isRequestValueQueueRunning = false;
    	this.busy = true;
    	this.seqCounter = 0;
    	this.connectionId = 0;
    	this.reconnect = false;
    	this.delegate = null;
    	this.portState = ConnectionState.CSClosed;
    	this.testFirst = true;
    }
    
    public void setDelegate(OnPortChangedInterface del) {
    	this.delegate = del;
    }
    
    public OnPortChangedInterface getDelegate() {
    	return this.delegate;
    }

    /**
     * A listener already present is not added twice.
     */
    public void addListener(PortListener pl) {
    	if (!listeners.contains(pl)) listeners.addElement(pl);
    }
    
    /**
     * Builds a connector only when none exists, so after connectionLost the existing connector's
     * openConnection is called again. The PTKnxBaos770UDP type gets no connector here.
     */
    public boolean openConnection() {
    	this.reconnect = false;
    	
    	if (connector == null) {
    		if (portType == PortType.PTKnxBaos770TCP) {
    			connector = new TCPConnector(this, testFirst ? ipAddress : ipAddressWW, testFirst ? number : numberWW, pid); 
    		} else {
    			if (portType == PortType.PTDemoPort) {
    				connector = new DemoConnector(this, ipAddress, number, pid);
    			} else { 
    		    	connector = null;
    			}
    		}
    	}
    	// Listeners get the init event before the attempt starts, even when it is about to fail
    	// for lack of a connector.
    	PortInitializingEvent pie = new PortInitializingEvent(this, "init");

		for (Iterator i = ((Vector) listeners.clone()).iterator(); i.hasNext();) {
			PortListener target = (PortListener)i.next();
			target.PortNotification(pie);
		}

    	if (connector == null) {
    		// no connector serves this port type: it fails as a connection that cannot be opened
    		this.lastError = this.delegate.getString(R.string.err_connection_failed);
    		this.portState = ConnectionState.CSFailed;
    		delegate.portConnectionFailed(this);
    		return false;
    	}
    	// Returns what the connector reports for starting the attempt; the link's outcome comes
    	// through the connection callbacks below.
    	return connector.openConnection();
    }
    
    /**
     * Silently dropped when no connector exists; ordinary requests pass false, while
     * connectionProgress passes true for the hardware request.
     */
    public void addToSendQueue(ServerObject so) {
    	if (connector != null) {
    		connector.addToSendQueue(so, false);
    	}
    }
    
    /**
     * Cancelling the timer keeps a pending hardware timeout from firing after closing, and
     * resetting testFirst makes the next open start with the local address.
     */
    public void close() {
    	if (mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}
    	if (this.connector != null) this.connector.closeConnection();
    	this.connected = false;
    	this.connecting = false;
    	this.testFirst = true;
    	this.connector = null;
    }
    
    /**
     * Datapoint 0 is ignored; otherwise a request for exactly one datapoint is queued, and dropped
     * when no connector exists.
     */
    public void registerValueRequest(int datapoint) {
    	if (datapoint != 0) {
			GetDatapointValueRequest req = new GetDatapointValueRequest(this.protocolType);
			req.startDatapoint = datapoint;
			req.numberOfDatapoints = 1;
			
			if (connector != null) connector.addToSendQueue(req, false);
		}
    	
    }
    
    /**
     * Receives every connection callback and supplies localized strings; onInvalidHWTimer also
     * requires it to be an Activity.
     */
    OnPortChangedInterface delegate;
    
	/**
	 * Returns the int that the current ConnectionState maps itself to.
	 */
	public int getConnectionProgress() {
		return portState.getConnectionState();
	}
	
	public ConnectionState getConnectionState() {
		return this.portState;
	}
	
	// Cancels the pending hardware check timeout and tests the reported hardware ID against the supported devices
	public boolean checkHardwareTypeID(ServerItem serverItem) {
		// Valid only when at least six bytes are present, the first five match fixed values and
		// the sixth is one of the listed variants; null or shorter arrays fail.
		boolean valid = true;

		// Cancelling first means any reply, valid or not, keeps the timeout callback from firing.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		byte [] hwID = serverItem.getValues();
		
		if (hwID == null || hwID.length < 6) {
			valid = false;
		} else if ((hwID[0] & 0xFF) != 0 
				  || (hwID[1] & 0xFF) != 0
				  || (hwID[2] & 0xFF) != 0xC5 
				  ||  (hwID[3] & 0xFF) != 0x07
				 ||  (hwID[4] & 0xFF) != 0x01
				 || ((hwID[5] & 0xFF) != 0x04 && (hwID[5] & 0xFF) != 0x01 && (hwID[5] & 0xFF) != 0x02
				 	&& (hwID[5] & 0xFF) != 0x09 && (hwID[5] & 0xFF) != 0x0A && (hwID[5] & 0xFF) != 0x0B
				 	&& (hwID[5] & 0xFF) != 0x0C && (hwID[5] & 0xFF) != 0x11)) {
			
			valid = false;
		}

		return valid;
	}
	
    /**
     * Runs on the Timer's thread, so the delegate callback is posted to the UI thread, and the
     * cast requires the delegate to be an Activity. lastError already holds the text set in
     * connectionProgress.
     */
    private void onInvalidHWTimer() {    	
    	this.portState = ConnectionState.CSHWCheck;
    	final Port port = this;
    	Activity activity = (Activity) this.delegate;
    	activity.runOnUiThread(new Runnable() {
		     public void run() {
		         delegate.portInvalidHardwareType(port);
		     }
		});    	
    }
    
	/**
	 * Called from processMessage on the thread that delivers the buffer, unlike the timer path.
	 */
	private void invalidHWType() {
		this.portState = ConnectionState.CSHWCheck;
		delegate.portInvalidHardwareType(this);
	}

	private void callDelegateWithFailed() {
		delegate.portConnectionFailed(this);
	}
	
	/**
	 * CSHWCheck and CSFailed report lastError instead of a fixed text; states not listed, such as
	 * CSOK, yield an empty string.
	 */
	public String getLastStatus(ConnectionState connState) {
		String status = "";
		switch (connState) {
		case CSClosed:
				status = this.delegate.getString(R.string.msg_connection_closed);
				break;
		case CSStartUp:
				status = this.delegate.getString(R.string.msg_connection_start);
				break;
		case CSResolveAddress:
				status = this.delegate.getString(R.string.msg_connection_resolve);
				break;
		case CSOpenSocket: 
				status = this.delegate.getString(R.string.msg_connection_open);
				break;
		case CSSearchPort: 
				status = this.delegate.getString(R.string.msg_connection_search);
				break;
		case CSHandshake:
			status = this.delegate.getString(R.string.msg_handshake);
			break;
		case CSConnect:
			status = this.delegate.getString(R.string.msg_connect);
			break;
		case CSDone:
			status = this.delegate.getString(R.string.msg_done);
			break;
		case CSHWCheck:
			status = this.lastError;
			break;
		case CSFailed: 
			status = this.lastError;
			break;
		case CSRetry:
			status = this.delegate.getString(R.string.lbl_connecting);
			break;
		}
		return status;
	}

	/**
	 * Scheduled 3500 ms after the hardware request and fires only if checkHardwareTypeID has not
	 * cancelled it by then.
	 */
	class HardwareCheckFailed extends TimerTask {  
		
		Port caller;
		
		HardwareCheckFailed (Port caller) {
			this.caller = caller;
		}
		
        @Override
        public void run() {
        	this.caller.onInvalidHWTimer();
        }
	}

	/**
	 * Recursion step for buffers holding several messages: only an offset strictly inside the
	 * buffer continues. For example, offset 12 in a 20-byte buffer passes the last 8 bytes on,
	 * while 0 or the full length stops.
	 */
	private void processRemaining(byte [] buf, int offset) {
		if (offset > 0 && offset < buf.length) {
			processMessage(Arrays.copyOfRange(buf, offset, buf.length));
		}
	}

    /**
     * Only buffers of at least two bytes that begin with 0xf0 are parsed; the second byte selects
     * the service type, and anything else is ignored.
     */
    public void processMessage(byte [] buf) {
    	if (buf == null || buf.length == 0) {
    		return;
    	}
    	if (buf.length > 1 && (buf[0] & 0xFF) == 0xf0) {
 			ServerObjectServiceType aSOS = ServerObjectServiceType.getEnum(buf[1] & 0xFF);
 			switch (aSOS) {
 				case SOSTGetServerItemResponse:
 				{
					GetServerItemResponse gsi_resp = new GetServerItemResponse(buf, this.protocolType);
					if (gsi_resp.errorCode == ServerObjectErrorCode.SOECNoError) {
						// The loop is bounded by both the declared count and the parsed list and
						// stops at the first hardware type item. An error response is ignored
						// here, leaving the timeout to report it.
						for (int i = 0; i < gsi_resp.numberOfDatapoints && i < gsi_resp.serverItems.size(); i++) {
							ServerItem itm = gsi_resp.serverItems.get(i);
							if (itm.itemID == ServerItemID.SIIDHardwareType.getServerItemID()) {
								System.out.printf("check HW: %d\n", itm.itemID);
								if (!checkHardwareTypeID(itm)) {
									this.lastError = this.delegate.getString(R.string.err_invalid_hardware_type);
									invalidHWType();
								} else {
									this.connectionSuccess();
								}
								break;
							}
						}
					}
 				}
				break;
 			case SOSTGetDataPointValueResponse: 
 				{
		 			GetDatapointValueResponse gdpvr_resp = new GetDatapointValueResponse(buf, this.protocolType);
					if (gdpvr_resp.errorCode == ServerObjectErrorCode.SOECNoError) {
			 			PortValueEvent ev = new PortValueEvent(this, gdpvr_resp, "getvalueresponse");
			 			for (Iterator i = ((Vector) listeners.clone()).iterator(); i.hasNext();) {
			 				PortListener target = (PortListener)i.next();
			 				target.PortNotification(ev);
			 			}
	
					} else {
						// The error text ends with the start datapoint, e.g. start datapoint 12
						// appends a space and (12).
						String sDP = "" + gdpvr_resp.startDatapoint;
						String msg = gdpvr_resp.ServerObjectErrorString(gdpvr_resp.errorCode).concat(" (").concat(sDP).concat(")");
						this.delegate.portCommunicationError(msg);
					}
				 	// Parses any message packed after this one, whether or not this response
				 	// carried an error.
				 	processRemaining(buf, gdpvr_resp.messageLen);
 				}
				break;
 			case SOSTSetDataPointValueResponse: 
 				{
		 			SetDatapointValueResponse setResp = new SetDatapointValueResponse(buf, this.protocolType);
					if (setResp.errorCode == ServerObjectErrorCode.SOECNoError) {
			 			PortValueEvent ev = new PortValueEvent(this, setResp, "setvalueresponse");
			 			for (Iterator i = ((Vector) listeners.clone()).iterator(); i.hasNext();) {
			 				PortListener target = (PortListener)i.next();
			 				target.PortNotification(ev);
			 			}
	
					} else {
						String msg = setResp.ServerObjectErrorString(setResp.errorCode);
						this.delegate.portCommunicationError(msg);
					}
				 	processRemaining(buf, setResp.messageLen);
 				}
				
				break;
 			case SOSTDataPointValueIndication:
 				{
 			 		DatapointValueIndication dpvi = new DatapointValueIndication(buf, this.protocolType);
		 			// Indications always reach listeners, since they get no error code check.
		 			PortValueEvent ev = new PortValueEvent(this, dpvi, "indication");
		 			for (Iterator i = ((Vector) listeners.clone()).iterator(); i.hasNext();) {
		 			    PortListener target = (PortListener)i.next();
		 			    target.PortNotification(ev);
		 			}

				 	// The test uses messageLen alone, so under PVTwo an offset past the end just
				 	// stops in processRemaining. For example, messageLen 12 in a 30-byte buffer
				 	// resumes at 22.
				 	if (dpvi.messageLen < buf.length) {
				 		// protocol version two messages carry 10 extra bytes before the next message
				 		int headerLen = 0;
				 		if (this.protocolType == ProtocolType.PVTwo) headerLen = 10;
				 		processRemaining(buf, dpvi.messageLen + headerLen);
				 	}
 				}
				break;
 			default: 
 				System.out.printf("%s: undefinded message", name);
			}
    	}
	}
    
	public void connectionBegin() {
		this.connecting = true;
		delegate.portConnectionBegin(this);
	}
	
	/**
	 * Adopts the negotiated protocol version before building the hardware type request, so the
	 * request is encoded for that version.
	 */
	public void connectionProgress() {
		this.lastStatus = getLastStatus(connector.getConnectionState());
		this.portState = connector.getConnectionState();
		if (portState == ConnectionState.CSDone) {
			this.protocolType = connector.getProtocolVersion();
 			System.out.printf("REQUEST HARDWARE ID    %s\n", mTimer == null);
 			GetServerItemRequest req = new GetServerItemRequest(protocolType);
			req.startDatapoint = ServerItemID.SIIDHardwareType.getServerItemID();
			req.numberOfDatapoints = 1;
			// Preset so that, if the timeout fires, getLastStatus(CSHWCheck) shows the hardware
			// check failure.
			this.lastError = this.delegate.getString(R.string.err_hardwarecheck_failed);
			if (mTimer == null) {
    			mTimer = new Timer();
	        }
			// A new task is made each time because a cancelled TimerTask cannot be scheduled
			// again; the Timer itself is reused.
			mTimerTask = new HardwareCheckFailed(this);
			mTimer.schedule(mTimerTask, 3500);
			connector.addToSendQueue(req, true);
		}
		delegate.portConnectionProgress(this);
	}
	
	/**
	 * Reads the connector's error before dropping it, so openConnection can build a fresh
	 * connector for the retry.
	 */
	public void connectionFailed() {
		this.connecting = false;
		this.lastError = connector.getLastError();
		this.connector = null;
		this.lastStatus = this.getLastStatus(ConnectionState.CSFailed);

		// A retry only happens while testFirst is true, so each open gets at most one fallback
		// attempt. With extURL set, the alternate address is fetched first; otherwise an existing
		// ipAddressWW is used directly.
		if (testFirst && this.extURL != null) {

			try {
				// The lookup URL is built from extURL and kept in a field so the thread below can
				// read it.
				url = new URL(new String("http://").concat(this.extURL).concat(".portlookup.example/urlbaos.txt"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		    // fetch "address:port" of the external access and retry with it
		    new Thread(new Runnable() {
		        public void run() {
		        	try {
		        		String text = "";
	        			URLConnection con = url.openConnection();
	        			con.setConnectTimeout(5000); //set the timeout to 5 seconds
	        			con.setReadTimeout(30000); //set the timeout to 30 seconds
	        			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        			try {
		        			for (String str; (str = in.readLine()) != null;) {
		        			   text = text.concat(str);
		        			}
		        			// Expects text of the form host:port, e.g. a:1234 sets ipAddressWW to
		        			// a and numberWW to 1234. With fewer than two parts the previous
		        			// alternate values stay.
		        			String[] sItems = text.split(":");
		        			if (sItems.length >= 2) {
		        				ipAddressWW = sItems[0];
		        				numberWW = sItems[1];
		        			}
		        			// Only a non-empty address triggers the retry. testFirst is cleared
		        			// first, so openConnection uses the alternate fields and a second
		        			// failure reports instead of retrying.
		        			if (!ipAddressWW.equals("")) {
		        				testFirst = false;
		        				openConnection();
		        			}
	        			} finally {
	        				in.close();
	        			}	        			
		         } catch (SocketTimeoutException e) {
		        		portState = ConnectionState.CSFailed;
		                callDelegateWithFailed(); 
		         } catch (IOException ex) {
		        		portState = ConnectionState.CSFailed;
		                callDelegateWithFailed(); 
		         } catch (Throwable t) {
		        	 t.printStackTrace();
		        	 portState = ConnectionState.CSFailed;
		        	 callDelegateWithFailed();
		         }
                }
		    }).start();
		
		} else {
			if (testFirst && this.ipAddressWW != null) {
				testFirst = false;
				openConnection();
			} else {
				this.portState = ConnectionState.CSFailed;
				delegate.portConnectionFailed(this);
			}
		}
	}
	
	/**
	 * Reached only through a passing hardware check in processMessage.
	 */
	public void connectionSuccess() {
		this.connecting = false;
		this.connected = true;
		this.portState = ConnectionState.CSOK;
		System.out.println("Port: connectionSuccess");
		delegate.portConnectionSuccess(this);
	}
	
	/**
	 * Keeps the connector object, so the next openConnection reuses it rather than building one
	 * from fresh addresses.
	 */
	public void connectionLost() {
		this.connector.closeConnection();
		this.connected = false;
		this.reconnect = true;
		delegate.portConnectionLost(this);
	}
	
	/**
	 * Shared with the lookup thread started by connectionFailed.
	 */
	URL url;
}
