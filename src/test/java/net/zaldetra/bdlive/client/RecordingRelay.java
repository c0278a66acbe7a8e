/*
 * Records every event the xlet sends to the disc's relay, in lists that the tests read while the
 * xlet's threads write to them. Update state events are also handed to an optional hook, and ended
 * finds the event that closed an update process.
 */
package net.zaldetra.bdlive.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zaldetra.Relay;
import net.zaldetra.UpdateStatus;

/**
 * A disc xlet's relay that records every event it hears.
 */
public class RecordingRelay implements Relay
{
  /**
   * Called on each update state event with the process and the new state.
   */
  public interface UpdateHook
  {
    void changed(int process, int newState) throws Exception;
  }

  /**
   * CopyOnWriteArrayList lets a test iterate over a snapshot while events are being added, with no
   * ConcurrentModificationException.
   */
  public final List<Integer> states = new CopyOnWriteArrayList<Integer>();
  public final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
  /**
   * Each entry is {update, playlist, clip, 1 if enabled else 0}.
   */
  public final List<int[]> clips = new CopyOnWriteArrayList<int[]>();
  /**
   * Each entry is {process, updateIndex, prevState, newState, errorCode}; ended reads indexes 0
   * and 3, and the tests read 3 and 4.
   */
  public final List<int[]> updates = new CopyOnWriteArrayList<int[]>();
  public final List<Integer> statusFiles = new CopyOnWriteArrayList<Integer>();
  public final List<String> destroyed = new CopyOnWriteArrayList<String>();

  public volatile UpdateHook hook;

  public void raiseClientStateChangeEvent(int prevState, int newState)
  {
    states.add(newState);
  }

  public void raiseRCDbErrorEvent(int code, String message)
  {
    errors.add(code);
  }

  public void raisePlaylistClipReadyEvent(int update, int playlist, int clip, boolean enabled)
  {
    clips.add(new int[] { update, playlist, clip, enabled ? 1 : 0 });
  }

  public void raiseUpdateStateChangeEvent(int process, int updateIndex, int prevState, int newState, int errorCode)
  {
    updates.add(new int[] { process, updateIndex, prevState, newState, errorCode });

    // The volatile field is read once, so a test that clears it between the null check and the
    // call cannot cause a NullPointerException.
    UpdateHook current = hook;

    if (current != null)
    {
      try
      {
        current.changed(process, newState);
      }
      catch (Exception e)
      {
        // The Relay method declares no checked exception, so the hook's failure is wrapped and
        // thrown to whoever raised the event.
        throw new RuntimeException(e);
      }
    }
  }

  public void raiseUpdateStatusEvent(UpdateStatus status)
  {
    statusFiles.add(status.fileNumber);
  }

  public void notifyDestroy(String name)
  {
    destroyed.add(name);
  }

  /**
   * The first update state event of the process that ends it (done, error or cancelled), or null.
   */
  public int[] ended(int process)
  {
    for (int[] event : updates)
    {
      // A new state of 4 or more counts as an end; for example {3, 0, 2, 5, 3} ends process 3 in
      // state 5 with error 3.
      if (event[0] == process && event[3] >= 4)
      {
        return event;
      }
    }

    return null;
  }
}
