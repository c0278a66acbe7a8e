/*
 * Carries a change of client state as the previous and new state indexes, which name states
 * through ClientState.STATES, so 5 reads as offline.
 */
package net.zaldetra;

import java.util.EventObject;

/**
 * The client state changed.
 */
public class ClientStateChangeEvent extends EventObject
{
  private final int prevState;
  private final int newState;

  public ClientStateChangeEvent(Object source, int prevState, int newState)
  {
    super(source);

    this.prevState = prevState;
    this.newState = newState;
  }

  public int getPrevState()
  {
    return prevState;
  }

  public int getNewState()
  {
    return newState;
  }
}
