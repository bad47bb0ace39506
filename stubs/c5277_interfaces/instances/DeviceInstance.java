// Stand-in for the host program's device driver API.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class DeviceInstance extends Instance {
	private final LogHandler logHandler;
	protected String version;
	protected HashMap<Integer, String> params;

	public DeviceInstance(LogHandler log, DeviceStorage vs, long timeDelta) {
		this.logHandler = log;
	}

	protected void log(ELogType type, Object message) {
		logHandler.log(type, String.valueOf(message));
	}

	public abstract EProcResult init(Instance parentGateway, Interface iface, HashMap<Integer, String> params);

	public abstract EProcResult info(DeviceInfo info, boolean uidAddressing);

	public abstract EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events);

	public abstract EProcResult exec(ECommandType command, int channelNum, byte[] param);
}
