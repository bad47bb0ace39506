// Stand-in for the host program's device driver API.
package c5277_interfaces.enums;

public enum EParamType {
	HTTP_URLS(1);

	private final int id;

	EParamType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
