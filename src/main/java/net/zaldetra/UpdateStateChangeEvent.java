/*
 * An event for one step of an update or playlist job: process is the kind of job, updateIndex the
 * update, prevState and newState the transition, and errorCode its code. The fields follow the
 * parameter order of Relay.raiseUpdateStateChangeEvent, so a relay can build one from its
 * arguments.
 */
package net.zaldetra;

import java.util.EventObject;

/**
 * The state of the update process changed.
 */
public class UpdateStateChangeEvent extends EventObject
{
  private final int process;
  private final int updateIndex;
  private final int prevState;
  private final int newState;
  private final int errorCode;

  public UpdateStateChangeEvent(Object source, int process, int updateIndex, int prevState, int newState, int errorCode)
  {
    super(source);

    this.process = process;
    this.updateIndex = updateIndex;
    this.prevState = prevState;
    this.newState = newState;
    this.errorCode = errorCode;
  }

  public int getProcess()
  {
    return process;
  }

  public int getUpdateIndex()
  {
    return updateIndex;
  }

  public int getPrevState()
  {
    return prevState;
  }

  public int getNewState()
  {
    return newState;
  }

  public int getErrorCode()
  {
    return errorCode;
  }
}
