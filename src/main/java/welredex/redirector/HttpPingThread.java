/*
 * Runs a background loop that waits a fixed interval, then retries every route node currently
 * marked down in the IAWS and ML vectors. A node is marked up once a URL connection to it
 * succeeds; this class never marks a node down. The vectors are shared by reference with their
 * creator, and the loop rereads their size on each pass.
 */
package welredex.redirector;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class HttpPingThread extends Thread {
  HttpPingThread(long sleepMilliSec, Vector ML_table, Vector IAWS_table,
      ServletLog log) {
    _sleep_millisec = sleepMilliSec;
    _iAWS_table = IAWS_table;
    _ML_table = ML_table;
    _log = log;
  }

  public void run() {

    try {
      while (true) {
        Thread.sleep(_sleep_millisec);
        httpPing(_iAWS_table);
        httpPing(_ML_table);
      }
    } catch (Exception e) {
      _log.log("HttpPingThread Error: " + e, 1);
    }
  }

  private void httpPing(Vector table) {
    ConfigNode node = null;
    URLConnection urlc = null;
    URL url = null;

    for (int i = 0; i < table.size(); i++) {
      try {
        node = (ConfigNode) table.elementAt(i);
        // If the server is down, then "ping" it
        if (!node.isServerUp()) {

          // successful connection, means it's UP!
          url = new URL(addHttpProtocol(node.getRouteURL()));
          urlc = url.openConnection();
          urlc.connect();
          ((HttpURLConnection) urlc).disconnect();
          // Only a completed connect reaches this point; any failure jumps to a catch and leaves
          // the node down until the next round.
          node.setServerUp(true);
          _log.log("HttpPingThread: server: " + node.getRouteURL()
              + " is UP, changing status to UP!", 1);
        }
      } catch (MalformedURLException MURLe) {
        _log.log("HttpPingThread: server: " + node.getRouteURL()
            + " MALFORMED URL!", 2);
      } catch (Exception e) {
        _log.log("HttpPingThread: server: " + node.getRouteURL()
            + " still DOWN!", 2);
      }
    }
  }

  public String addHttpProtocol(String s) {
    if (s.toUpperCase().matches("HTTPS?://.*"))
      return s;
    return "http://" + s;
  }

  public void setSleepMilliSec(int milliSec) {
    _sleep_millisec = milliSec;
  }

  long _sleep_millisec;
  Vector _ML_table;
  Vector _iAWS_table;
  ServletLog _log;
}
