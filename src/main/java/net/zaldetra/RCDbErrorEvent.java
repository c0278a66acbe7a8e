/*
 * Carries an error code and message from the client: the same pair that Exchange.raiseRCDbError
 * takes, and that getLastErrorCode and getLastErrorMessage report.
 */
package net.zaldetra;

import java.util.EventObject;

/**
 * An error was raised by the client.
 */
public class RCDbErrorEvent extends EventObject
{
  private final int errorCode;
  private final String message;

  public RCDbErrorEvent(Object source, int errorCode, String message)
  {
    super(source);

    this.errorCode = errorCode;
    this.message = message;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public String getMessage()
  {
    return message;
  }
}
