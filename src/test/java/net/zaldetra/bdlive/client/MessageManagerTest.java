package net.zaldetra.bdlive.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import standin.RCDbServer;
import unnamed.Action;

/**
 * The server list and the message codes that every request rests on.
 */
public class MessageManagerTest extends XletHarness
{
  @Test
  public void deadServersAreSkippedAndTimedOutOnesComeBack() throws Exception
  {
    int livePort = freePort();
    // freePort has already closed its socket, so nothing listens here and a connection to this
    // port is refused rather than left hanging.
    int deadPort = freePort();
    RCDbServer live = RCDbServer.start(livePort, new File("stubs/rcdb/catalog.xml"), new File("stubs/rcdb/content"));

    // A listener that never accepts, with its queue full, lets connections hang until they time out.
    ServerSocket hanging = new ServerSocket(0, 1);
    // Both sockets stay open until the end, since closing them would free the queue and let new
    // connections through.
    Socket[] queued = { new Socket("localhost", hanging.getLocalPort()), new Socket("localhost", hanging.getLocalPort()) };

    MessageManager manager = MessageManager.getInstance(new BDLiveClientXlet());
    try
    {
      manager.setTimeout(500);
      manager.setServers(new String[] { "http://localhost:" + deadPort + "/bdlive/service", "not a url", "http://localhost:" + livePort + "/bdlive/service" });
      // The dead port and the unparseable entry come first, so this success shows both were passed
      // over to reach the live server.
      assertTrue(manager.flushCalls());

      long id = manager.getRegistrationToken();
      Action[] answer = manager.fetchMessages();
      // The fetched answer's first action carries the same id as the registration token read just
      // before.
      assertEquals(id, answer[0].getId());
      assertNotNull(answer[0].getProperties().getProperty("rcdb.reg.token"));

      // The only server times out and leaves the pool, which is then refilled with it.
      int port = hanging.getLocalPort();
      manager.setServers(new String[] { "http://localhost:" + port + "/bdlive/service" });
      long start = System.currentTimeMillis();
      assertFalse(manager.flushCalls());
      // The call lasted at least the 500 ms set above, so the server was waited on until the
      // timeout instead of being refused at once.
      assertTrue(System.currentTimeMillis() - start >= 500);

      hanging.close();
      queued[0].close();
      queued[1].close();
      live.stop();
      // The new live server takes the port of the one that timed out, and setServers is not called
      // again, so it can only be reached through that entry.
      live = RCDbServer.start(port, new File("stubs/rcdb/catalog.xml"), new File("stubs/rcdb/content"));
      assertTrue(manager.flushCalls());
    }
    finally
    {
      manager.shutdown();
      live.stop();
    }
  }

  /**
   * If flushCalls cycled through the pool without stopping, the test would fail at this limit
   * instead of hanging.
   */
  @Test(timeout = 10000)
  public void flushCallsEndsAfterOneRound() throws Exception
  {
    int livePort = freePort();
    RCDbServer live = RCDbServer.start(livePort, new File("stubs/rcdb/catalog.xml"), new File("stubs/rcdb/content"));
    MessageManager manager = MessageManager.getInstance(new BDLiveClientXlet());
    ServerSocket hanging = null;
    Socket[] queued = null;
    try
    {
      manager.setTimeout(500);
      manager.setServers(new String[] { "http://localhost:" + freePort() + "/a", "http://localhost:" + freePort() + "/b", "http://localhost:" + livePort + "/bdlive/service" });
      assertTrue(manager.flushCalls());

      // The server the round starts at, the last one, now times out and leaves the pool.
      live.stop();
      // The port the live server just freed is bound again with a full queue, so the entry that
      // worked now times out.
      hanging = new ServerSocket(livePort, 1);
      queued = new Socket[] { new Socket("localhost", livePort), new Socket("localhost", livePort) };
      // After the timed-out entry the round still has the two dead entries, and the call returns
      // false instead of trying again.
      assertFalse(manager.flushCalls());
    }
    finally
    {
      manager.shutdown();
      live.stop();
      if (hanging != null)
      {
        hanging.close();
        queued[0].close();
        queued[1].close();
      }
    }
  }

  /**
   * The port is closed before it is returned, so another socket may take it in between;
   * getLocalPort still gives the number after close because the socket was bound.
   */
  private static int freePort() throws Exception
  {
    ServerSocket socket = new ServerSocket(0);
    socket.close();

    return socket.getLocalPort();
  }

  @Test
  public void negativeMessageCodeRaisesError112() throws Exception
  {
    HttpServer failing = HttpServer.create(new InetSocketAddress(PORT), 0);
    failing.createContext("/bdlive/service", http ->
    {
      byte[] body = ("<response version=\"1.0\"><properties><property name=\"rcdb.return.code\">-7</property>"
        + "<property name=\"rcdb.error.message\">Closed</property></properties></response>").getBytes("UTF-8");
      http.sendResponseHeaders(200, body.length);
      OutputStream out = http.getResponseBody();
      out.write(body);
      out.close();
    });
    failing.start();
    try
    {
      startPlayerIn(4);
      // The errors raised while starting are cleared, so index 0 below holds the one caused by the
      // ping.
      relay.errors.clear();

      // The ping still returns true; the return code -7 shows up instead as error event 112 and as
      // the last error message, with the code and the text joined by ": ".
      assertTrue(exchange.pingServer());
      assertEquals(Integer.valueOf(112), relay.errors.get(0));
      assertEquals("-7: Closed", exchange.getLastErrorMessage());
    }
    finally
    {
      stopPlayer();
      failing.stop(0);
    }
  }
}
