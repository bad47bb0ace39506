// Stand-in for the host program's device driver API.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler {
	void log(ELogType type, String message);
}
