/*
 * One route line of the config file: its name, its route URL (host:port), a random machine alias
 * and whether the server is up. The up flag is read and set from request threads and the ping
 * thread.
 */
package welredex.redirector;

public class ConfigNode {
	public ConfigNode(String name, String routeURL, boolean serverUp, String alias) {
		_name = name;
		_routeURL = routeURL;
		_serverUp = serverUp;
		_alias = alias;
	}

	public String getRouteURL() {
		return _routeURL;
	}

	public String getAlias() {
		return _alias;
	}

	public boolean isServerUp() {
		return _serverUp;
	}

	public void setServerUp(boolean serverUp) {
		_serverUp = serverUp;
	}

	String _name;
	String _routeURL;
	String _alias;
	volatile boolean _serverUp;
}
