// Stand-in for the player's disc manager (BD-J platform): the current disc is the one named by
// system property bluray.disc.id.
package org.bluray.ti;

public class DiscManager
{
  private static final DiscManager instance = new DiscManager();

  private DiscManager()
  {
  }

  public static DiscManager getDiscManager()
  {
    return instance;
  }

  public Disc getCurrentDisc()
  {
    return new Disc(System.getProperty("bluray.disc.id"));
  }
}
