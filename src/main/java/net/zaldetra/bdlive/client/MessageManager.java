package net.zaldetra.bdlive.client;

import com.javelindvd.bluray.utility.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.Action;
import unnamed.Message;
import unnamed.XmlProperties;

/**
 * Manages messages and communication with servers.
 * A single MessageManager instance will buffer pending actions
 * to be sent to the server during the next update.
 */
public class MessageManager
{
    /**
    * Constant empty Action array.
    */

    // Shared zero-length result, returned when no action is left for the caller.
    private final static Action[] EMPTY_CALLS = new Action[0];

    /**
     * Singleton instance.
     */
    private static MessageManager INSTANCE = null;

    /**
     * Sequence number given to each queued action.
     */
    private static long sequence = 0L;

    /**
     * True after shutdown() is called.
     */
    private volatile boolean closed = false;

    /**
    * The owner of this instance.
    */
    BDLiveClientXlet xlet = null;

    /**
    * Stores parameters that are used in building each request.
    */
    private XmlProperties baseParams = null;

    /**
    * Pool of server URLs; servers that time out are removed from it.
    */
    private List servers;

    /**
    * Copy of the configured servers, used to refill the pool once it is empty.
    */
    private List fallbackServers;

    /**
    * Index into the servers list to get the current server.
    */
    private int serverIndex = 0;

    /**
     * List of calls that need to execute on the server. 
     * An ArrayList of Action objects.
     */
    private List pendingCalls;

    /**
    * Stores the connection timeout
    */
    private int timeout = 15000; //Default

    /**
     * Returns the instance of this MessageManager, creating it if needed.
     * Only one can be instantiated at a time.
     * @param xlet the calling Xlet.
     * @return the instance, or null if none exists yet and xlet is null.
     */
    public static synchronized MessageManager getInstance(BDLiveClientXlet xlet)
    {
        if (INSTANCE == null && xlet != null)
        {
            INSTANCE = new MessageManager(xlet);
        }
        return INSTANCE;
    }

    /**
     * Clears the instance pointer.
     * Allows another instance to be created.
     */
    private synchronized static void clearInstance()
    {
        INSTANCE = null;
    }

    /**
     * Instantiates a new MessageManager.
     */
    private MessageManager(BDLiveClientXlet xlet)
    {
        pendingCalls = Collections.synchronizedList( new ArrayList() );
        servers = Collections.synchronizedList( new ArrayList() );
        fallbackServers = Collections.synchronizedList( new ArrayList() );

        baseParams = new XmlProperties();

        this.xlet = xlet;	
    }

    /**
    * Shuts down the manager and releases resources.
    * After a call to shutdown, no data will be sent out by the manager.
    * To reuse the manager, call getInstance() to get a new instance.
    */
    public final synchronized void shutdown()
    {
        closed = true;
        clearPendingCalls();
        clearBaseParams();
        clearServers();
        // Callers still holding this instance keep a closed object: queue methods return -1,
        // fetchMessages returns null and flushCalls returns false. getInstance then creates a new
        // one.
        clearInstance();
    }

    public final synchronized void clearPendingCalls()
    {
        if (pendingCalls != null)
        {
            pendingCalls.clear();
        }
    }

    private synchronized void clearBaseParams()
    {
        if (baseParams != null)
        {
            baseParams.clear();
        }
    }

    private synchronized void clearServers()
    {
        if (servers != null)
        {
            servers.clear();
            // With the lists null, setServers does nothing on this instance and flushCalls returns
            // false.
            servers = null;
        }

        if (fallbackServers != null)
        {
            fallbackServers.clear();
            fallbackServers = null;
        }
    }

    /**
    * Pings the servers in turn until one accepts a connection.
    */
    public final synchronized boolean flushCalls()
    {
        boolean connected = false;

        // Nothing to try once shut down, after clearServers, or when the pool is empty.
        if (servers == null || 
            serverIndex >= servers.size() ||
            closed)
        {
            return connected;
        }

        // One round tries each server in the pool once.
        int tries = servers.size();

        do
        {
            URL url = null;
            // Each ping has its own Pinger, so a timed-out ping thread that ends later cannot
            // change the result of the next one.
            final Pinger pinger = new Pinger();
            
            int state = PingState.CONNECTION_ACCEPTED;
            if ((url = (URL)servers.get(serverIndex)) != null)
            {
                connected = (state = pinger.pingWithTimeout(url, timeout)) == PingState.CONNECTION_ACCEPTED;
            }

            switch (state)
            {
                case PingState.CONNECTION_ACCEPTED:
                    connected = true;
                    break;
                case PingState.CONNECTION_DENIED:
                    connected = false;
                    break;
                case PingState.CONNECTION_TIMEOUT:
                    // state only becomes CONNECTION_TIMEOUT after a real ping, so url is not null
                    // here.
                    Debug.log("MessageManager", 8, "Connection timed out, removing server from pool: " + url.toString());

                    if (servers != null && serverIndex < servers.size())
                    {
                        // Removing shifts the later servers down by one, so serverIndex now names
                        // the next server; it wraps to 0 when the last one was removed.
                        servers.remove(serverIndex);

                        if (serverIndex >= servers.size())
                        {
                            serverIndex = 0;
                        }

                        // An emptied pool is refilled from the configured list, so every server
                        // gets tried again.
                        if (servers.size() == 0 && fallbackServers != null)
                        {
                            servers.addAll(fallbackServers);
                        }
                    }

                    connected = false;
                    break;
                default:
                    break;
            }

            // A timeout removes the current server, so the next one has already shifted into
            // serverIndex and the index must not move. The loop ends once connected, once
            // interrupted, or once every server of the pool has been tried. Thread.interrupted()
            // in the loop condition clears the interrupt flag.
            if (connected || state == PingState.CONNECTION_TIMEOUT)
            {
                // do nothing
            }
            else if (!Thread.currentThread().isInterrupted())
            {
                advanceServer();
            }
        }
        while (!connected && !Thread.interrupted() && --tries > 0);

        return connected;
    }

    public final synchronized long validatePinChange(String userId, String oldPin, String newPin)
    {
        if (closed)
        {
            return -1;
        }

        // sequence is static, so numbers keep rising across shutdown and new instances, and the
        // first call gets 1. A closed instance returns -1 instead.
        sequence++;

        Action call = new Action("ValidatePIN", "1.0", sequence);

        //Create the properties
        XmlProperties props = new XmlProperties();
        props.setProperty("rcdb.user.id", userId);
        props.setProperty("rcdb.user.pincode", oldPin);
        props.setProperty("rcdb.user.new.pincode", newPin);

        call.setProperties(props);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long createUser(XmlProperties props)
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("CreateUser", "1.0", sequence);
        call.setProperties(props);

        pendingCalls.add(call);
        return sequence;
    }

    public final synchronized long getPlayerId(XmlProperties props)
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("GetPlayerId", "1.0", sequence);
        call.setProperties(props);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long getRegistrationToken()
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("GetRegistrationToken", "1.0", sequence);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long getRelatedContent()
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("GetRelatedContent", "1.0", sequence);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long getUserInfo()
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("GetUserInfo", "1.0", sequence);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long getUsers()
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("GetUsers", "1.0", sequence);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long isTokenRegistered(String token)
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("IsTokenRegistered", "1.0", sequence);
 
        //Build the properties
        XmlProperties props = new XmlProperties();
        props.setProperty("rcdb.reg.token", token);
        call.setProperties(props);

        pendingCalls.add(call);
        return sequence;
    }

    public final synchronized long ping()
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action a = new Action("Ping", "1.0", sequence);
        pendingCalls.add(a);

        return sequence;
    }

    public final synchronized long postActions(XmlProperties props)
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("PostActions", "1.0", sequence);
        call.setProperties(props);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long removeUser(String userId)
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("RemoveUser", "1.0", sequence);
        
        XmlProperties props = new XmlProperties();
        props.setProperty("rcdb.user.id", userId);

        call.setProperties(props);

        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long sendCommand(String name, String version, XmlProperties props)
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action(name, version, sequence);
        call.setProperties(props);
        pendingCalls.add(call);

        return sequence;
    }

    public final synchronized long validatePin(String userId, String pinCode)
    {
        if (closed)
        {
            return -1;
        }

        sequence++;

        Action call = new Action("ValidatePIN", "1.0", sequence);
        
        XmlProperties props = new XmlProperties();
        props.setProperty("rcdb.user.id", userId);
        props.setProperty("rcdb.user.pincode", pinCode);

        call.setProperties(props);
        pendingCalls.add(call);

        return sequence;
    }

    /** 
    * Gathers calls together and formats a Message in XML and POSTs to the
    * server then parses the response and invokes the methods necessary to
    * perform the actions requested by the server.
    */
    public final synchronized Action[] fetchMessages() throws IOException, XmlPullParserException
    {
        // Returns null when closed, when no message is built, or when no response is parsed.
        // Returns an empty array when the server reports an error or every action was handled
        // here.
        if (closed)
        {
            return null;
        }

        //First: Assemble the actions into a message
        Message msg = null;

        if ((msg = buildMessage()) == null)
        {
            Debug.log("MessageManager", 16, "Unable to create RCDb Message.");
        }
        else
        {
            //Second: Send the message and receive response
            Message resp = null;
            if ((resp = postMessage(msg)) == null)
            {
                Debug.log("MessageManager", 16, "Unable to get RCDb Message response.");
            }
            else
            {
                //Third: Pull out actions that we can handle.
                Action[] nfy = EMPTY_CALLS;

                if (resp != null)
                {
                    final XmlProperties props = resp.getProperties();
                    long res = 0;

                    if (props != null)
                    {
                        // A missing return code counts as 0, which is treated as success.
                        res = props.getLong("rcdb.return.code", 0);	
                    }

                    // Negative codes are server errors. They are logged and reported as error 112,
                    // and an empty array is returned.
                    if (res >= 0)
                    {
                        //No errors, process the response...
                        ArrayList notify = new ArrayList();
                        ArrayList rsp = resp.getActions();

                        for (int k = 0; k < rsp.size(); k++)
                        {
                            Action a = null;
                            if ((a = (Action)rsp.get(k)) != null)
                            {
                                final String name = a.getName();
                                final String version = a.getVersion();
                                // Only version 1.0 of these four actions is handled here; any
                                // other name or version goes back to the caller, and so does
                                // GetUserInfo, which fetchUserInfo looks up by action id.
                                if ("GetRelatedContent".equals(name) && "1.0".equals(version))
                                {
                                    // xlet is not null here, because getInstance only constructs
                                    // with a non-null xlet.
                                    xlet.applyUpdateResponse(a.getProperties());
                                }
                                else if ("Ping".equals(name) && "1.0".equals(version))
                                {
                                    xlet.applyTimeResponse(a.getProperties());
                                }
                                else if ("GetUserInfo".equals(name) && "1.0".equals(version))
                                {
                                    xlet.applySettingsResponse(a.getProperties());
                                    notify.add(a);
                                }
                                else if ("GetUsers".equals(name) && "1.0".equals(version))
                                {
                               	    xlet.applyUserListResponse(a.getProperties());
                                } 
                                else
                                {
                                    notify.add(a);
                                }
                            }
                        }
                        nfy = (Action[])notify.toArray(new Action[notify.size()]);
                    }
                    else
                    {
                        //Get the error message and pass it back to the user as an Error event
                        final String emsg;

                        if (props != null)
                        {
                            emsg = props.getProperty("rcdb.error.message", "Unspecified error.");

                        }
                        else
                        {
                            emsg = "Unspecified error.";
                        }
                        
                        Debug.log("MessageManager", 16, "Server error (" + Long.toString(res) + "): " + Debug.quote(emsg));

                        //Notify the xlet that a server error has occured
                        if (xlet != null)
                        {
                            xlet.raiseRcdbError(112, String.valueOf(res) + ": " +  emsg);
                        }
                    }
                }

                return nfy;
            }
        }

        return null;
    }

    public final synchronized void setDiscId(String discId)
    {
        setParam("rcdb.disc.id", discId);
    }

    public final synchronized void setDiscVersion(String discVersion)
    {
        setParam("rcdb.disc.version", discVersion);
    }

    public final synchronized void setPlayerId(String playerId)
    {
        setParam("rcdb.player.id", playerId);
    }

    public final synchronized void setParam(String key, String val)
    {
        // A null key is ignored; a null value removes the key.
        if (key != null && baseParams != null)
        {
            //must synchronize against the map manually
            synchronized (baseParams)
            {
                if (val != null)
                {
                    baseParams.setProperty(key, val);
                }
                else
                {
                    baseParams.remove(key);
                }
            }
        }
    }

    /**
    * Replaces the server list with the given addresses.
    */
    public final synchronized void setServers(String[] servers)
    {
        // Both lists are null after shutdown, and then the call is ignored.
        if (this.servers != null && this.fallbackServers != null)
        {
            this.servers.clear();
            this.fallbackServers.clear();

            // A null or empty array leaves the pool empty.
            if (servers != null && servers.length > 0)
            {
                for (int k = 0; k < servers.length; k++)
                {
                    URL url = null;

                    // Addresses that fail to parse are skipped after toUrl logs them and raises
                    // error 95. Both lists hold the same URL objects.
                    if ((url = toUrl(servers[k])) != null)
                    {
                        this.servers.add(url);
                        this.fallbackServers.add(url);
                    }
                }
            }

            //Reset the index pointer
            serverIndex = 0;
        }
    }

    public final synchronized void setTimeout(int timeout)
    {
        // Negative values are ignored. 0 is kept and makes each ping wait until it finishes. The
        // value is in milliseconds, so the default 15000 is 15 s.
        if (timeout >= 0)
        {
            this.timeout = timeout;
        }
    }

    /**
    * Sets the current user ID to the one specified
    */
    public final synchronized void setCurrentUserId(String id)
    {
        setParam("rcdb.user.current.id", id);
    }

    /**
    * Takes a server address and converts to a URL.
    */
    private URL toUrl(String location)
    {
        URL url = null;
	
        try
        {
            url = new URL(location);			
        }
        catch(MalformedURLException e)
        {
            Debug.log("MessageManager", 8, "Invalid server address: " + location);
            xlet.raiseRcdbError(95, e.toString());
            Debug.printStackTrace(e);
        }

        return url;
    }

    private URLConnection openServerConnection() throws IOException
    {
        URLConnection conn = null;

        if (servers != null && serverIndex < servers.size())
        {
            final URL url = (URL)servers.get(serverIndex);

            try
            {	
                conn = url.openConnection();
            }
            catch(IOException e)
            {
                Debug.log("MessageManager", 8, "Unable to connect to: " + url.toString());
                // Moves on so the next post uses the next server; the exception still reaches the
                // caller.
                advanceServer();
                throw e;
            }
        }
		
        return conn;
    }

    private Message buildMessage()
    {
        Message msg = null;
	
        if (baseParams != null && pendingCalls != null)
        {
            //Create message
            Message temp = new Message(0, baseParams);
	
            // Collections.synchronizedList needs manual locking around iteration. The copy and the
            // clear happen under one lock, so no call is added between them.
            synchronized(pendingCalls)
            {
                for(int k = 0; k < pendingCalls.size(); k++)
                {
                    temp.addAction((Action)pendingCalls.get(k));
                }
	
                // Calls leave the queue here, before posting, so calls from a failed post are not
                // queued again.
                pendingCalls.clear();
            }

            msg = temp;	
        }
        return msg;
    }

    private Message postMessage(Message req) throws IOException
    {
        Message res = null;
        if (req != null)
        {
            OutputStreamWriter writer = null;		
            BufferedReader reader = null;

            URLConnection conn;
            try
            {
                // With no server at serverIndex this yields null, and the post fails with an
                // IOException.
                if ((conn = openServerConnection()) == null)
                {
                    throw new IOException("Unable to connect to server.");
                }

                conn.setDoOutput(true);
                conn.setDoInput(true);
                writer = new OutputStreamWriter(conn.getOutputStream());

                if (req != null)
                {
                    String msgData = req.toXml();

                    // The body is form-encoded as one field, rcdbXML=<URL-encoded XML>. The
                    // one-argument URLEncoder.encode uses the platform default charset.
                    writer.write(URLEncoder.encode("rcdbXML") + "=" + URLEncoder.encode(msgData));
                    writer.flush();
                }
        
                //Get the response
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try 
                {
                    res = new Message(reader);
                }
                catch(XmlPullParserException pE)
                {
                    // A response that cannot be parsed leaves res null, so fetchMessages returns
                    // null.
                    Debug.log("MessageManager", 16, "Unable to parse response from server.");
                    Debug.printStackTrace(pE);
                }
            }
            catch(SecurityException ex)
            {
                // A SecurityException is reported as error 71, and the method returns null instead
                // of throwing.
                if (xlet != null)
                {
                    xlet.raiseRcdbError(71, ex.toString());
                }

                Debug.printStackTrace(ex);
            }
            finally
            {
                //Clean up
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch(IOException ee)
                    {
                        Debug.printStackTrace(ee);
                    }
                }

                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch(Exception ee)
                    {
                        Debug.printStackTrace(ee);
                    }
                }
            }
        }
        return res;
    }

    private void advanceServer()
    {
        if (servers != null)
        {
            serverIndex++;

            // Wraps to the first server; with an empty list the index stays 0.
            if (serverIndex >= servers.size())
            {
                serverIndex = 0;
            }
        }
    }

    /**
     * State codes returned by Pinger.pingWithTimeout.
     */
    private static final class PingState
    {

        public static final int CONNECTION_ACCEPTED = 0;
        public static final int CONNECTION_DENIED = 1;
        public static final int CONNECTION_TIMEOUT = 2;

    }

    /**
     * Runs one connection attempt on its own thread so the caller can give up after a timeout.
     * pingWithTimeout is synchronized, so one Pinger runs one ping at a time.
     */
    private final class Pinger implements Runnable
    {
        private URL url = null;

        /**
         * Written by the ping thread and read by the caller after the wait, hence volatile.
         */
        private volatile int state = PingState.CONNECTION_DENIED;

        private Object lock = new Object();

        private synchronized int pingWithTimeout(URL url, int timeout)
        {
            int state = PingState.CONNECTION_DENIED;
            try
            {
                if (url != null)
                {
                    long then = 0L;

                    this.url = url;
                    // Reset before each thread starts. If the wait expires before run() begins,
                    // this value is left, so the ping reads as CONNECTION_DENIED rather than timed
                    // out.
                    this.state = PingState.CONNECTION_DENIED;

                    Thread t = new Thread(this, "Pinger (" + url.toString() + ")");

                    synchronized (lock)
                    {
                        try
                        {
                            // The thread starts while this lock is held, so its notify in run()
                            // comes only once the wait below has begun.
                            t.start();

                            // Waits at most timeout milliseconds for run() to notify; a timeout of
                            // 0 waits until it does.
                            lock.wait(timeout);
                        }
                        catch(InterruptedException ie)
                        {
                            // An interrupted wait ends early, and the state read below is whatever
                            // run() has set so far.
                            Debug.log("MessageManager", 8, "Connection interrupted.");
                            Debug.printStackTrace(ie);
                            // The interrupt stays set, so flushCalls ends its round.
                            Thread.currentThread().interrupt();
                        }
                    }  

                    // The ping thread is not stopped on timeout and may update state later; only
                    // the value at this moment counts.
                    state = this.state;
                }
            }
            catch(Throwable t)
            {
                // Any failure while starting the ping raises error 95, and the ping reports
                // CONNECTION_DENIED.
                xlet.raiseRcdbError(95, t.toString());
                Debug.printStackTrace(t);
            }

            return state;
        }

        public final void run()
        {
            // Marks the ping as in progress. If the wait in pingWithTimeout expires while
            // tryConnect is still running, the caller reads CONNECTION_TIMEOUT.
            state = PingState.CONNECTION_TIMEOUT;

            if (tryConnect(url))
            {
                state = PingState.CONNECTION_ACCEPTED;
            }
            else
            {
                state = PingState.CONNECTION_DENIED;
            }

            synchronized (lock)
            {
                lock.notify();
            }
        }

        private boolean tryConnect(URL url)
        {
            boolean accepted = false;
            if (url != null)
            {
                try
                {
                    URLConnection connection = url.openConnection();
                    // Neither input nor output is used; connect() alone decides whether the server
                    // is reachable.
                    connection.setDoInput(false);
                    connection.setDoOutput(false);
                    connection.connect();
                    accepted = true;
                }
                catch(SecurityException ex)
                {
                    Debug.log("MessageManager", 8, "Unable to connect to " + Debug.quote(url.toString()) + ": " + ex.toString());
                    // Security refusals raise error 71 and any other failure raises error 80;
                    // either way the ping reports CONNECTION_DENIED.
                    xlet.raiseRcdbError( 71, ex.toString());
                    Debug.printStackTrace(ex);
                }
                catch (Throwable t)
                {
                    Debug.log("MessageManager", 8, "Unable to connect to " + Debug.quote(url.toString()) + ": " + t.toString());
                    xlet.raiseRcdbError( 80, t.toString());
                    Debug.printStackTrace(t);
                }
            }
            return accepted;
        }
    }
}
