// Stand-in for the host program's device driver API.
package c5277_interfaces;

public class DeviceInfo {
}
