package net.zaldetra.bdlive.client;

import com.javelindvd.bluray.utility.Debug;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.tv.xlet.XletContext;

import net.zaldetra.ClientStateChangeEvent;
import net.zaldetra.Exchange;
import net.zaldetra.PlaylistClipReadyEvent;
import net.zaldetra.RCDbErrorEvent;
import net.zaldetra.Relay;
import net.zaldetra.UpdateStateChangeEvent;
import net.zaldetra.UpdateStatusEvent;

import org.dvb.io.ixc.IxcRegistry;

/**
 * Exchange implementation for use within BD-Live applications. This class provides
 * a number of methods for making requests to the RCDb back-end service via a
 * dedicated BD-Live client implementation. Results of a request can be retrieved
 * by polling with various methods on this object, or can be received via an
 * instance of <code>net.zaldetra.Relay</code> and the ixc environment. The exchange
 * also holds a list of string properties.
 */
public class BDLiveExchange implements Exchange {

	/**
	 * Guarded by the class lock through getInstance and clearInstance.
	 */
	private static BDLiveExchange instance = null;
	private BDLiveClientXlet clientXlet;
	private XletContext xletContext;
	private Hashtable relays;
	/**
	 * Always in the range 0 to 5. It starts at 0 and setState rejects anything else.
	 */
	private int state = 0;

	/**
	 * keys and values are parallel lists: the value for keys.get(i) is values.get(i). Every insert
	 * or removal must touch both at the same index, and both are null after dispose.
	 */
	private ArrayList keys;
	private ArrayList values;
	
	private int lastErrorCode = 0;
	private String lastErrorMessage = null;
	
	/**
	 * volatile because the fire methods read it without holding this object's lock.
	 */
	private volatile boolean disposed = false;


	/**
	 * Returns the shared <code>net.zaldetra.bdlive.client.BDLiveExchange</code>
	 * instance, creating it for the given Xlet and context if none exists yet.
	 *
	 * @param xlet the client BD-Live Xlet using this exchange
	 * @param ctx the Xlet Application Context under which the Xlet will run
	 *
	 * @return the net.zaldetra.bdlive.client.BDLiveExchange instance, or
	 *         <code>null</code> if none exists and <code>ctx</code> is null
	 */
	public static synchronized BDLiveExchange getInstance(
		BDLiveClientXlet xlet, XletContext ctx) {

		// Once an instance exists the arguments are ignored. The same object is returned until
		// dispose clears it, even if a different Xlet or context is passed.
		if (instance == null) {
			if (ctx != null) {
				instance = new BDLiveExchange(xlet, ctx);
			}
		}

		return instance;
	}
	
	
	/**
	 * Called from dispose while the instance lock is held, so this takes the class lock second.
	 * getInstance takes only the class lock.
	 */
	private static synchronized void  clearInstance() {
		instance = null;
	}


	private BDLiveExchange() {}


	/**
	 * The exchange binds itself under net.zaldetra.Exchange during construction, so it is reachable
	 * through IXC as soon as getInstance returns it.
	 */
	private BDLiveExchange(BDLiveClientXlet xlet, XletContext ctx) {

		clientXlet = xlet;
		xletContext = ctx;

		keys = new ArrayList();
		values = new ArrayList();

		// relays must exist before bindToRegistry runs, because a failed bind calls
		// raiseRCDbError, which walks this table.
		relays = new Hashtable();

		bindToRegistry();
	}


	/**
	 * Unbinds this object from the context under which it was bound and
	 * notifies all attached relays, which are then removed.
	 *
	 * @see dispose
	 */
	public synchronized void halt() {

		// Only releases the registry name and the relays. Stored properties and the shared
		// instance stay until dispose.
		unbindFromRegistry();
	}
	

	/**
	 * Clears the stored properties and releases the shared instance so that
	 * a new one can be created. Later calls have no effect.
	 *
	 * @see halt
	 */
	public synchronized void dispose() {
		// A second call is a no-op. Afterwards the property methods that check for null lists fall
		// back to their empty results. The registry binding and the relays are left for halt to
		// release.
		if (!disposed) {
			disposed = true;
			
			keys.clear();
			values.clear();
	
			keys = null;
			values = null;
			
			// Lets the next getInstance call with a non-null context build a fresh exchange.
			clearInstance();
		}
	}
	
	
	/**
	 * Cancels the current playlist, if available.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */ 
	public boolean cancelPlaylist() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.cancelPlaylist();
		}
		
		return result;
	}


	/**
	 * Cancels the current update, if available.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */ 
	public boolean cancelUpdate() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.cancelUpdate();
		}
		
		return result;
	}


	/**
	 * Updates the user's PIN.
	 *
	 * @param userId the id of the user account
	 * @param oldPin the previous PIN of the user account
	 * @param newPin the new PIN for the user account
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean changePIN(String userId, String oldPin, String newPin) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.changePin(userId, oldPin, newPin);
		}
		
		return result;
	}


	/**
	 * Checks for the specified playlist.
	 *
	 * @param update the update ID
	 * @param playlist the playlist ID to check
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean checkPlaylist(int update, int playlist) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.checkPlaylist(update, playlist);
		}
		
		return result;
	}


	/**
	 * Checks if an update with the specified index exists.
	 *
	 * @param index the index of the update
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean checkUpdate(int index) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.checkUpdate(index);
		}
		
		return result;
	}


	/**
	 * Manually queries the RCDb server for updates.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean checkUpdates() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.checkNetworkUpdate();
		}
		
		return result;
	}


	/**
	 *
	 * @param key the search keyword
	 *
	 * @return <code>true</code> if the specified key was found, else
	 *         <code>false</code>.
	 */
	public synchronized boolean containsKey(String key) {
		boolean result = false;

		if (keys != null) {
			result = keys.contains(key);
		}

		return result;
	}


	/**
	 *
	 * @param value the search keyword
	 *
	 * @return <code>true</code> if the specified value was found, else
	 *         <code>false</code>.
	 */
	public synchronized boolean containsValue(String value) {
		boolean result = false;

		if (values != null) {
			result = values.contains(value);
		}

		return result;
	}


	/**
	 * Add a new user to the server.
	 *
	 * @param pin the user's PIN
	 * @param properties properties to send for the user
	 *
	 * @return the client's result code, or <code>111</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.bdlive.client.BDLiveClientXlet#registerAccount
	 */
	public int createUser(String pin, Properties properties) {
		int result = 111;

		if (clientXlet != null) {
			result = clientXlet.registerAccount(pin, properties);
		}
		
		return result;
	}


	/**
	 * Removes the specified clip from a playlist.
	 *
	 * @param update the update ID
	 * @param playlist the playlist ID
	 * @param clip the clip ID to remove
	 *
	 * @return the client's result code, or <code>2</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#getDisabledPlaylistClips
	 * @see net.zaldetra.Exchange#getEnabledPlaylistClips
	 * @see net.zaldetra.Exchange#isPlaylistClipEnabled
	 */
	public int deletePlaylistClip(int update, int playlist, int clip) {
		int result = 2;

		if (clientXlet != null) {
			result = clientXlet.deletePlaylistClip(update, playlist, clip);
		}
		
		return result;
	}


	/**
	 * Disables the specified clip within a playlist.
	 *
	 * @param update the update ID
	 * @param playlist the playlist ID
	 * @param clip the clip ID to disable
	 * @param removeFile <code>true</code> to delete the clip file as well
	 *
	 * @return the client's result code, or <code>2</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#enablePlaylistClip
	 * @see net.zaldetra.Exchange#getDisabledPlaylistClips
	 * @see net.zaldetra.Exchange#getEnabledPlaylistClips
	 * @see net.zaldetra.Exchange#isPlaylistClipEnabled
	 * @see net.zaldetra.Exchange#transferPlaylist
	 */
	public int disablePlaylistClip(int update, int playlist, int clip, boolean removeFile) {
		int result = 2;

		if (clientXlet != null) {
			result = clientXlet.disablePlaylistClip(update, playlist, clip, removeFile);
		}
		
		return result;
	}


	/**
	 * Re-enables a clip within a playlist.
	 *
	 * @param update the update ID
	 * @param playlist the playlist ID
	 * @param clip the clip ID to enable
	 *
	 * @return the client's result code, or <code>2</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#disablePlaylistClip
	 * @see net.zaldetra.Exchange#getDisabledPlaylistClips
	 * @see net.zaldetra.Exchange#getEnabledPlaylistClips
	 * @see net.zaldetra.Exchange#isPlaylistClipEnabled
	 * @see net.zaldetra.Exchange#transferPlaylist
	 */
	public int enablePlaylistClip(int update, int playlist, int clip) {
		int result = 2;

		if (clientXlet != null) {
			result = clientXlet.enablePlaylistClip(update, playlist, clip);
		}
		
		return result;
	}


	/**
	 * Returns the current clip index.
	 *
	 * @return the clip index, or <code>0</code> if there is no client.
	 */
	public int getClipIndex() {
		int result = 0;

		if (clientXlet != null) {
			result = clientXlet.getClipIndex();
		}
		
		return result;
	}


	/**
	 *
	 * @param update the update ID associated with the playlist
	 * @param playlist the playlist ID for which clips were disabled
	 *
	 * @return the list of clip IDs disabled for this playlist, or an
	 *         empty array if there is no client
	 */
	public int[] getDisabledPlaylistClips(int update, int playlist) {
		int[] result = new int[0];

		if (clientXlet != null) {
			result = clientXlet.getDisabledPlaylistClips(update, playlist);
		}
		
		return result;
	}


	/**
	 *
	 * @param update the update ID associated with the playlist
	 * @param playlist the playlist ID for which clips were enabled
	 *
	 * @return the list of clip IDs enabled for this playlist, or an
	 *         empty array if there is no client
	 */
	public int[] getEnabledPlaylistClips(int update, int playlist) {
		int[] result = new int[0];

		if (clientXlet != null) {
			result = clientXlet.getEnabledPlaylistClips(update, playlist);
		}
		
		return result;
	}


	/**
	 *
	 * @param index the index of the key to search
	 *
	 * @return the key under the specified index with the list, or
	 *         <code>null</code> if the parameters are invalid or
	 *         there are no entries in the list.
	 */
	public synchronized String getKey(int index) {
		String key = null;

		if ((keys != null) && (index >= 0) && (index < keys.size())) {
			key = (String)keys.get(index);
		}

		return key;
	}


	/**
	 * Returns the code of the last known error that occurred and
	 * resets it to zero.
	 *
	 * @return the error code
	 */
	public int getLastErrorCode() {
		// Reading clears the code, so a second call returns 0 until another error is raised.
		int code = lastErrorCode;
		lastErrorCode = 0;
		return code;
	}


	/**
	 * Returns a message that corresponds to the last known error that
	 * occurred and resets it to <code>null</code>.
	 *
	 * @return the error message
	 */
	public String getLastErrorMessage() {
		String message = lastErrorMessage;
		lastErrorMessage = null;
		return message;
	}


	/**
	 * Returns the current playlist index.
	 *
	 * @return the playlist index, or <code>0</code> if there is no client.
	 */
	public int getPlaylistIndex() {
		int result = 0;

		if (clientXlet != null) {
			result = clientXlet.getPlaylistIndex();
		}
		
		return result;
	}


	/**
	 *
	 * @param startsWith the prefix to use in matching property names,
	 *                   or null to match all properties
	 *
	 * @return a Properties object containing all properties that begin
	 *         with the specified prefix
	 */
	public synchronized Properties getProperties(String startsWith) {

		Properties properties = new Properties();
		String key, value;

		if (startsWith == null) {
			startsWith = "";
		}

		// After dispose the lists are null and the result stays empty.
		for (int i = 0;(keys != null) && (values != null) && (i < keys.size());i++) {
			key = (String)keys.get(i);
			// A null prefix was turned into the empty string, which every non-null key starts
			// with, so all entries are copied. Entries whose stored value is null are skipped
			// because Properties cannot hold null values.
			if ((key != null) && key.startsWith(startsWith)) {
				value = (String)values.get(i);
				if (value != null) {
					properties.setProperty(key, value);
				}
			}
		}

		return properties;
	}


	/**
	 * Returns the value stored under the given property name.
	 *
	 * @param key the property name
	 *
	 * @return the value, or <code>null</code> if the key is not present
	 */
	public synchronized String getProperty(String key) {

		String value = null;
		int index;

		if ((keys != null) && (values != null)) {
			index = keys.indexOf(key);
			if (index > -1) {
				// A stored null value and a missing key both come back as null, so callers cannot
				// tell them apart.
				value = (String)values.get(index);
			}
		}
		
		return value;
	}


	/**
	 * Returns the current registration token for the device.
	 *
	 * @return the current registration token, or <code>null</code> if
	 *         there is no client
	 */
	public String getRegistrationToken() {
		String token = null;

		if (clientXlet != null) {
			token = clientXlet.getRegistrationToken();
		}
		
		return token;
	}


	/**
	 * Returns the time offset between the server and the client.
	 *
	 * @return the server time offset, or <code>Long.MIN_VALUE</code> if
	 *         there is no client
	 */
	public long getServerTimeOffset() {
		long offset = Long.MIN_VALUE;

		if (clientXlet != null) {
			offset = clientXlet.getClockOffset();
		}
		
		return offset;
	}


	/**
	 * Returns the state of the object.
	 *
	 * @return the current state
	 *
	 * @see net.zaldetra.Exchange#setState
	 */
	public synchronized int getState() {
		return state;
	}


	/**
	 * Returns the update index for an update name.
	 *
	 * @param update the name of the update to convert to an index
	 *
	 * @return the index of the update with that name, or
	 *         <code>-1</code> if no update has that name.
	 */
	public int getUpdateByName(String update) {
		int result = -1;

		if ((update != null) && !update.equals("")) {
			// A missing count property makes parseInt throw, leaving the count at zero, so the
			// method returns -1. With a count of "3", the names under rcdb.vfs.update.0.name
			// through rcdb.vfs.update.2.name are compared and the first match wins. A negative
			// count checks nothing.
			String sUpdateCount = getProperty("rcdb.vfs.update.count");
			int updateCount = 0;

			try {
				updateCount = Integer.parseInt(sUpdateCount);
			} catch (NumberFormatException x) {
				// leave the count at zero
			}

			for (int i=0; i<updateCount; i++) {
				if (update.equals(getProperty("rcdb.vfs.update." + String.valueOf(i) + ".name"))) {
					return i;
				}
			}
		}

		return result;
	}


	/**
	 * Returns the current update index.
	 *
	 * @return the update index, or <code>0</code> if there is no client.
	 */
	public int getUpdateIndex() {
		int result = 0;

		if (clientXlet != null) {
			result = clientXlet.getUpdateIndex();
		}
		
		return result;
	}


	/**
	 * Returns the overall update process state.
	 *
	 * @return the process state, or <code>0</code> if there is no client
	 */
	public int getUpdateProcess() {
		int result = 0;

		if (clientXlet != null) {
			result = clientXlet.getUpdateProcess();
		}
		
		return result;
	}


	/**
	 * Returns the current update state.
	 *
	 * @return the state, or <code>0</code> if there is no client
	 */
	public int getUpdateState() {
		int result = 0;

		if (clientXlet != null) {
			result = clientXlet.getUpdateState();
		}
		
		return result;
	}


	/**
	 * Returns information about the current user.
	 *
	 * @return the user info properties, or <code>null</code> if there
	 *         is no client
	 */
	public Properties getUserInfo() {
		Properties properties = null;

		if (clientXlet != null) {
			properties = clientXlet.fetchUserInfo();
		}
		
		return properties;
	}


	/**
	 *
	 * @param index the index of the value to search
	 *
	 * @return the value under the specified index with the list, or
	 *         <code>null</code> if the parameters are invalid or
	 *         there are no entries in the list.
	 */
	public synchronized String getValue(int index) {

		String value = null;

		if ((values != null) && (index >= 0) && (index < values.size())) {
			value = (String)values.get(index);
		}

		return value;
	}


	/**
	 * Tests the list for content.
	 *
	 * @return true if there are no keys in this exchange
	 */
	public synchronized boolean isEmpty() {
		boolean result = true;

		if (keys != null) {
			result = keys.isEmpty();
		}

		return result;
	}


	/**
	 * Checks whether the specified playlist clip is enabled.
	 *
	 * @param update the update ID
	 * @param playlist the playlist ID
	 * @param clip the clip ID to check
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#disablePlaylistClip
	 * @see net.zaldetra.Exchange#enablePlaylistClip
	 * @see net.zaldetra.Exchange#getDisabledPlaylistClips
	 * @see net.zaldetra.Exchange#getEnabledPlaylistClips
	 */
	public boolean isPlaylistClipEnabled(int update, int playlist, int clip) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.isPlaylistClipEnabled(update, playlist, clip);
		}
		
		return result;
	}


	/**
	 * Checks whether the specified token is registered.
	 *
	 * @param token the token to verify
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#getRegistrationToken
	 */
	public boolean isTokenRegistered(String token) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.verifyToken(token);
		}
		
		return result;
	}


	/**
	 * Looks up the relay bound under the given name in the IXC registry
	 * and adds it to the relays that receive events.
	 *
	 * @param url the name under which the relay is bound
	 *
	 * @return <code>true</code> if the relay was successfully added.
	 *
	 * @see net.zaldetra.Exchange#notifyDestroy
	 */
	public boolean notifyAttach(String url) {
		boolean result = false;
		
		Relay relay;

		if ((url != null) && (relays != null)) { 
			relay = lookupRelay(url);
			if (relay != null) {
				// Attaching an already-known name replaces the earlier relay under that name.
				relays.put(url, relay);
				result = true;
			}
		}

		return result;
	}


	/**
	 * Removes a relay from the relays that receive events.
	 *
	 * @param url the name of the relay to remove from notifications
	 *
	 * @see net.zaldetra.Exchange#notifyAttach
	 */
	public void notifyDestroy(String url) {

		// Removing an unknown or null name does nothing.
		if ((url != null) && (relays != null) && (relays.containsKey(url))) {
			relays.remove(url);
		}
	}


	/**
	 * Pauses the current playlist.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#cancelPlaylist
	 * @see net.zaldetra.Exchange#pauseUpdate
	 * @see net.zaldetra.Exchange#resumePlaylist
	 */ 
	public boolean pausePlaylist() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.pausePlaylist();
		}
		
		return result;
	}


	/**
	 * Pauses the current update.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#cancelUpdate
	 * @see net.zaldetra.Exchange#pausePlaylist
	 * @see net.zaldetra.Exchange#resumeUpdate
	 */ 
	public boolean pauseUpdate() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.pauseUpdate();
		}
		
		return result;
	}


	/**
	 * Performs the update with the specified update ID.
	 *
	 * @param update the update ID
	 * @param shared flag passed on to the VFS update request
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#transferUpdate
	 */ 
	public boolean performUpdate(int update, boolean shared) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.performUpdate(update, shared);
		}
		
		return result;
	}


	/**
	 * Posts an action to the client. Nothing is posted if the action or
	 * property is <code>null</code>.
	 *
	 * @param action the action type name
	 * @param property the property of the action to use
	 * @param value the value of the action to use
	 */ 
	public void postAction(String action, String property, String value) {
		if ((action != null) && (property != null)) {
			if (clientXlet != null) {
				clientXlet.postEvent(action, property, value);
			}
		}
	}


	/**
	 * Pings the updates server to see if it is available.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean pingServer() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.isServiceAvailable();
		}
		
		return result;
	}


	/**
	 * Asks the client to refresh the related content.
	 *
	 * @return always <code>false</code>
	 */
	public boolean refreshRelatedContent() {
		if (clientXlet != null) {
			clientXlet.refreshRelatedContent();
		}

		return false;
	}


	/**
	 * Removes the specified playlist.
	 *
	 * @param update the update ID
	 * @param playlist the playlist ID
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#getDisabledPlaylistClips
	 * @see net.zaldetra.Exchange#getEnabledPlaylistClips
	 * @see net.zaldetra.Exchange#transferPlaylist
	 */
	public boolean removePlaylist(int update, int playlist) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.removePlaylist(update, playlist);
		}
		
		return result;
	}


	/**
	 * Removes the specified update.
	 *
	 * @param index the update ID
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#checkUpdate
	 */
	public boolean removeUpdate(int index) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.removeUpdate(index);
		}
		
		return result;
	}


	/**
	 * Removes a user account.
	 *
	 * @param userId the id of the user account to remove
	 *
	 * @see net.zaldetra.Exchange#selectUser
	 */
	public void removeUser(String userId) {

		if (clientXlet != null) {
			clientXlet.removeUser(userId);
		}
	}


	/**
	 * Resumes a paused playlist.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#cancelPlaylist
	 * @see net.zaldetra.Exchange#pausePlaylist
	 */ 
	public boolean resumePlaylist() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.resumePlaylist();
		}
		
		return result;
	}


	/**
	 * Resumes a paused update.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#cancelUpdate
	 * @see net.zaldetra.Exchange#pauseUpdate
	 */ 
	public boolean resumeUpdate() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.resumeUpdate();
		}
		
		return result;
	}


	/**
	 * Reverts the current update.
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean revertUpdate() {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.clearUpdateState();
		}
		
		return result;
	}


	/**
	 * Selects the user account identified by the given user id and PIN.
	 *
	 * @param userId the id of the user account
	 * @param pin the pin to use
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean selectUser(String userId, String pin) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.switchUser(userId, pin);
		}
		
		return result;
	}


	/**
	 * Sends a service action to the client.
	 *
	 * @param action the service action
	 * @param property the property of the action
	 * @param operator the value passed with the action
	 *
	 * @return always <code>null</code>
	 *
	 * @see net.zaldetra.Exchange#serviceAction
	 */
	public Properties serviceAction(String action, String property, String operator) {
		if (clientXlet != null) {
			clientXlet.sendRequestProperties(action, property, operator);
		}
		
		return null;
	}


	/**
	 * Sends a service action with a set of properties to the client.
	 *
	 * @param uri the service command to execute
	 * @param method the method passed with the command
	 * @param properties a collection of properties to pass to the service
	 *
	 * @return the properties returned by the client, or <code>null</code>
	 *         if there is no client.
	 *
	 * @see net.zaldetra.Exchange#serviceAction
	 */
	public Properties serviceAction(String uri, String method, Properties properties) {
		Properties result = null;

		if (clientXlet != null) {
			result = clientXlet.sendRequest(uri, method, properties);
		}
		
		return result;
	}


	/**
	 * Sends a message with a single name/value pair.
	 *
	 * @param name the value name to set
	 * @param value the value to send
	 */
	public void setMessageProperty(String name, String value) {
		if (clientXlet != null) {
			clientXlet.postProperty(name, value);
		}
	}


	/**
	 * The size of the collection of keys.
	 *
	 * @return the size of the collection
	 */
	public synchronized int size() {
		int result = 0;

		if (keys != null) {
			result = keys.size();
		}

		return result;
	}


	/**
	 * Transfers a playlist of clips. The clip count is passed to the client
	 * as <code>-1</code>, for all remaining clips.
	 *
	 * @param update the update ID to change
	 * @param playlist the playlist ID
	 * @param clip the clip ID
	 * @param active <code>true</code> to enable the transferred clips
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#cancelPlaylist
	 * @see net.zaldetra.Exchange#disablePlaylistClip
	 * @see net.zaldetra.Exchange#enablePlaylistClip
	 * @see net.zaldetra.Exchange#transferUpdate
	 */
	public boolean transferPlaylist(int update, int playlist, int clip, boolean active) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.transferPlaylist(update, playlist, clip, -1, active);
		}
		
		return result;
	}


	/**
	 * Transfers the given number of clips of a playlist.
	 *
	 * @param update the update ID to change
	 * @param playlist the playlist ID
	 * @param clip the clip ID
	 * @param count the number of clips to transfer
	 * @param active <code>true</code> to enable the transferred clips
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#cancelPlaylist
	 * @see net.zaldetra.Exchange#disablePlaylistClip
	 * @see net.zaldetra.Exchange#enablePlaylistClip
	 * @see net.zaldetra.Exchange#transferUpdate
	 */
	public boolean transferPlaylist(int update, int playlist, int clip, int count, boolean active) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.transferPlaylist(update, playlist, clip, count, active);
		}
		
		return result;
	}


	/**
	 * Transfers the update with the specified update ID.
	 *
	 * @param update the update to attempt
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 *
	 * @see net.zaldetra.Exchange#performUpdate
	 * @see net.zaldetra.Exchange#transferPlaylist
	 */ 
	public boolean transferUpdate(int update) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.transferUpdate(update);
		}
		
		return result;
	}


	/**
	 * Refresh the user list using the current status of the user.
	 */
	public void updateUsers() {
		if (clientXlet != null) {
			boolean validated = false;
			
			String user = getProperty("rcdb.user.current.id");
			// The validated flag is read only when a current user id is stored. Without one, the
			// client gets a null user and false.
			if (user != null) {
				validated = getBooleanProperty("rcdb.user.current.validated", false);
			}
			
			clientXlet.selectUser(user, validated);
		}
	}


	/**
	 * Validates a PIN.
	 *
	 * @param userId the id of the user account
	 * @param pin the pin to check
	 *
	 * @return the client's result, or <code>false</code> if there is
	 *         no client.
	 */
	public boolean validatePIN(String userId, String pin) {
		boolean result = false;

		if (clientXlet != null) {
			result = clientXlet.verifyPin(userId, pin);
		}
		
		return result;
	}


	/**
	 * Raises and delivers a RCDb error event to all connected relays.
	 *
	 * @param code the error code
	 * @param message the error message
	 */
	public synchronized void raiseRCDbError(int code, String message) {
		// The code and message are stored before delivery, so they can be polled with
		// getLastErrorCode and getLastErrorMessage even when no relay is attached. A newer error
		// overwrites an older one that has not been read.
		lastErrorCode = code;
		lastErrorMessage = message;
		RCDbErrorEvent event = new RCDbErrorEvent(this, code, message);
		// Logged at level 16, the same level fireRCDbError uses for relay failures.
		Debug.log("BDLiveExchange", 16, "RCDb Error (" + String.valueOf(code) + "): " + message);
		fireRCDbError(event);
	}


	/**
	 * Removes the key from the list.
	 *
	 * @param key the key to remove
	 */
	public synchronized void removeKey(String key) {

		int index;

		if ((keys != null) && (values != null)) {
			index = keys.indexOf(key);
			// Removal goes through removeProperty so both lists lose the same index. Only the
			// first occurrence is looked for, and setProperty never stores a key twice.
			if (index > -1) {
				removeProperty(index);
			}
		}
	}


	/**
	 * Removes the key and value at the given index.
	 *
	 * @param index the index at which to remove the property
	 */
	public synchronized void removeProperty(int index) {

		if ((keys != null) && (values != null)) {
			try {
				// If the index is out of range, keys.remove throws before values is touched, so
				// the lists stay aligned. When it succeeds, the same index is valid for values
				// because both lists have the same size.
				keys.remove(index);
				values.remove(index);
			} catch (Exception x) {
				Debug.printStackTrace(x);
			}
		}
	}


	/**
	 * Stores a value under the given key, replacing any previous value.
	 *
	 * @param key the key to set
	 * @param value the value to set
	 *
	 * @return the previous value of the specified key in this property list, or <code>null</code> if it did not have one. 
	 */
	public synchronized String setProperty(String key, String value) {

		String previous = null;
		int index;

		if ((keys != null) && (values != null)) {
			// An existing key keeps its position and only its value changes. A new key is
			// appended, so indices seen through getKey and getValue stay stable until a removal
			// shifts later entries down. After dispose nothing is stored and null is returned.
			index = keys.indexOf(key);
			if (index > -1) {
				previous = (String)values.get(index);
				values.set(index, value);
			} else {
				keys.add(key);
				values.add(value);
			}
		}

		return previous;
	}


	/**
	 * Sets the state of the object, which must be a value from 0 to 5.
	 * Attached relays are notified when the state changes.
	 *
	 * @param change the new state to set
	 *
	 * @see net.zaldetra.Exchange#getState
	 */
	public synchronized void setState(int change) {

		int previous;

		// Values outside 0 to 5 and repeats of the current state are ignored, and no event is sent
		// for them.
		if ((change >= 0) &&
			(change <= 5) &&
			(state != change)) {

			previous = state;
			state = change;

			fireClientStateChange(
				new ClientStateChangeEvent(this, previous, state));
		}
	}


	// The default argument is not used; a missing property yields false.
	final synchronized boolean getBooleanProperty(String key, boolean def) {

		boolean result = false;
		String value;

		// Boolean.valueOf yields true only for "true" in any letter case. Every other stored text
		// reads as false.
		if ((value = getProperty(key)) != null) {
			result = Boolean.valueOf(value).booleanValue();
		}

		return result;
	}


	// The default argument is not used; a missing or invalid property yields 0.
	final synchronized int getIntProperty(String key, int def) {

		int result = 0;
		String value;

		if ((value = getProperty(key)) != null) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException x) {
				// A value that is not a decimal integer is logged at level 8 and reads as 0.
				Debug.log("BDLiveExchange", 8,
					"Attempted to read property " + Debug.quote(key) +
					" as integer.");
			}
		}

		return result;
	}


	private void fireClientStateChange(
		ClientStateChangeEvent event) {

		Hashtable table;
		Enumeration elements;
		Relay relay;

		if ((relays != null) && !disposed) {

			// Delivery walks a clone, so relays attached or removed while events are going out do
			// not affect this pass. A relay attached mid-delivery first hears the next event.
			table = (Hashtable)relays.clone();
			elements = table.elements();

			while (elements.hasMoreElements()) {
				if ((relay = (Relay)elements.nextElement()) != null) {
					try {
						relay.raiseClientStateChangeEvent(
							event.getPrevState(),
							event.getNewState());
					} catch (RemoteException x) {
						// A relay that fails raises error 21, and that error is itself delivered
						// to every relay, including the one that failed. The loop then goes on
						// with the remaining relays.
						raiseRCDbError(21, x.toString());
					}
				}
			}
		}
	}


	private void fireRCDbError(RCDbErrorEvent event) {

		Hashtable table;
		Enumeration elements;
		Relay relay;

		if ((relays != null) && !disposed) {

			table = (Hashtable)relays.clone();
			elements = table.elements();

			while (elements.hasMoreElements()) {
				if ((relay = (Relay)elements.nextElement()) != null) {
					try {
						relay.raiseRCDbErrorEvent(
							event.getErrorCode(),
							event.getMessage());
					} catch (RemoteException x) {
						// Failures here are only logged. Raising an error would call fireRCDbError
						// again and could recurse through the same failing relay.
						Debug.log("BDLiveExchange", 16,
							"Remote exception accessing relay.");
					}
				}
			}
		}
	}


	/**
	 * Not synchronized itself, unlike setState. An error raised while delivering takes this
	 * object's lock through raiseRCDbError.
	 */
	final void firePlaylistClipReady(
		PlaylistClipReadyEvent event) {

		Hashtable table;
		Enumeration elements;
		Relay relay;

		if ((relays != null) && !disposed) {

			table = (Hashtable)relays.clone();
			elements = table.elements();

			while (elements.hasMoreElements()) {
				if ((relay = (Relay)elements.nextElement()) != null) {
					try {
						relay.raisePlaylistClipReadyEvent(
							event.getUpdate(),
							event.getPlaylist(),
							event.getClip(),
							event.isEnabled());
					} catch (RemoteException x) {
						raiseRCDbError(21, x.toString());
					}
				}
			}
		}
	}


	final void fireUpdateStateChange(
		UpdateStateChangeEvent event) {

		Hashtable table;
		Enumeration elements;
		Relay relay;

		if ((relays != null) && !disposed) {

			table = (Hashtable)relays.clone();
			elements = table.elements();

			while (elements.hasMoreElements()) {
				if ((relay = (Relay)elements.nextElement()) != null) {
					try {
						relay.raiseUpdateStateChangeEvent(
							event.getProcess(),
							event.getUpdateIndex(),
							event.getPrevState(),
							event.getNewState(),
							event.getErrorCode());
					} catch (RemoteException x) {
						raiseRCDbError(21, x.toString());
					}
				}
			}
		}
	}


	final void fireUpdateStatus(UpdateStatusEvent event) {

		Hashtable table;
		Enumeration elements;
		Relay relay;

		if ((relays != null) && !disposed) {

			table = (Hashtable)relays.clone();
			elements = table.elements();

			while (elements.hasMoreElements()) {
				if ((relay = (Relay)elements.nextElement()) != null) {
					try {
						relay.raiseUpdateStatusEvent(event.getStatus());
					} catch (RemoteException x) {
						raiseRCDbError(21, x.toString());
					} catch (Exception x) {
						raiseRCDbError(20, x.toString());
						Debug.printStackTrace(x);
					}
				}
			}
		}
	}


	private Relay lookupRelay(String relayurl) {

		Relay relay = null;

		try {
			relay = (Relay)IxcRegistry.lookup(xletContext, relayurl);
		} catch (NotBoundException e) {
			// Every failure is reported through raiseRCDbError and yields null, so notifyAttach
			// returns false without adding anything.
			raiseRCDbError(17, e.toString());
		} catch (RemoteException e) {
			raiseRCDbError(21, e.toString());
		} catch (Exception e) {
			raiseRCDbError(20, e.toString());
			Debug.printStackTrace(e);
		}

		return relay;
	}


	private synchronized void bindToRegistry() {

		// Binds only while a context is set and the exchange has not been disposed.
		if ((xletContext != null) && !disposed) {
			try {
				// The name bound here is the one unbindFromRegistry releases and passes to each
				// relay's notifyDestroy. If the name is already bound in this context,
				// AlreadyBoundException is reported as error 18.
				IxcRegistry.bind(xletContext,
					"net.zaldetra.Exchange", this);

				Thread.yield();

			} catch (AlreadyBoundException x) {
				raiseRCDbError(18, x.toString());

			} catch (NullPointerException x) {
				raiseRCDbError(21, x.toString());

			} catch (Exception x) {
				raiseRCDbError(20, x.toString());
				Debug.printStackTrace(x);
			}
		}
	}


	private synchronized void unbindFromRegistry() {

		// The name is unbound before relays are told. The table is emptied before any relay is
		// called, so a relay that calls back into notifyAttach or notifyDestroy works on the new,
		// empty table.
		if (xletContext != null) {
			try {
				IxcRegistry.unbind(xletContext,
					"net.zaldetra.Exchange");

			} catch (NotBoundException x) {
				raiseRCDbError(17, x.toString());

			} catch (NullPointerException x) {
				raiseRCDbError(19, x.toString());

			} catch (Exception x) {
				raiseRCDbError(20, x.toString());
				Debug.printStackTrace(x);
			}
		}

		if (relays != null) {

			Hashtable table = (Hashtable)relays.clone();
			relays.clear();

			Relay relay;
			Enumeration names = table.keys();

			while (names.hasMoreElements()) {
				// The keys are the names the relays were attached under.
				if ((relay = (Relay)table.get(names.nextElement())) != null) {
					try {
						// Relays are told the same name the exchange was bound under.
						relay.notifyDestroy("net.zaldetra.Exchange");
					} catch (RemoteException x) {
						raiseRCDbError(21, x.toString());
					}
				}
			}
		}
	}
}
