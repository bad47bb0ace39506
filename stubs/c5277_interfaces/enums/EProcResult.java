// Stand-in for the host program's device driver API.
package c5277_interfaces.enums;

public enum EProcResult {
	OK, FAULT, UNSUPPORTED, TIMEOUT, BAD_CONNECTION, SENSELESS
}
