/*
 * Reads a device's parameter memory over TCP and builds a Profile with zones and actors from it.
 * The connector calls back into connectionProgress, which asks for the hardware type and arms a
 * 3.5 s timeout. processMessage checks the type, then fetches the serial number and the passwords.
 * After the caller picks a password slot with loadProfile, requests run in a fixed chain: version,
 * optional URL schemes, zones, per-zone functions, heating, scenes, weather. ParameterParser
 * reports each decoded block back through the didFinishWith callbacks. The batch for zid 18 ends
 * the load: zones are merged and pruned, URL entries are applied, and then either an upload starts
 * or the delegate gets loadComplete.
 */
package de.quaribex.iknixlib.config;

import android.app.Fragment;
import android.widget.Toast;

import de.quaribex.iknixlib.R;
import de.quaribex.iknixlib.connect.ConnectionState;
import de.quaribex.iknixlib.connect.ConnectorInterface;
import de.quaribex.iknixlib.connect.TCPConnector;
import de.quaribex.iknixlib.models.Actor;
import de.quaribex.iknixlib.models.AlarmActor;
import de.quaribex.iknixlib.models.AuxActor;
import de.quaribex.iknixlib.models.BlindActor;
import de.quaribex.iknixlib.models.ControlActor;
import de.quaribex.iknixlib.models.HeatActor;
import de.quaribex.iknixlib.models.LightActor;
import de.quaribex.iknixlib.models.Port;
import de.quaribex.iknixlib.models.Profile;
import de.quaribex.iknixlib.models.SceneActor;
import de.quaribex.iknixlib.models.TimeDateActor;
import de.quaribex.iknixlib.models.WeatherActor;
import de.quaribex.iknixlib.models.Zone;
import de.quaribex.iknixlib.server.GetParameterByteRequest;
import de.quaribex.iknixlib.server.GetParameterByteResponse;
import de.quaribex.iknixlib.server.GetServerItemRequest;
import de.quaribex.iknixlib.server.GetServerItemResponse;
import de.quaribex.iknixlib.server.ProtocolType;
import de.quaribex.iknixlib.server.ServerItem;
import de.quaribex.iknixlib.server.ServerItemID;
import de.quaribex.iknixlib.server.ServerObject;
import de.quaribex.iknixlib.server.ServerObjectErrorCode;
import de.quaribex.iknixlib.server.ServerObjectParameter;
import de.quaribex.iknixlib.server.ServerObjectServiceType;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as connector callback, parser callback and upload listener at once, so every stage reports
 * back into this one object. The delegate must also implement LocalLoaderInterface, because every
 * report to it is a cast.
 */
public class ParameterLoader implements ConnectorInterface, ParameterParserInterface, UploadListener
{

	/**
	 * Must be set through setDelegate before any response arrives, since most callbacks
	 * dereference it.
	 */
	Fragment delegate;
	/**
	 * The single profile being filled; the first port in its port list is the one every method
	 * reads and writes.
	 */
	Profile current;
	String ipAddress, raspberry;
	Timer timer;
	boolean success = false;
	String lastError =  "";
	String name;
	/**
	 * Counts URL-scheme chunks reported so far; readZones starts when it reaches the ten chunks
	 * that loadURLSchemes requests.
	 */
	int urlCounter;
	/**
	 * Password slot chosen in loadProfile; it is handed to every parser call.
	 */
	int selectedUser;
	ArrayList<String> urlSchemes;
	TCPConnector connector;
	/**
	 * True once this loader closed the connection itself, so connectionClosed stays silent instead
	 * of reporting an error.
	 */
	boolean selfClosed;
	/**
	 * Pending hardware-check timeout; it is cancelled by the first hardware-type or parameter-byte
	 * response.
	 */
	TimerTask mTimerTask;
	DataUploader uploader;

	/**
	 * Builds an empty profile with no connector and no name; the name falls back to a resource
	 * string in setDelegate.
	 */
	public ParameterLoader()
	{

		// The local name comes from the delegate's resources once setDelegate is called.
		name = null;

		current = new Profile();
		selectedUser = 0;
		urlSchemes = new ArrayList<>();
		selfClosed = false;
		uploader = null;
	}

	/**
	 * Prepares a profile with exactly one port and a connector for it; the port's pid starts at 0
	 * and is replaced by the serial-derived pid once it is read.
	 */
	public ParameterLoader(String aIPAdress, String serverName, String port)
	{
		name = serverName;
		ipAddress = aIPAdress;

		current = new Profile();
		Port aPort = new Port();
		aPort.pid = 0;
		aPort.name = name;
		// A null port string falls back to "12004".
		aPort.number = port != null ? port : "12004";
		aPort.portType = Port.PortType.getEnum(1);
		aPort.ipAddress = aIPAdress;

		current.project.name = name;
		current.name = aIPAdress;
		current.description = name;
		current.key = "";

		selectedUser = 0;
		current.ports.add(aPort);

		// The connector is created here but only opened by openForPasswords.
		connector = new TCPConnector(this, ipAddress, aPort.number, aPort.pid);
		selectedUser = 0;
		urlSchemes = new ArrayList<>();
		urlCounter = 0;

		selfClosed = false;
		uploader = null;
	}
	//------------------------------------------------------------------------------------------------------------
	public void setDelegate(Fragment del)
	{
		// Keeps a name given to the constructor; only a null name is replaced.
		delegate = del;
		if (name == null)
			name = delegate.getResources().getString(R.string.lbl_local_name);
	}
	//------------------------------------------------------------------------------------------------------------
	public Fragment getDelegate()
	{
		return delegate;
	}
	//------------------------------------------------------------------------------------------------------------
	public void openForPasswords()
	{
		// Opening starts the callback chain: connectionBegin, then connectionProgress once the
		// state is CSDone.
		connector.openConnection();
	}
	//------------------------------------------------------------------------------------------------------------
	public void closeConnection()
	{
		// Set before closing so that the connectionClosed callback doesn't report an error for a
		// deliberate close.
		selfClosed = true;
		connector.closeConnection();
		((LocalLoaderInterface) delegate).loadEnd();
	}
	//------------------------------------------------------------------------------------------------------------
	public void loadPasswords()
	{
		// Reads 96 bytes starting at 16099; that range ends at 16195, where the URL-scheme area
		// read by loadURLSchemes begins.
		GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = 16099;
		req.numberOfDatapoints = 96;
		connector.addToSendQueue(req, false);
	}
	//------------------------------------------------------------------------------------------------------------
	public void loadDBVersion()
	{
		// Two bytes starting at 511; the parser's answer arrives in didFinishWithVersion and
		// decides the next step.
		GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = 511;
		req.numberOfDatapoints = 2;
		connector.addToSendQueue(req, false);
	}
	//------------------------------------------------------------------------------------------------------------
	public void loadURLSchemes()
	{
		// Queues ten consecutive 300-byte reads: 16195, 16495, and so on up to the one starting at
		// 18895, so the last byte read is 19194.
		int reqLength = 300;
		int startByte = 16195;

		for ( int i = 0; i < 10; i++ )
		{
			GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
			req.startDatapoint = startByte;
			req.numberOfDatapoints = reqLength;
			connector.addToSendQueue(req, false);
			startByte += reqLength;
		}
	}
	//------------------------------------------------------------------------------------------------------------
	public void loadProfile(int serverID)
	{
		// Offsets the serial-derived pid by the slot and labels the profile with a one-based slot
		// number; for example, name "host" with serverID 1 becomes "host / 2".
		selectedUser = serverID;
		current.pid += serverID;
		current.description = current.description + "\n" + delegate.getResources().getString(R.string.lbl_password) + " " + (serverID + 1);
		current.name = current.name + " / " + (serverID + 1) ;

		loadDBVersion();
	}
	//------------------------------------------------------------------------------------------------------------
	private void readZones()
	{
		// Reads the zone table from 1 to 450; the result comes back through didFinishWithZones.
		GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = 1;
		req.numberOfDatapoints = 450;
		connector.addToSendQueue(req, false);
	}
	//------------------------------------------------------------------------------------------------------------
	private void readFunctionsForZone(int aZid)
	{
		int reqLength = 256;
		// Each zone owns 512 bytes, read as two 256-byte halves; zid 0 reads from 513 and 769, and
		// zid 2 reads from 1537 and 1793.
		int startByte = (aZid * 512) + 513;
		GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = startByte;
		req.numberOfDatapoints = reqLength;
		connector.addToSendQueue(req, false);

		req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = startByte + reqLength;
		req.numberOfDatapoints = reqLength;
		connector.addToSendQueue(req, false);
	}
	//------------------------------------------------------------------------------------------------------------
	private void readHeating()
	{
		// Two 288-byte blocks back to back, 9729 and 10017; the second ends at 10304, just before
		// the scene area.
		int reqLength = 288;
		int startByte = 9729;
		GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = startByte;
		req.numberOfDatapoints = reqLength;
		connector.addToSendQueue(req, false);

		req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = 10017;
		req.numberOfDatapoints = reqLength;
		connector.addToSendQueue(req, false);
	}
	//------------------------------------------------------------------------------------------------------------
	private void readScenes()
	{
		// Twelve 480-byte reads from 10305 to 16064, right up to where readWeatherAndDate starts.
		int reqLength = 480;
		int startByte = 10305;

		for ( int i = 0; i < 12; i++ )
		{
			GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
			req.startDatapoint = startByte;
			req.numberOfDatapoints = reqLength;
			connector.addToSendQueue(req, false);
			startByte += reqLength;
		}
	}
	//------------------------------------------------------------------------------------------------------------
	void readWeatherAndDate()
	{
		// Queued last in the chain; its result is the zid 18 actor batch that ends the load.
		GetParameterByteRequest req = new GetParameterByteRequest(ProtocolType.PVTwo);
		req.startDatapoint = 16065;
		req.numberOfDatapoints = 34;
		connector.addToSendQueue(req, false);
	}
	//------------------------------------------------------------------------------------------------------------
	public void addToSendQueue(ServerObject so)
	{
		// Lets other code push arbitrary requests through the same connector queue.
		connector.addToSendQueue(so, false);
	}
	//------------------------------------------------------------------------------------------------------------
	@Override
	public void processMessage(byte[] buffer)
	{
		// Only frames whose first byte is 0xF0 are decoded; the second byte selects the service
		// type.
		if ((buffer[0] & 0xFF) == 0xF0) // ProtocolType == 0xF0
		{
			ServerObjectServiceType aSOS = ServerObjectServiceType.getEnum(buffer[1] & 0xFF);
			switch ( aSOS )
			{
			case SOSTGetServerItemResponse:
			{
				// Handles the two server-item replies in order: first the hardware type, then the
				// serial number requested after a successful type check.
				GetServerItemResponse gsi_resp = new GetServerItemResponse(buffer, ProtocolType.PVTwo);
				if (gsi_resp.errorCode == ServerObjectErrorCode.SOECNoError)
				{
					for ( int i = 0; i < gsi_resp.numberOfDatapoints; i++ )
					{
						ServerItem itm = gsi_resp.serverItems.get(i);
						// A failed check records the hardware-type error and closes at once,
						// instead of waiting for the timer.
						if (itm.itemID == ServerItemID.SIIDHardwareType.getServerItemID() )
						{
							System.out.printf("check HW Parameter: %d\n", itm.itemID);
							if (!checkHardwareTypeID(itm))
							{
									lastError = delegate.getString(R.string.err_invalid_hardware_type);
									invalidHWType();
							}
							// The break stops scanning the rest of the items once the hardware
							// item has been handled.
							break;
						}
						else if (itm.itemID == ServerItemID.SIIDSerialNumber.getServerItemID() )
						{
							// The serial-derived pid is copied to the port as well, because
							// ParameterParser is built with the port's pid.
							current.pid = getSerialNumber(itm);
							current.ports.get(0).pid = current.pid;
							connectionSuccess();
							loadPasswords();
							break;
						}
					}
				}
			}	break;
			case SOSTGetDataPointValueResponse:
				break;
			case SOSTGetParameterByteResponse:
			{
				// cancel hardwarecheck
				if (mTimerTask != null)
				{
					// Any parameter-byte reply also proves the device answers, so a still-pending
					// hardware timeout is cancelled.
					mTimerTask.cancel();
					mTimerTask = null;
				}
				// now process response
				GetParameterByteResponse pb_resp = new GetParameterByteResponse(buffer, ProtocolType.PVTwo);
				if (pb_resp.errorCode == ServerObjectErrorCode.SOECNoError)
				{
					for ( int i = 0; i < pb_resp.serverObjectParameters.size(); i++ )
					{
						ServerObjectParameter itm = pb_resp.serverObjectParameters.get(i);
						// A fresh parser is built for each parameter block; it reports through the
						// didFinishWith callbacks on this object.
						ParameterParser parser = new ParameterParser(this, current.ports.get(0).pid);
						parser.delegate = this;
						parser.parse(itm, selectedUser);
					}
				}
				else
				{
					// Errors are reported with the start datapoint in parentheses, for example
					// "message (9729)", so the failing block can be identified.
					String sDP = "" + pb_resp.startDatapoint;
					String msg = pb_resp.ServerObjectErrorString(pb_resp.errorCode).concat(" (").concat(sDP).concat(")");
					((LocalLoaderInterface) delegate).loadError(msg);
				}
			}	break;
			case SOSTDataPointValueIndication:
				break;
			case SOSTSetDataPointValueResponse:
				break;
			default:
				// Unknown service types are only logged with two raw bytes of the frame; nothing
				// is reported to the delegate.
				System.out.printf("%s: undefinded message %d %d",name,buffer[3],buffer[11]);
			}
		} else if (buffer[0] == 0xF1) { // ProtocolType == 0xF1
		}
	}
	private void loadSerial()
	{
		// Requests a single server item, the serial number; its reply is handled in processMessage
		// and leads on to loadPasswords.
		GetServerItemRequest req = new GetServerItemRequest(ProtocolType.PVTwo);
		req.startDatapoint = ServerItemID.SIIDSerialNumber.getServerItemID();
		req.numberOfDatapoints = 1;
		connector.addToSendQueue(req, false);
	}
	//------------------------------------------------------------------------------------------------------------
	public boolean checkHardwareTypeID(ServerItem serverItem)
	{
		// Returns true only for a matching hardware ID, and in that case it has already queued the
		// serial request as a side effect.
		boolean retVal = false;

		// cancel hardwarecheck
		if (mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
		// now start hardwarecheck
		byte[] hwID = serverItem.getValues();

		// The first five value bytes must match exactly, and the sixth must be one of the three
		// accepted cases below; any other value returns false without further requests.
		if (((hwID[0] & 0xff) == 0x00) && ((hwID[1] & 0xff) == 0x00) && ((hwID[2] & 0xff) == 0xC5) && ((hwID[3] & 0xff) == 0x07) && ((hwID[4] & 0xff) == 0x01))
		{
			switch ( hwID[5] & 0xff )
			{
			case 0x0B:
				loadSerial();
				retVal = true;
				break;
			case 0x0C:
				loadSerial();
				retVal = true;
				break;
			case 0x11:
				loadSerial();
				retVal = true;
				break;
			default:
				retVal = false;
			}
		}
		return retVal;
	}
	//------------------------------------------------------------------------------------------------------------
	private int getSerialNumber(ServerItem itm)
	{
		// Builds an int big-endian from value bytes 2 to 5 and multiplies it by 10; for example,
		// 00 00 01 02 gives 258, so the result is 2580. If byte 2 is 0x80 or higher the int is
		// negative, and large products wrap.
		int retVal = itm.value[5] & 0xff;
		retVal += (itm.value[4] & 0xff) << 8;
		retVal += (itm.value[3] & 0xff) << 16;
		retVal += (itm.value[2] & 0xff) << 24;

		return retVal * 10;
	}
	//------------------------------------------------------------------------------------------------------------
	private void mergeZones()
	{
		// Folds zones with equal names into the first one of that name, moving all seven actor
		// lists across.
		if (current.zones.size() > 1)
		{
			for ( int i = 0; i < current.zones.size(); i++ )
			{
				boolean hasFound = false;
				Zone lz = current.zones.get(i);
				Zone z = null;
				// Only the first later match is taken on each pass; the i-- below repeats the same
				// index so further duplicates are caught. For names A, B, A, A, the first pass
				// leaves A, B, A and the repeat leaves A, B.
				for ( int j = (i + 1); j < current.zones.size(); j++ )
				{
					z = current.zones.get(j);
					if (lz.name.equals(z.name))
					{
						hasFound = true;
						break;
					}
				}
				if (hasFound)
				{
					lz.aux.addAll(z.aux);
					lz.lights.addAll(z.lights);
					lz.blinds.addAll(z.blinds);
					lz.scenes.addAll(z.scenes);
					lz.heats.addAll(z.heats);
					lz.secAlarm.addAll(z.secAlarm);
					lz.controls.addAll(z.controls);
					// zoneCount is kept as a string, so it is parsed, decremented and stored back
					// for each removal.
					current.zones.remove(z);
					current.zoneCount = String.valueOf(Integer.parseInt(current.zoneCount) - 1);
					// Compensates for the loop's i++ so the same zone is checked again against the
					// shortened list.
					i--;
				}
			}
		}
	}
	//------------------------------------------------------------------------------------------------------------
	private void deactivateZones()
	{
		// Removes zones left with no actors after merging; the weather and time lists don't count,
		// because they are added to every zone.
		for ( int i = 0; i < current.zones.size(); i++ )
		{
			Zone z = current.zones.get(i);
			// All seven lists must be empty; i-- below keeps the next zone from being skipped
			// after the list shifts.
			if (z.aux.isEmpty() && z.lights.isEmpty() && z.controls.isEmpty() && z.blinds.isEmpty() && z.scenes.isEmpty() && z.heats.isEmpty() && z.secAlarm.isEmpty())
			{
				current.zones.remove(z);
				current.zoneCount = String.valueOf(Integer.parseInt(current.zoneCount) - 1);
				i--;
			}
		}
	}
// ############################################################### Interface Block #####
	public void didFinishWithPasswords(ArrayList<String> passwds)
	{
		((LocalLoaderInterface) delegate).loadComplete(passwds);
	}
	//-------------------------------------------------------------------------------------------------------
	public void didFinishWithVersion(String version)
	{
		// Only version "20" reads the URL-scheme area; any other version goes straight to the
		// zones, and urlSchemes stays empty.
		if (version.equals("20"))
		{
			loadURLSchemes();
		}
		else
		{
			readZones();
		}
	}
	//-------------------------------------------------------------------------------------------------------
	public void didFinishWithUrlSchemes(ArrayList<String> schemes)
	{
		// Each chunk of the ten from loadURLSchemes arrives separately, and the entries are
		// accumulated in arrival order.
		this.urlCounter += 1;
		urlSchemes.addAll(schemes);

		// The zone read waits for the tenth chunk; if fewer arrive, the chain stops here.
		if (urlCounter == 10)
		{
			readZones();
		}
	}
	//-------------------------------------------------------------------------------------------------------
	public void didFinishWithZones(ArrayList<Zone> zones)
	{
		// An empty result leaves the zone counts alone, but heating, scenes and weather are still
		// requested.
		if (zones.size() != 0)
		{
			current.zones.addAll(zones);
			current.portCount = "1";
			current.zoneCount = String.valueOf(zones.size());
		}
		// Two function reads are queued per zone, in zone order, before the fixed-area reads, so
		// the zid 18 batch from readWeatherAndDate arrives last.
		for ( Zone z : current.zones )
		{
			readFunctionsForZone(z.zid);
		}
		readHeating();
		readScenes();
		readWeatherAndDate();
	}
	//-------------------------------------------------------------------------------------------------------
	public void didFinishWithActors(ArrayList<Actor> actors, int zidNr)
	{
		if (actors.size() != 0)
		{
			// Batch 18 holds weather and time actors; each one is added to every zone, and this
			// batch finishes the load.
			if (zidNr == 18)
			{
				for ( Actor a : actors )
				{
					if (a instanceof WeatherActor)
					{
						current.weatherCount = String.valueOf(Integer.parseInt(current.weatherCount) + 1);
						for ( Zone z : current.zones )
							z.weathers.add((WeatherActor) a);
					}
					else
					{
						current.hasForecast = true;
						for ( Zone z : current.zones )
							z.timeDate.add((TimeDateActor) a);
					}
				}
				// Merge runs before pruning, so a zone that has actors only through a duplicate
				// survives.
				mergeZones();
				deactivateZones();
				// Marked as self-closed first so the close callback doesn't report an error; the
				// URL entries are then applied to the port.
				selfClosed = true;
				connector.closeConnection();
				parseUrlForAlternativeIP();
				parseUrlForExternURL();
				parseUrlForOpenhab();
			}
			else
			{
				// The zone is found by zid; the actors below are sorted into its lists by runtime
				// type, and each count on the profile is incremented.
				Zone z = null;
				for ( Zone zz : current.zones )
				{
					if (zz.zid == zidNr)
					{
						z = zz;
						break;
					}
				}
				// sort actors to zone parts
				for ( Actor a : actors )
				{
					if (a instanceof LightActor)
					{
						if (z.lights.size() > 0)
						{
							LightActor la = z.lights.get(z.lights.size() - 1);
							// A same-named light with only dpGreen set takes the switch and dimm
							// fields of the new actor, so the two records become one light and
							// lightCount isn't increased.
							if (la.name.equals(a.name) && (la.dpGreen > 0) && (la.dpDimm == 0) && (la.dpSwitch == 0))
							{
								la.slider = ((LightActor) a).slider;
								la.dpSwitch = ((LightActor) a).dpSwitch;
								la.dpSwitchRet = ((LightActor) a).dpSwitchRet;
								la.dpDimm = ((LightActor) a).dpDimm;
								la.dpDimmRet = ((LightActor) a).dpDimmRet;
								la.controlType = ((LightActor) a).controlType;
							}
							else
							{
								z.lights.add((LightActor) a);
								current.lightCount = String.valueOf(Integer.parseInt(current.lightCount) + 1);
							}
						}
						else
						{
							z.lights.add((LightActor) a);
							current.lightCount = String.valueOf(Integer.parseInt(current.lightCount) + 1);
						}
					}
					else if (a instanceof BlindActor)
					{
						z.blinds.add((BlindActor) a);
						current.blindCount = String.valueOf(Integer.parseInt(current.blindCount) + 1);
					}
					else if (a instanceof HeatActor)
					{
						z.heats.add((HeatActor) a);
						current.heatCount = String.valueOf(Integer.parseInt(current.heatCount) + 1);
					}
					else if (a instanceof SceneActor)
					{
						z.scenes.add((SceneActor) a);
						current.sceneCount = String.valueOf(Integer.parseInt(current.sceneCount) + 1);
					}
					else if (a instanceof AlarmActor)
					{
						z.secAlarm.add((AlarmActor) a);
						current.alarmCount = String.valueOf(Integer.parseInt(current.alarmCount) + 1);
					}
					else if (a instanceof AuxActor)
					{
						z.aux.add((AuxActor) a);
						current.auxCount = String.valueOf(Integer.parseInt(current.auxCount) + 1);
					}
					else if (a instanceof ControlActor)
					{
						z.controls.add((ControlActor) a);
						current.controlCount = String.valueOf(Integer.parseInt(current.controlCount) + 1);
					}
				}
			}
		}
		else
		{
			// An empty zid 18 batch still has to finish the load; empty batches for other zones
			// are ignored.
			if (zidNr == 18)
			{
				mergeZones();
				deactivateZones();
				selfClosed = true;
				connector.closeConnection();
				parseUrlForAlternativeIP();
				parseUrlForExternURL();
				parseUrlForOpenhab();
			}
		}
	}
	//------------------------------------------------------------------------------------------------------------
	class HardwareCheckFailed extends TimerTask
	{
		/**
		 * Holds the loader so that the timer thread can call invalidHWType when no reply arrives
		 * in time.
		 */
		ParameterLoader caller;

		HardwareCheckFailed(ParameterLoader del)
		{
			caller = del;
		}
		@Override
		public void run()
		{
			// Runs on the Timer's background thread, not the UI thread.
			caller.invalidHWType();
		}
	}
	private void invalidHWType()
	{
		// Reports whatever lastError holds: the hardware-check message set at scheduling time, or
		// the invalid-type message.
		selfClosed = true;
		connector.closeConnection();
		((LocalLoaderInterface) delegate).loadError(lastError);
	}
	//------------------------------------------------------------------------------------------------------------
	private void parseUrlForAlternativeIP()
	{
		for ( String s : urlSchemes )
		{
			// Entries are split on '#': field 1 is the tag and field 2 the value, and field 0 is
			// ignored. For example, "x#ALTIP#host#5000" sets the alternative address "host" and
			// the port "5000".
			String sItems[] = s.split("#");
			if (sItems.length >= 3)
			{
				if (sItems[1].equalsIgnoreCase("ALTIP"))
				{
					Port p = current.ports.get(0);
					p.ipAddressWW = sItems[2];
					// Without a fourth field the alternative port defaults to "12004"; if several
					// ALTIP entries exist, the last one wins.
					p.numberWW = sItems.length > 3 ? sItems[3] : "12004";
				}
			}
		}
	}
	//------------------------------------------------------------------------------------------------------------
	private void parseUrlForExternURL()
	{
		for ( String s : urlSchemes )
		{
			String sItems[] = s.split("#");
			if (sItems.length >= 3)
			{
				if (sItems[1].equalsIgnoreCase("EXTIP"))
				{
					Port p = current.ports.get(0);
					p.extURL = sItems[2];
				}
			}
		}
	}
	//------------------------------------------------------------------------------------------------------------
	private void parseUrlForOpenhab()
	{
		// Builds two lists for UploadFileCreator; index 0 of the first starts as the device
		// address and index 1 is the host from the matching entry.
		ArrayList<String> sonos = new ArrayList<>();
		ArrayList<String> radio = new ArrayList<>();
		boolean hasOpenhab = false;

		// Replaced in place by a later ALTIP entry, so the alternative address takes precedence.
		sonos.add(ipAddress);

		for ( String s : urlSchemes )
		{
			String[] sItems = s.split("#");
			if (sItems.length >= 3)
			{
				if (sItems[1].equalsIgnoreCase("SONOS"))
				{
					raspberry = sItems[2];
					hasOpenhab = true;
					sonos.add(sItems[2]);
					// Each extra field must contain RINCON and be exactly 24 characters; any other
					// field is replaced by the fixed RINCON string so the positions stay aligned.
					for ( int i = 3; i < sItems.length; i++ )
					{
						// accept only RINCON IDs of 24 characters
						if (sItems[i].contains("RINCON") && (sItems[i].length() == 24))
							sonos.add(sItems[i]);
						else
							sonos.add("RINCON_000XXXXXXXXX01400");
					}
				}
				else if (sItems[1].equalsIgnoreCase("RADIO"))
				{
					for ( int i = 2; i < sItems.length; i++ )
						radio.add(sItems[i]);
				}
				else if (sItems[1].equalsIgnoreCase("ALTIP"))
				{
					// Uses set rather than add, so the first list keeps its position layout.
					sonos.set(0, sItems[2]);
				}
			}
		}
		// create openhab database local & on raspberry if possible
		if (hasOpenhab)
		{
			// Pads to seven entries and the second list to five, so that the files always get a
			// fixed number of slots.
			while (sonos.size() < 7)
			{
				sonos.add("RINCON_000XXXXXXXXX01400");
			}
			while (radio.size() < 5)
			{
				radio.add("");
			}
			// The upload result returns asynchronously through didUploadFile or loadError, which
			// then finish the load.
			uploader = new DataUploader(delegate.getActivity(), this);
			UploadFileCreator fileCreator = new UploadFileCreator(delegate.getActivity());
			fileCreator.writeRulesFile(sonos,radio);
			// The upload starts only when writeConfigFile returns true.
			boolean willUpload = fileCreator.writeConfigFile(sonos);
			if (willUpload)
				uploader.uploadFile("openhab.cfg", raspberry,"");
		}
		else
			((LocalLoaderInterface) delegate).loadComplete(current);
	}
	public void makeToast(final int messID)
	{
		delegate.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(delegate.getActivity(), delegate.getActivity().getResources().getText(messID), Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public void didUploadFile(String name)
	{
		System.out.printf("Upload control Ladevorgang beendet %s\n",name);
		// Uploads run in sequence: the config file first, then the rules file into "rules/", and
		// after that the success path.
		if (name.equals("openhab.cfg"))
			uploader.uploadFile("5zones.rules", raspberry,"rules/");
		else
		{
			makeToast(R.string.msg_configuration_success);
			((LocalLoaderInterface) delegate).loadComplete(current);
			((LocalLoaderInterface) delegate).loadComplete(true);
		}
	}

	@Override
	public void loadBegin()
	{
		System.out.println("Upload control Ladevorgang beginnt");
	}

	@Override
	public void loadError(String status)
	{
		System.out.printf("Upload control ERROR ; %s\n", status);
		// A failed upload still hands the profile to the delegate; only the toast shows the
		// failure.
		makeToast(R.string.msg_configuration_failure);
		((LocalLoaderInterface) delegate).loadComplete(current);
		((LocalLoaderInterface) delegate).loadComplete(true);
	}

	@Override
	public void loadComplete()
	{
		System.out.println("Upload control Ladevorgang beendet");
	}
	// ############################################################### CONNECTION #####
	@Override
	public void connectionBegin()
	{
		((LocalLoaderInterface) delegate).loadBegin();
	}
	@Override
	public void connectionProgress()
	{
		// check hardware
		if (connector.getConnectionState() == ConnectionState.CSDone)
		{
			System.out.println("PL REQUEST HARDWARE ID");
			GetServerItemRequest req = new GetServerItemRequest(ProtocolType.PVTwo);
			req.startDatapoint = ServerItemID.SIIDHardwareType.getServerItemID();
			req.numberOfDatapoints = 1;
			connector.addToSendQueue(req, true);
			// Set before the timer is armed so a timeout reports the hardware-check message; the
			// Timer is created once and reused.
			lastError = delegate.getString(R.string.err_hardwarecheck_failed);
			if (timer == null)
				timer = new Timer();
			mTimerTask = new HardwareCheckFailed(this);
			// If no hardware reply cancels it within 3500 ms, the task closes the connection and
			// reports an error.
			timer.schedule(mTimerTask, 3500);
		}
	}
	//------------------------------------------------------------------------------------------------------------
	@Override
	public void connectionFailed()
	{
		// Reports the connector's own error text directly; selfClosed isn't consulted here.
		lastError  = connector.getLastError();
		((LocalLoaderInterface) delegate).loadError(lastError);
	}
	//------------------------------------------------------------------------------------------------------------
	@Override
	public void connectionSuccess()
	{
		System.out.println("Port: connectionSuccess");
	}
	//------------------------------------------------------------------------------------------------------------
	@Override
	public void connectionLost()
	{
		// Sets the connection-failed message, then goes through connectionClosed so a
		// self-initiated close stays silent.
		connector.closeConnection();
		lastError = delegate.getString(R.string.err_connection_failed);
		connectionClosed();
	}
	//------------------------------------------------------------------------------------------------------------
	public void connectionClosed()
	{
		// Only closes this loader didn't start are reported, using the last recorded error.
		if (!selfClosed)
		{
			((LocalLoaderInterface) delegate).loadError(lastError);
		}
	}

}
