package net.zaldetra.bdlive.client;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.tv.xlet.XletContext;

import net.zaldetra.Exchange;

import org.dvb.io.ixc.IxcRegistry;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.Player;
import standin.RCDbServer;
import unnamed.Action;
import unnamed.Message;

/**
 * Starts the client xlet through the player stand-in and the RCDb server stand-in, and plays a disc
 * xlet that uses the client through IXC.
 */
public abstract class XletHarness
{
  /**
   * The port that src/test/resources/config.xml names.
   */
  static final int PORT = 18480;

  static final String EXCHANGE = "/" + Player.ORG_ID + "/" + Player.APP_ID + "/net.zaldetra.Exchange";

  /**
   * The context of the disc xlet that looks up the exchange and binds its relay.
   */
  static final XletContext DISC_XLET = new XletContext()
  {
    public Object getXletProperty(String key)
    {
      return "dvb.org.id".equals(key) ? Player.ORG_ID : "dvb.app.id".equals(key) ? "4002" : null;
    }
  };

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  protected File data;

  protected RCDbServer server;

  protected Player player;

  protected Exchange exchange;

  protected RecordingRelay relay;

  @Before
  public void createData() throws Exception
  {
    data = folder.newFolder("player");
  }

  @After
  public void stopAll() throws Exception
  {
    stopPlayer();

    if (server != null)
    {
      server.stop();
    }
  }

  protected void startServer() throws Exception
  {
    startServer(new File("stubs/rcdb/catalog.xml"));
  }

  /**
   * Starts the server on a copy of the catalog with one text replaced.
   */
  protected void startServer(String target, String replacement) throws Exception
  {
    File catalog = folder.newFile("catalog.xml");
    String text = new String(Files.readAllBytes(new File("stubs/rcdb/catalog.xml").toPath()), "UTF-8");
    Files.write(catalog.toPath(), text.replace(target, replacement).getBytes("UTF-8"));
    startServer(catalog);
  }

  private void startServer(File catalog) throws Exception
  {
    server = RCDbServer.start(PORT, catalog, new File("stubs/rcdb/content"));
  }

  /**
   * Starts the xlet with the given arguments, looks up its exchange and attaches a new relay.
   */
  protected void startPlayer(String... args) throws Exception
  {
    List<String> all = new ArrayList<String>(Arrays.asList(args));
    all.add("-timeout:1000");

    player = Player.start(data, all.toArray(new String[all.size()]));

    exchange = await("exchange bound", () ->
    {
      try
      {
        return (Exchange) IxcRegistry.lookup(DISC_XLET, EXCHANGE);
      }
      catch (NotBoundException e)
      {
        return null;
      }
    });

    relay = new RecordingRelay();
    IxcRegistry.bind(DISC_XLET, "relay", relay);
    exchange.notifyAttach("/" + Player.ORG_ID + "/4002/relay");
  }

  protected void stopPlayer() throws Exception
  {
    if (player != null)
    {
      player.stop();
      player = null;

      IxcRegistry.unbind(DISC_XLET, "relay");
    }
  }

  /**
   * Starts the xlet and waits until it is online (4) or offline (5).
   */
  protected void startPlayerIn(int state, String... args) throws Exception
  {
    startPlayer(args);
    awaitState(state);
  }

  protected void awaitState(final int state) throws Exception
  {
    await("client state " + state, () -> exchange.getState() == state ? Boolean.TRUE : null);
  }

  /**
   * Waits until the update process ends and returns its last state event.
   */
  protected int[] awaitEnd(final int process) throws Exception
  {
    return await("end of update process " + process, () -> relay.ended(process));
  }

  /**
   * The first action of the given name that the server received, or null.
   */
  protected Message received(String actionName)
  {
    for (Object message : server.getReceived())
    {
      List<?> actions = ((Message) message).getActions();

      for (int i = 0; actions != null && i < actions.size(); i++)
      {
        Action action = (Action) actions.get(i);

        if (actionName.equals(action.getName()) || actionName.equals(action.getProperties().getProperty("rcdb.post.type")))
        {
          Message found = new Message(0, ((Message) message).getProperties());
          found.addAction(action);

          return found;
        }
      }
    }

    return null;
  }

  protected Message awaitReceived(final String actionName) throws Exception
  {
    return await("server receiving " + actionName, () -> received(actionName));
  }

  /**
   * The disc's folder in the binding unit data area.
   */
  protected File discRoot()
  {
    return new File(data, "buda/" + Player.ORG_ID + "/00000000000000000000000000000001");
  }

  protected File versionFolder()
  {
    return new File(discRoot(), "updates/bonus/1");
  }

  /**
   * Polls until the call gives a result other than null, for at most 20 seconds.
   */
  static <T> T await(String what, Callable<T> call) throws Exception
  {
    long end = System.currentTimeMillis() + 20000;

    while (System.currentTimeMillis() < end)
    {
      T result = call.call();

      if (result != null)
      {
        return result;
      }

      Thread.sleep(20);
    }

    fail("Timed out waiting for " + what);

    return null;
  }
}
