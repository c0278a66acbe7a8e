package net.zaldetra;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Implemented by a disc xlet that wants to hear the client's events. The xlet binds it in the IXC
 * registry and passes its path to <code>Exchange.notifyAttach</code>.
 */
public interface Relay extends Remote
{
  public void raiseClientStateChangeEvent(int prevState, int newState) throws RemoteException;

  public void raiseRCDbErrorEvent(int code, String message) throws RemoteException;

  public void raisePlaylistClipReadyEvent(int update, int playlist, int clip, boolean enabled) throws RemoteException;

  public void raiseUpdateStateChangeEvent(int process, int updateIndex, int prevState, int newState, int errorCode) throws RemoteException;

  public void raiseUpdateStatusEvent(UpdateStatus status) throws RemoteException;

  /**
   * Called when the exchange bound under the given name goes away.
   */
  public void notifyDestroy(String name) throws RemoteException;
}
