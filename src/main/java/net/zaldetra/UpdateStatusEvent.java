package net.zaldetra;

import java.util.EventObject;

/**
 * Progress was made on a file transfer.
 */
public class UpdateStatusEvent extends EventObject
{
  private final UpdateStatus status;

  public UpdateStatusEvent(Object source, UpdateStatus status)
  {
    super(source);

    this.status = status;
  }

  public UpdateStatus getStatus()
  {
    return status;
  }
}
