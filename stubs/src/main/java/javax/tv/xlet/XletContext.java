// Stand-in for the player's JavaTV XletContext (BD-J platform); only what the project uses.
package javax.tv.xlet;

public interface XletContext
{
  /**
   * "javax.tv.xlet.args" gives the String[] of xlet arguments, "dvb.org.id" and "dvb.app.id" the
   * ids of the xlet.
   */
  public Object getXletProperty(String key);
}
