/*
 * Sends messages to the servlet context of a GenericServlet, which setGenericServlet must supply
 * first. A message is written only when the level is nonzero and at least its resolution.
 */
package welredex.redirector;

import javax.servlet.GenericServlet;

public class ServletLog {
	public static void setGenericServlet(GenericServlet gs) {
		_gs = gs;
	}

	public synchronized static void log(String s, int logResolution) {
		// level 0 disables logging
		if ((_configLogLevel == 0) || (_configLogLevel < logResolution))
			return;

		// log it!
		_gs.getServletContext().log("*** " + s);
	}

	public static void setLogLevel(int level) {
		_configLogLevel = level;
	}

	static private int _configLogLevel = 1;
	static private GenericServlet _gs;
}
