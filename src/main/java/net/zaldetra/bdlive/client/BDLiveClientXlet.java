package net.zaldetra.bdlive.client;

import com.javelindvd.bluray.utility.Debug;
import com.javelindvd.bluray.utility.StringKit;
import com.javelindvd.bluray.xlet.BDJXlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.tv.xlet.XletContext;

import net.zaldetra.ClientState;
import net.zaldetra.PlaylistClipReadyEvent;
import net.zaldetra.PlaylistClipReadyListener;
import net.zaldetra.UpdateStateChangeEvent;
import net.zaldetra.UpdateStateChangeListener;
import net.zaldetra.UpdateStatusEvent;
import net.zaldetra.UpdateStatusListener;

import org.bluray.storage.DataAreaInfo;
import org.bluray.storage.StorageManager;
import org.bluray.system.RegisterAccess;
import org.bluray.ti.Disc;
import org.bluray.ti.DiscManager;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.Action;
import unnamed.Message;
import unnamed.XmlProperties;


/**
 * This class is a JavaTV Xlet that provides access to the RCDb BDLive
 * client functions.
 * <p>
 * This class is responsible for most of the actual functionality available
 * through the BDLiveExchange class.
 *
 * @see net.zaldetra.bdlive.client.BDLiveExchange
 */

public class BDLiveClientXlet extends BDJXlet implements PlaylistClipReadyListener, UpdateStateChangeListener, UpdateStatusListener
{
  // Revision keywords set by the Subversion source code management system.
  
  private static final String CURRENT_REVISION = "$LastChangedRevision: 8813 $";
  private static final String LAST_CHANGED_DATE = "$LastChangedDate: 2010-06-30 23:40:57 -0700 (Wed, 30 Jun 2010) $";

  // Module name used for logging.

  private static final String MODULE_NAME = "BDLiveClient";

  // Constants.

  /**
   * The guest always sits at index 0 of the user list.
   */
  private static final Integer guestIndex = new Integer(0);

  /**
   * Default server list. It is empty, so the initial address count is 0.
   */
  private static final String[] serverAddresses =
  {
  };

  // Private member variables

  /**
   * Variable to store whether or not this class is connected to the RCDb services.
   */

  private volatile boolean connected = false;
  /**
   * Set by startSession only when it finished while connected.
   */
  private boolean sessionStarted = false;

  private String organizationId;

  private String applicationId;

  private String playerId;

  private String discId;

  private String discVersion;

  /**
   * Defaults; initProperties changes them from Xlet arguments and flag files in the disc root.
   */
  private boolean networkEnabled = true;
  private boolean playerInfoEnabled = false;
  private boolean pmsnEnabled = false;
  private boolean userInfoEnabled = false;
  private boolean prfDiscIdEnabled = false;
  private boolean prfHostsEnabled = false;
  /**
   * -1 unless a "-timeout:" argument parses. It is passed unchanged to setTimeout.
   */
  private int timeoutMillis = -1;

  /**
   * Maps a user id to its index in the "rcdb.user.<i>." exchange keys, with the guest at index 0.
   * Created by resetUserList.
   */
  private HashMap userIndexById;

  private String userName;

  private String currentUserId;

  private BDLiveExchange exchange;

  private MessageManager serviceConnection;

  private UpdateManager updateManager;

  /**
   * Set when an automatic update is started at init. updateStateChanged clears it when that update
   * ends.
   */
  private boolean updateRestartPending;

  private PendingPost[] pendingPosts;

  /**
   * Number of used slots at the front of pendingPosts, from 0 to 32.
   */
  private int pendingCount;

  private int tickCountdown;

  private Calendar calendar = null;

  private SimpleDateFormat dateFormat = null;

  /**
   * Long.MIN_VALUE until a time response containing "rcdb.time.utc" has been applied.
   */
  private long clockOffset = Long.MIN_VALUE;

  /**
   * Local service list from services.xml. It stays empty until loaded and is the fallback used by
   * sendRequest.
   */
  private Action[] services = new Action[0];

  // JavaTV Xlet Methods.


  /**
   * Called when this Xlet is initialized.  Sets the debug options, the
   * sleep interval and the name of the background thread.
   *
   * @param context  The JavaTV XletContext of this Xlet class.
   */

  @Override
  protected void onXletInit(XletContext context)
  {
    // Set debug options.

    Debug.setDebug(new String[]{"-DW", "-DE", "-DF"});

    // Configure the sleep interval and thread name so logging prints the info.

    setSleepInterval(1000);

    setThreadName("BDLiveClientXlet.Main");
  }


  /**
   * Called when this Xlet is paused.
   * <p>
   * This method is ignored.
   */

  @Override
  protected void onXletPause()
  {
  }


  /**
   * Called when this Xlet is destroyed.  Clean-up is done by
   * <code>onThreadDestroy()</code>.
   * <p>
   * This method is ignored.
   *
   * @param unconditional Destroy flag.
   */

  @Override
  protected void onXletDestroy(boolean unconditional)
  {
  }


  /**
   * Called when this Xlet is started.
   * <p>
   * This method is ignored.
   */

  @Override
  protected void onXletStart(boolean initial)
  {
  }


  /**
   * This method is called after the background thread is created.
   * <p>
   * It creates the RCDb Server Connection and Update Manager instances,
   * queues the start post and loads the client properties.
   */

  protected void onThreadInit()
  {
    // Create our server connection instance.

    serviceConnection = MessageManager.getInstance(this);

    // The 32 slots are allocated once and reused. A restarted thread only clears them, so
    // queuePost fills a slot without allocating.
    if (pendingPosts == null)
    {
      pendingPosts = new PendingPost[32];

      int i = 0;

      while (i < pendingPosts.length)
      {
        pendingPosts[i] = new PendingPost();

        i += 1;
      }

      pendingCount = 0;
    }
    else
    {
      clearPendingPosts();
    }

    // Queue a post that indicates the client has started the main process.

    queuePost("", "RCDbStartClient", "rcdb.client.revision=" + CURRENT_REVISION + "&rcdb.client.date=" + LAST_CHANGED_DATE, getTimestamp());

    // Create RCDbExchange instance and send it to other classes.

    exchange = BDLiveExchange.getInstance(this, getContext());

    // Initialize UpdateManager instance.

    updateManager = UpdateManager.getInstance(exchange, getOrganizationID());

    // Listeners are hooked before initProperties for two reasons. applyUpdateFlags there may start
    // an automatic update whose state events must reach updateStateChanged, and initProperties
    // reads the disc root through the update manager.
    if (updateManager != null)
    {
      // Hook event handlers to update manager.

      updateManager.addStateListener(this);
      updateManager.addStatusListener(this);
      updateManager.addClipReadyListener(this);
    }

    updateRestartPending = false;

    // Initialize local variables and parameters.

    initProperties();

    // Initialize Server Connection interval variables.

    tickCountdown = 5;
  }


  /**
   * This method is called once per sleep interval until stopped.
   * <p>
   * Every fifth call it tries to reconnect to RCDb if not connected and
   * sends all pending posts.
   *
   * @exception java.lang.InterruptedException Normal exit.  Causes the thread to halt.
   */

  protected void onThreadLoop() throws InterruptedException
  {
    // With the 1000 ms sleep interval set in onXletInit, a countdown of 5 means reconnects and
    // flushes happen about every 5 seconds, not on every tick.
    tickCountdown -= 1;

    if (tickCountdown <= 0)
    {
      // If we are not connected to RCDb then see if we can connect.

      if (serviceConnection != null)
      {
        if (!connected)
        {
          // A reconnect is only tried in state 5, and only when networking is allowed and the
          // player reports Profile 2. Any other state skips it.
          if (getClientState() == 5 && isProfile2Compatible())
          {
            connected = serviceConnection.flushCalls();

            // startSession runs before state 4 is set and before the reconnect post is queued. The
            // flush below then sends that post in the same tick, since flushing needs state 4 or
            // 5.
            if (connected)
            {
              // We just connected, so update parameters.

              startSession();

              setClientState(4);

              queuePost("", "RCDbReconnected", null, getTimestamp());
            }
          }
        }
      }

      // Send all outstanding posted events to RCDb.

      flushPendingPosts();

      // Reset our countdown to it's normal state.

      tickCountdown = 5;
    }
  }


  /**
   * This method is called when the background thread is stopped.  It stops
   * the client session and releases the exchange, update manager, pending
   * posts and server connection.
   */

  protected void onThreadDestroy()
  {
    // Each teardown step has its own try block, so a failure in one step still lets the later
    // steps release their resources.
    // stopClient runs before state 0, while pendingPosts and serviceConnection still exist, since
    // it queues and flushes through them.
    try
    {
      // Stop client session.

      stopClient();
    }
    catch (Throwable t)
    {
      Debug.printStackTrace(t);
    }

    try
    {
      if (exchange != null)
      {
        // Set client state.

        setClientState(0);

        // Tell exchange to update it's state property.

        exchange.halt();
      }
    }
    catch (Throwable t)
    {
      Debug.printStackTrace(t);
    }

    try
    {
      // Listeners are removed before stop(), so events raised while the update manager stops are
      // no longer handled here.
      if (updateManager != null)
      {
        // Remove event handlers from update manager.

        updateManager.removeStateListener(this);
        updateManager.removeStatusListener(this);

        // Stop update manager.

        updateManager.stop();
        updateManager = null;
      }
    }
    catch (Throwable t)
    {
      Debug.printStackTrace(t);
    }

    try
    {
      if (exchange != null)
      {
        exchange.dispose();
      }

      // Null reference to exchange instance.

      exchange = null;
    }
    catch (Throwable t)
    {
      Debug.printStackTrace(t);
    }

    try
    {
      // Clearing under the array's lock waits for a running queuePost or flush to finish.
      if (pendingPosts != null)
      {
        // Terminate pending posts array.
  
        synchronized (pendingPosts)
        {
          int i = 0;
  
          while (i < pendingPosts.length)
          {
            // Clear array elements.  
  
            pendingPosts[i] = null;
  
            i += 1;
          }
  
          // Null array reference.
  
          pendingPosts = null;
          pendingCount = 0;
        }
      }
    }
    catch (Throwable t)
    {
      Debug.printStackTrace(t);
    }

    try
    {
      // The server connection is shut down last, after stopClient and the exchange have finished
      // with it.
      if (serviceConnection != null)
      {
        // Shutdown connection.

        serviceConnection.shutdown();

        // Null reference to server connection.

        serviceConnection = null;
      }
    }
    catch (Throwable t)
    {
      Debug.printStackTrace(t);
    }
  }


  // Dynamic Action Event Handlers

  /**
   * Called when a playlist clip ready event occurs.  The event is forwarded
   * to the exchange instance.
   *
   * @param event Event instance information.
   */

  public void playlistClipReady(PlaylistClipReadyEvent event)
  {
    if (event != null && exchange != null)
    {
      exchange.firePlaylistClipReady(event);
    }
  }


  /**
   * Called when the state of an update changes.  Adjusts the client state,
   * saves the last update information after a completed image update,
   * restarts the title after an automatic update and forwards the event
   * to the exchange instance.
   *
   * @param event Event instance information.
   */

  public void updateStateChanged(UpdateStateChangeEvent event)
  {
    if (event != null)
    {
      // Check result of operation.

      int newState = event.getNewState();

      // New states 1 to 3 put the client in state 3. States 0 and 4 to 6 return it to 4 when
      // connected or 5 when not, unless an automatic restart is pending.
      switch (newState)
      {
        case 0 :
        {
          if (connected)
          {
            setClientState(4);
          }
          else
          {
            setClientState(5);
          }

          break;
        }
        case 1 :
        {
          setClientState(3);

          break;
        }
        case 2 :
        {
          setClientState(3);

          break;
        }
        case 3 :
        {
          setClientState(3);

          break;
        }
        case 4 :
        case 5 :
        case 6 :
        {
          // 4 is the success state. States 5 and 6 only log a failure or cancel, then fall through
          // to the same flag handling.
          if (newState == 4)
          {
            Debug.log(MODULE_NAME, 4, "Update operation completed successfully.");

            // Save update information.

            if (event.getProcess() == 2)
            {
              // Get index of completed update.

              int index = event.getUpdateIndex();

              // Only process 2 records the result. The saved value is "<directory>/<version>"; for
              // example, directory "u1" and version "3" give "u1/3". It goes to the exchange, the
              // server connection and update.dat in the disc root, which initProperties reads on
              // the next start.
              try
              {
                if (exchange != null && updateManager != null)
                {
                  // Retrieve directory name of the update.

                  String dirName = exchange.getProperty("rcdb.vfs.update." + index + ".directory");

                  // Retrieve version of the update.

                  String version = exchange.getProperty("rcdb.vfs.update." + index + ".version");

                  if (dirName != null && version != null)
                  {
                    // Combine parameters.

                    String param = dirName + "/" + version;

                    // Save parameter to variable.

                    exchange.setProperty("rcdb.vfs.last.update", param);

                    // Update server connection object.

                    if (serviceConnection != null)
                    {
                      // Save the last update property.

                      serviceConnection.setParam("rcdb.vfs.last.update", param);
                    }

                    // Retrieve disc root directory.

                    String discRoot = updateManager.getDiscRoot();

                    // Save update information.

                    File updateFile = new File(discRoot, "update.dat");

                    if (dirName != null && version != null)
                    {
                      XmlProperties updateInfo = new XmlProperties();

                      updateInfo.setProperty("rcdb.vfs.last.update", param);

                      writeFile(updateFile, updateInfo.toXml(), true);
                    }
                  }
                }
              }
              catch (Throwable t)
              {
                // Any failure while saving, including the file write, is reported as error 70 and
                // does not stop the event from being forwarded below.
                raiseRcdbError(70, t.toString());

                Debug.printStackTrace(t);
              }
            }

            // Restart, if flagged...

            if (updateRestartPending && !isDestroying() && !isPaused())
            {
              Debug.log(MODULE_NAME, 4, "Restarting title following automatic update.");

              // The title is left only when the Xlet is neither destroying nor paused. Either way,
              // the pending flag is cleared below and an update check is started.
              exitToTitle(-1, true);
            }
          }
          else
          {
            Debug.log(MODULE_NAME, 16, "Update operation failed or was canceled.");
          }

          // Reset restart flag, if needed.

          if (updateRestartPending)
          {
            // A pending restart skips the client state change in this branch; requestUpdateCheck
            // is called instead.
            updateRestartPending = false;

            // Initiate network update check.

            requestUpdateCheck();
          }
          else
          {
            if (connected)
            {
              setClientState(4);
            }
            else
            {
              setClientState(5);
            }
          }

          break;
        }
      }

      // Check exchange instance.

      if (exchange != null)
      {
        // Forward event to exchange instance.

        exchange.fireUpdateStateChange(event);
      }
    }
  }


  /**
   * Called when an update status event occurs.  The event is forwarded to
   * the exchange instance.
   *
   * @param event Event instance information.
   */

  public void updateStatusChanged(UpdateStatusEvent event)
  {
    if (event != null && exchange != null)
    {
      // Forward event to exchange instance.

      exchange.fireUpdateStatus(event);
    }
  }


  // Data Get Methods.

  /**
   * Applies an update response.  Sets the debug levels, clears the stored
   * update entries and copies the response values into the exchange instance.
   *
   * @param response Property table containing fields to be saved as attributes.
   */

  public final void applyUpdateResponse(XmlProperties response)
  {
    // Check response and exchange instance.

    if (response != null && exchange != null)
    {
      // Retrieve return code.

      long returnCode = response.getLong("rcdb.return.code", 0L);

      // A missing return code reads as 0, so a response without one is applied as a success. Only
      // negative codes raise error 113.
      if (returnCode >= 0L)
      {
        // Retrieve log level.

        String logLevel = response.getProperty("rcdb.log.level");

        // Set log level

        setDebugLevels(logLevel);

        // Clear update parameters

        if (exchange != null)
        {
          // The exchange lock keeps readers from seeing the update list half cleared.
          synchronized (exchange)
          {
            // Save old update information.

            String param = exchange.getProperty("rcdb.vfs.last.update");

            // Clear existing parameters.

            int i = exchange.size() - 1;

            // Walks the keys from the last index down, so removing entry i never shifts an entry
            // not yet visited. Walking upward would skip the key after each removal.
            while (i >= 0)
            {
              String name = exchange.getKey(i);

              if (name != null)
              {
                if (name.startsWith("rcdb.vfs.update."))
                {
                  exchange.removeProperty(i);
                }
              }

              i -= 1;
            }

            // Defaults for an empty update list. Any count or available flag in the response below
            // overwrites them.
            exchange.setProperty("rcdb.vfs.update.available", "false");
            exchange.setProperty("rcdb.vfs.update.count", "0");

            // Re-save old update information.

            exchange.setProperty("rcdb.vfs.last.update", param);
          }
        }

        // Remove system fields from properties table.

        response.remove("rcdb.return.code");
        // The return code and message are removed so they are not copied into the exchange as
        // ordinary properties.
        response.remove("rcdb.return.message");

        // Dump returned values to exchange instance.

        Enumeration keys = response.keys();

        while (keys.hasMoreElements())
        {
          // Retrieve key.

          String key = (String) keys.nextElement();

          // Retrieve value.

          String value = response.getProperty(key);

          // Save parameter to Exchange instance.

          exchange.setProperty(key, value);
        }
      }
      else
      {
        // Extract error message from property table.

        String errorMessage = response.getProperty("rcdb.error.message", "Unspecified error.");

        // Raise RCDb Error.

        raiseRcdbError(113, returnCode + ": " + errorMessage);
      }
    }
  }


  /**
   * Applies a settings response by copying its values into the exchange
   * instance.
   *
   * @param response Property table containing fields to be saved as attributes.
   */

  public final void applySettingsResponse(XmlProperties response)
  {
    // Check response and exchange instance.

    if (response != null && exchange != null)
    {
      // Retrieve return code.

      long returnCode = response.getLong("rcdb.return.code", 0L);

      // Unlike applyUpdateResponse, no existing keys are cleared. Response values only overwrite
      // the keys they name.
      if (returnCode >= 0L)
      {
        // Remove system fields from properties table.

        response.remove("rcdb.return.code");
        response.remove("rcdb.return.message");

        // Dump returned values to exchange instance.

        Enumeration keys = response.keys();

        while (keys.hasMoreElements())
        {
          // Retrieve key.

          String key = (String) keys.nextElement();

          // Retrieve value.

          String value = response.getProperty(key);

          // Save parameter to Exchange instance.

          exchange.setProperty(key, value);
        }
      }
      else
      {
        // Extract error message from property table.

        String errorMessage = response.getProperty("rcdb.error.message", "Unspecified error.");

        // Raise RCDb Error.

        raiseRcdbError(113, returnCode + ": " + errorMessage);
      }
    }
  }


  /**
   * Applies a user list response.  The stored user list is reset and
   * replaced with the users of the response.
   *
   * @param response Property table containing fields to be saved as attributes.
   */

  public final void applyUserListResponse(XmlProperties response)
  {
    // Check response.

    if (response != null)
    {
      // Retrieve return code.

      long returnCode = response.getLong("rcdb.return.code", 0L);

      if (returnCode >= 0L)
      {
        if (exchange != null)
        {
          // Reset and refill happen under one exchange lock, so no reader sees a list that holds
          // only the guest entry.
          synchronized (exchange)
          {
            // Clear user list.

            resetUserList();

            // Re-store user list.
  
            storeUserList(response);
          }
        }
      }
      else
      {
        // Extract error message from property table.

        String errorMessage = response.getProperty("rcdb.error.message", "Unspecified error.");

        // Raise RCDb Error.

        raiseRcdbError(113, returnCode + ": " + errorMessage);
      }
    }
  }


  /**
   * Applies a time response.  Calculates the offset of the client clock from
   * the server clock and copies the remaining values into the exchange
   * instance.
   *
   * @param response Property table containing fields to be saved as attributes.
   */

  public final void applyTimeResponse(XmlProperties response)
  {
    // Get current UTC timestamp.

    long clientTime = System.currentTimeMillis();

    // Check response and exchange instance.

    if (response != null && exchange != null)
    {
      // Retrieve return code.

      long returnCode = response.getLong("rcdb.return.code", 0L);

      if (returnCode >= 0L)
      {
        // Remove system fields from properties table.

        response.remove("rcdb.return.code");
        response.remove("rcdb.return.message");

        // Check for clock synchronization fields.

        long serverTime = response.getLong("rcdb.time.utc", Long.MIN_VALUE);

        // Long.MIN_VALUE marks a missing field, and clockOffset then keeps its previous value.
        // Worked example: server time 1,000,500 ms and client time 1,000,000 ms give an offset of
        // +500, so the server clock is ahead by half a second.
        if (serverTime != Long.MIN_VALUE)
        {
          // Calculate client clock offset from server clock.

          clockOffset = serverTime - clientTime;

          // Remove key from properties table so it is not saved.

          response.remove("rcdb.time.utc");
        }

        // Dump returned values to exchange instance.

        Enumeration keys = response.keys();

        while (keys.hasMoreElements())
        {
          // Retrieve key.

          String key = (String) keys.nextElement();

          // Retrieve value.

          String value = response.getProperty(key);

          // Save parameter to Exchange instance.

          exchange.setProperty(key, value);
        }
      }
      else
      {
        // Extract error message from property table.

        String errorMessage = response.getProperty("rcdb.error.message", "Unspecified error.");

        // Raise RCDb Error.

        raiseRcdbError(113, returnCode + ": " + errorMessage);
      }
    }
  }


  /**
   * This method sends an RCDb Error Code to all registered RCDb Error listeners.
   *
   * @param code RCDb Error Code.
   * @param message Message explaining RCDb Error.
   */

  public final void raiseRcdbError(int code, String message)
  {
    // Errors are dropped when there is no exchange, that is before onThreadInit creates it or
    // after onThreadDestroy releases it.
    if (exchange != null)
    {
      // Route call to exchange instance.

      exchange.raiseRCDbError(code, message);
    }
  }


  // Update Manager Interface

  /**
   * Cancels the current playlist operation of the update manager.
   *
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  final boolean cancelPlaylist()
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.cancel();
    }

    return result;
  }


  /**
   * Cancels the current update process of the update manager.
   *
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  final boolean cancelUpdate()
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.cancel();
    }

    return result;
  }


  /**
   * Sends a PIN change request for the user to the RCDb server and waits for
   * the response.
   *
   * @param userId User identifier for RCDb Server.
   * @param oldPin Previous PIN of the user.
   * @param newPin New PIN of the user.  Set to <code>null</code> if there is no PIN.
   * @return Set to <code>true</code> if the request was accepted by the RCDb Server.
   */

  final boolean changePin(String userId, String oldPin, String newPin)
  {
    // Returns true only for a reply with a non-negative return code. Nothing is sent unless
    // connected, user info is enabled and userId is non-empty.
    boolean successFlag = false;

    // Check exchange instance.

    if (userId != null && connected && userInfoEnabled && exchange != null)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && serviceConnection != null)
      {
        // Check parameters.

        if (userId != null && userId.length() > 0)
        {
          // Send the new request to the RCDb server.

          actionId = serviceConnection.validatePinChange(userId, oldPin, newPin);
        }
      }

      // Verify action id.

      if (actionId != -1L)
      {
        try
        {
          // Fetch services.

          Action[] newQueue = fetchServices();

          if (newQueue != null)
          {
            // Attempt to retrieve the response instance for the action id we
            // registered.

            XmlProperties response = findServiceResponse(newQueue, actionId);

            if (response != null)
            {
              // Retrieve return code.

              long returnCode = response.getLong("rcdb.return.code", 0L);

              if (returnCode >= 0L)
              {
                // Save local properties.

                synchronized (exchange)
                {
                  // Check if function was called for updating current user.

                  if (userId.equals(currentUserId))
                  {
                    // The current user is marked validated only when this request was for that
                    // user.
                    exchange.setProperty("rcdb.user.current.validated", "true");
                  }

                  // Check if one of the optional values is missing.

                  if ((oldPin == null || newPin == null) && userIndexById != null)
                  {
                    // The PIN flag is rewritten only when oldPin or newPin is missing. It becomes
                    // "true" exactly when a new PIN was given.
                    Integer index = null;

                    synchronized (userIndexById)
                    {
                      index = (Integer) userIndexById.get(userId);
                    }

                    if (index != null)
                    {
                      // Update user PIN flag.

                      exchange.setProperty("rcdb.user." + index.toString() + ".pin", String.valueOf(newPin != null));
                    }
                  }

                  // Remember result of request.

                  successFlag = true;
                }
              }
              else
              {
                // Extract error message from property table.

                String errorMessage = response.getProperty("rcdb.error.message", "Unspecified error.");

                // Raise RCDb Error.

                raiseRcdbError(113, returnCode + ": " + errorMessage);
              }
            }
          }
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }

    return successFlag;
  }


  /**
   * Starts a status check of the given playlist of an update.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @return <code>true</code> if the check was started.
   */

  final boolean checkPlaylist(int update, int playlist)
  {
    boolean result = false;

    int clientState = getClientState();

    // Player queries and commands are passed on only in states 4 and 5. In other states they
    // return false.
    if (clientState == 4 || clientState == 5)
    {
      if (updateManager != null)
      {
        result = updateManager.setPlaylistStatus(update, playlist);
      }
    }

    return result;
  }


  /**
   * Starts a status check of the given update.
   *
   * @param update Update index.
   * @return <code>true</code> if the check was started.
   */

  final boolean checkUpdate(int update)
  {
    boolean result = false;

    int clientState = getClientState();

    if (clientState == 4 || clientState == 5)
    {
      if (updateManager != null)
      {
        result = updateManager.checkStatus(update);
      }
    }

    return result;
  }


  /**
   * Starts a check for network updates.
   *
   * @return Result of the update check request.
   */

  final boolean checkNetworkUpdate()
  {
    boolean state = false;

    int clientState = getClientState();

    // Outside states 4 and 5 no update check is started.
    if (clientState == 4 || clientState == 5)
    {
      state = requestUpdateCheck();
    }

    return state;
  }


  /**
   * Creates an account on the RCDb Server for the given registration token
   * and profile.  On success the new account becomes the current user and
   * the profile is replaced with the user information from the server.  If
   * the profile is incomplete, it is replaced with the fields the server
   * requires.
   * <p>
   * This is a blocking method call that will wait for the HTTP request to
   * complete.
   *
   * @param token Registration token.
   * @param profile Profile data to upload to the RCDb server.
   * @return Result code.
   */

  final int registerAccount(String token, Properties profile)
  {
    // 111 is returned when nothing was sent: not connected, user info disabled, or no exchange.
    int result = 111;

    // Check exchange instance.

    if (connected && userInfoEnabled && exchange != null)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && serviceConnection != null)
      {
        // Build property table.

        XmlProperties values = new XmlProperties(profile);

        // Save token.

        values.setProperty("rcdb.reg.token", token);

        // Send the new request to the RCDb server.

        actionId = serviceConnection.createUser(values);
      }

      if (actionId != -1L)
      {
        try
        {
          // Fetch services.

          Action[] newQueue = fetchServices();

          // Attempt to retrieve the response instance for the action id we
          // registered.

          XmlProperties response = findServiceResponse(newQueue, actionId);

          if (response != null)
          {
            // Retrieve return code.

            long returnCode = response.getLong("rcdb.return.code", 0L);

            if (returnCode >= 0L)
            {
              // Save local properties.

              synchronized (exchange)
              {
                // Retrieve user id.

                String userId = response.getProperty("rcdb.user.id");

                // Retrieve user name.

                String newUserName = response.getProperty("rcdb.user.name");

                if (userId != null && newUserName != null)
                {
                  // selectUser is called with true, so the new account counts as validated even if
                  // it has a PIN.
                  Debug.log(MODULE_NAME, 4, "New account created: " + Debug.quote(userName) + "(" + currentUserId + ")");

                  // Select new account.

                  selectUser(userId, true);

                  // Update user information.

                  Properties userInfo = fetchUserInfo();

                  // profile is changed in place. On success, the caller's table is replaced by the
                  // server's user information when it could be fetched.
                  if (userInfo != null)
                  {
                    // Clear input properties.

                    profile.clear();

                    // Re-store new profile values.

                    profile.putAll(userInfo);
                  }

                  // Remember result of request.

                  result = 0;
                }
              }
            }
            else
            {
              // Initialize error variables.

              int rcdbErrorCode = 111;

              // Return codes map as follows: -2 gives 98 with the required fields, -3 gives 96, -1
              // gives 97, and anything else gives 111 with the server message.
              String rcdbErrorMessage = "Unspecified error.";

              // Check for special error codes.

              if (returnCode == -2)
              {
                // Create table of the fields required by the server.

                Properties missingData = new Properties();

                // Check response properties table for user field definitions.

                int count = response.getInt("rcdb.user.field..count", 0);

                // The server names required fields as "rcdb.user.field.<i>.name" for i below the
                // count. Each name is kept with the caller's value or "". Example: a count of 2
                // naming "a" and "b", where only "a" was given, leaves a=<given value> and b="".
                int i = 0;

                while (i < count)
                {
                  // Build key name.

                  String fieldName = "rcdb.user.field." + i + ".name";

                  // Retrieve field name as defined by the site.

                  String name = response.getProperty(fieldName);

                  if (name != null)
                  {
                    // Store missing field into output properties, and ensure the
                    // existing value is copied into it.

                    missingData.setProperty(name, profile.getProperty(name, ""));
                  }

                  i += 1;
                }

                // Clear input properties.

                profile.clear();

                // Re-store undefined field values.

                profile.putAll(missingData);

                // Set result.

                result = 98;

                // Set error.

                rcdbErrorCode = 98;
                rcdbErrorMessage = "Invalid or incomplete user profile.";
              }
              else if (returnCode == -3)
              {
                // Set result.

                result = 96;

                // Set error.

                rcdbErrorCode = 96;
                rcdbErrorMessage = "Registration token not found.";
              }
              else if (returnCode == -1)
              {
                // Set result.

                result = 97;

                // Set error.

                rcdbErrorCode = 97;
                rcdbErrorMessage = "Registration token already registered.";
              }
              else
              {
                // Set result.

                result = 111;

                // Extract error message from property table.

                String errorMessage = response.getProperty("rcdb.error.message", rcdbErrorMessage);

                // Build error message.

                rcdbErrorMessage = returnCode + ": " + errorMessage;

                rcdbErrorCode = 111;
              }

              // Post error to event listeners.

              raiseRcdbError(rcdbErrorCode, rcdbErrorMessage);
            }
          }
          else
          {
            // A sent request with no matching reply among the fetched actions is error 64.
            raiseRcdbError(64, null);
          }
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }

    return result;
  }


  /**
   * Deletes the file of a playlist clip from local storage.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @param clip Clip index.
   * @return Result code of the update manager, or 2 if there is none.
   */

  final int deletePlaylistClip(int update, int playlist, int clip)
  {
    int result = 2;

    if (updateManager != null)
    {
      result = updateManager.deleteClip(update, playlist, clip);
    }

    return result;
  }


  /**
   * Disables a playlist clip and optionally deletes its file.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @param clip Clip index.
   * @param removeFile Set to <code>true</code> to delete the clip file as well.
   * @return Result code of the update manager, or 2 if there is none.
   */

  final int disablePlaylistClip(int update, int playlist, int clip, boolean removeFile)
  {
    int result = 2;

    if (updateManager != null)
    {
      result = updateManager.removeClip(update, playlist, clip, removeFile);
    }

    return result;
  }


  /**
   * Enables a playlist clip.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @param clip Clip index.
   * @return Result code of the update manager, or 2 if there is none.
   */

  final int enablePlaylistClip(int update, int playlist, int clip)
  {
    int result = 2;

    if (updateManager != null)
    {
      result = updateManager.enableClip(update, playlist, clip);
    }

    return result;
  }


  /**
   * Returns the first clip index of the running playlist operation.
   *
   * @return Clip index, or -1 if there is no update manager.
   */

  final int getClipIndex()
  {
    int clipIndex = -1;

    if (updateManager != null)
    {
      clipIndex = updateManager.getClipIndex();
    }

    return clipIndex;
  }


  /**
   * Returns the indices of the disabled clips of a playlist.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @return Clip indices, empty if there is no update manager.
   */

  final int[] getDisabledPlaylistClips(int update, int playlist)
  {
    // Define variable to contain array of values.

    int[] results = new int[0];

    // Without an update manager an empty array is returned, never null.
    if (updateManager != null)
    {
      results = updateManager.getClipIndices(update, playlist, false);
    }

    return results;
  }


  /**
   * Returns the indices of the enabled clips of a playlist.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @return Clip indices, empty if there is no update manager.
   */

  final int[] getEnabledPlaylistClips(int update, int playlist)
  {
    // Define variable to contain array of values.

    int[] results = new int[0];

    if (updateManager != null)
    {
      results = updateManager.getClipIndices(update, playlist, true);
    }

    return results;
  }


  /**
   * Returns the playlist index of the running playlist operation.
   *
   * @return Playlist index, or -1 if there is no update manager.
   */

  final int getPlaylistIndex()
  {
    int playlistIndex = -1;

    if (updateManager != null)
    {
      playlistIndex = updateManager.getPlaylistIndex();
    }

    return playlistIndex;
  }


  /**
   * Requests a user registration token from the RCDb server.
   *
   * @return User account registration token.
   */

  final String getRegistrationToken()
  {
    String token = null;

    if (connected && userInfoEnabled)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && serviceConnection != null)
      {
        // Send the new request to the RCDb server.

        actionId = serviceConnection.getRegistrationToken();
      }

      if (actionId != -1L)
      {
        try
        {
          // Fetch services.

          Action[] newQueue = fetchServices();

          // Attempt to retrieve the response instance for the action id we
          // registered.

          Properties response = findServiceResponse(newQueue, actionId);

          // The return code is not checked here. A reply without "rcdb.reg.token" returns null and
          // raises no error.
          if (response != null)
          {
            // Store registration token.

            token = response.getProperty("rcdb.reg.token");
          }
          else
          {
            raiseRcdbError(64, null);
          }
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }

    return token;
  }


  /**
   * Retrieves the stored clock offset.
   *
   * @return Clock offset in millisecond units.
   */

  final long getClockOffset()
  {
    return clockOffset;
  }


  /**
   * Returns the update index of the running operation.
   *
   * @return Update index, or -1 if there is no update manager.
   */

  final int getUpdateIndex()
  {
    int result = -1;

    if (updateManager != null)
    {
      result = updateManager.getUpdateIndex();
    }

    return result;
  }


  /**
   * Returns the running process of the update manager.
   *
   * @return Process code, or 0 if there is no update manager.
   */

  final int getUpdateProcess()
  {
    int result = 0;

    if (updateManager != null)
    {
      result = updateManager.getProcess();
    }

    return result;
  }


  /**
   * Returns the state of the update manager.
   *
   * @return State code, or 0 if there is no update manager.
   */

  final int getUpdateState()
  {
    int result = 0;

    if (updateManager != null)
    {
      result = updateManager.getState();
    }

    return result;
  }


  /**
   * This method retrieves the user information fields from the RCDb server.
   *
   * @return User information field map.
   */

  final Properties fetchUserInfo()
  {
    Properties userInfo = null;

    if (connected && userInfoEnabled)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && userInfoEnabled && serviceConnection != null)
      {
        // Send the new request to the RCDb server.

        actionId = serviceConnection.getUserInfo();
      }

      if (actionId != -1L)
      {
        try
        {
          // Fetch services.

          Action[] newQueue = fetchServices();

          // Attempt to retrieve the response instance for the action id we
          // registered.

          XmlProperties response = findServiceResponse(newQueue, actionId);

          if (response != null)
          {
            // Retrieve return code.

            long returnCode = response.getLong("rcdb.return.code", 0L);

            if (returnCode >= 0L)
            {
              // Create properties instance and copy fields in to it.

              Properties fields = new Properties();

              // The returned copy still holds the return code and any message, since nothing is
              // removed from the response.
              fields.putAll(response);

              // Assign properties instance to return instance.

              userInfo = fields;
            }
            else
            {
              // Extract error message from property table.

              String errorMessage = response.getProperty("rcdb.error.message", "Unspecified error.");

              // Raise RCDb Error.

              raiseRcdbError(113, returnCode + ": " + errorMessage);
            }
          }
          else
          {
            raiseRcdbError(64, null);
          }
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }

    return userInfo;
  }


  /**
   * Checks whether a playlist clip is enabled.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @param clip Clip index.
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  final boolean isPlaylistClipEnabled(int update, int playlist, int clip)
  {
    boolean resultVal = false;

    if (updateManager != null)
    {
      resultVal = updateManager.isClipEnabled(update, playlist, clip);
    }

    return resultVal;
  }

  // Services Information Requests

  /**
   * This method checks the RCDb Server to see if the account token identifies a registered user.
   * If the user account exists then the user becomes the current user.
   * <p>
   * This is a blocking method call that will wait for the HTTP request to
   * complete.
   *
   * @param token Account token value.
   * @return Flag that is set to <code>true</code> if the account was found.
   */

  final boolean verifyToken(String token)
  {
    boolean result = false;

    if (connected && userInfoEnabled)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && serviceConnection != null)
      {
        // Send the new request to the RCDb server.

        actionId = serviceConnection.isTokenRegistered(token);
      }

      if (actionId != -1L)
      {
        try
        {
          // Fetch services.

          Action[] newQueue = fetchServices();

          // Attempt to retrieve the response instance for the action id we
          // registered.

          XmlProperties response = findServiceResponse(newQueue, actionId);

          if (response != null)
          {
            // Retrieve return code.

            long returnCode = response.getLong("rcdb.return.code", 0L);

            // selectUser with false marks a user that has a PIN as not validated.
            if (returnCode >= 0L && exchange != null)
            {
              // Save local properties.

              synchronized (exchange)
              {
                // Retrieve user id.

                String userId = response.getProperty("rcdb.user.id");

                // Retrieve user name.

                String newUserName = response.getProperty("rcdb.user.name");

                if (userId != null && newUserName != null)
                {
                  Debug.log(MODULE_NAME, 4, "Token is registered to: " + Debug.quote(userName) + "(" + currentUserId + ")");

                  // Select new account.

                  selectUser(userId, false);

                  // Remember result of request.

                  result = true;
                }
              }
            }
            else
            {
              // Extract error message from property table.

              String errorMessage = response.getProperty("rcdb.error.message", "Unspecified error.");

              // Raise RCDb Error.

              raiseRcdbError(113, returnCode + ": " + errorMessage);
            }
          }
          else
          {
            raiseRcdbError(64, null);
          }
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }

    return result;
  }


  /**
   * Asks the update manager to pause the current playlist transfer.
   *
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  final boolean pausePlaylist()
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.pauseTransfer();
    }

    return result;
  }


  /**
   * Asks the update manager to pause the current update process.
   *
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  final boolean pauseUpdate()
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.pauseProcess();
    }

    return result;
  }


  // Commands

  /**
   * Starts the update with the given index.
   *
   * @param update Update index.
   * @param shared Flag passed on to the VFS update request.
   * @return Set to <code>true</code> if the command was executed.
   */

  final boolean performUpdate(int update, boolean shared)
  {
    boolean successFlag = false;

    // Get current client state.

    int clientState = getClientState();

    if (clientState == 4 || clientState == 5)
    {
      // Route call to internal method.

      successFlag = requestUpdate(update, shared);
    }

    return successFlag;
  }


  /**
   * This method checks the current state of the connection to the server.
   *
   * @return Set to <code>true</code> if the RCDb Services are available.
   */

  final boolean isServiceAvailable()
  {
    boolean result = false;

    // Check current client state.

    int clientState = getClientState();

    // States 0, 1 and 2 answer false without touching the network. Otherwise a ping is queued and
    // sent by fetchServices. A failed fetch clears connected, so the result reflects that fetch.
    if (clientState != 0 && clientState != 2 && clientState != 1)
    {
      // Make a call that will go to the network.

      requestPing();

      // Fetch services.

      Action[] newQueue = fetchServices();

      if (newQueue != null)
      {
        // Remember result of request.

        result = connected;
      }
    }

    return result;
  }


  /**
   * This method adds an event to the post queue for transmission to RCDb.
   *
   * @param objectId Source of the event.
   * @param objectName Type of the event.
   * @param attributes Optional attributes in URI parameter format, or <code>null</code>.
   */

  final void postEvent(String objectId, String objectName, String attributes)
  {
    // Events without a source or type are dropped. The event only goes out with the next flush in
    // onThreadLoop, or sooner when all 32 slots are full.
    if (objectId != null && objectName != null)
    {
      // Add this event to the queue for transmission to RCDb.

      queuePost(objectId, objectName, attributes, getTimestamp());
    }
  }


  /**
   * Re-fetches the active services while the client is in the ready state.
   *
   * @return Always <code>false</code>.
   */

  final boolean refreshRelatedContent()
  {
    // Acts only in state 4. The client is held in state 3 while the request is fetched and returns
    // to 4 only if the fetch kept the connection.
    if (getClientState() == 4)
    {
      setClientState(3);

      requestRelatedContent();

      // Fetch services.

      fetchServices();

      if (connected)
      {
        setClientState(4);
      }
    }

    return false;
  }


  /**
   * Disables the clips of a playlist and removes their files.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @return <code>true</code> if the removal was started.
   */

  final boolean removePlaylist(int update, int playlist)
  {
    boolean successFlag = false;

    // Check current client state.

    int clientState = getClientState();

    if (clientState == 4 || clientState == 5)
    {
      if (updateManager != null)
      {
        successFlag = updateManager.setPlaylistRemoved(update, playlist);
      }
    }

    return successFlag;
  }


  /**
   * Removes the files of an update.
   *
   * @param update Update index, or -1 for all updates.
   * @return <code>true</code> if the removal was started.
   */

  final boolean removeUpdate(int update)
  {
    boolean result = false;

    int clientState = getClientState();

    if (clientState == 4 || clientState == 5)
    {
      if (updateManager != null)
      {
        result = updateManager.removeUpdate(update);
      }
    }

    return result;
  }


  /**
   * Sends a remove user request for the given user to the RCDb server and
   * re-selects the current user.  The guest user is ignored.
   *
   * @param userId User Identifier.
   */

  final void removeUser(String userId)
  {
    // Check connection.

    if (connected && userId != null && !"C50ZSCC502W".equals(userId) && userInfoEnabled)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && serviceConnection != null)
      {
        // Send the new request to the RCDb server.

        actionId = serviceConnection.removeUser(userId);
      }

      // The guest id is never sent for removal. Selecting the current user again afterwards also
      // sends a new user list request through requestUsers.
      if (actionId != -1L)
      {
        try
        {
          // Fetch services.

          fetchServices();

          // Re-select the current user.

          selectUser(currentUserId, false);
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }
  }


  // Combination Methods

  /**
   * Asks the update manager to resume the paused playlist transfer.
   *
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  final boolean resumePlaylist()
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.resumeTransfer();
    }

    return result;
  }


  /**
   * Asks the update manager to resume the paused update process.
   *
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  final boolean resumeUpdate()
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.resumeAll();
    }

    return result;
  }


  /**
   * This method clears the update state through the update manager and,
   * on success, removes the saved last update information.
   *
   * @return Flag indicating update state was cleared.
   */

  final boolean clearUpdateState()
  {
    boolean resultValue = false;

    int clientState = getClientState();

    if (clientState == 4 || clientState == 5)
    {
      if (updateManager != null)
      {
        // The update manager reports success as 0.
        resultValue = updateManager.clearVfsUpdating() == 0;
      }
    }

    // Try to remove saved data.

    if (resultValue)
    {
      // Saved update data is removed only after the update manager cleared the state. A missing
      // update.dat is not an error, and a failed delete is only logged.
      try
      {
        // Clear the update information out of the exchange instance.

        if (exchange != null)
        {
          exchange.removeKey("rcdb.vfs.last.update");
        }

        // Update server connection object.

        if (serviceConnection != null)
        {
          // Clear the last update property.

          serviceConnection.setParam("rcdb.vfs.last.update", null);
        }

        // Retrieve disc root directory.

        String discRoot = updateManager.getDiscRoot();

        // Locate update information.

        File updateFile = new File(discRoot, "update.dat");

        if (updateFile.isFile())
        {
          if (!updateFile.delete())
          {
            Debug.log(MODULE_NAME, 8, "Failed to delete update information file: update.dat");
          }
        }
      }
      catch (Throwable t)
      {
        raiseRcdbError(70, t.toString());

        Debug.printStackTrace(t);
      }
    }

    return resultValue;
  }


  /**
   * Switches to the specified user.  If the user requires a PIN, the PIN is
   * validated first.
   *
   * @param userId User Id to switch to.
   * @param pin PIN code entered by the user.
   * @return <code>true</code> if the user is already current or was switched to.
   */

  final boolean switchUser(String userId, String pin)
  {
    // currentUserId is assigned in initProperties, which must have run before this is called.
    // Choosing the current user again returns true without a PIN check. A user missing from the
    // index leaves the result false.
    boolean result = false;

    // Check for current user.

    if (!currentUserId.equals(userId) && userInfoEnabled)
    {
      // Check for exchange instance and user by id table.

      if (exchange != null && userIndexById != null)
      {
        // Get index to user list.

        Integer index = null;

        synchronized (userIndexById)
        {
          index = (Integer) userIndexById.get(userId);
        }

        if (index != null)
        {
          // result is true when setCurrentUser is reached, so the selected user is marked
          // validated.
          synchronized (exchange)
          {
            // Retrieve stored user id.

            String storedUserId = exchange.getProperty("rcdb.user." + index.toString() + ".id");

            // Retrieve user PIN flag.

            boolean pinRequired = exchange.getBooleanProperty("rcdb.user." + index.toString() + ".pin", false);

            // Check if user needs PIN.

            if (!pinRequired)
            {
              // No PIN required.

              result = true;
            }
            else
            {
              // Validate pin.

              result = verifyPin(userId, pin);
            }

            // Change user.

            if (result)
            {
              // Set current user.

              setCurrentUser(storedUserId, result);

              // Store current selection.

              saveUserInfo();
            }
          }
        }
      }
    }
    else
    {
      result = true;
    }

    return result;
  }


  // Attribute Related Methods

  /**
   * Sends a generic request with the data given as a string.
   *
   * @param propertyLabel Action name.
   * @param postProperty Action version.
   * @param postType Action data.
   * @return Always <code>null</code>.
   */

  final Properties sendRequestProperties(String propertyLabel, String postProperty, String postType)
  {
    if (connected)
    {
      sendRequest(propertyLabel, postProperty, new XmlProperties(postType));
    }

    return null;
  }


  /**
   * Sends a generic request to the RCDb server.  If the server gives no usable
   * response, the response is looked up in the locally loaded service list.
   * <p>
   * This will always be a blocking call.
   *
   * @param actionName Message type.
   * @param actionVersion Message version.
   * @param actionData Message data.
   * @return Message data response.
   */

  final Properties sendRequest(String actionName, String actionVersion, Properties actionData)
  {
    // The local services list is used when not connected, when the request was not sent, when no
    // reply came back, when a call failed, or when the server returned -504. A reply with any
    // other negative code is still returned to the caller after error 113.
    Properties response = null;

    boolean responseHandled = false;

    if (connected)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && serviceConnection != null)
      {
        // Check parameters.

        if (actionName != null && actionName.length() > 0)
        {
          // actionName must be non-empty and actionVersion non-null; otherwise nothing is sent and
          // only the local list is tried.
          if (actionVersion != null)
          {
            // Build message request parameters.

            XmlProperties values = new XmlProperties(actionData);

            // Send the new request to the RCDb server.

            actionId = serviceConnection.sendCommand(actionName, actionVersion, values);
          }
        }
      }

      if (actionId != -1L)
      {
        try
        {
          // Fetch services.

          Action[] newQueue = fetchServices();

          // Attempt to retrieve the response instance for the action id we
          // registered.

          XmlProperties returnValue = findServiceResponse(newQueue, actionId);

          if (returnValue != null)
          {
            // Retrieve return code from service message.

            int returnCode = returnValue.getInt("rcdb.return.code", 0);

            // -504 marks an action unknown to the server; the local list is used instead.

            if (returnCode != -504)
            {
              // Create property table and copy property values into it.

              Properties realResponse = new Properties();

              realResponse.putAll(returnValue);

              // Assign response to new properties table.

              response = realResponse;

              responseHandled = true;

              // Check return value for error code.

              if (returnCode < 0)
              {
                // Extract error message from message into var.

                String errorMessage = returnValue.getProperty("rcdb.error.message", "Unspecified error.");

                // Post error information to message queue.

                raiseRcdbError(113, returnCode + ": " + errorMessage);
              }
            }
          }
          else
          {
            raiseRcdbError(64, null);
          }
        }
        catch (SecurityException e)
        {
          // Post exception event to exchange instance.

          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          // Post exception event to exchange instance.

          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }

    // Fall back to the locally loaded service list.

    if (!responseHandled && services != null)
    {
      // A match needs both name and version. A null name or version finds nothing and raises the
      // -504 error.
      XmlProperties returnValue = findServiceResponseByKey(services, actionName, actionVersion);

      if (returnValue != null)
      {
        // Create property table and copy property values into it.

        Properties realResponse = new Properties();

        realResponse.putAll(returnValue);

        // Assign response to new properties table.

        response = realResponse;
      }
      else
      {
        raiseRcdbError(113, "-504: Unknown service action.");
      }
    }

    return response;
  }


  // Event Related Methods

  /**
   * Writes a property value to the server connection instance.
   *
   * @param name Name of property to modify.
   * @param value Value of property to store.
   */

  final void postProperty(String name, String value)
  {
    if (serviceConnection != null)
    {
      // Store property using Server Connection instance.

      serviceConnection.setParam(name, value);
    }
  }


  /**
   * Starts the transfer of clips of a playlist.
   *
   * @param update Update index.
   * @param playlist Playlist index.
   * @param clip First clip index.
   * @param clipCount Number of clips, or -1 for all remaining clips.
   * @param active Set to <code>true</code> to enable the transferred clips.
   * @return <code>true</code> if the transfer was started.
   */

  final boolean transferPlaylist(int update, int playlist, int clip, int clipCount, boolean active)
  {
    boolean successFlag = false;

    // Check current client state.

    int clientState = getClientState();

    if (clientState == 4 || clientState == 5)
    {
      if (updateManager != null)
      {
        successFlag = updateManager.setPlaylistTransfer(update, playlist, clip, clipCount, active);
      }
    }

    return successFlag;
  }


  /**
   * Starts the transfer of all files of an update.
   *
   * @param update Update index, or -1 for all updates.
   * @return <code>true</code> if the transfer was started.
   */

  final boolean transferUpdate(int update)
  {
    boolean result = false;

    int clientState = getClientState();

    if (clientState == 4 || clientState == 5)
    {
      if (updateManager != null)
      {
        result = updateManager.downloadUpdate(update);
      }
    }

    return result;
  }


  // Internal Helper Methods

  /**
   * Fetches the user list from the server and makes the given user the
   * current user.
   *
   * @param userId User identifier for RCDb Server.
   * @param resetToken Flag passed on to <code>setCurrentUser</code>.
   */

  final void selectUser(String userId, boolean resetToken)
  {
    // Check connection and user info flag.

    if (connected && userInfoEnabled && requestUsers() != -1L)
    {
      // requestUsers in the condition sends the user list request, and this fetch delivers it.
      // Nothing happens when that request could not be sent, because it then returns -1.
      try
      {
        // Fetch services.

        fetchServices();

        // Update the current user.

        if (userId != null)
        {
          setCurrentUser(userId, resetToken);

          // Store current selection.

          saveUserInfo();
        }
      }
      catch (SecurityException e)
      {
        raiseRcdbError(71, e.toString());

        Debug.printStackTrace(e);
      }
      catch (Exception e)
      {
        raiseRcdbError(79, e.toString());

        Debug.printStackTrace(e);
      }
    }
  }


  /**
   * This method verifies the PIN code entered by the user with the RCDb
   * server.
   *
   * @param userId User Id to check.
   * @param pin PIN code entered by the user.
   * @return <code>true</code> if the PIN is valid.
   */

  final boolean verifyPin(String userId, String pin)
  {
    boolean result = false;

    if (userId != null && pin != null && connected && userInfoEnabled)
    {
      // Calculate action id of new message.

      long actionId = -1L;

      // Check connection object.

      if (connected && serviceConnection != null)
      {
        // Check parameters.

        if (userId != null && userId.length() > 0)
        {
          if (pin != null)
          {
            // Send the new request to the RCDb server.

            actionId = serviceConnection.validatePin(userId, pin);
          }
        }
      }

      if (actionId != -1L)
      {
        try
        {
          // Get list of services.

          Action[] actarr = fetchServices();

          if (actarr != null)
          {
            // Attempt to retrieve the response instance for the action id we
            // registered.

            XmlProperties action = findServiceResponse(actarr, actionId);

            // No matching reply leaves the result false and the validated flag unchanged.
            if (action != null)
            {
              // Retrieve return code.

              long returnCode = action.getLong("rcdb.return.code", 0L);

              if (returnCode >= 0L)
              {
                // The PIN is valid only when the code is non-negative and "rcdb.user.pin.valid" is
                // exactly "true". A wrong PIN with a non-negative code still raises error 113.
                result = "true".equals(action.getProperty("rcdb.user.pin.valid"));
              }

              if (result)
              {
                // Set flag indicating user passed PIN code match test.

                exchange.setProperty("rcdb.user.current.validated", "YES");

                // Set success result.

                result = true;
              }
              else
              {
                // Set flag indicating user failed PIN code match test.

                exchange.setProperty("rcdb.user.current.validated", "NO");

                // Write log entry.

                Debug.log(MODULE_NAME, 8, "User failed PIN code authentication.");

                // Extract error message from property table.

                String errorMessage = action.getProperty("rcdb.error.message", "Unspecified error.");

                // Raise RCDb Error.

                raiseRcdbError(113, returnCode + ": " + errorMessage);
              }
            }
          }
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
      }
    }

    return result;
  }


  // Initialization Methods

  /**
   * This method loads the given configuration resource and passes its
   * disc id, disc version and server addresses to the server connection.
   *
   * @param idfilename Configuration resource containing initialization parameters.
   */

  private void loadDiscInfo(String idfilename)
  {
    // Attempt to load the configuration file.

    boolean success = loadConfigResource(idfilename);

    // Disc id and version are pushed only when present. Otherwise the null values set in
    // initProperties remain.
    if (success)
    {
      if (exchange != null && serviceConnection != null)
      {
        // Retrieve disc id.

        String value = exchange.getProperty("rcdb.disc.id");

        if (value != null)
        {
          Debug.log(MODULE_NAME, 4, "Setting RCDb Disc ID to: " + value);

          // Set parameter.

          discId = value;

          // Update server connection object.

          serviceConnection.setDiscId(discId);
        }

        // Retrieve disc version.

        value = exchange.getProperty("rcdb.disc.version");

        if (value != null)
        {
          Debug.log(MODULE_NAME, 4, "Setting RCDb Disc Version to: " + value);

          // Set parameter.

          discVersion = value;

          // Update server connection object.

          serviceConnection.setDiscVersion(discVersion);
        }

        // Update the server list if one was given.

        value = exchange.getProperty("rcdb.server.address.count");

        // A count that fails to parse stays -1 and keeps the current server list. Addresses
        // missing from the table become null entries.
        if (value != null)
        {
          // Define variable to contain count value.

          int count = -1;

          try
          {
            // Attempt to parse count value.

            count = Integer.parseInt(value);
          }
          catch (NumberFormatException e)
          {
            // Raise RCDb Error.

            raiseRcdbError(79, e.toString());

            Debug.printStackTrace(e);
          }

          if (count > 0)
          {
            // Define local array variable to contain server address list.

            String[] addresses = new String[count];

            int i = 0;

            while (i < count)
            {
              // Retrieve server addresses from variable.

              addresses[i] = exchange.getProperty("rcdb.server.address." + Integer.toString(i));

              i += 1;
            }

            // Update server connection object.

            serviceConnection.setServers(addresses);
          }
        }
      }
    }
  }


  /**
   * This method loads a properties resource and applies it with
   * <code>applyUpdateResponse()</code>.
   *
   * @param resourceName Configuration resource containing initialization parameters.
   * @return Set to <code>true</code> if the configuration file is read.
   */

  private boolean loadConfigResource(String resourceName)
  {
    // Define return value.  Assume failure.

    boolean isSuccess = false;

    // Check resource name.

    if (resourceName != null)
    {
      // Retrieve resource.

      URL resourceLocation = getClass().getResource(resourceName);

      // Resources are looked up through this class. A name starting with "/", such as
      // "/config.xml", resolves from the root of the class path.
      if (resourceLocation != null)
      {
        // Define variable for resource.

        XmlProperties data = null;

        try
        {
          // Load properties.

          data = readPropertiesFromUrl(resourceLocation);
        }
        catch (Throwable t)
        {
          raiseRcdbError(65, resourceName);

          Debug.printStackTrace(t);
        }

        if (data != null)
        {
          // Load contents into exchange table.

          applyUpdateResponse(data);

          isSuccess = true;
        }
        else
        {
          // Failed to read file.

          raiseRcdbError(65, resourceName);
        }
      }
      else
      {
        // Resource not found.

        raiseRcdbError(65, resourceName);
      }
    }

    return isSuccess;
  }


  /**
   * This method reads a properties table from the given resource.
   *
   * @param resource Resource to read.
   * @return Properties table, or <code>null</code> if no resource is given.
   * @exception IOException I/O exceptions
   */

  private static XmlProperties readPropertiesFromUrl(URL resource) throws UnsupportedEncodingException, IOException, XmlPullParserException
  {
    // Define return value.  Assume failure.

    XmlProperties propertyTable = null;

    // Check resource.

    if (resource != null)
    {
      // Define variable for reader.

      BufferedReader reader = null;

      // Input is always decoded as UTF-8. Read and parse errors propagate to the caller, and the
      // reader is closed in every case.
      try
      {
        // Retrieve input stream.

        reader = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));

        // Create new properties table to store contents.

        propertyTable = new XmlProperties(reader);
      }
      finally
      {
        // Close original file.

        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException e)
          {
            Debug.printStackTrace(e);
          }
        }
      }
    }

    return propertyTable;
  }


  /**
   * This method reads a service list from the given resource.
   *
   * @param resource Resource to read.
   * @return Service list, or <code>null</code> if no resource is given.
   * @exception IOException I/O exceptions
   */

  private static Message readServiceListFromUrl(URL resource) throws UnsupportedEncodingException, IOException, XmlPullParserException
  {
    // Define return value.  Assume failure.

    Message message = null;

    // Check resource.

    if (resource != null)
    {
      // Define variable for reader.

      BufferedReader reader = null;

      try
      {
        // Retrieve input stream.

        reader = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));

        // Create new service list to store contents.

        message = new Message(reader);
      }
      finally
      {
        // Close original file.

        if (reader != null)
        {
          try
          {
            reader.close();
          }
          catch (IOException e)
          {
            Debug.printStackTrace(e);
          }
        }
      }
    }

    return message;
  }


  /**
   * This method reads the host list from the permission request file of
   * this class.  Depending on the flags, the disc id is derived from the
   * first host and the server addresses are built from all hosts.
   */

  private void loadDiscIdFromPrf()
  {
    // Read values from PRF file.

    String[] rcdbServerHosts = null;

    // Create the filename using the class name.

    StringBuffer prfFilename = new StringBuffer();

    // Append path information.

    prfFilename.append('/');

    // Define local string tokenizer instance to break up the class name.

    StringTokenizer st = new StringTokenizer(BDLiveClientXlet.class.getName(), ".", false);

    // Worked example: the class name net.zaldetra.bdlive.client.BDLiveClientXlet has 5 tokens. The
    // first 4 become directories and the last one the file name, giving
    // "/net/zaldetra/bdlive/client/bluray.BDLiveClientXlet.perm".
    int sc = st.countTokens();

    int i = 0;

    while (i < sc - 1)
    {
      // Append path.

      prfFilename.append(st.nextToken());

      prfFilename.append('/');

      i += 1;
    }

    // Append class name.

    prfFilename.append("bluray." + st.nextToken() + ".perm");

    // Retrieve host list.

    rcdbServerHosts = readPrfHosts(prfFilename.toString());

    if (rcdbServerHosts != null && rcdbServerHosts.length > 0)
    {
      if (exchange != null && serviceConnection != null)
      {
        int idx;

        // The disc id is the text before the first dot of the first host, upper-cased. idx must be
        // greater than 0, so a host without a dot, or starting with one, leaves the disc id
        // unchanged.
        if (prfDiscIdEnabled && (idx = rcdbServerHosts[0].indexOf('.')) > 0)
        {
          // Set disc id from host name.

          discId = rcdbServerHosts[0].substring(0, idx).toUpperCase();

          Debug.log(MODULE_NAME, 4, "Derived Disc ID from PRF File: " + discId);

          // Set disc ID into variable.

          exchange.setProperty("rcdb.disc.id", discId);

          // Update server connection object.

          serviceConnection.setDiscId(discId);
        }

        if (prfHostsEnabled)
        {
          String[] realHosts = new String[rcdbServerHosts.length];

          // Set the number of host addresses to instance variable.

          exchange.setProperty("rcdb.server.address.count", String.valueOf(realHosts.length));

          // Store server hosts.

          int k = 0;

          // Each host is turned into a full service URL. It is also written to the exchange under
          // the same numbered keys that loadDiscInfo reads, so the exchange and the server
          // connection hold the same list.
          while (k < realHosts.length)
          {
            // Store host.

            realHosts[k] = "https://" + rcdbServerHosts[k] + "/bdlive/service";

            // Save parameter into variable.

            exchange.setProperty("rcdb.server.address." + k, realHosts[k]);

            k += 1;
          }

          // Update server connection object.

          serviceConnection.setServers(realHosts);
        }
      }
    }
  }


  /**
   * This methods scans the .prf file for the server list and returns the host part.
   *
   * @param filename Filename of property resource to parse.
   * @return Host names used for communicating with the RCDb server.
   */

  private String[] readPrfHosts(String filename)
  {
    // Define return value.

    String[] hosts = new String[0];

    // Check resource name.

    if (filename != null)
    {
      // Retrieve resource.

      URL resourceLocation = getClass().getResource(filename);

      if (resourceLocation != null)
      {
        // Create new reader variable.

        BufferedReader reader = null;

        try
        {
          // Retrieve input stream.

          reader = new BufferedReader(new InputStreamReader(resourceLocation.openStream(), "UTF-8"));

          // Create pull parser.

          XmlPullParser xpp = new KXmlParser();

          // Set input stream.

          xpp.setInput(reader);

          // Move to the first tag.

          xpp.nextTag();

          // Parse the host list.

          hosts = parseHosts(xpp);
        }
        catch (SecurityException e)
        {
          raiseRcdbError(71, e.toString());

          Debug.printStackTrace(e);
        }
        catch (Exception e)
        {
          raiseRcdbError(79, e.toString());

          Debug.printStackTrace(e);
        }
        finally
        {
          // Close original file.

          if (reader != null)
          {
            try
            {
              reader.close();
            }
            catch (IOException e)
            {
              Debug.printStackTrace(e);
            }
          }
        }
      }
      else
      {
        // Resource not found.

        raiseRcdbError(65, filename);
      }
    }

    return hosts;
  }


  /**
   * This method collects the values of all "host" tags with the action
   * "connect" that are not empty and contain no wildcard.
   *
   * @param xpp XML pull parser instance.
   * @return Host names used for communicating with the RCDb server.
   */

  private String[] parseHosts(XmlPullParser xpp)
  {
    // Change return value to empty instance of local list.

    String[] hosts = new String[0];

    // Create host list.

    ArrayList list = new ArrayList();

    try
    {
      int eventType;

      // readPrfHosts already moved to the root start tag, so this nextTag moves to the first
      // element inside it.
      eventType = xpp.nextTag();

      while (eventType != XmlPullParser.END_DOCUMENT)
      {
        // Process start tag.

        if (eventType == XmlPullParser.START_TAG)
        {
          // Only host elements with the action "connect" are used. Empty values, and values
          // containing '*', are skipped because they do not name a single host.
          if ("host".equals(xpp.getName()))
          {
            // Retrieve action attribute.

            String action = xpp.getAttributeValue(null, "action");

            // Only add connect values to our list.

            if ("connect".equals(action))
            {
              // Retrieve host value.

              String hostVal = xpp.nextText();

              // Validate host value.

              if (hostVal.length() > 0 && hostVal.indexOf('*') == -1)
              {
                // Add value to list.

                list.add(hostVal);

                // Log message.

                Debug.log(MODULE_NAME, 2, "PRF Host #" + list.size() + " = " + hostVal);
              }
            }
          }
        }

        // Advance to next event.

        eventType = xpp.next();
      }

      // Update return value.

      hosts = (String[]) list.toArray(new String[list.size()]);
    }
    catch (SecurityException e)
    {
      // On any parse error the hosts found so far are discarded and an empty array is returned.
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }

    return hosts;
  }


  /**
   * This method sets the debug options from a comma separated list.
   *
   * @param value Comma separated debug options.
   */

  private synchronized void setDebugLevels(String value)
  {
    if (value != null)
    {
      // Create tokenizer instance.

      StringTokenizer st = new StringTokenizer(value, ",");

      // Example: "-DW, -DE" gives the tokens "-DW" and "-DE". A null or empty value leaves the
      // current levels unchanged.
      int count = st.countTokens();

      if (count > 0)
      {
        // Create backing store and store tokens in it.

        String[] tokens = new String[count];

        int i = 0;

        // Copy tokens from string tokenizer into array.

        while (i < count)
        {
          tokens[i] = st.nextToken().trim();

          i += 1;
        }

        // Set debug level using new tokens.

        Debug.setDebug(tokens);
      }
    }
  }


  /**
   * This method starts the session with the RCDb server, if it was not
   * started yet.
   */

  private synchronized void startSession()
  {
    // Runs from initProperties and after each reconnect in onThreadLoop. sessionStarted is set
    // only when the session finished while connected, so a session begun offline is repeated after
    // the next reconnect.
    try
    {
      // Check for pre-requisites.

      if (sessionStarted || serviceConnection == null)
      {
        return;
      }

      // Calls queued before the session starts are dropped first.
      serviceConnection.clearPendingCalls();

      // The Player ID is read even when offline, so an offline session still has the saved id. The
      // server is only asked for one when connected.
      if (playerInfoEnabled)
      {
        // Create local Player ID or read it from file.

        playerId = readOrCreatePlayerId();

        // Propagate value to server connection instance.

        serviceConnection.setPlayerId(playerId);
      }

      if (!connected)
      {
        // When offline, anything the Player ID step queued is dropped again before returning.
        serviceConnection.clearPendingCalls();

        return;
      }

      // Perform initial read operation.

      requestPing();
      // These calls only queue requests and return action ids. The fetchServices call below sends
      // them and collects the replies.
      requestUsers();
      requestRelatedContent();

      // Fetch active services from RCDb server.

      fetchServices();

      // Save user.

      saveUserInfo();

      // Mark session started flag.

      sessionStarted = connected;
    }
    catch (SecurityException e)
    {
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }
  }
  /**
   * This method loads all the internal variables from the Xlet arguments,
   * flag files on the disc, the player registers and storage, and the
   * configuration resources, then connects to the network if possible.
   */

  private synchronized void initProperties()
  {
    try
    {
      // Load client parameters from the Xlet arguments.

      String[] args = null;

      if (getContext() != null)
      {
        args = (String[]) getContext().getXletProperty("javax.tv.xlet.args");
      }

      if (args != null)
      {
        int i = 0;

        // Unknown arguments are ignored. A later "-timeout:" argument replaces an earlier one.
        while (i < args.length)
        {
          if ("-disable.net".equals(args[i]))
          {
            Debug.log(MODULE_NAME, 4, "Network featuers disabled by Xlet parameter.");

            // Set class variable.

            networkEnabled = false;
          }
          else if ("-enable.playerinfo".equals(args[i]))
          {
            Debug.log(MODULE_NAME, 4, "Player information tracking enabled by Xlet parameter.");

            // Set class variable.

            playerInfoEnabled = true;
          }
          else if ("-enable.pmsn".equals(args[i]))
          {
            Debug.log(MODULE_NAME, 4, "PMSN tracking enabled by Xlet parameter.");

            // Set class variable.

            pmsnEnabled = true;
          }
          else if ("-enable.userinfo".equals(args[i]))
          {
            Debug.log(MODULE_NAME, 4, "User Information tracking enabled by Xlet parameter.");

            // Set class variable.

            userInfoEnabled = true;
          }
          else if ("-prf.discid".equals(args[i]))
          {
            Debug.log(MODULE_NAME, 4, "Parsing of Disc ID from PRF enabled by Xlet parameter.");

            // Set class variable.

            prfDiscIdEnabled = true;
          }
          else if ("-prf.hosts".equals(args[i]))
          {
            Debug.log(MODULE_NAME, 4, "Parsing of Host Names from PRF enabled by Xlet parameter.");

            // Set class variable.

            prfHostsEnabled = true;
          }
          else if (args[i] != null && args[i].startsWith("-timeout:"))
          {
            // Retrieve timeout value from token string.

            String timeoutValue = args[i].substring("-timeout:".length());

            try
            {
              // Attempt to store timeout.

              timeoutMillis = Integer.parseInt(timeoutValue);
            }
            catch (NumberFormatException e)
            {
              // Print warning message.

              Debug.log(MODULE_NAME, 8, "Invalid timeout parameter specified: " + Debug.quote(args[i]));
            }
          }

          i += 1;
        }
      }

      // Flag files in the disc root can disable the network or enable tracking.

      if (updateManager != null)
      {
        // Retrieve disc root directory.

        String discRoot = updateManager.getDiscRoot();

        // Check for network disable flag.

        networkEnabled = networkEnabled && !fileExists(discRoot, "network.off");

        // Check for player information directive.

        playerInfoEnabled = playerInfoEnabled || fileExists(discRoot, "playinfo.on");

        // Check for PMSN enabling directive.

        pmsnEnabled = pmsnEnabled || fileExists(discRoot, "pmsn.on");

        // Check for user information directive.

        userInfoEnabled = userInfoEnabled || fileExists(discRoot, "userinfo.on");
      }

      // Load data from update.dat file if present.

      if (exchange != null && updateManager != null)
      {
        // Define variables.

        File updateFile = null;

        // Define file exists variable.

        boolean fileExists = false;

        // If the disc root lookup or the file check throws, fileExists stays false and no saved
        // update is loaded.
        try
        {
          // Retrieve disc root directory.

          String discRoot = updateManager.getDiscRoot();

          // Load update information.

          updateFile = new File(discRoot, "update.dat");

          // Check if file exists.

          fileExists = updateFile.isFile() && updateFile.canRead();
        }
        catch (Throwable t)
        {
        }

        try
        {
          if (fileExists)
          {
            // Load contents from update file.

            XmlProperties appProperties = readPropertiesFromUrl(updateFile.toURL());

            if (appProperties != null)
            {
              // Retrieve last update data block.

              String lastUpdateValue = appProperties.getProperty("rcdb.vfs.last.update");

              if (lastUpdateValue != null)
              {
                // Save saved update information to variable.

                exchange.setProperty("rcdb.vfs.last.update", lastUpdateValue);

                // Save last update information to Server Connection instance.

                if (serviceConnection != null)
                {
                  serviceConnection.setParam("rcdb.vfs.last.update", lastUpdateValue);
                }
              }
            }
          }
        }
        catch (Throwable t)
        {
          // Post error to event listeners.

          raiseRcdbError(70, t.toString());

          Debug.printStackTrace(t);
        }
      }

      // Reset the disc and player ids.

      discId = null;
      // These ids start as null on each init. config.xml and the PRF file fill in the disc id
      // later, and startSession sets the Player ID.
      discVersion = null;
      playerId = null;

      // Assign current user to guest account.

      currentUserId = "C50ZSCC502W";

      userName = "Anonymous";

      // Retrieve Organization and Application IDs.

      applicationId = getApplicationID();

      organizationId = getOrganizationID();

      if (exchange != null)
      {
        // Stick values into property table so they can be seen immediately.

        exchange.setProperty("rcdb.disc.id", discId);
        exchange.setProperty("rcdb.disc.version", discVersion);

        // Save property only if player info is enabled.

        if (playerInfoEnabled)
        {
          exchange.setProperty("rcdb.player.id", playerId);
        }

        exchange.setProperty("rcdb.user.current.id", currentUserId);
        exchange.setProperty("rcdb.user.current.name", userName);

        // Write default server list.

        exchange.setProperty("rcdb.server.address.count", Integer.toString(serverAddresses.length));

        // serverAddresses is empty, so the default count written is "0" and no address keys follow
        // until config or PRF supply them.
        int i = 0;

        while (i < serverAddresses.length)
        {
          // Store parameter into variable.

          exchange.setProperty("rcdb.server.address." + Integer.toString(i), serverAddresses[i]);

          i += 1;
        }

        // Store Organization and Application ID in Exchange Object.

        exchange.setProperty("rcdb.client.org.id", organizationId);
        exchange.setProperty("rcdb.client.app.id", applicationId);

        // Store network enabled flag.

        exchange.setProperty("rcdb.network.enabled", String.valueOf(networkEnabled));

        // Store player information enabled flag.

        exchange.setProperty("rcdb.playerinfo.enabled", String.valueOf(playerInfoEnabled));

        // Store user information enabled flag.

        exchange.setProperty("rcdb.userinfo.enabled", String.valueOf(userInfoEnabled));

        // Save player parameters.

        exchange.setProperty("bluray.profile.version", getProfileVersion());

        // Under Profile 2, the AACS capabilities come from system properties with "NO" as the
        // default, and "NO" is stored if reading them throws. Without Profile 2 both are "NO", so
        // the AACS block below is skipped.
        if (isProfile2Enabled())
        {
          exchange.setProperty("bluray.profile.2", "YES");

          try
          {
            exchange.setProperty("bluray.aacs.online.capability", System.getProperty("aacs.bluray.online.capability", "NO"));
          }
          catch (Throwable t)
          {
            // Restore default on error.

            exchange.setProperty("bluray.aacs.online.capability", "NO");
          }

          try
          {
            exchange.setProperty("bluray.aacs.mc.capability", System.getProperty("aacs.bluray.mc.capability", "NO"));
          }
          catch (Throwable t)
          {
            // Restore default on error.

            exchange.setProperty("bluray.aacs.mc.capability", "NO");
          }
        }
        else
        {
          exchange.setProperty("bluray.profile.2", "NO");

          exchange.setProperty("bluray.aacs.online.capability", "NO");
          exchange.setProperty("bluray.aacs.mc.capability", "NO");
        }

        // Save PSR values.

        RegisterAccess psrAccess = RegisterAccess.getInstance();

        if (psrAccess != null)
        {
          exchange.setProperty("bluray.registers.psr13", String.valueOf(psrAccess.getPSR(13)));
          exchange.setProperty("bluray.registers.psr16", StringKit.languageCodeToString(psrAccess.getPSR(16)));
          exchange.setProperty("bluray.registers.psr17", StringKit.languageCodeToString(psrAccess.getPSR(17)));
          exchange.setProperty("bluray.registers.psr18", StringKit.languageCodeToString(psrAccess.getPSR(18)));
          exchange.setProperty("bluray.registers.psr19", StringKit.countryCodeToString(psrAccess.getPSR(19)));
          exchange.setProperty("bluray.registers.psr20", StringKit.regionCodeToString(psrAccess.getPSR(20)));
        }

        // Save local storage information.

        exchange.setProperty("bluray.localstorage.level", System.getProperty("bluray.localstorage.level"));

        // Get Storage Manager.

        StorageManager storageManager = StorageManager.getInstance();

        if (storageManager != null)
        {
          // Get BUDA properties.

          DataAreaInfo budaInfo = storageManager.getBindingunitDataAreaInfo();

          if (budaInfo != null)
          {
            // Remember BUDA size parameters.

            exchange.setProperty("bluray.buda.capacity", String.valueOf(budaInfo.getTotalSpace()));
            exchange.setProperty("bluray.buda.available", String.valueOf(budaInfo.getFreeSpace()));
          }

          // Get ADA properties.

          DataAreaInfo adaInfo = storageManager.getPersistentDataAreaInfo();

          if (adaInfo != null)
          {
            // Remember ADA size parameters.

            exchange.setProperty("bluray.ada.capacity", String.valueOf(adaInfo.getTotalSpace()));
            exchange.setProperty("bluray.ada.available", String.valueOf(adaInfo.getFreeSpace()));
          }
        }

        if (playerInfoEnabled)
        {
          // Save BD+ player id placeholder.

          exchange.setProperty("bdplus.player.id", "0000000000000000");
        }

        // Retrieve disc manager.

        DiscManager discManager = DiscManager.getDiscManager();

        if (discManager != null)
        {
          // Get current disc.

          Disc currentDisc = discManager.getCurrentDisc();

          if (currentDisc != null)
          {
            // Store Disc ID read from media.

            exchange.setProperty("bluray.disc.id", currentDisc.getId());
          }
        }

        // Save AACS values if AACS online is supported.

        if (exchange.getProperty("bluray.aacs.online.capability").equals("YES"))
        {
          // The capability was stored with a non-null value in both branches above. The AACS
          // classes are loaded by name through reflection, so a missing class is just another
          // failure: it raises error 68 and skips the remaining AACS values.
          try
          {
            // Define local values.

            Class mediaAttributeClass;

            Object mediaAttributeInstance;

            Debug.logMethod(MODULE_NAME, this, "acquireMediaAttributes");

            if ((mediaAttributeClass = Class.forName("com.aacsla.bluray.online.MediaAttribute")) != null)
            {
              if ((mediaAttributeInstance = mediaAttributeClass.newInstance()) != null)
              {
                // Invoke getVolumeID -------------------------------------------------

                Method volumeIdMethod = mediaAttributeClass.getMethod("getVolumeID");

                if (volumeIdMethod != null)
                {
                  String outputValue = StringKit.bytesToHexString((byte[]) volumeIdMethod.invoke(mediaAttributeInstance));

                  // Save AACS Volume ID.

                  exchange.setProperty("bluray.aacs.volume.id", outputValue);
                }

                // Invoke getPMSN ------------------------------------------------------

                Method pmsnMethod = mediaAttributeClass.getMethod("getPMSN");

                if (pmsnMethod != null)
                {
                  String outputValue = StringKit.bytesToHexString((byte[]) pmsnMethod.invoke(mediaAttributeInstance));

                  // Save AACS PMSN.

                  exchange.setProperty("bluray.aacs.pmsn", outputValue);
                }
              }
            }

            // Place call to AACS Library's DeviceAttribute class.

            if (playerInfoEnabled)
            {
              // The device binding id is read only with player info enabled. readOrCreatePlayerId
              // sends it with the Player ID request.
              if ((mediaAttributeClass = Class.forName("com.aacsla.bluray.online.DeviceAttribute")) != null)
              {
                if ((mediaAttributeInstance = mediaAttributeClass.newInstance()) != null)
                {
                  // Invoke getDeviceBindingID ---------------------------------------

                  Method getDeviceBindingID = mediaAttributeClass.getMethod("getDeviceBindingID");

                  if (getDeviceBindingID != null)
                  {
                    String outputValue = StringKit.bytesToHexString((byte[]) getDeviceBindingID.invoke(mediaAttributeInstance));

                    // Save AACS Device Binding ID.

                    exchange.setProperty("bluray.aacs.device.id", outputValue);
                  }
                }
              }
            }
          }
          catch (Throwable t)
          {
            // Post error.

            raiseRcdbError(68, t.toString());

            Debug.printStackTrace(t);
          }
        }

        // Set values into Server Connection instance.

        if (serviceConnection != null)
        {
          // These run before config.xml is loaded, so they pass the initial null ids. loadDiscInfo
          // and the PRF step set them again when found.
          serviceConnection.setDiscId(discId);
          serviceConnection.setDiscVersion(discVersion);

          // Update Player ID if tracking is enabled.

          if (playerInfoEnabled)
          {
            serviceConnection.setPlayerId(playerId);
          }

          // Set user id if tracking is enabled.

          if (userInfoEnabled)
          {
            serviceConnection.setCurrentUserId(currentUserId);
          }

          // Set transmission timeout.

          serviceConnection.setTimeout(timeoutMillis);

          // Set user information flag.

          serviceConnection.setParam("rcdb.userinfo.enabled", String.valueOf(userInfoEnabled));

          // Set Organization ID and Disc ID.

          String organId = exchange.getProperty("rcdb.client.org.id");
          serviceConnection.setParam("rcdb.client.org.id", organId);

          String discMediaId = exchange.getProperty("bluray.disc.id");
          serviceConnection.setParam("bluray.disc.id", discMediaId);

          // Set PSR information.

          String aValue = exchange.getProperty("bluray.registers.psr13");
          serviceConnection.setParam("bluray.registers.psr13", aValue);

          aValue = exchange.getProperty("bluray.registers.psr16");
          serviceConnection.setParam("bluray.registers.psr16", aValue);

          aValue = exchange.getProperty("bluray.registers.psr17");
          serviceConnection.setParam("bluray.registers.psr17", aValue);

          aValue = exchange.getProperty("bluray.registers.psr18");
          serviceConnection.setParam("bluray.registers.psr18", aValue);

          aValue = exchange.getProperty("bluray.registers.psr19");
          serviceConnection.setParam("bluray.registers.psr19", aValue);

          aValue = exchange.getProperty("bluray.registers.psr20");
          serviceConnection.setParam("bluray.registers.psr20", aValue);

          // Set local storage information.

          aValue = exchange.getProperty("bluray.localstorage.level");
          serviceConnection.setParam("bluray.localstorage.level", aValue);

          aValue = exchange.getProperty("bluray.buda.capacity");
          serviceConnection.setParam("bluray.buda.capacity", aValue);

          aValue = exchange.getProperty("bluray.buda.available");
          serviceConnection.setParam("bluray.buda.available", aValue);

          aValue = exchange.getProperty("bluray.ada.capacity");
          serviceConnection.setParam("bluray.ada.capacity", aValue);

          aValue = exchange.getProperty("bluray.ada.available");
          serviceConnection.setParam("bluray.ada.available", aValue);

          // Set BD+ player id.

          if (playerInfoEnabled)
          {
            aValue = exchange.getProperty("bdplus.player.id");
            serviceConnection.setParam("bdplus.player.id", aValue);
          }

          aValue = exchange.getProperty("rcdb.userinfo.enabled");
          serviceConnection.setParam("rcdb.userinfo.enabled", aValue);

          // Set AACS information.

          aValue = exchange.getProperty("bluray.aacs.mc.capability");
          serviceConnection.setParam("bluray.aacs.mc.capability", aValue);

          if (playerInfoEnabled)
          {
            aValue = exchange.getProperty("bluray.aacs.device.id");
            serviceConnection.setParam("bluray.aacs.device.id", aValue);
          }

          aValue = exchange.getProperty("bluray.aacs.volume.id");
          serviceConnection.setParam("bluray.aacs.volume.id", aValue);

          // The PMSN is read above whenever AACS online is supported, but it is only passed on
          // when pmsnEnabled is set.
          if (pmsnEnabled)
          {
            aValue = exchange.getProperty("bluray.aacs.pmsn");
            serviceConnection.setParam("bluray.aacs.pmsn", aValue);
          }

          // Propagate server address list.

          serviceConnection.setServers(serverAddresses);
        }
      }

      // State 1 is set before any configuration is read. State 2 follows only if a network check
      // is attempted, and applyUpdateFlags at the end moves the client to 4 or 5.
      setClientState(1);

      // Load basic parameters from the config file.

      String discInfoFile = "/config.xml";

      // Order matters here. config.xml overwrites the defaults written to the exchange above,
      // because loadConfigResource copies every key through applyUpdateResponse. The PRF step
      // below runs later still, so PRF hosts and disc id win over both.
      loadDiscInfo(discInfoFile);

      // Load action list, if found.

      String servicesFile = "/services.xml";

      URL resourceLocation;

      // services.xml is optional. Without it services stays an empty array, and sendRequest's
      // local fallback finds nothing.
      if ((resourceLocation = getClass().getResource(servicesFile)) != null)
      {
        try
        {
          Message appMessage;

          ArrayList actionList;

          if ((appMessage = readServiceListFromUrl(resourceLocation)) != null)
          {
            if ((actionList = appMessage.getActions()) != null && actionList.size() > 0)
            {
              // Define local store.

              Action[] rcdbActions = new Action[actionList.size()];

              // Fill in the array.

              services = (Action[]) actionList.toArray(rcdbActions);
            }
          }
        }
        catch (Throwable t)
        {
          raiseRcdbError(65, servicesFile);

          Debug.printStackTrace(t);
        }
      }

      // Parse for PRF information, if requested.

      if (prfDiscIdEnabled || prfHostsEnabled)
      {
        // Runs after config.xml, so a disc id or host list taken from the PRF file replaces the
        // values from the configuration.
        loadDiscIdFromPrf();
      }

      // Load user information.

      if (userInfoEnabled)
      {
        XmlProperties userInfo;

        // Clear user list.

        resetUserList();

        // Attempt to load user information.

        String dataDir = getDataDirectory();

        // The user list was just reset, so a missing or unreadable file leaves only the guest.
        File userDataInfo = new File(dataDir, "userinfo.dat");

        if (userDataInfo.isFile() && userDataInfo.canRead())
        {
          try
          {
            if ((userInfo = readPropertiesFromUrl(userDataInfo.toURL())) != null)
            {
              // Load user list into the exchange instance.

              storeUserList(userInfo);

              // Retrieve current user id.

              String userIdValue = userInfo.getProperty("rcdb.user.current.id");

              // The saved current user is selected only if it is in the loaded list, because
              // setCurrentUser ignores unknown ids.
              if (userIdValue != null)
              {
                // Select user.

                setCurrentUser(userIdValue, false);
              }
            }
          }
          catch (Throwable t)
          {
            raiseRcdbError(69, t.toString());

            Debug.printStackTrace(t);
          }
        }
      }

      // Connect if the network can be used.

      if (isProfile2Compatible() && serviceConnection != null)
      {
        // Only a Profile 2 player with networking allowed tries to connect. Otherwise connected
        // stays false, and applyUpdateFlags later sets state 5.
        Debug.log(MODULE_NAME, 4, "Player is Profile 2 compatible.  Checking network access...");

        // Set client state flag.

        setClientState(2);

        // Initialize connection.

        connected = serviceConnection.flushCalls();
      }
      else
      {
        Debug.log(MODULE_NAME, 8, "Network features disabled.");
      }

      // Start session.

      startSession();

      // Apply update flags, if present.

      applyUpdateFlags();
    }
    catch (SecurityException e)
    {
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }
  }


  /**
   * This shuts-down the RCDb client session.
   */

  private synchronized void stopClient()
  {
    // Queue a post that indicates the client has stopped the main process.

    queuePost("", "RCDbStopClient", null, getTimestamp());

    // Flush RCDb connection.

    flushPendingPosts();
  }


  /**
   * This method reads the Player ID from the file system, requests a Player
   * ID from the RCDb server if connected and stores it if it changed.
   *
   * @return Player ID.
   */

  private String readOrCreatePlayerId()
  {
    String localPlayerId = null;

    try
    {
      // Check if Player information is enabled.

      if (playerInfoEnabled)
      {
        // Load data from persistent storage.

        String directory = getDataDirectory();

        File playerIdFile = new File(directory, "playerid.dat");

        if (playerIdFile.exists() && playerIdFile.canRead())
        {
          // Load file contents.

          localPlayerId = readPlayerIdFile(playerIdFile);
        }

        // filePlayerId keeps the value read from disk, so the file is rewritten only when the
        // server supplied a different id.
        String filePlayerId = localPlayerId;

        if (connected && serviceConnection != null)
        {
          // Set current player id to server connection.

          serviceConnection.setPlayerId(localPlayerId);

          // Define variable for action id returned by RCDb request.

          long actionId = -1L;

          // Check connection object.

          if (connected && serviceConnection != null)
          {
            XmlProperties values = null;

            String bindingId;

            // The AACS device binding id is sent with the request when known. Otherwise no table
            // is passed.
            if (exchange != null && (bindingId = exchange.getProperty("bluray.aacs.device.id")) != null)
            {

              values = new XmlProperties();

              // Add device binding id to property table.

              values.setProperty("bluray.aacs.device.id", bindingId);
            }

            // Request a Player ID.

            actionId = serviceConnection.getPlayerId(values);
          }

          // Verify action id.

          if (actionId != -1L)
          {
            Action[] actarr = fetchServices();

            if (actarr != null)
            {
              // Attempt to retrieve the response instance for the action id we
              // registered.

              XmlProperties action = findServiceResponse(actarr, actionId);

              if (action != null)
              {
                // Retrieve return code from RCDb.

                long returnCode = action.getLong("rcdb.return.code", -501L);

                if (returnCode == -203L || returnCode == 201L)
                {
                  // Analyze returned Player ID.

                  String optionalPlayerId = action.getProperty("rcdb.player.id");

                  if (optionalPlayerId != null)
                  {
                    if (returnCode == -203L)
                    {
                      Debug.log(MODULE_NAME, 8, "Replacing old Player ID (" + localPlayerId + ") with: " + Debug.quote(optionalPlayerId));
                    }

                    // Use supplied value for new Player ID.

                    localPlayerId = optionalPlayerId;
                  }
                  else
                  {
                    // Print error.

                    Debug.log(MODULE_NAME, 16, "Server did not return a Player ID.");

                    // Raise RCDb Error.

                    raiseRcdbError(64, null);
                  }
                }
                else if (returnCode != 202L)
                {
                  // Extract error message from property table.

                  String errorMessage = action.getProperty("rcdb.error.message", "Unspecified error.");

                  // Raise RCDb Error.

                  raiseRcdbError(113, returnCode + ": " + errorMessage);
                }
              }
              else
              {
                raiseRcdbError(64, null);
              }
            }
          }
        }

        // Save Player ID if it changed.

        if (localPlayerId != null && !localPlayerId.equals(filePlayerId))
        {
          // A write failure goes to the handler below, but the id is still returned.
          writeFile(playerIdFile, localPlayerId, true);
        }
      }
    }
    catch (SecurityException e)
    {
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }

    // Print debug message.

    Debug.log(MODULE_NAME, 4, "RCDb Player ID = " + Debug.quote(localPlayerId));

    return localPlayerId;
  }


  /**
   * This method checks if the given file exists or not.
   *
   * @param parent Directory containing the file.
   * @param name Child file name.
   * @return Set to <code>true</code> if the file exists.
   */

  private static boolean fileExists(String parent, String name)
  {
    boolean doesExist = false;

    try
    {
      File file = new File(parent, name);

      // Check if exists.

      doesExist = file.isFile();
    }
    catch (Throwable t)
    {
    }

    return doesExist;
  }


  /**
   * This method reads the 11 character Player ID from the given file.  If
   * fewer characters are read, an error is raised and the file is deleted.
   *
   * @param file Input file.
   * @return Player ID read from the file system.
   */

  private String readPlayerIdFile(File file)
  {
    String videoLifeIdValue = null;

    FileReader reader = null;

    // The id must be exactly 11 characters from one read, and characters beyond 11 are ignored. A
    // shorter file returns null, raises error 66 and is deleted, so the next id from the server is
    // written to a fresh file.
    try
    {
      // Open player id file.

      reader = new FileReader(file);

      // Create buffer char array.

      char[] idBuffer = new char[11];

      // Read ID value and store into string.

      if (reader.read(idBuffer) == idBuffer.length)
      {
        videoLifeIdValue = String.valueOf(idBuffer);
      }
      else
      {
        raiseRcdbError(66, null);

        // Delete the invalid file so a new Player ID is saved.

        file.delete();
      }
    }
    catch (SecurityException e)
    {
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }
    finally
    {
      // Close original file.

      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (Exception ie)
        {
        }
      }
    }

    return videoLifeIdValue;
  }


  /**
   * This method creates or overwrites an existing file with new information.
   *
   * @param file Output file.
   * @param value String value to store.
   * @param overwrite Unused.
   */

  private static void writeFile(File file, String value, boolean overwrite) throws IOException
  {
    // A null value writes nothing and leaves any existing file in place.
    if (value == null)
    {
      return;
    }

    FileWriter writer = null;

    try
    {
      // Check if file exists...

      if (file.isFile())
      {
        // The old file is deleted first. If createNewFile then returns false, nothing is written
        // and no error is raised. FileWriter uses the platform default encoding.
        file.delete();
      }

      // Create new file.

      if (file.createNewFile())
      {
        writer = new FileWriter(file);

        writer.write(value);
      }
    }
    finally
    {
      // Close original file.

      if (writer != null)
      {
        try
        {
          writer.close();
        }
        catch (Exception ie)
        {
        }
      }
    }
  }


  /**
   * Builds the persistent storage directory of this application.
   *
   * @return Directory path ending with a separator, or <code>null</code> on error.
   */

  private String getDataDirectory()
  {
    // Define variable to contain return value and assume failure.

    String path = null;

    // Example: root "/p", organization "1", application "4000" and separator "/" give
    // "/p/1/4000/".
    try
    {
      // Retrieve persistent storage root.

      String targetDir = System.getProperty("dvb.persistent.root");

      // Retrieve organization and application ids.

      String organizationId = getOrganizationID();

      String applicationId = getApplicationID();

      // Retrieve separator.

      String separator = System.getProperty("file.separator");

      // Store full path into variable.

      path = targetDir + separator + organizationId + separator + applicationId + separator;
    }
    catch (SecurityException e)
    {
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }

    return path;
  }


  /**
   * Returns the current local time formatted as "yyyy-MM-dd HH:mm:ss".
   *
   * @return Formatted time, or an empty string on error.
   */

  private String getTimestamp()
  {
    // The result has the 19-character form "yyyy-MM-dd HH:mm:ss" in the default time zone. Any
    // failure returns "" instead of throwing. The formatter and calendar are created once and
    // reused.
    String timestampValue = "";

    try
    {
      // Get timezone instance.

      TimeZone timezone = TimeZone.getDefault();

      // Create formatter instance.

      if (dateFormat == null)
      {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Use the default timezone.

        dateFormat.setTimeZone(timezone);
      }

      // Create calendar so we can set the timezone.

      if (calendar == null)
      {
        calendar = Calendar.getInstance(timezone);
      }

      if (calendar != null)
      {
        // Set current time.

        calendar.setTime(new Date());

        // Get formatted date.

        timestampValue = dateFormat.format(calendar.getTime());
      }
    }
    catch (Exception e)
    {
    }

    return timestampValue;
  }


  /**
   * Returns the BD-Java Profile version as <code>[major].[minor].[micro]</code>,
   * read from the Profile 2 or Profile 1 system properties.
   *
   * @return Profile version string.
   */

  private String getProfileVersion()
  {
    StringBuffer value = new StringBuffer();

    try
    {
      // Example: major 2, minor 0 and micro 0 give "2.0.0".
      if (isProfile2Enabled())
      {
        // Read major version.

        value.append(System.getProperty("bluray.p2.version.major"));

        // Read minor version.

        value.append('.').append(System.getProperty("bluray.p2.version.minor"));

        // Read micro version.

        value.append('.').append(System.getProperty("bluray.p2.version.micro"));
      }
      else
      {
        // Read major version.

        value.append(System.getProperty("bluray.p1.version.major"));

        // Read minor version.

        value.append('.').append(System.getProperty("bluray.p1.version.minor"));

        // Read micro version.

        value.append('.').append(System.getProperty("bluray.p1.version.micro"));
      }
    }
    catch (SecurityException e)
    {
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }

    return value.toString();
  }


  /**
   * This method checks the current environment to see if it is declared
   * compatible with BD-Java Profile 2 <b>AND</b> that networking is not
   * disabled.
   *
   * @return Set to <code>true</code> if the Player is likely to support network operations.
   */

  private boolean isProfile2Compatible()
  {
    // Network access needs both the network flag, from the Xlet argument and the network.off file,
    // and Profile 2.
    return this.networkEnabled && isProfile2Enabled();
  }


  /**
   * This method checks the current environment to see if it is declared
   * compatible with BD-Java Profile 2.
   *
   * @return Set to <code>true</code> if "bluray.profile.2" is "YES".
   */

  private boolean isProfile2Enabled()
  {
    String result = null;

    try
    {
      result = System.getProperty("bluray.profile.2");
    }
    catch (SecurityException e)
    {
      raiseRcdbError(71, e.toString());

      Debug.printStackTrace(e);
    }
    catch (Exception e)
    {
      raiseRcdbError(79, e.toString());

      Debug.printStackTrace(e);
    }

    // Only the exact string "YES" counts. A missing property or a read error gives false.
    return result != null && result.equals("YES");
  }


  /**
   * Returns the client state variable stored in the exchange object.
   *
   * @return Client state code.
   */

  private int getClientState()
  {
    // Without an exchange the state reads as 0, so every state-gated call refuses.
    int state = 0;

    if (exchange != null)
    {
      state = exchange.getState();
    }

    return state;
  }


  /**
   * Saves the client state variable to the exchange object.
   *
   * @param value New value.
   */

  private void setClientState(int value)
  {
    // Values outside 0 to 5 are ignored before STATES is indexed. Nothing happens without an
    // exchange.
    if (value >= 0 && value <= 5 && exchange != null)
    {
      // Print debug message.

      Debug.log(MODULE_NAME, 4, "Setting RCDb Client state to " + ClientState.STATES[value].toUpperCase());

      // Route call to exchange instance.

      exchange.setState(value);
    }
  }


  /**
   * This method searches the supplied action queue for an action with the
   * specified identifier.
   *
   * @param queue Action queue returned by fetchServices().
   * @param actionId Specified action identifier.
   * @return Properties of the first matching action, or <code>null</code>.
   * @see net.zaldetra.bdlive.client.BDLiveClientXlet#fetchServices()
   */

  private static XmlProperties findServiceResponse(Action[] queue, long actionId)
  {
    // Define return value; assume failure.

    XmlProperties responseValues = null;

    // Only the first action with the given id is used.
    if (queue != null && queue.length > 0)
    {
      int i = 0;

      while (i < queue.length)
      {
        if (actionId == queue[i].getId())
        {
          return queue[i].getProperties();
        }

        i += 1;
      }
    }

    return responseValues;
  }


  /**
   * This method searches the supplied action queue for an action with the
   * specified name and version.
   *
   * @param queue Action queue.
   * @param label Action name.
   * @param type Action version.
   * @return Properties of the first matching action, or <code>null</code>.
   */

  private static XmlProperties findServiceResponseByKey(Action[] queue, String label, String type)
  {
    // Define return value; assume failure.

    XmlProperties responseValues = null;

    if (queue != null && label != null && type != null && queue.length > 0)
    {
      int i = 0;

      while (i < queue.length)
      {
        if (label.equals(queue[i].getName()) && type.equals(queue[i].getVersion()))
        {
          return queue[i].getProperties();
        }

        i += 1;
      }
    }

    return responseValues;
  }


  /**
   * Requests the user list from the server connection.
   *
   * @return Action id of the request, or -1 if not sent.
   */

  private long requestUsers()
  {
    long result = -1L;

    if (connected && userInfoEnabled && serviceConnection != null)
    {
      result = serviceConnection.getUsers();
    }

    return result;
  }


  /**
   * Requests the related content from the server connection.
   *
   * @return Action id of the request, or -1 if not sent.
   */

  private long requestRelatedContent()
  {
    long result = -1L;

    if (connected && serviceConnection != null)
    {
      result = serviceConnection.getRelatedContent();
    }

    return result;
  }


  /**
   * Sends a ping request to the server connection.
   *
   * @return Action id of the request, or -1 if not sent.
   */

  private long requestPing()
  {
    long result = -1L;

    if (connected && serviceConnection != null)
    {
      result = serviceConnection.ping();
    }

    return result;
  }


  /**
   * This method fetches the messages from RCDb.  On failure the client is
   * marked as disconnected.
   *
   * @return Received actions, or <code>null</code> on failure.
   */

  private Action[] fetchServices()
  {
    Action[] actionArray = null;

    try
    {
      // A null serviceConnection throws here too and is handled like any failed fetch. Any failure
      // marks the client disconnected so onThreadLoop retries the connection. State 4 drops to 5,
      // and other states are kept.
      actionArray = serviceConnection.fetchMessages();
    }
    catch (Throwable t)
    {
      // Post error to event listeners.

      raiseRcdbError(67, t.toString());

      Debug.printStackTrace(t);

      // Change state.

      connected = false;

      if (getClientState() == 4)
      {
        setClientState(5);
      }
    }

    return actionArray;
  }


  /**
   * This method adds a new event to the posting queue.  It will not send the
   * event to RCDb, but it will queue it for transmission.  A full queue is
   * flushed first, and the event is dropped if that leaves it full.
   *
   * @param source Source of the post.
   * @param type Type of the post.
   * @param body Optional attributes in URI parameter format.
   * @param timestamp Time stamp when the post request occurred.
   */

  private void queuePost(String source, String type, String body, String timestamp)
  {
    // Once onThreadDestroy has released the array, posts are silently dropped.
    if (pendingPosts != null)
    {
      // Check if there is room in the table.

      if (pendingCount >= pendingPosts.length)
      {
        // Flush already pending posts.

        flushPendingPosts();
      }

      // Add post to queue.

      synchronized (pendingPosts)
      {
        // Slots are preallocated, so only their fields are overwritten. Outside states 4 and 5
        // the flush keeps the queue, and a post that finds it still full is dropped.
        if (pendingCount < pendingPosts.length)
        {
          pendingPosts[pendingCount].source = source;
          pendingPosts[pendingCount].type = type;
          pendingPosts[pendingCount].body = body;
          pendingPosts[pendingCount].timestamp = timestamp;

          // Increment post count.

          pendingCount += 1;
        }
      }
    }
  }


  /**
   * This method clears the pending posts table.
   */

  private void clearPendingPosts()
  {
    if (pendingPosts != null)
    {
      synchronized (pendingPosts)
      {
        int i = 0;

        // Only the used slots are cleared. The PendingPost objects stay for reuse.
        while (i < pendingCount)
        {
          pendingPosts[i].source = null;

          pendingPosts[i].type = null;

          pendingPosts[i].body = null;

          i += 1;
        }

        // Clear count.

        pendingCount = 0;
      }
    }
  }


  /**
   * This method sends the pending posts, if connected, and clears the table.
   */

  private void flushPendingPosts()
  {
    if (pendingPosts != null && pendingCount > 0)
    {
      // Check client state.

      int state = getClientState();

      // In states other than 4 and 5 the posts stay queued. In state 4 or 5 without a connection
      // they are cleared without being sent.
      if (state == 4 || state == 5)
      {
        synchronized (pendingPosts)
        {
          if (connected && serviceConnection != null)
          {
            synchronized (serviceConnection)
            {
              // Locks are taken in the order pendingPosts, then serviceConnection. Each post is
              // queued on the connection, and the fetchServices call after the loop sends them.
              int i = 0;

              while (i < pendingCount)
              {
                PendingPost post = pendingPosts[i];

                // Build parameter table.

                XmlProperties properties = new XmlProperties(post.body);

                // Add standard headers.

                properties.setProperty("rcdb.post.type", post.type);

                properties.setProperty("rcdb.post.source", post.source);

                properties.setProperty("rcdb.timestamp", post.timestamp);

                // Send this request to the server instance.

                serviceConnection.postActions(properties);

                i += 1;
              }

              // Send data.

              fetchServices();
            }
          }

          // Clear pending posts.

          clearPendingPosts();
        }
      }
    }
  }


  /**
   * This method sets the current user id and name into the Server Connection
   * and the exchange instance.
   *
   * @param userId Current user Id from RCDb.
   * @param resetToken If <code>false</code>, a user with a PIN is marked as not validated.
   */

  private void setCurrentUser(String userId, boolean resetToken)
  {
    // Ignored for unknown ids, when user info is disabled, or before resetUserList has built the
    // index.
    if (userId != null && userIndexById != null && userInfoEnabled && exchange != null)
    {
      Integer index = null;

      synchronized (userIndexById)
      {
        index = (Integer) userIndexById.get(userId);
      }

      if (index != null)
      {
        // Retrieve user name field.

        userName = exchange.getProperty("rcdb.user." + index.toString() + ".name");

        // Retrieve user PIN flag.

        boolean pinRequired = exchange.getBooleanProperty("rcdb.user." + index.toString() + ".pin", false);

        // Store user id.

        currentUserId = userId;

        // Store parameters into exchange table.

        exchange.setProperty("rcdb.user.current.name", userName);
        exchange.setProperty("rcdb.user.current.id", currentUserId);

        // Check user-pin flag.

        if (pinRequired && !resetToken)
        {
          // Reached only for a user with a PIN selected with resetToken false. Users without a PIN
          // are always marked validated.
          exchange.setProperty("rcdb.user.current.validated", "NO");
        }
        else
        {
          exchange.setProperty("rcdb.user.current.validated", "YES");
        }

        // Store parameter into Server Connection instance.

        if (serviceConnection != null)
        {
          serviceConnection.setCurrentUserId(currentUserId);
        }
      }
    }
  }


  /**
   * This method appends the users of the given table, except the guest user,
   * to the user list.
   *
   * @param response User information properties table.
   */

  private void storeUserList(XmlProperties response)
  {
    if (response != null && exchange != null)
    {
      synchronized (exchange)
      {
        // Get the number of users to add.

        int count = response.getInt("rcdb.user.count", 0);

        // Get the next index.

        int i = exchange.getIntProperty("rcdb.user.count", 0);

        // resetUserList must run first. It creates userIndexById and puts the guest at index 0,
        // and new users are appended after the existing count. Example: after a reset the count is
        // 1; a response with the guest and users A and B stores A at 1 and B at 2 and sets the
        // count to 3.
        int k = 0;

        while (k < count)
        {
          String id = response.getProperty("rcdb.user." + String.valueOf(k) + ".id"), name = response.getProperty("rcdb.user." + String.valueOf(k) + ".name"), pin = response.getProperty("rcdb.user." + String.valueOf(k) + ".pin");

          // The guest account is always at the head of the list.

          if (id != null && name != null && !"C50ZSCC502W".equals(id))
          {
            synchronized (userIndexById)
            {
              userIndexById.put(id, new Integer(i));
            }

            exchange.setProperty("rcdb.user." + String.valueOf(i) + ".id", id);

            exchange.setProperty("rcdb.user." + String.valueOf(i) + ".name", name);

            // Send the PIN flag.
  
            if (pin != null)
            {
              // A missing PIN flag is stored as "false".
              exchange.setProperty("rcdb.user." + String.valueOf(i) + ".pin", pin);
            }
            else
            {
              exchange.setProperty("rcdb.user." + String.valueOf(i) + ".pin", "false");
            }

            i += 1;
          }

          k += 1;
        }

        // Save user count property.

        exchange.setProperty("rcdb.user.count", String.valueOf(i));
      }
    }
  }


  /**
   * This method resets the user list to the guest user only and makes the
   * guest the current user.
   */

  private void resetUserList()
  {
    // Does nothing when user info is disabled, so userIndexById can stay null.
    if (userInfoEnabled)
    {
      if (userIndexById == null)
      {
        userIndexById = new HashMap();
      }

      synchronized (userIndexById)
      {
        userIndexById.clear();

        // Add guest account.

        userIndexById.put("C50ZSCC502W", guestIndex);
      }

      if (exchange != null)
      {
        synchronized (exchange)
        {
          // Remove user information from property table.

          int i = exchange.size() - 1;

          // Same backward walk as in applyUpdateResponse: removeProperty(i) only shifts keys that
          // were already checked.
          while (i >= 0)
          {
            String name = exchange.getKey(i);
  
            if (name != null)
            {
              if (name.startsWith("rcdb.user."))
              {
                exchange.removeProperty(i);
              }
            }
  
            i -= 1;
          }
  
          // Update user count.
  
          exchange.setProperty("rcdb.user.count", "1");
  
          // Update guest account information.
  
          exchange.setProperty("rcdb.user." + guestIndex.toString() + ".name", "Anonymous");
  
          exchange.setProperty("rcdb.user." + guestIndex.toString() + ".id", "C50ZSCC502W");
  
          exchange.setProperty("rcdb.user." + guestIndex.toString() + ".pin", String.valueOf(false));
  
          // Set current user.
  
          setCurrentUser("C50ZSCC502W", true);
        }
      }
    }
  }


  /**
   * This method saves the user list and current user to a file, if
   * user information is enabled.
   */

  private void saveUserInfo()
  {
    if (exchange != null && userInfoEnabled)
    {
      XmlProperties userInfo = new XmlProperties();

      synchronized (exchange)
      {
        int index = 0;

        int lastIndex = exchange.getIntProperty("rcdb.user.count", 0);

        // Indices are renumbered without the guest. Example: exchange entries 0 guest, 1 A and 2 B
        // are saved as 0 A and 1 B with count 2. On load the guest is back at 0, so A and B return
        // to 1 and 2.
        int i = 0;

        while (i < lastIndex)
        {
          String id = exchange.getProperty("rcdb.user." + String.valueOf(i) + ".id"), name = exchange.getProperty("rcdb.user." + String.valueOf(i) + ".name"), pin = exchange.getProperty("rcdb.user." + String.valueOf(i) + ".pin");

          // The guest account is not saved.

          if (id != null && !"C50ZSCC502W".equals(id))
          {
            userInfo.setProperty("rcdb.user." + String.valueOf(index) + ".id", id);
  
            userInfo.setProperty("rcdb.user." + String.valueOf(index) + ".name", name);
  
            userInfo.setProperty("rcdb.user." + String.valueOf(index) + ".pin", pin);

            index += 1;
          }

          i += 1;
        }

        // Save user count.

        userInfo.setProperty("rcdb.user.count", String.valueOf(index));

        // Get current user id.

        String id = exchange.getProperty("rcdb.user.current.id");

        // Store current user, if not the guest.

        if (!"C50ZSCC502W".equals(id) && id != null)
        {
          // The guest is never saved as the current user, so after a restart the guest stays
          // current unless a saved user is selected.
          userInfo.setProperty("rcdb.user.current.id", id);
        }
      }

      // The file is written after the exchange lock is released.
      try
      {
        // Retrieve data directory.

        String dataDir = getDataDirectory();

        File userDataInfo = new File(dataDir, "userinfo.dat");

        // Save properties.

        writeFile(userDataInfo, userInfo.toXml(), true);
      }
      catch (Throwable t)
      {
        raiseRcdbError(69, t.toString());

        Debug.printStackTrace(t);
      }
    }
  }


  /**
   * This method starts the first update named "*automatic*", if there is
   * one; otherwise it sets the client state.
   */

  private void applyUpdateFlags()
  {
    if (exchange != null)
    {
      // Retrieve update count.

      String countValue = exchange.getProperty("rcdb.vfs.update.count");

      // A count that is not a number throws NumberFormatException out to the handler in
      // initProperties.
      if (countValue != null)
      {
        // Parse update count.

        int entryCount = Integer.parseInt(countValue);

        if (entryCount > 0)
        {
          int k = 0;

          while (k < entryCount)
          {
            // Retrieve update name.

            String updateName = exchange.getProperty("rcdb.vfs.update." + String.valueOf(k) + ".name");

            // Only the first update named "*automatic*" is started. updateRestartPending makes
            // updateStateChanged restart the title after it succeeds, and it skips the state
            // change below.
            if (updateName != null && updateName.equals("*automatic*"))
            {
              // Set restart flag for post-update processing...

              updateRestartPending = true;

              // Start update process immediately. If the update manager refuses it, nothing will
              // restart the title, so the flag is cleared and the state set below.

              if (!requestUpdate(k, true))
              {
                updateRestartPending = false;
              }

              break;
            }

            k += 1;
          }
        }
      }

      // Set client state.

      if (!updateRestartPending)
      {
        if (connected)
        {
          setClientState(4);
        }
        else
        {
          setClientState(5);
        }
      }
    }
  }


  /**
   * Starts a check for network updates through the update manager.
   *
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  private boolean requestUpdateCheck()
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.checkAllStatus();
    }

    return result;
  }


  /**
   * Starts the network update with the given index.
   *
   * @param index Index of network update.
   * @param shared Flag passed on to the VFS update request.
   * @return Result of the update manager, or <code>false</code> if there is none.
   */

  private boolean requestUpdate(int index, boolean shared)
  {
    boolean result = false;

    if (updateManager != null)
    {
      result = updateManager.startVfsUpdating(index, shared);
    }

    return result;
  }


  /**
   * Queued post waiting to be sent to the RCDb server.
   */

  private final static class PendingPost
  {
    public String source;

    public String type;

    public String body;

    public String timestamp;
  }
}
