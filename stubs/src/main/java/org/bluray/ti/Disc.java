// Stand-in for the player's disc (BD-J platform).
package org.bluray.ti;

public class Disc
{
  private final String id;

  Disc(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }
}
