/*
 * Declares the remote face of the BD-Live client that other xlets on the disc call through IXC: a
 * property list, update and playlist jobs, user accounts, posts and service requests. Jobs such as
 * transferUpdate report their progress, ready clips and errors to the relays attached with
 * notifyAttach, so callers wait on those events rather than on the return value.
 */
package net.zaldetra;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * The BD-Live client as the disc's other xlets see it through IXC. It is bound in the IXC registry
 * under "net.zaldetra.Exchange" by the client xlet.
 *
 * @see net.zaldetra.bdlive.client.BDLiveExchange
 */
public interface Exchange extends Remote
{
  public boolean cancelPlaylist() throws RemoteException;

  /**
   * A cancelled run ends in state 6 rather than the 4 of a finished run, and leaves none of its
   * files in place.
   */
  public boolean cancelUpdate() throws RemoteException;

  public boolean changePIN(String userId, String oldPin, String newPin) throws RemoteException;

  public boolean checkPlaylist(int update, int playlist) throws RemoteException;

  public boolean checkUpdate(int index) throws RemoteException;

  public boolean checkUpdates() throws RemoteException;

  public boolean containsKey(String key) throws RemoteException;

  public boolean containsValue(String value) throws RemoteException;

  /**
   * Returns 0 and writes rcdb.user.id into the given profile, dropping rcdb.user.pincode; returns
   * 98 when the profile has no name, 96 for a token never issued, and 97 once the token has been
   * used.
   */
  public int createUser(String pin, Properties properties) throws RemoteException;

  /**
   * Returns 0 and deletes the clip's file; deleting the same clip again returns 2.
   */
  public int deletePlaylistClip(int update, int playlist, int clip) throws RemoteException;

  /**
   * With removeFile the file is deleted as well, and enablePlaylistClip then returns 12 for that
   * clip.
   */
  public int disablePlaylistClip(int update, int playlist, int clip, boolean removeFile) throws RemoteException;

  public int enablePlaylistClip(int update, int playlist, int clip) throws RemoteException;

  public int getClipIndex() throws RemoteException;

  public int[] getDisabledPlaylistClips(int update, int playlist) throws RemoteException;

  public int[] getEnabledPlaylistClips(int update, int playlist) throws RemoteException;

  public String getKey(int index) throws RemoteException;

  /**
   * Reading clears the last error: once its code and message are fetched, later reads give 0 and
   * null.
   */
  public int getLastErrorCode() throws RemoteException;

  public String getLastErrorMessage() throws RemoteException;

  public int getPlaylistIndex() throws RemoteException;

  public Properties getProperties(String startsWith) throws RemoteException;

  public String getProperty(String key) throws RemoteException;

  public String getRegistrationToken() throws RemoteException;

  public long getServerTimeOffset() throws RemoteException;

  public int getState() throws RemoteException;

  public int getUpdateByName(String update) throws RemoteException;

  public int getUpdateIndex() throws RemoteException;

  public int getUpdateProcess() throws RemoteException;

  public int getUpdateState() throws RemoteException;

  public Properties getUserInfo() throws RemoteException;

  public String getValue(int index) throws RemoteException;

  public boolean isEmpty() throws RemoteException;

  public boolean isPlaylistClipEnabled(int update, int playlist, int clip) throws RemoteException;

  /**
   * Once this returns true, the token's user is made current again, not validated.
   */
  public boolean isTokenRegistered(String token) throws RemoteException;

  /**
   * url is the IXC path of a relay, which hears events until notifyDestroy is called with the same
   * path.
   */
  public boolean notifyAttach(String url) throws RemoteException;

  public void notifyDestroy(String url) throws RemoteException;

  public boolean pausePlaylist() throws RemoteException;

  public boolean pauseUpdate() throws RemoteException;

  public boolean performUpdate(int update, boolean shared) throws RemoteException;

  public void postAction(String action, String property, String value) throws RemoteException;

  /**
   * False when the server cannot be reached, which also moves the client to state 5.
   */
  public boolean pingServer() throws RemoteException;

  public boolean refreshRelatedContent() throws RemoteException;

  public boolean removePlaylist(int update, int playlist) throws RemoteException;

  public boolean removeUpdate(int index) throws RemoteException;

  public void removeUser(String userId) throws RemoteException;

  public boolean resumePlaylist() throws RemoteException;

  public boolean resumeUpdate() throws RemoteException;

  public boolean revertUpdate() throws RemoteException;

  /**
   * A wrong PIN returns false with error 113 and leaves the current user in place, not validated.
   */
  public boolean selectUser(String userId, String pin) throws RemoteException;

  /**
   * This form only posts the action and returns null; the Properties form waits for the server's
   * answer.
   */
  public Properties serviceAction(String action, String property, String operator) throws RemoteException;

  public Properties serviceAction(String uri, String method, Properties properties) throws RemoteException;

  public void setMessageProperty(String name, String value) throws RemoteException;

  public int size() throws RemoteException;

  public boolean transferPlaylist(int update, int playlist, int clip, boolean active) throws RemoteException;

  public boolean transferPlaylist(int update, int playlist, int clip, int count, boolean active) throws RemoteException;

  public boolean transferUpdate(int update) throws RemoteException;

  public void updateUsers() throws RemoteException;

  public boolean validatePIN(String userId, String pin) throws RemoteException;

  public void raiseRCDbError(int code, String message) throws RemoteException;

  public void removeKey(String key) throws RemoteException;

  public void removeProperty(int index) throws RemoteException;

  /**
   * Returns the previous value, or null for a new key; a new key goes to the end of the order read
   * by getKey and getValue.
   */
  public String setProperty(String key, String value) throws RemoteException;

  public void setState(int change) throws RemoteException;
}
