// Stand-in for the player's inter-xlet communication registry (BD-J platform). All xlets of the
// player share one table, and objects are handed over as they are, without remote stubs.
package org.dvb.io.ixc;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.tv.xlet.XletContext;

public class IxcRegistry
{
  private static final Hashtable table = new Hashtable();

  private IxcRegistry()
  {
  }

  /**
   * Binds the object under "/" + org id + "/" + app id + "/" + name of the given context.
   */
  public static void bind(XletContext xc, String name, Remote obj) throws AlreadyBoundException
  {
    String path = pathOf(xc, name);

    synchronized (table)
    {
      if (table.containsKey(path))
      {
        throw new AlreadyBoundException(path);
      }

      table.put(path, obj);
    }
  }

  public static Remote lookup(XletContext xc, String path) throws NotBoundException, RemoteException
  {
    Remote obj = (path != null) ? (Remote) table.get(path) : null;

    if (obj == null)
    {
      throw new NotBoundException(path);
    }

    return obj;
  }

  public static void unbind(XletContext xc, String name) throws NotBoundException
  {
    String path = pathOf(xc, name);

    if (table.remove(path) == null)
    {
      throw new NotBoundException(path);
    }
  }

  private static String pathOf(XletContext xc, String name)
  {
    // A null context throws NullPointerException, as the player does.
    return "/" + xc.getXletProperty("dvb.org.id") + "/" + xc.getXletProperty("dvb.app.id") + "/" + name;
  }
}
