/*
 * Receives PlaylistClipReadyEvent notifications for progressive clips the client has stored.
 */
package net.zaldetra;

import java.util.EventListener;

public interface PlaylistClipReadyListener extends EventListener
{
  public void playlistClipReady(PlaylistClipReadyEvent event);
}
