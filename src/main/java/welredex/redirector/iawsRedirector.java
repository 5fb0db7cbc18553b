package welredex.redirector;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves every concurrent request, so per-request data lives in locals and arrays
 * passed between methods, and only the tables, cursors and client map are shared.
 */
public class iawsRedirector extends HttpServlet
{
    ServletLog _log;

    /**
     * Order matters here: readConfigFile must fill the tables and the sleep value before the ping
     * thread is built from them, and a missing or unreadable config file throws ServletException,
     * which aborts initialization.
     */
    public void init(ServletConfig config)
        throws ServletException
    {
        super.init(config);
        // Registers the servlet with ServletLog before the first log call below, so the static
        // logger has a servlet to write through.
        ServletLog.setGenericServlet(this);
        ServletLog.log("Servlet init....", 1);
        ServletLog.log("ConfigFile: " + config.getInitParameter("ConfigFile"), 2);
        readConfigFile(config.getInitParameter("ConfigFile"));
        // The ping thread is handed the same two table Vector references that getRoundRobinServer,
        // lookupAlias and markServerDown read, along with the sleep interval; destroy interrupts
        // it.
        _pingThread = new HttpPingThread(_sleep, _ML_table, _iAWS_table, _log);
        _pingThread.start();
        _client_list = new Hashtable();
    }

    /**
     * Loads every setting from one config file through ConfigFileReader and throws
     * ServletException when the name is null or readFile reports failure, so the servlet never
     * runs with empty tables.
     */
    private void readConfigFile(String filename)
        throws ServletException
    {
        if(filename == null)
        {
            throw new ServletException("ConfigFile parameter MUST be provided for the Redirector servlet. E.g. ConfigFile=D:\\redirector.config");
        } else
        {
            ConfigFileReader config = new ConfigFileReader(filename, _log);
            if(!config.readFile())
                throw new ServletException("Redirector Error: Failed to read config file: " + filename);
            _iAWS_table = config.getIAWSTable();
            _ML_table = config.getMLTable();
            _sleep = config.getThreadSleepMilliSec();
            _redirector_host = config.getRedirectorHost();
            _redirector_port = config.getRedirectorPort();
            _ml_client_timeout = config.getMLClientTimeout();
            ServletLog.setLogLevel(config.getLogLevel());
            // Both round-robin cursors start at the first table entry each time the config is
            // loaded.
            CURR_iAWS_SERVER_NUM = 0;
            CURR_ML_SERVER_NUM = 0;
            // Each maximum is fixed at the table size read here. For example, with three iaws
            // entries the cursor cycles through indexes 0, 1 and 2, and checkMaxAttempt gives up
            // after three failed attempts.
            MAX_iAWS_SERVER_NUM = _iAWS_table.size();
            MAX_ML_SERVER_NUM = _ML_table.size();
            return;
        }
    }

    /**
     * The comparison is case-sensitive; a true result makes copyRequestHeadersSocket add
     * "iAWS-Redirector-HTTPS: on" to the forwarded request.
     */
    public boolean isHttpsOn(HttpServletRequest request)
    {
        String scheme = request.getScheme();
        if(scheme.equals("https"))
            return true;
        else
            return false;
    }

    /**
     * Writes each init parameter name and value at log level 2, in the order the container
     * enumerates them.
     */
    private void printInitParam(ServletConfig config)
    {
        ServletLog.log("Reading init params....", 2);
        String value = null;
        String name = null;
        for(Enumeration e = config.getInitParameterNames(); e.hasMoreElements();)
        {
            name = (String)e.nextElement();
            value = config.getInitParameter(name);
            ServletLog.log("    initParam:" + name + ": " + value, 2);
        }

    }

    /**
     * Dumps every request header, cookie and path part at log level 2; service calls it first on
     * each request. getCookies can return null, which the loop condition guards.
     */
    private void printDebugHeaders(HttpServletRequest request)
    {
        Cookie cook[];
        ServletLog.log("Client request headers as is: ", 2);
        String name = null;
        String value = null;
        for(Enumeration e = request.getHeaderNames(); e.hasMoreElements();)
        {
            name = (String)e.nextElement();
            value = request.getHeader(name);
            ServletLog.log("    " + name + ": " + value, 2);
        }

        cook = request.getCookies();
        for(int i = 0; cook != null && i < cook.length; i++)
            ServletLog.log(" Cookie: " + cook[i].getName() + "=" + cook[i].getValue(), 2);

        ServletLog.log(" RequestURI: " + request.getRequestURI(), 2);
        ServletLog.log(" QueryString: " + request.getQueryString(), 2);
        ServletLog.log(" RequestedSessionId: " + request.getRequestedSessionId(), 2);
        ServletLog.log(" getContextPath: " + request.getContextPath(), 2);
        ServletLog.log(" getPathInfo: " + request.getPathInfo(), 2);
        ServletLog.log(" getServletPath: " + request.getServletPath(), 2);
    }

    /**
     * Reads the destination from the raw URI: the first two segments form the context path, the
     * third must be "iaws" or "ml", and every later segment is joined into the destination path.
     * For example, "/a/b/iaws/x/y" gives {"/x/y", "iaws", "/a/b/iaws"}.
     */
    private String[] getDestURI(String uri)
    {
        String destPath = "";
        String contextPath = "/";
        String servletPath = "";
        String serverIdentifier = "";
        String destInfo[] = {
            "", "", ""
        };
        // The tokenizer skips empty segments, so repeated slashes do not count toward MIN_TOK, and
        // a URI with fewer than three segments returns null.
        StringTokenizer st = new StringTokenizer(uri, "/");
        if(st.countTokens() < MIN_TOK)
            return null;
        int start_count = 1;
        while(st.hasMoreTokens())
            if(start_count < 3)
            {
                contextPath = contextPath + st.nextToken() + "/";
                start_count++;
            } else
            if(start_count == 3)
            {
                String token = st.nextToken();
                if(token.equals("iaws") || token.equals("ml") || token == "iaws" || token == "ml")
                {
                    serverIdentifier = token;
                    servletPath = contextPath + token;
                } else
                {
                    return null;
                }
                start_count++;
            } else
            {
                // Each later segment regains its leading slash, so a URI with exactly three
                // segments yields an empty destination path.
                destPath = destPath + "/" + st.nextToken();
            }

        destInfo[0] = destPath;
        destInfo[1] = serverIdentifier;
        destInfo[2] = servletPath;
        return destInfo;
    }

    /**
     * Reads the destination from getPathInfo instead of the URI. The first segment must be "iaws"
     * or "ml", the rest up to '?' is the path, and anything from '@' on is dropped. For example,
     * with context "/ctx", servlet path "/r" and path info "/iaws/app/p@m1", it returns {"/app/p",
     * "iaws", "/ctx/r/iaws"}.
     */
    private String[] pathInfo_noServlet(HttpServletRequest request)
    {
        String destPath = "";
        String servletPath = "";
        String serverIdentifier = "";
        String destInfo[] = {
            "", "", ""
        };
        String path_info = "";
        String context_path = "";
        try
        {
            context_path = request.getContextPath();
            context_path = context_path + request.getServletPath();
            path_info = request.getPathInfo();
            // A null path info makes the tokenizer constructor throw, and the catch below turns
            // that into a null result.
            StringTokenizer st = new StringTokenizer(path_info, "/");
            if(!st.hasMoreTokens())
                return null;
            serverIdentifier = st.nextToken();
            if(serverIdentifier.equals("iaws") || serverIdentifier.equals("ml"))
            {
                servletPath = context_path + "/" + serverIdentifier;
            } else
            {
                return null;
            }
            // Switching the delimiter to "?" returns the whole remaining text, including its
            // leading slash.
            if(st.hasMoreTokens())
                destPath = st.nextToken("?");
            // strip the machine alias appended after '@'
            StringTokenizer st2 = new StringTokenizer(destPath, "@");
            if(st2.hasMoreTokens())
                destPath = st2.nextToken();
        }
        catch(Exception e)
        {
            ServletLog.log("pathInfo() Error: " + e, 1);
            return null;
        }
        destInfo[0] = destPath;
        destInfo[1] = serverIdentifier;
        destInfo[2] = servletPath;
        return destInfo;
    }

    /**
     * Used by service to split the request into {destination path, server identifier, servlet
     * path}. The identifier ("iaws", "ml" or "admin") is taken from any segment of context path
     * plus servlet path, or else from the first path-info segment, which is then moved from the
     * path into the returned servlet path. Returns null when neither place holds one, when path
     * info is null or empty, or on any exception.
     */
    private String[] pathInfo(HttpServletRequest request)
    {
        String serverIdentifier = "";
        String destInfo[] = {
            "", "", ""
        };
        String path_info = "";
        String context_path = "";
        boolean foundServerIdentifier = false;
        try
        {
            context_path = request.getContextPath();
            context_path = context_path + request.getServletPath();
            path_info = request.getPathInfo();
            // Everything from the first '@' on is cut off, so "/iaws/app/p@m1" becomes
            // "/iaws/app/p" before the identifier search.
            StringTokenizer st = new StringTokenizer(path_info, "@");
            if(!st.hasMoreTokens())
                return null;
            path_info = st.nextToken();
            // the server identifier is either part of the servlet path or the first path info segment
            StringTokenizer st2 = new StringTokenizer(context_path, "/");
            // The first matching segment wins. If none matches, serverIdentifier holds the last
            // segment, but the flag stays false, so that value is replaced or rejected below.
            while(st2.hasMoreTokens()) 
            {
                serverIdentifier = st2.nextToken();
                if(serverIdentifier.equals("iaws") || serverIdentifier.equals("ml") || serverIdentifier.equals("admin"))
                {
                    foundServerIdentifier = true;
                    break;
                }
            }
            if(!foundServerIdentifier)
            {
                st2 = new StringTokenizer(path_info, "/");
                if(!st2.hasMoreTokens())
                    return null;
                serverIdentifier = st2.nextToken();
                if(serverIdentifier.equals("iaws") || serverIdentifier.equals("ml") || serverIdentifier.equals("admin"))
                {
                    foundServerIdentifier = true;
                    // Adding one skips the slash before the identifier, so "/iaws/app/p" becomes
                    // "/app/p" and "/ctx/r" becomes "/ctx/r/iaws"; this relies on path info
                    // beginning with '/'.
                    path_info = path_info.substring(serverIdentifier.length() + 1);
                    context_path = context_path + "/" + serverIdentifier;
                }
            }
            if(!foundServerIdentifier)
                return null;
        }
        catch(Exception e)
        {
            ServletLog.log("pathInfo() Error: " + e, 1);
            return null;
        }
        destInfo[0] = path_info;
        destInfo[1] = serverIdentifier;
        destInfo[2] = context_path;
        return destInfo;
    }

    private String[] getConnURL(HttpServletRequest request, boolean checkSession, String destPath, String serverIdentifier)
    {
        StringBuffer connUrl = new StringBuffer();
        String servInfo[] = {
            "", "", ""
        };
        String result[] = {
            "", ""
        };
        // The query string is read once here and reused only when non-empty, so a bare '?' is
        // never appended.
        String query = request.getQueryString();
        try
        {
            result = getServerURL(request, checkSession, serverIdentifier);
            if(result == null)
                return null;
            if(result[0].equals("client_id_error"))
            {
                servInfo[0] = "client_id_error";
                return servInfo;
            }
            connUrl.append(result[0]);
            connUrl.append(destPath);
            if(query != null && query.length() > 0)
            {
                connUrl.append('?');
                connUrl.append(query);
            }
            servInfo[0] = connUrl.toString();
            servInfo[1] = result[0];
            servInfo[2] = result[1];
        }
        catch(Exception e)
        {
            ServletLog.log("getConnURL() Error: " + e, 1);
            return null;
        }
        return servInfo;
    }

    /**
     * Whole seconds since the epoch; client-id timestamps and the _ml_client_timeout comparison
     * both use this unit.
     */
    private long getCurrTimeSeconds()
    {
        Date date = new Date();
        long millis = date.getTime();
        return millis / 1000L;
    }

    /**
     * Picks the target server: the alias in the session cookie (header or URL) for iaws,
     * the remembered server for the ml-client-id for ml, otherwise round robin.
     */
    private String[] getServerURL(HttpServletRequest request, boolean checkSession, String serverIdentifier)
    {
        Cookie requestCookie = null;
        Cookie urlCookie = null;
        String result[] = {
            "", ""
        };
        String temp[] = {
            "", ""
        };
        String alias = "";
        boolean isML = false;
        try
        {
            // Any identifier other than "iaws" (case-insensitive) is treated as ml. "admin" never
            // arrives here because service handles it before connecting.
            boolean isIAWS = serverIdentifier.toUpperCase().equals("iaws".toUpperCase());
            if(!isIAWS)
                isML = true;
            if(isIAWS)
            {
                requestCookie = findCookie(request);
                // The cookie is only consulted while checkSession is true; connectToServer clears
                // that flag after a failure, so retries bypass the sticky server and fall through
                // to round robin.
                if(requestCookie != null && checkSession)
                {
                    ServletLog.log("getServerURL() looking for cookie in Request HEADER..", 2);
                    String cookieValue = requestCookie.getValue();
                    // The value is expected as "sessionid@alias", the form written by
                    // addMachineAlias. An empty value makes nextToken throw, which the outer catch
                    // turns into a null result.
                    StringTokenizer st = new StringTokenizer(cookieValue, "@");
                    temp[0] = st.nextToken();
                    if(st.hasMoreTokens())
                    {
                        alias = st.nextToken();
                        ServletLog.log("getServerURL(): looking up alias: " + alias, 2);
                        if(alias != null && alias.length() > 0)
                        {
                            temp[0] = lookupAlias(alias, _iAWS_table);
                            if(temp[0] != null && temp[0].length() > 0)
                            {
                                result[0] = addHttpProtocol(temp[0]);
                                result[1] = alias;
                                ServletLog.log("getServerURL(): Found server from Req COOKIE HEADER: " + result[0], 2);
                                return result;
                            }
                        }
                    } else
                    {
                        ServletLog.log("getServerURL(): WARNING! alias not found in Req cookie!", 2);
                    }
                }
            }
            // Also reached when a header cookie exists but its alias did not resolve. urlCookie is
            // still null at this point, so the test depends only on checkSession and the server
            // type.
            if(urlCookie == null && checkSession && isIAWS)
            {
                ServletLog.log("getServerURL() cookie not found in header, try to find cookie in url", 2);
                String requestURI = request.getRequestURI();
                String cookieValue = null;
                int index = 0;
                // Takes the URI from "jsessionid" onward; for example, "/app;jsessionid=abc@m2"
                // gives "jsessionid=abc@m2", whose text after '@' is the alias "m2".
                if((index = requestURI.indexOf("jsessionid")) != -1)
                    cookieValue = requestURI.substring(index);
                // The container's requested session id is the fallback; it carries the same
                // "@alias" suffix when the client sent one.
                if(cookieValue == null)
                    cookieValue = request.getRequestedSessionId();
                if(cookieValue != null)
                {
                    StringTokenizer st = new StringTokenizer(cookieValue, "@");
                    temp[0] = st.nextToken();
                    if(st.hasMoreTokens())
                    {
                        alias = st.nextToken();
                        if(alias != null && alias.length() > 0)
                        {
                            temp[0] = lookupAlias(alias, _iAWS_table);
                            if(temp[0] != null && temp[0].length() > 0)
                            {
                                result[0] = addHttpProtocol(temp[0]);
                                result[1] = alias;
                                ServletLog.log("getServerURL(): Found server from REWRITTEN URL COOKIE: " + result[0], 2);
                                return result;
                            }
                        }
                    } else
                    {
                        ServletLog.log("getServerURL(): WARNING! alias not found in Url cookie!", 2);
                    }
                }
            }
            // For ml, the server is pinned per ml-client-id header. A missing header returns the
            // "client_id_error" marker, which connectToServer turns into a null ConnInfo and
            // service turns into a 400 response.
            if(isML)
            {
                String clientID = request.getHeader("ml-client-id");
                if(clientID == null)
                {
                    ServletLog.log("getServerURL():  ml-client-id header NOT FOUND in request headers! Aborting request.", 1);
                    result[0] = "client_id_error";
                    return result;
                }
                // An expired entry is removed by getMLServerFromClientid and comes back null, so
                // the request falls through to round robin.
                MLClientIdNode mlnode = getMLServerFromClientid(clientID);
                if(mlnode != null)
                {
                    ServletLog.log("getServerURL() FOUND server from ML client list, server: " + mlnode.getAddressPort(), 2);
                    result[0] = addHttpProtocol(mlnode.getAddressPort());
                    return result;
                }
            }
            ServletLog.log("getServerURL() cookie not found niether in header nor url, do RoundRobin", 2);
            // Round robin returns null when the server whose turn it is is marked down. That makes
            // this method return null, so connectToServer counts an attempt and calls again with
            // the cursor already moved on.
            temp = getRoundRobinServer(serverIdentifier);
            if(temp != null)
            {
                result[0] = addHttpProtocol(temp[0]);
                result[1] = temp[1];
                ServletLog.log("getServerURL(): Found server from ROUND ROBIN: " + result[0], 2);
            } else
            {
                return null;
            }
        }
        catch(Exception e)
        {
            ServletLog.log("getServerURL() Error: " + e, 1);
            return null;
        }
        return result;
    }

    /**
     * Returns the first cookie named exactly "JSESSIONID" (case-sensitive), or null when the
     * request has no cookies or none of that name.
     */
    private Cookie findCookie(HttpServletRequest request)
    {
        Cookie cooks[] = request.getCookies();
        Cookie session_cookie = null;
        if(cooks == null || cooks.length == 0)
            return null;
        for(int i = 0; i < cooks.length; i++)
        {
            session_cookie = cooks[i];
            // The null check covers null entries in the cookie array before getName is called.
            if(session_cookie != null && session_cookie.getName().equals("JSESSIONID"))
                return session_cookie;
        }

        return null;
    }

    private String lookupAlias(String alias, Vector list)
    {
        for(int i = 0; i < list.size(); i++)
        {
            ConfigNode machine = (ConfigNode)list.elementAt(i);
            if(machine.getAlias().equals(alias))
                return machine.getRouteURL();
        }

        ServletLog.log(" Redirector.lookupAlias(): Alias: " + alias + " NOT FOUND!", 2);
        return null;
    }

    /**
     * Synchronized so that concurrent requests advance each cursor one step at a time. The cursor
     * moves even when the chosen server is down, so the caller's next attempt lands on the
     * following entry. For example, with three servers and the cursor at 2, this call uses index 2
     * and the next wraps to 0.
     */
    private synchronized String[] getRoundRobinServer(String serverIdentifier)
    {
        String temp[] = {
            "", ""
        };
        ConfigNode machine = null;
        boolean isIAWS = serverIdentifier.toUpperCase().equals("iaws".toUpperCase());
        // With an empty table the maximum is 0, and elementAt(0) throws; getServerURL's catch
        // turns that into a null result.
        if(isIAWS || serverIdentifier.toUpperCase() == "iaws".toUpperCase())
        {
            if(CURR_iAWS_SERVER_NUM >= MAX_iAWS_SERVER_NUM)
                CURR_iAWS_SERVER_NUM = 0;
            machine = (ConfigNode)_iAWS_table.elementAt(CURR_iAWS_SERVER_NUM);
            CURR_iAWS_SERVER_NUM++;
        } else
        {
            if(CURR_ML_SERVER_NUM >= MAX_ML_SERVER_NUM)
                CURR_ML_SERVER_NUM = 0;
            machine = (ConfigNode)_ML_table.elementAt(CURR_ML_SERVER_NUM);
            CURR_ML_SERVER_NUM++;
        }
        // A server marked down by markServerDown is skipped here only by returning null; the
        // cursor has already moved past it.
        if(!machine.isServerUp())
        {
            ServletLog.log("getRoundRobinServer() Server: " + machine.getRouteURL() + " is marked down!", 2);
            return null;
        } else
        {
            temp[0] = machine.getRouteURL();
            temp[1] = machine.getAlias();
            return temp;
        }
    }

    /**
     * Synchronized together with addClientIdToList and removeClientIdFromList on the servlet
     * instance, so the lookup, age check and removal happen as one step.
     */
    private synchronized MLClientIdNode getMLServerFromClientid(String id)
    {
        MLClientIdNode result = (MLClientIdNode)_client_list.get(id);
        if(result == null)
        {
            ServletLog.log("getMLServerFromClientid() returned null for clientid: " + id, 2);
            return null;
        }
        long curr_time = getCurrTimeSeconds();
        long timeout = curr_time - result.getInTime();
        // The age is the current time minus the entry's recorded time, in seconds. For example,
        // recorded at 1000, now 1700 and timeout 600 gives 700 > 600, so the entry is dropped; an
        // age exactly equal to the timeout is still accepted.
        if(timeout > _ml_client_timeout)
        {
            ServletLog.log("ml-client-id FOUND but timeout ELAPSED! removing client-id: " + id + " from list", 2);
            if(_client_list.remove(id) == null)
                ServletLog.log("Failed to remove ml-client-id: " + id + " from list", 1);
            return null;
        } else
        {
            return result;
        }
    }

    /**
     * Always plain http, whatever scheme the client used; getAddrPort later strips exactly these
     * seven characters.
     */
    private String addHttpProtocol(String url)
    {
        return "http://" + url;
    }

    /**
     * The host and port as the client addressed this servlet. One trailing dot of a fully
     * qualified name is removed, so "web1." on port 8080 gives "web1:8080".
     */
    private String getMachineAddrPort(HttpServletRequest request)
    {
        String serverName = request.getServerName().trim();
        if(serverName.endsWith("."))
            serverName = serverName.substring(0, serverName.length() - 1);
        serverName = serverName + ":" + request.getServerPort();
        return serverName;
    }

    /**
     * Built from the config file's host and port, not from the request; copyRequestHeadersSocket
     * sends it as iAWS-Redirector-Addr-Port.
     */
    private String getRedirectorAddrPort()
    {
        return _redirector_host + ":" + _redirector_port;
    }

    /**
     * URLConnection variant of header forwarding. Every header is copied, and a header whose value
     * contains "cookie" in any case is reduced to the text before the first '=' plus the next
     * segment cut at '@'. For example, "cookie=abc@m1" becomes "cookie=abc".
     */
    private void copyRequestHeaders(HttpServletRequest request, URLConnection dest_con, String serverIdentifier, String alias)
    {
        String header_name = null;
        StringBuffer buf = new StringBuffer();
        ServletLog.log("CLIENT_REQUEST_HEADERS: ", 2);
        for(Enumeration header_enum = request.getHeaderNames(); header_enum.hasMoreElements();)
        {
            header_name = (String)header_enum.nextElement();
            String header_value = request.getHeader(header_name);
            // The test is on the header value, not its name.
            if(header_value.toUpperCase().indexOf("COOKIE") != -1)
            {
                StringTokenizer value_token = new StringTokenizer(header_value, "=");
                buf.append(value_token.nextToken());
                buf.append("=");
                String token = value_token.nextToken();
                ServletLog.log("Cookie value: " + token, 2);
                value_token = new StringTokenizer(token, "@");
                buf.append(value_token.nextToken());
                dest_con.setRequestProperty(header_name, buf.toString());
                ServletLog.log("\tcopied cookie header> " + header_name + ": " + buf.toString(), 2);
            } else
            {
                dest_con.setRequestProperty(header_name, header_value);
            }
        }

        // These three headers tell the server which pool prefix, which address and port, and which
        // alias the request came through.
        dest_con.setRequestProperty("iAWS-Redirector-Prefix", serverIdentifier);
        dest_con.setRequestProperty("iAWS-Redirector-Addr-Port", getMachineAddrPort(request));
        dest_con.setRequestProperty("iAWS-Machine-Alias", alias);
    }

    /**
     * Writes one "name: value" line with CRLF, encoded with the platform default charset and
     * flushed at once. Returns false after logging on any write error, which makes
     * copyRequestHeadersSocket stop and report failure.
     */
    private boolean outputHeader(OutputStream os, String name, String value)
    {
        String header = "";
        try
        {
            header = name + ": " + value;
            ServletLog.log("\twrote header> " + header, 2);
            header = header + "\r\n";
            os.write(header.getBytes());
            os.flush();
        }
        catch(Exception e)
        {
            ServletLog.log("outputHeader() write Error! " + e.toString(), 1);
            return false;
        }
        return true;
    }

    /**
     * Returns the first non-empty '@'-separated part; for example, "abc@m1" gives "abc". An empty
     * string gives null, and a null argument throws inside the try and also gives null.
     */
    private String removeAlias(String session)
    {
        try
        {
            StringTokenizer st = new StringTokenizer(session, "@");
            if(!st.hasMoreTokens())
                return null;
            return st.nextToken();
        }
        catch(Exception e)
        {
            ServletLog.log("removeAlias() session: " + session + " Error: " + e, 1);
        }
        return null;
    }

    /**
     * Writes a complete HTTP request to the server socket: the request line, the client's headers,
     * the redirector's own headers, a blank line, then the body if it is chunked or has a
     * Content-Length. Returns true when everything was written and false on any write failure or
     * exception; connectToServer then closes the socket and tries another server.
     */
    private boolean copyRequestHeadersSocket(HttpServletRequest request, Socket destSocket, String servletPath, String alias, String destPath, String serverIdentifier)
    {
        String header_name = null;
        String header = "";
        String header_value = "";
        boolean hasContentLength = false;
        boolean hasTransferEnc = false;
        int content_length = -1;
        OutputStream os = null;
        // Both the query and the path are escaped so that spaces or control characters cannot
        // split the request line.
        String query = escapeRequestLine(request.getQueryString());
        String session = request.getRequestedSessionId();
        String target = escapeRequestLine(destPath);
        try
        {
            os = destSocket.getOutputStream();
            ServletLog.log("CLIENT_REQUEST_HEADERS (SOCKET): ", 2);
            // For example, method GET, path "/app/p", session "abc@m1", query "a=1" and protocol
            // "HTTP/1.1" give "GET /app/p;jsessionid=abc?a=1 HTTP/1.1". With a query the session
            // id is added for both pools, and without one only for iaws.
            if(query != null && query.length() > 0)
            {
                header = request.getMethod() + " " + target;
                if(session != null && session.length() > 0)
                    header = header + ";jsessionid=" + escapeRequestLine(removeAlias(session));
                header = header + "?" + query + " " + request.getProtocol() + "\r\n";
            } else
            {
                header = request.getMethod() + " " + target;
                if(session != null && session.length() > 0 && serverIdentifier.toUpperCase().equals("iaws".toUpperCase()))
                    header = header + ";jsessionid=" + escapeRequestLine(removeAlias(session));
                header = header + " " + request.getProtocol() + "\r\n";
            }
            // The request line is written and flushed on its own before any header.
            os.write(header.getBytes());
            os.flush();
            ServletLog.log(header, 2);
            for(Enumeration header_enum = request.getHeaderNames(); header_enum.hasMoreElements();)
            {
                header_name = (String)header_enum.nextElement();
                header_value = request.getHeader(header_name);
                // Names are matched by upper-cased substring, so any name containing "COOKIE"
                // takes this branch. The pattern turns "JSESSIONID=abc@m1; x=1" into
                // "JSESSIONID=abc; x=1" and leaves other cookies untouched.
                if(header_name.toUpperCase().indexOf("COOKIE") != -1)
                {
                    // drop the machine alias from the session cookie
                    if(!outputHeader(os, header_name, header_value.replaceAll("(JSESSIONID=[^@;]*)@[^;]*", "$1")))
                        return false;
                } else
                if(header_name.toUpperCase().indexOf("CONTENT-LENGTH") != -1)
                {
                    hasContentLength = true;
                    // A value that is not a number gives -1, so the body is then neither sent by
                    // length nor noted, unless the request is also chunked.
                    content_length = getContentLength(header_name + ": " + header_value);
                    if(!outputHeader(os, header_name, header_value))
                        return false;
                } else
                if(header_name.toUpperCase().indexOf("TRANSFER-ENCODING") != -1)
                {
                    // The split value keeps its leading space; "CHUNKED" is searched anywhere in
                    // it, case-insensitively.
                    String temp[] = getHeaderFromLine(header_name + ": " + header_value);
                    if(temp[1].toUpperCase().indexOf("CHUNKED") != -1)
                        hasTransferEnc = true;
                    if(!outputHeader(os, header_name, header_value))
                        return false;
                } else
                if(header_name.equalsIgnoreCase("Connection") || header_name.equalsIgnoreCase("Expect"))
                {
                    // the server closes after its response, and the body follows without waiting for 100
                    ServletLog.log("\tnot passed on> " + header_name, 2);
                } else
                if(!outputHeader(os, header_name, header_value))
                    return false;
            }

            // servletPath, not the bare identifier, is sent as the prefix here, followed by the
            // configured redirector address and the alias chosen by getServerURL.
            header = "iAWS-Redirector-Prefix: " + servletPath + "\r\n";
            header = header + "iAWS-Redirector-Addr-Port: " + getRedirectorAddrPort() + "\r\n";
            header = header + "iAWS-Machine-Alias: " + alias + "\r\n";
            // Asking the server to close makes the end of its stream mark the end of an unframed
            // response body, which readWriteByteStream depends on when there is no Content-Length.
            header = header + "Connection: close\r\n";
            if(isHttpsOn(request))
                header = header + "iAWS-Redirector-HTTPS: on\r\n";
            header = header + "\r\n";
            os.write(header.getBytes());
            os.flush();
            ServletLog.log("\twrote req header> " + header, 2);
            // Chunking wins over Content-Length. The servlet input stream is re-encoded as chunks
            // of at most READ_SIZE (512) bytes, followed by the last chunk.
            if(hasTransferEnc)
            {
                ServletLog.log("copyRequestHeaderSocket() using CHUNKING for socket reads..", 2);
                int chunk = readWriteChunkedStream(new BufferedInputStream(request.getInputStream()), os);
                ServletLog.log("Size of chunked data read from client: " + chunk, 2);
                return true;
            }
            // Copies exactly content_length bytes from the client body to the server.
            if(hasContentLength && content_length >= 0)
            {
                ServletLog.log("copyRequestHeaderSocket() using CONTENT-LENGTH: " + content_length, 2);
                readWriteFixedLength(new BufferedInputStream(request.getInputStream()), os, content_length);
                return true;
            }
            // Without a usable length or chunking, nothing follows the blank line.
            ServletLog.log("copyRequestHeaderSocket() NO BODY (data) in request..", 2);
            return true;
        }
        catch(Exception e)
        {
            ServletLog.log("copyRequestHeadersSocket() Error: " + e.toString(), 1);
        }
        return false;
    }

    /**
     * Percent-encodes every character at or below space and DEL as two hex digits, so "a b"
     * becomes "a%20b" and CR becomes "%0D"; null passes through as null.
     */
    private String escapeRequestLine(String value)
    {
        if(value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if(ch <= ' ' || ch == 127)
                sb.append(String.format("%%%02X", (int)ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Splits at the first colon only, and the value keeps its leading space: "Content-Length: 42"
     * gives {"Content-Length", " 42"}. Returns null for null input or a line without a colon, such
     * as a status line.
     */
    private String[] getHeaderFromLine(String header)
    {
        String result[] = new String[2];
        int loc = -1;
        try
        {
            if(header == null)
                return null;
            loc = header.indexOf(':');
            if(loc < 0)
                return null;
            result[0] = header.substring(0, loc);
            result[1] = header.substring(loc + 1);
        }
        catch(Exception e)
        {
            ServletLog.log("getHeaderFromLine() Error: " + e, 1);
            return null;
        }
        return result;
    }

    /**
     * Reads the second space-separated token of a status line as a number: "HTTP/1.1 404 Not
     * Found" gives 404. A missing or non-numeric token gives -1.
     */
    private int getStatus(String firstLine)
    {
        try
        {
            if(firstLine == null)
                return -1;
            StringTokenizer st = new StringTokenizer(firstLine, " ");
            if(!st.hasMoreTokens())
                return -1;
            st.nextToken();
            if(!st.hasMoreTokens())
                return -1;
            return Integer.parseInt(st.nextToken());
        }
        catch(Exception e)
        {
            ServletLog.log("getStatus() Error: " + e, 1);
        }
        return -1;
    }

    /**
     * Parses the trimmed value of a "name: value" line, so "Content-Length: 42" gives 42; a line
     * without a colon or with a non-numeric value gives -1.
     */
    private int getContentLength(String lengthString)
    {
        String temp[] = {
            "", ""
        };
        int result = -1;
        try
        {
            temp = getHeaderFromLine(lengthString);
            if(temp == null)
                return -1;
            result = Integer.parseInt(temp[1].trim());
        }
        catch(Exception e)
        {
            ServletLog.log("getContentLength() Error: " + e, 1);
            return -1;
        }
        return result;
    }

    /**
     * Input without CRLF comes back unchanged; a null argument throws inside the try, is logged
     * and is returned as null.
     */
    private String removeEOL(String temp)
    {
        int end = -1;
        try
        {
            if((end = temp.indexOf("\r\n")) == -1)
                return temp;
            temp = temp.substring(0, end + 1);
        }
        catch(Exception e)
        {
            ServletLog.log("removeEOL() Error: " + e, 1);
        }
        return temp;
    }

    /**
     * Only Set-Cookie lines from iaws servers are changed: the Path is rewritten by
     * changeCookiePath and the alias is added by addMachineAlias. Every other header, and any line
     * that fails to parse, is returned as given.
     */
    private String fixServerHeader(String servletPath, String serverIdentifier, String alias, String header, String context_path)
    {
        String result = "";
        String temp[] = {
            "", ""
        };
        try
        {
            temp = getHeaderFromLine(header);
            if(temp == null)
                return header;
            // only iaws session cookies get their path rewritten and the machine alias appended
            if((temp[0].trim().toUpperCase() == "SET-COOKIE" || temp[0].trim().toUpperCase().equals("SET-COOKIE")) && serverIdentifier.toUpperCase().equals("iaws".toUpperCase()))
            {
                // For example, servletPath "/ctx/r/iaws", context path "/app", alias "m1" and
                // value " JSESSIONID=abc; Path=/app" become "
                // JSESSIONID=abc@m1;Path=/ctx/r/iaws/app".
                String cookieValue = changeCookiePath(temp[1], servletPath, context_path);
                cookieValue = addMachineAlias(cookieValue, true, alias);
                result = temp[0] + ": " + cookieValue;
            } else
            {
                return header;
            }
        }
        catch(Exception e)
        {
            ServletLog.log("fixServerHeader() Error: " + e, 1);
            return header;
        }
        return result;
    }

    /**
     * Copies byte by byte into a String, writing it out every READ_SIZE characters. It stops after
     * contentLength bytes when that is positive, or else at end of stream. Returns the byte count,
     * or -1 after logging an error.
     */
    private int readWriteStream(BufferedInputStream is, OutputStream os, int contentLength)
    {
        int i = 0;
        String pending = "";
        try
        {
            if(contentLength > 0)
                ServletLog.log("Socket read using content-length: " + contentLength, 2);
            else
                ServletLog.log("Socket read NOT using content-length", 2);
            for(int c = is.read(); c >= 0; c = is.read())
            {
                i++;
                pending = pending + (char)c;
                if(contentLength > 0 && i == contentLength)
                    break;
                if(i % READ_SIZE == 0)
                {
                    os.write(pending.getBytes());
                    os.flush();
                    pending = "";
                }
            }

            os.write(pending.getBytes());
            os.flush();
        }
        catch(Exception e)
        {
            ServletLog.log("readWriteStream() Error: " + e.toString(), 1);
            return -1;
        }
        return i;
    }

    /**
     * Copies in reads of up to READ_SIZE bytes. It stops once the running total equals
     * contentLength, or at end of stream when contentLength is zero or less. For example, 1000
     * bytes arrive as 512 and 488, and the total reaches 1000 on the second read. Errors are only
     * logged.
     */
    private void readWriteByteStream(BufferedInputStream is, OutputStream os, int contentLength)
    {
        int i = 0;
        byte b[] = new byte[READ_SIZE];
        try
        {
            ServletLog.log("readwritestream() attempt to read first bytes", 2);
            int index = 0;
            for(i = is.read(b); i >= 0; i = is.read(b))
            {
                index += i;
                // The total has to hit contentLength exactly to stop early; otherwise reading
                // continues until the server closes the stream.
                if(contentLength <= 0 || index != contentLength)
                {
                    os.write(b, 0, i);
                    os.flush();
                    continue;
                }
                os.write(b, 0, i);
                os.flush();
                break;
            }

            ServletLog.log("readWriteByteStream() Total bytes read: " + index, 2);
        }
        catch(Exception e)
        {
            ServletLog.log("readWriteByteStream() Error: " + e, 1);
        }
    }

    /**
     * Re-encodes a stream as chunks. Bytes collect in a 512-byte buffer that is sent whole each
     * time the total reaches a multiple of READ_SIZE, the remainder goes out as a final shorter
     * chunk, and the last-chunk marker follows. For example, 1200 bytes produce chunks of 512, 512
     * and 176. Returns the byte count, or -1 when ChunkEncoder returns null or writing fails.
     */
    private int readWriteChunkedStream(BufferedInputStream is, OutputStream os)
    {
        int total = 0;
        int byteCount = 0;
        byte buf[] = null;
        try
        {
            buf = new byte[READ_SIZE];
            for(int i = is.read(); i >= 0; i = is.read())
            {
                total++;
                byteCount++;
                buf[byteCount - 1] = (byte)i;
                // byteCount is always total modulo READ_SIZE between flushes, so the buffer is
                // exactly full whenever this fires.
                if(total % READ_SIZE == 0)
                {
                    byte obuf[] = ChunkEncoder.createChunk(buf);
                    if(obuf == null)
                        return -1;
                    os.write(obuf);
                    os.flush();
                    byteCount = 0;
                }
            }

            if(byteCount > 0)
            {
                byte obuf[] = ChunkEncoder.createChunk(buf, 0, byteCount);
                if(obuf == null)
                    return -1;
                os.write(obuf);
                os.flush();
            }
            // The terminating chunk is written even for an empty input, so the server always sees
            // a properly ended chunked body.
            os.write(ChunkEncoder.createLastChunk().getBytes());
            os.flush();
        }
        catch(Exception e)
        {
            ServletLog.log("readWriteChunkedStream() Error: " + e.toString(), 1);
            return -1;
        }
        return total;
    }

    /**
     * Copies exactly contentLength bytes, or fewer if the stream ends, writing in READ_SIZE
     * blocks. Reading one byte at a time means nothing past the limit is consumed, which lets
     * readWriteChunkedResponse read the CRLF after each chunk from the same stream. For example,
     * 700 bytes are written as 512 and then 188.
     */
    private int readWriteFixedLength(BufferedInputStream is, OutputStream os, int contentLength)
    {
        int total = 0;
        int byteCount = 0;
        byte buf[] = null;
        try
        {
            buf = new byte[READ_SIZE];
            ServletLog.log("readWriteFixedLength() start reading/writing stream..", 2);
            // The byte read is stored before the limit check, so the last byte counted is always
            // written.
            for(int i = is.read(); i >= 0; i = is.read())
            {
                total++;
                byteCount++;
                buf[byteCount - 1] = (byte)i;
                if(total % READ_SIZE == 0)
                {
                    os.write(buf, 0, byteCount);
                    os.flush();
                    byteCount = 0;
                }
                if(total == contentLength)
                    break;
            }

            if(byteCount > 0)
            {
                ServletLog.log("readWriteFixedLength() writing remaining bytes: " + byteCount, 2);
                os.write(buf, 0, byteCount);
                os.flush();
            }
        }
        catch(Exception e)
        {
            ServletLog.log("readWriteFixedLength() Error: " + e.toString(), 1);
            return -1;
        }
        return total;
    }

    /**
     * Splits the first ';'-separated part at its '=': "a=1; Path=/" gives {"a", "1"}. Returns null
     * for null or empty input, a string without '=', or on error.
     */
    private String[] parseCookie(String cookieString)
    {
        String result[] = new String[2];
        int index = -1;
        String temp = "";
        try
        {
            if(cookieString == null)
                return null;
            StringTokenizer st = new StringTokenizer(cookieString, ";");
            if(!st.hasMoreTokens())
                return null;
            temp = st.nextToken();
            index = cookieString.indexOf('=');
            if(index < 0)
                return null;
            result[0] = temp.substring(0, index);
            result[1] = temp.substring(index + 1);
        }
        catch(Exception e)
        {
            ServletLog.log("parseCookie() Error: " + e, 1);
            return null;
        }
        return result;
    }

    /**
     * Reads the server's response headers line by line until an empty line, copies them
     * to the client response and then streams the body.
     */
    private HttpServletResponse copyResponseHeadersSocket(HttpServletResponse response, boolean checkSession, String servletPath, Socket sourceSocket, String serverIdentifier, String alias)
    {
        int c = -1;
        StringBuffer buf = new StringBuffer();
        boolean gotLine = false;
        int contentLength = -1;
        boolean chunked = false;
        int status = -1;
        String temp[] = {
            "", ""
        };
        String contextPath = null;
        try
        {
            ServletLog.log("SERVER_RESPONSE_HEADERS: ", 2);
            // The same buffered stream is kept for the body, so bytes it has already pulled in
            // while reading headers are not lost.
            BufferedInputStream is = new BufferedInputStream(sourceSocket.getInputStream());
            // Headers are read one byte at a time: CR LF ends a line, and a CR LF that follows
            // directly after another one, while gotLine is still true, ends the header block.
            for(c = is.read(); c >= 0;)
            {
                // Bytes are appended as chars one to one; CR and LF themselves never go into the
                // line buffer.
                if(c != 13 && c != 10)
                    buf.append((char)c);
                if(c == 13)
                {
                    c = is.read();
                    if(c == 10)
                    {
                        // gotLine is set only after a complete line and cleared by any other byte,
                        // so it is true here only for the empty line that closes the headers.
                        if(gotLine)
                        {
                            ServletLog.log("End of headers reached.", 2);
                            break;
                        }
                        ServletLog.log("Seen Line< " + buf.toString(), 2);
                        gotLine = true;
                        // Each line is classified by substring tests on the whole upper-cased
                        // line, so the branch order decides which test wins. Content-Length is not
                        // copied as a header but applied after the loop through setContentLength.
                        if(buf.toString().toUpperCase().indexOf("CONTENT-LENGTH") != -1)
                        {
                            contentLength = getContentLength(buf.toString());
                        } else
                        if(buf.toString().toUpperCase().indexOf("TRANSFER-ENCODING") != -1 && buf.toString().toUpperCase().indexOf("CHUNKED") != -1)
                        {
                            // the container chunks the body for the client itself
                            chunked = true;
                        } else
                        if(buf.toString().indexOf("iAWS-Redirector-ContextPath") != -1)
                        {
                            // This header is consumed rather than forwarded, and it only affects
                            // Set-Cookie lines that come after it, since contextPath is still null
                            // before it appears.
                            temp = getHeaderFromLine(buf.toString());
                            if(temp != null)
                                contextPath = temp[1];
                        } else
                        if(buf.toString().toUpperCase().indexOf("HTTP/") != -1)
                        {
                            // The status line sets the client response status; an unparsable
                            // status leaves the container's default.
                            if((status = getStatus(buf.toString())) != -1)
                                response.setStatus(status);
                        } else
                        {
                            // All remaining lines go through fixServerHeader. Set-Cookie uses
                            // addHeader so that several cookies all reach the client, while other
                            // names use setHeader, so a repeated header keeps only its last value.
                            temp = getHeaderFromLine(fixServerHeader(servletPath, serverIdentifier, alias, buf.toString(), contextPath));
                            if(temp != null)
                            {
                                if(temp[0].toUpperCase().indexOf("SET-COOKIE") != -1)
                                    ServletLog.log("Adding cookie> " + temp[0] + "<=>" + temp[1], 2);
                                ServletLog.log("ADDING " + temp[0] + ": " + temp[1], 2);
                                if(temp[0].toUpperCase().indexOf("SET-COOKIE") != -1)
                                    response.addHeader(temp[0], temp[1]);
                                else
                                    response.setHeader(temp[0], temp[1]);
                            }
                        }
                        // After a full line, the buffer is reset and the next byte is read before
                        // continuing, which skips the reset of gotLine at the end of the loop.
                        buf = new StringBuffer();
                        c = is.read();
                        continue;
                    }
                    gotLine = false;
                } else
                {
                    gotLine = false;
                }
                c = is.read();
            }

            // A 204 response is given length 0 and its body is not read.
            if(status == HttpServletResponse.SC_NO_CONTENT)
                response.setContentLength(0);
            if(contentLength != -1)
                response.setContentLength(contentLength);
            if(status != HttpServletResponse.SC_NO_CONTENT)
            {
                // A chunked body is stripped of its framing, while any other body is copied up to
                // Content-Length or until the server closes the socket.
                if(chunked)
                    readWriteChunkedResponse(is, response.getOutputStream());
                else
                    readWriteByteStream(is, response.getOutputStream(), contentLength);
            }
            ServletLog.log("copyResponseHeadersSocket() finished copying server's response successfully", 2);
            // The socket is closed here on success and in the catch on failure, so the caller does
            // not close it.
            sourceSocket.close();
        }
        catch(Exception e)
        {
            ServletLog.log("copyResponseHeadersSocket() Error: " + e, 1);
            try
            {
                sourceSocket.close();
            }
            catch(IOException ioe)
            {
                ServletLog.log("copyResponseHeadersSocket() close Error: " + ioe, 1);
            }
        }
        return response;
    }

    /**
     * Copies a chunked body without its chunk framing, up to the last chunk or the end of the stream.
     */
    private void readWriteChunkedResponse(BufferedInputStream is, OutputStream os)
        throws IOException
    {
        // A chunk size line is hex with optional ';' extensions: "1a;x=y" gives 26. The loop also
        // ends on an empty line, including the empty string readLine returns at end of stream.
        for(String line = readLine(is); line.length() > 0; line = readLine(is))
        {
            // A size that is not hex throws NumberFormatException, which propagates out to
            // copyResponseHeadersSocket's catch, where the socket is closed.
            int size = Integer.parseInt(line.split(";")[0].trim(), 16);
            if(size == 0)
                break;
            // Exactly size data bytes are copied, and the following readLine then consumes the
            // CRLF that ends the chunk.
            readWriteFixedLength(is, os, size);
            readLine(is);
        }
    }

    /**
     * Reads up to LF, drops every CR, and returns an empty string for an empty line or at end of
     * stream.
     */
    private String readLine(BufferedInputStream is)
        throws IOException
    {
        StringBuffer line = new StringBuffer();
        for(int c = is.read(); c >= 0 && c != 10; c = is.read())
            if(c != 13)
                line.append((char)c);
        return line.toString();
    }

    private String addMachineAlias(String cookie, boolean version, String alias)
    {
        String cookieStr = "";
        StringBuffer temp = new StringBuffer();
        ServletLog.log("alias passed in: " + alias, 2);
        temp.append("");
        StringTokenizer cookieTokens = new StringTokenizer(cookie, ";");
        while(cookieTokens.hasMoreTokens()) 
        {
            cookieStr = cookieTokens.nextToken();
            int index = -1;
            if(version)
                index = cookieStr.indexOf("JSESSIONID");
            else
                index = cookieStr.indexOf("iAWStransient");
            // The search is case-sensitive and finds the name anywhere in the part.
            if(index != -1)
            {
                temp.append(cookieStr);
                temp.append("@");
                temp.append(alias);
            } else
            {
                if(temp.length() > 0)
                    temp.append(";");
                temp.append(cookieStr);
            }
        }
        return temp.toString();
    }

    /**
     * Replaces the cookie's Path attribute with the redirector's path plus the server's context path.
     */
    private String changeCookiePath(String cookie, String destPath, String contextPath)
    {
        String cookieForm = ";Path=";
        StringBuffer temp = new StringBuffer();
        StringBuffer newPath = new StringBuffer();
        StringBuffer finalCookie = new StringBuffer();
        boolean beforePath = true;
        String token = "";
        boolean firstIsPath = true;
        // A cookie without a Path attribute, in any case, is returned unchanged.
        int index = cookie.toUpperCase().indexOf("PATH=");
        if(index == -1)
            return cookie;
        finalCookie.append("");
        temp.append("");
        // Parts before the Path attribute keep their order in finalCookie, Path itself is set
        // aside, and later parts collect in temp to be appended after the new Path.
        for(StringTokenizer cookieTokens = new StringTokenizer(cookie, ";"); cookieTokens.hasMoreTokens();)
        {
            token = cookieTokens.nextToken();
            if(token.toUpperCase().indexOf("PATH=") != -1)
            {
                beforePath = false;
                cookieForm = token;
            } else
            if(beforePath)
            {
                if(!firstIsPath)
                    finalCookie.append(";");
                else
                    firstIsPath = false;
                finalCookie.append(token);
            } else
            {
                temp.append(";");
                temp.append(token);
            }
        }

        StringTokenizer formTok = new StringTokenizer(cookieForm, "=");
        formTok.nextToken();
        // Only the presence of the old path value matters, since the new Path is destPath plus the
        // trimmed context path. A Path attribute with an empty value makes nextToken throw, and
        // fixServerHeader then forwards the header unchanged.
        String cookiePath = formTok.nextToken();
        if(cookiePath == null)
        {
            newPath.append(";Path=/");
        } else
        {
            newPath.append(";");
            newPath.append("Path=");
            newPath.append(destPath);
            if(contextPath != null)
                newPath.append(contextPath.trim());
        }
        finalCookie.append(newPath.toString());
        finalCookie.append(temp.toString());
        return finalCookie.toString();
    }

    /**
     * Builds a JSESSIONID Cookie from an iAWStransient cookie string, mapping Expires to a fixed
     * max age of 1800 seconds, prefixing Path with servletPath, and setting Secure only for the
     * value "true". Returns null for null input or on any error, including attributes that appear
     * before the iAWStransient pair, since no cookie exists yet at that point.
     */
    private Cookie generateCookie(String sessionCookie, String servletPath)
    {
        Cookie newCookie = null;
        if(sessionCookie == null)
            return newCookie;
        StringTokenizer st = new StringTokenizer(sessionCookie, ";");
        String temp = "";
        try
        {
            while(st.hasMoreTokens()) 
            {
                String cookieString = st.nextToken();
                for(StringTokenizer sttt = new StringTokenizer(cookieString, "="); sttt.hasMoreTokens();)
                {
                    temp = sttt.nextToken();
                    if(temp.toUpperCase().startsWith("IAWSTRANSIENT"))
                        newCookie = new Cookie("JSESSIONID", sttt.nextToken());
                    else
                    if(temp.toUpperCase().startsWith("EXPIRES"))
                    {
                        sttt.nextToken();
                        newCookie.setMaxAge(1800);
                    } else
                    if(temp.toUpperCase().startsWith("DOMAIN"))
                        newCookie.setDomain(sttt.nextToken());
                    else
                    if(temp.toUpperCase().startsWith("PATH"))
                        newCookie.setPath(servletPath + sttt.nextToken());
                    else
                    if(temp.toUpperCase().startsWith("SECURE"))
                    {
                        boolean secure = false;
                        temp = sttt.nextToken();
                        if(temp.toUpperCase().equals("TRUE"))
                            secure = true;
                        newCookie.setSecure(secure);
                    } else
                    if(temp.toUpperCase().startsWith("VERSION"))
                        newCookie.setVersion(new Integer(sttt.nextToken()));
                    else
                    if(temp.toUpperCase().startsWith("COMMENT"))
                        newCookie.setComment(sttt.nextToken());
                }

            }
        }
        catch(Exception e)
        {
            ServletLog.log("iawsRedirector.generateCookie() Error: " + e, 1);
            return null;
        }
        return newCookie;
    }

    /**
     * Serializes name, value, max age (as Expires), domain and path, each ending in ';'. For
     * example, JSESSIONID=abc with max age 1800, domain "d" and path "/r" gives
     * "JSESSIONID=abc;Expires=1800;Domain=d;Path=/r;".
     */
    private String getCookieString(Cookie cook)
    {
        StringBuffer cookString = new StringBuffer();
        cookString.append(cook.getName() + "=");
        cookString.append(cook.getValue() + ";");
        cookString.append("Expires=" + cook.getMaxAge() + ";");
        cookString.append("Domain=" + cook.getDomain() + ";");
        cookString.append("Path=" + cook.getPath() + ";");
        return cookString.toString();
    }

    private String[] getAddrPort(String addr)
    {
        // skip the leading "http://"
        String tmpPort = addr.substring(7);
        StringTokenizer st = new StringTokenizer(tmpPort, ":");
        String result[] = {
            "", ""
        };
        result[0] = st.nextToken();
        if(!st.hasMoreTokens())
            result[1] = "80";
        else
            result[1] = st.nextToken();
        return result;
    }

    /**
     * Maps the ml-client-id header to "host:port" and the current time in seconds, replacing any
     * older entry. connectToServer calls it on each ml connection, so the timeout counts from the
     * client's most recent connection.
     */
    private synchronized void addClientIdToList(String serverAddr, HttpServletRequest request)
    {
        String clientid = request.getHeader("ml-client-id");
        if(clientid == null)
        {
            ServletLog.log("addClientIdToList() client-id is null!", 1);
            return;
        }
        MLClientIdNode clientIdInfo = new MLClientIdNode(serverAddr, getCurrTimeSeconds());
        _client_list.put(clientid, clientIdInfo);
    }

    /**
     * Drops the client's pinned server after a failed connection, so its next request goes through
     * round robin.
     */
    private synchronized void removeClientIdFromList(HttpServletRequest request)
    {
        String clientid = request.getHeader("ml-client-id");
        if(_client_list.remove(clientid) == null)
            ServletLog.log("Failed to remove ml-client-id from client list: " + clientid, 1);
    }

    /**
     * Loops until a server accepts the socket and the full request. The first pass honours session
     * stickiness, and every later pass uses round robin. Each failure, whether a null URL or an
     * exception, counts as one attempt, and checkMaxAttempt throws ServletException once attempts
     * reach the pool size, which service answers with 504. Returns null only for the missing
     * ml-client-id case.
     */
    private ConnInfo connectToServer(HttpServletRequest request, String destPath, String serverIdentifier, String servletPath)
        throws ServletException
    {
        boolean keepTrying = true;
        // Cleared after the first failure, so a server named by the session alias is tried at most
        // once per request.
        boolean checkSession = true;
        int attemptCount = 0;
        String destAddr = "";
        String result[] = {
            "", "", ""
        };
        ConnInfo connInfo = null;
        String servAddr[] = {
            "", ""
        };
        boolean isML = serverIdentifier.toUpperCase().equals("ML");
        // retry with other servers until one accepts the connection or all have been tried
        while(keepTrying) 
            try
            {
                result = getConnURL(request, checkSession, destPath, serverIdentifier);
                if(result == null)
                {
                    // A null URL means the server whose turn it was is marked down. For example,
                    // with three servers, the cursor at 0 and only server 1 up, attempt 1 gets
                    // null and attempt 2 connects to server 1.
                    attemptCount++;
                    ServletLog.log("connectToServer: result[] is null! attemptCount: " + attemptCount, 2);
                    // When this throws inside the try, the catch below counts one more attempt and
                    // calls checkMaxAttempt again, so the exception leaves the loop from there.
                    checkMaxAttempt(serverIdentifier, attemptCount);
                    keepTrying = true;
                    checkSession = false;
                } else
                {
                    if(result[0].equals("client_id_error"))
                        return null;
                    destAddr = result[1];
                    connInfo = new ConnInfo();
                    connInfo.alias = result[2];
                    // A port that does not parse as a number falls back to 80.
                    servAddr = getAddrPort(result[1]);
                    int port = 80;
                    try
                    {
                        port = Integer.parseInt(servAddr[1]);
                    }
                    catch(Exception e)
                    {
                        port = 80;
                    }
                    ServletLog.log("connectToServer() trying socket(" + servAddr[0] + "," + port + ")", 2);
                    Socket sourceSocket = new Socket(servAddr[0], port);
                    connInfo.socket = sourceSocket;
                    // The client is pinned before the request is sent; if sending fails, the catch
                    // removes the entry again.
                    if(isML)
                        addClientIdToList(servAddr[0] + ":" + servAddr[1], request);
                    // A failed send is turned into an IOException so that it is handled exactly
                    // like a refused connection.
                    if(!copyRequestHeadersSocket(request, sourceSocket, servletPath, result[2], destPath, serverIdentifier))
                    {
                        sourceSocket.close();
                        throw new IOException("Failed to send the request to " + destAddr);
                    }
                    keepTrying = false;
                }
            }
            catch(Exception e)
            {
                attemptCount++;
                keepTrying = true;
                checkSession = false;
                ServletLog.log("connectToServer() Error: " + e.toString() + "; AttemptCount: " + attemptCount, 2);
                markServerDown(serverIdentifier, destAddr);
                if(isML)
                    removeClientIdFromList(request);
                checkMaxAttempt(serverIdentifier, attemptCount);
            }
        return connInfo;
    }

    /**
     * Throws once the attempt count reaches the size of the pool in use. With two ml servers, the
     * second failure throws; with an empty table, the first one does.
     */
    private void checkMaxAttempt(String serverIdentifier, int attempt)
        throws ServletException
    {
        String errString = "Redirector: could not find a server to handle request, all servers are down!";
        boolean isIAWS = serverIdentifier.toUpperCase().equals("iaws".toUpperCase());
        if(isIAWS || serverIdentifier.toUpperCase() == "iaws".toUpperCase())
        {
            if(attempt >= MAX_iAWS_SERVER_NUM)
                throw new ServletException(errString);
        } else
        if(attempt >= MAX_ML_SERVER_NUM)
            throw new ServletException(errString);
    }

    private void markServerDown(String serverIdentifier, String destAddr)
    {
        ConfigNode machine = null;
        boolean isIAWS = serverIdentifier.toUpperCase().equals("iaws".toUpperCase());
        if(isIAWS || serverIdentifier.toUpperCase() == "iaws".toUpperCase())
        {
            for(int i = 0; i < _iAWS_table.size(); i++)
            {
                machine = (ConfigNode)_iAWS_table.elementAt(i);
                if(!addHttpProtocol(machine.getRouteURL()).equals(destAddr) && addHttpProtocol(machine.getRouteURL()) != destAddr)
                    continue;
                machine.setServerUp(false);
                ServletLog.log(" Server: " + destAddr + " IS MARKED DOWN!", 1);
                break;
            }

        } else
        {
            for(int i = 0; i < _ML_table.size(); i++)
            {
                machine = (ConfigNode)_ML_table.elementAt(i);
                if(addHttpProtocol(machine.getRouteURL()).equals(destAddr) || addHttpProtocol(machine.getRouteURL()) == destAddr)
                {
                    machine.setServerUp(false);
                    ServletLog.log(" Server: " + destAddr + " IS MARKED DOWN!", 1);
                    return;
                }
            }

        }
    }

    /**
     * Writes an HTML table of each server's route URL, alias and UP/DOWN flag for both pools,
     * followed by the number of entries in the client-id map.
     */
    private void redirectorAdmin(HttpServletRequest request, HttpServletResponse response, String destPath)
        throws IOException
    {
        StringBuffer page = new StringBuffer("<html><head><title>Redirector status</title></head><body>\n");
        String titles[] = {
            "IAWS servers", "ML servers"
        };
        Vector tables[] = {
            _iAWS_table, _ML_table
        };
        // The titles and tables arrays are paired by index, so the two must stay in the same
        // order.
        for(int t = 0; t < tables.length; t++)
        {
            page.append("<h2>").append(titles[t]).append("</h2>\n<table border=\"1\"><tr><th>Route URL</th><th>Alias</th><th>Status</th></tr>\n");
            for(int i = 0; i < tables[t].size(); i++)
            {
                ConfigNode machine = (ConfigNode)tables[t].elementAt(i);
                page.append("<tr><td>").append(machine.getRouteURL()).append("</td><td>").append(machine.getAlias()).append("</td><td>").append(machine.isServerUp() ? "UP" : "DOWN").append("</td></tr>\n");
            }
            page.append("</table>\n");
        }
        page.append("<p>ML clients: ").append(_client_list.size()).append("</p>\n</body></html>\n");
        response.setContentType("text/html");
        response.getWriter().print(page.toString());
    }

    /**
     * Handles every HTTP method the same way. A path without an identifier gets 400, "admin" gets
     * the status page, and any other request is proxied. ServletException, which connectToServer
     * throws once every server has been tried, becomes 504, and any other exception becomes 500
     * with its text.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String destPath = "";
        String serverIdentifier = "";
        String servletPath = "";
        try
        {
            ServletLog.log("************************** NEW REQUEST ******************", 2);
            printDebugHeaders(request);
            // pathInfo, not getDestURI or pathInfo_noServlet, decides how the request is split.
            String destInfo[] = pathInfo(request);
            if(destInfo == null)
            {
                ServletLog.log("Malformed URI, need to specify route_id", 1);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Malformed URI, need to specify route_id");
                return;
            }
            destPath = destInfo[0];
            serverIdentifier = destInfo[1];
            servletPath = destInfo[2];
            ServletLog.log("destInfo[0]: " + destInfo[0] + " destInfo[1]: " + destInfo[1] + " destInfo[2]: " + destInfo[2], 2);
            // The status page is served before any server is chosen, so it works even when every
            // server is down.
            if(serverIdentifier.equals("admin"))
            {
                redirectorAdmin(request, response, destPath);
                return;
            }
            ConnInfo connInfo = connectToServer(request, destPath, serverIdentifier, servletPath);
            // A null ConnInfo only comes from the client_id_error path, which is why this message
            // names the missing header.
            if(connInfo == null)
            {
                ServletLog.log("service(): Connection to server NOT successful!", 1);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "ml-client-id header NOT FOUND in request headers");
                return;
            }
            // Session checking is off for the response, and copyResponseHeadersSocket closes the
            // socket itself.
            copyResponseHeadersSocket(response, false, servletPath, connInfo.socket, serverIdentifier, connInfo.alias);
        }
        catch(ServletException se)
        {
            ServletLog.log("service() ERROR: No destination server available to handle request" + se.toString(), 1);
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT, "No destination server available to handle request");
        }
        catch(Exception e)
        {
            ServletLog.log("Redirector Error: " + e.toString(), 1);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
        }
    }

    /**
     * Interrupts the ping thread started in init; whether it stops then depends on HttpPingThread.
     */
    public void destroy()
    {
        ServletLog.log("Exiting....", 2);
        _pingThread.interrupt();
    }

    public static int myStaticInt = 0;
    /**
     * Vectors of ConfigNode in config-file order, which sets the round-robin order; they are
     * shared with the ping thread.
     */
    Vector _iAWS_table;
    Vector _ML_table;
    /**
     * Round-robin cursors, changed only inside the synchronized getRoundRobinServer after
     * readConfigFile resets them.
     */
    private int CURR_iAWS_SERVER_NUM = 0;
    private int CURR_ML_SERVER_NUM = 0;
    /**
     * Table sizes captured in readConfigFile; they serve as both the wrap point and the retry
     * limit.
     */
    private int MAX_iAWS_SERVER_NUM = 0;
    private int MAX_ML_SERVER_NUM = 0;
    private static final int MIN_TOK = 3;
    public static final int MAX_HEADERS = 100;
    private static final String IAWS_COOKIE_NAME = "JSESSIONID";
    private static final String IAWS_URL_COOKIE_NAME = "jsessionid";
    private static final String JSESSION_COOKIE = ";jsessionid=";
    private static final String ML_COOKIE_NAME = "iAWStransient";
    private static final String CONTEXT_PATH = "iAWS-Redirector-ContextPath";
    private static final String iAWS_STR = "iaws";
    private static final String ML_STR = "ml";
    private static final String ADMIN_STR = "admin";
    /**
     * Size of every copy buffer and of each chunk sent to a server.
     */
    private static final int READ_SIZE = 512;
    private static final String CLIENT_ID_ERROR = "client_id_error";
    /**
     * Default interval, replaced in readConfigFile before the ping thread is created.
     */
    long _sleep = 30000L;
    HttpPingThread _pingThread;
    int _iaws_dead_count;
    int _ml_dead_count;
    /**
     * Redirector host and port from the config, sent to servers as iAWS-Redirector-Addr-Port.
     */
    int _redirector_port;
    String _redirector_host = "";
    String _admin_userid = "";
    String _admin_password = "";
    /**
     * Maximum age in seconds of a pinned ml client, compared with differences of
     * getCurrTimeSeconds.
     */
    int _ml_client_timeout;
    /**
     * Maps ml-client-id to MLClientIdNode. It is created in init after the ping thread starts, and
     * changed only through the synchronized helpers.
     */
    Hashtable _client_list;

}
