/*
 * Receives UpdateStatusEvent notifications that carry file transfer progress as UpdateStatus.
 */
package net.zaldetra;

import java.util.EventListener;

public interface UpdateStatusListener extends EventListener
{
  public void updateStatusChanged(UpdateStatusEvent event);
}
