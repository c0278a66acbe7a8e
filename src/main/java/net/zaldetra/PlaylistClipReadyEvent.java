/*
 * An event naming a progressive playlist clip by update, playlist and clip index, plus whether it
 * is enabled. The indexes come in the same order as the playlist methods of Exchange take them, so
 * they can be passed straight to isPlaylistClipEnabled.
 */
package net.zaldetra;

import java.util.EventObject;

/**
 * A progressive playlist clip was stored and is ready to play.
 */
public class PlaylistClipReadyEvent extends EventObject
{
  private final int update;
  private final int playlist;
  private final int clip;
  private final boolean enabled;

  public PlaylistClipReadyEvent(Object source, int update, int playlist, int clip, boolean enabled)
  {
    super(source);

    this.update = update;
    this.playlist = playlist;
    this.clip = clip;
    this.enabled = enabled;
  }

  public int getUpdate()
  {
    return update;
  }

  public int getPlaylist()
  {
    return playlist;
  }

  public int getClip()
  {
    return clip;
  }

  public boolean isEnabled()
  {
    return enabled;
  }
}
