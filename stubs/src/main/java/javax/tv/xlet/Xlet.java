// Stand-in for the player's JavaTV Xlet interface (BD-J platform); only what the project uses.
package javax.tv.xlet;

public interface Xlet
{
  public void initXlet(XletContext context) throws XletStateChangeException;

  public void startXlet() throws XletStateChangeException;

  public void pauseXlet();

  public void destroyXlet(boolean unconditional) throws XletStateChangeException;
}
