/*
 * Receives UpdateStateChangeEvent notifications as update and playlist jobs change state.
 */
package net.zaldetra;

import java.util.EventListener;

public interface UpdateStateChangeListener extends EventListener
{
  public void updateStateChanged(UpdateStateChangeEvent event);
}
