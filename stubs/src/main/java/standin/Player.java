// Stand-in for the Blu-ray player (BD-J platform), a device: it sets the player's system
// properties, gives the client xlet its context and drives the xlet's life cycle. The xlet
// arguments are this program's arguments; the player's folders lie under the data folder named by
// system property player.data (default "player-data").
package standin;

import java.io.File;

import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import net.zaldetra.bdlive.client.BDLiveClientXlet;

public class Player implements XletContext
{
  public static final String ORG_ID = "7fff0001";

  public static final String APP_ID = "4001";

  private final String[] args;

  private final BDLiveClientXlet xlet = new BDLiveClientXlet();

  private boolean stopped = false;

  private Player(String[] args)
  {
    this.args = args;
  }

  public Object getXletProperty(String key)
  {
    if ("javax.tv.xlet.args".equals(key))
    {
      return args;
    }
    else if ("dvb.org.id".equals(key))
    {
      return ORG_ID;
    }
    else if ("dvb.app.id".equals(key))
    {
      return APP_ID;
    }

    return null;
  }

  /**
   * Prepares the player's storage under the data folder, then loads and starts the client xlet.
   */
  public static Player start(File data, String[] args) throws XletStateChangeException
  {
    File buda = new File(data, "buda");
    File vfs = new File(data, "vfs");
    File ada = new File(data, "ada");

    System.setProperty("bluray.profile.2", "YES");
    System.setProperty("bluray.p2.version.major", "2");
    System.setProperty("bluray.p2.version.minor", "0");
    System.setProperty("bluray.p2.version.micro", "0");
    System.setProperty("bluray.localstorage.level", "1");
    System.setProperty("bluray.bindingunit.root", buda.getAbsolutePath());
    System.setProperty("bluray.vfs.root", vfs.getAbsolutePath());
    System.setProperty("dvb.persistent.root", ada.getAbsolutePath());
    System.setProperty("bluray.disc.id", "00000000000000000000000000000001");
    System.setProperty("bluray.psr.16", "0x656E67");
    System.setProperty("bluray.psr.17", "0x656E67");
    System.setProperty("bluray.psr.18", "0x656E67");
    System.setProperty("bluray.psr.19", "0x7573");
    System.setProperty("bluray.psr.20", "1");

    buda.mkdirs();
    vfs.mkdirs();

    // The application's persistent folder, as a player creates it.
    new File(ada, ORG_ID + File.separator + APP_ID).mkdirs();

    Player player = new Player(args);

    player.xlet.initXlet(player);
    player.xlet.startXlet();

    return player;
  }

  public synchronized void stop() throws XletStateChangeException
  {
    if (!stopped)
    {
      stopped = true;

      xlet.destroyXlet(true);
    }
  }

  public static void main(String[] args) throws Exception
  {
    final Player player = start(new File(System.getProperty("player.data", "player-data")), args);

    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        try
        {
          player.stop();
        }
        catch (XletStateChangeException e)
        {
          e.printStackTrace();
        }
      }
    });

    // Runs until standard input ends or the process is stopped.
    while (System.in.read() != -1)
    {
    }

    player.stop();

    System.exit(0);
  }
}
