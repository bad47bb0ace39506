// Stand-in for the host program's device driver API.
package c5277_interfaces.enums;

public enum EMeasureType {
	IS_ALARM(1), CNTR_PORT(2);

	private final int id;

	EMeasureType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
