/*
 * Parses a line-based KEY=value file into route tables and settings for the redirector. readFile
 * must run before the table getters, since the vectors are created there. Keys are found by
 * case-insensitive substring search. They are tested in a fixed order, so the specific keys are
 * claimed before the broad IAWS/ML route test. Each route line becomes a ConfigNode, marked up and
 * given a random alias, in either the IAWS vector or the ML vector. Other getters return parsed
 * values or the field defaults.
 */
package welredex.redirector;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

// reads the configuration file which loads all
// the URL's specified into an internal vector
// for the redirector to use.
public class ConfigFileReader {
	private static final String IAWS_NAME = "IAWS";

	public ConfigFileReader(String inFile, ServletLog log) {
		_inFile = inFile;
		_log = log;
	}

	private void logMsg(String msg) {
		_log.log(msg, 1);
	}

	/**
	 * Rejects non-positive numbers and multiples of 10000, so the alias is always between 1 and
	 * 9999, e.g. 123456789 gives "6789".
	 */
	public String generateAlias() {
		int number = _random.nextInt();
		while (number <= 0 || number % 10000 == 0)
			number = _random.nextInt();
		return Integer.toString(number % 10000);
	}

	public boolean readFile() {
		String name = "";
		String route_url = "";
		ConfigNode node = null;

		try (BufferedReader br = new BufferedReader(new FileReader(_inFile))) {
			// Fresh vectors on every call, so rereading the file replaces the previous routes
			// instead of appending.
			_iAWS_table = new Vector();
			_ML_table = new Vector();
			String s;

			while ((s = br.readLine()) != null) {
				// check for empty or commented out
				// lines and skip them:
				if (s == null || s == "" || s.equals("") || s.length() == 0)
					continue;
				else {
					char ch = s.charAt(0);
					if (ch  == '#') continue;
				}

				// skip lines that contain none of the known keys:
				if (s.toUpperCase().indexOf("IAWS") == -1
						&& s.toUpperCase().indexOf("ML") == -1
						&& s.toUpperCase().indexOf("REDIRECTOR_HOST") == -1
						&& s.toUpperCase().indexOf("REDIRECTOR_PORT") == -1
						&& s.toUpperCase().indexOf("ML_CLIENT_TIMEOUT") == -1
						&& s.toUpperCase().indexOf("LOG_LEVEL") == -1
						&& s.toUpperCase().indexOf("SLEEP") == -1)
					continue;

				StringTokenizer st;

				// get the sleep value for the http asynchronous
				// ping of REP and IAWS servers:
				if (s.toUpperCase().indexOf("SLEEP") != -1) {
					st = new StringTokenizer(s, "=");
					if (st.hasMoreTokens()) {
						// skip 'SLEEP="
						st.nextToken();
						// If nothing follows the '=', nextToken throws outside the inner try, and
						// the outer catch makes readFile return false with the remaining lines
						// unread.
						String sleepSec = st.nextToken().trim();
						try {
							_sleep = new Long(sleepSec).longValue();
							// The file gives seconds, stored as milliseconds: SLEEP=45 becomes
							// 45000.
							_sleep = _sleep * 1000; // sec. to ms
						} catch (Exception e) {
							logMsg("ConfigFileReader()"
									+ " bad SLEEP long format: " + sleepSec
									+ " " + e);
						}
					}
					continue;
				}
				
				// get the redirector host from the configuration file:
				if (s.toUpperCase().indexOf("REDIRECTOR_HOST") != -1) {
					st = new StringTokenizer(s, "=");
					if (st.hasMoreTokens()) {
						// skip 'REDIRECTOR_HOST="
						st.nextToken();
						_redirector_host = st.nextToken().trim();
					}
					continue;
				}
				// get the redirector port from the configuration file:
				if (s.toUpperCase().indexOf("REDIRECTOR_PORT") != -1) {
					st = new StringTokenizer(s, "=");
					if (st.hasMoreTokens()) {
						// skip 'REDIRECTOR_PORT="
						st.nextToken();
						String iRedirPort = st.nextToken().trim();
						try {
							_redirector_port = (new Integer(iRedirPort))
									.intValue();
						} catch (Exception e) {
							logMsg("ConfigFileReader()"
									+ " bad REDIRECTOR_PORT int format: "
									+ iRedirPort + " " + e);
						}
					}
					continue;
				}
				// get the timeout for the MobiLink client
				// that is connected to the redirector:
				if (s.toUpperCase().indexOf("ML_CLIENT_TIMEOUT") != -1) {
					st = new StringTokenizer(s, "=");
					if (st.hasMoreTokens()) {
						// skip 'ML_CLIENT_TIMEOUT="
						st.nextToken();
						String client_timeout = st.nextToken().trim();
						try {
							_ml_client_timeout = (new Integer(client_timeout))
									.intValue();
						} catch (Exception e) {
							logMsg("ConfigFileReader()"
									+ " bad ML_CLIENT_TIMEOUT int format: "
									+ client_timeout + " " + e);
						}
					}
					continue;
				}
				// get the IAWS and ML server routes:
				if (s.toUpperCase().indexOf("IAWS") != -1
						|| s.toUpperCase().indexOf("ML") != -1) {
					st = new StringTokenizer(s, "=");
					if (st.hasMoreTokens()) {
						name = st.nextToken().trim();
						// The value ends at the next '=', so anything after a second '=' is
						// dropped.
						route_url = st.nextToken().trim();
					}
					if (name != null && route_url != null) {
						// Only a name equal to IAWS, ignoring case, goes to the IAWS table; every
						// other name, e.g. "ML1=host:8080", goes to the ML table.
						if (name.toUpperCase() == "IAWS"
								|| name.toUpperCase().equals("IAWS")) {
							// add this to the iAWS_table:
							logMsg("ConfigFileReader: adding: " + route_url);
							node = new ConfigNode(name, route_url, true,
									generateAlias());
							_iAWS_table.add(node);
						} else {
							// add this node to the _ML_table:
							logMsg("ConfigFileReader: adding: " + route_url);
							_ML_table.add(new ConfigNode(name, route_url, true,
									generateAlias()));
						}
					} // end - if
					continue;
				} // end - if
				// get the levels of logging:
				if (s.toUpperCase().indexOf("LOG_LEVEL") != -1) {
					st = new StringTokenizer(s, "=");
					if (st.hasMoreTokens()) {
						// skip 'LOG_LEVEL="
						st.nextToken();
						String log_level = st.nextToken().trim();
						try {
							_logLevel = (new Integer(log_level)).intValue();
						} catch (Exception e) {
							logMsg("ConfigFileReader()"
									+ " bad LOG_LEVEL int format: "
									+ log_level + " " + e);
						}
					}
					continue;
				}
			} // end - while

			br.close();
		} // end - try
		catch (IOException ioe) {
			logMsg("ConfigFileReader()" + ".readFile:" + " IOError! " + ioe);
			// An I/O failure, including a missing file, returns false; tables built before the
			// failure keep their partial contents.
			return false;
		} catch (Exception e) {
			logMsg("ConfigFileReader().readFile: Error! " + e);
			return false;
		}

		return true;
	}

	// return the vector data structure containing
	// all the configurations parameters:
	public Vector getIAWSTable() {
		// Throws NullPointerException if readFile has not run, because the vector is still null.
		if (_iAWS_table.isEmpty())
			logMsg("IAWS list is EMPTY!!");
		return _iAWS_table;
	}

	public Vector getMLTable() {
		if (_ML_table.isEmpty())
			logMsg("_ML_table vector is EMPTY!!");
		return _ML_table;
	}

	/**
	 * Already in milliseconds: the default is 30000, and file values are multiplied by 1000.
	 */
	public long getThreadSleepMilliSec() {
		return _sleep;
	}

	public String getRedirectorHost() {
		return _redirector_host;
	}

	public int getRedirectorPort() {
		return _redirector_port;
	}

	public String getAdminUserid() {
		return _admin_userid;
	}

	public String getAdminPassword() {
		return _admin_password;
	}

	public int getMLClientTimeout() {
		return _ml_client_timeout;
	}

	public int getLogLevel() {
		return _logLevel;
	}

	String _inFile = "";
	ServletLog _log;
	Vector _iAWS_table;
	Vector _ML_table;
	long _sleep = 30000; // 30 seconds
	private Random _random = new Random();

	// Set the default host name as 'redirector_host'.
	String _redirector_host = "redirector_host";
	int _redirector_port = 80;	// default
	int _ml_client_timeout = 600;
	int _logLevel = 1; // default level is 1
	String _admin_userid = "";
	String _admin_password = "";
}
