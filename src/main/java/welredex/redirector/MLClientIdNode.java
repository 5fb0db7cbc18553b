/*
 * The ML server (host:port) remembered for one ml-client-id, with the time in seconds at which it
 * was last given.
 */
package welredex.redirector;

public class MLClientIdNode {
	public MLClientIdNode(String addressPort, long inTime) {
		_addressPort = addressPort;
		_inTime = inTime;
	}

	public String getAddressPort() {
		return _addressPort;
	}

	public long getInTime() {
		return _inTime;
	}

	String _addressPort;
	long _inTime;
}
