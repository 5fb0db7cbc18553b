/*
 * The open socket to the chosen server and that server's machine alias, as connectToServer hands
 * them to service.
 */
package welredex.redirector;

import java.net.Socket;

public class ConnInfo {
	Socket socket;
	String alias;
}
