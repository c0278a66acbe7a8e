/*
 * Runs the client's jobs the way a disc xlet would: it starts a test server, starts the player
 * with the client, then calls the inherited exchange while the relay collects state, update, clip
 * and error events. startPlayerIn is given the client state a test expects after start: 4 (online
 * in ClientState.STATES) with a server up, and 5 (offline) without one or with the net disabled.
 * Tests pass awaitEnd the process number of the job just started: 1 check, 2 perform, 3 remove and
 * 4 transfer for updates; 5 check, 6 remove and 7 transfer for playlists. relay.hook, given a
 * process and state, lets a test call into the exchange during a run.
 */
package net.zaldetra.bdlive.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.util.Properties;

import org.dvb.io.ixc.IxcRegistry;
import org.junit.Test;

import standin.Player;
import unnamed.Action;
import unnamed.Message;
import unnamed.XmlProperties;

/**
 * One test for each job the client offers, run as the disc's xlets run it.
 */
public class JobsTest extends XletHarness
{
  // Start and connect.
  @Test
  public void startAndConnect() throws Exception
  {
    startServer();
    startPlayerIn(4, "-enable.userinfo");

    // Once online, the client publishes disc, server, user and update facts as properties, and
    // copies player register 16 as bluray.registers.psr16.
    assertEquals("TESTDISC", exchange.getProperty("rcdb.disc.id"));
    assertEquals("7", exchange.getProperty("rcdb.disc.version"));
    assertEquals("http://localhost:18480/bdlive/service", exchange.getProperty("rcdb.server.address.0"));
    assertNotEquals(Long.MIN_VALUE, exchange.getServerTimeOffset());
    assertEquals("1", exchange.getProperty("rcdb.user.count"));
    assertEquals("1", exchange.getProperty("rcdb.vfs.update.count"));
    assertEquals("eng", exchange.getProperty("bluray.registers.psr16"));

    // The client announces its start to the server with an RCDbStartClient post that carries the
    // disc id.
    Message post = awaitReceived("RCDbStartClient");
    assertEquals("TESTDISC", post.getProperties().getProperty("rcdb.disc.id"));
  }

  // Reconnect.
  @Test
  public void reconnect() throws Exception
  {
    // The player starts before the server, so the client comes up offline (5) and must reach
    // online (4) by itself once the server appears, posting RCDbReconnected.
    startPlayerIn(5);
    startServer();

    awaitState(4);
    assertTrue(relay.states.contains(4));
    assertNotNull(awaitReceived("RCDbReconnected"));
  }

  // Stop.
  @Test
  public void stop() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // Stopping ends in state 0 (stopped), posts RCDbStopClient, and tells the relay the exchange's
    // name through notifyDestroy.
    stopPlayer();

    assertEquals(0, exchange.getState());
    assertEquals("net.zaldetra.Exchange", relay.destroyed.get(0));
    assertEquals(Integer.valueOf(0), relay.states.get(relay.states.size() - 1));
    assertNotNull(received("RCDbStopClient"));

    try
    {
      // The exchange must no longer be bound, so this lookup has to throw NotBoundException;
      // getting past it fails the test.
      IxcRegistry.lookup(DISC_XLET, EXCHANGE);
      throw new AssertionError("still bound");
    }
    catch (NotBoundException expected)
    {
    }
  }

  // Property list.
  @Test
  public void propertyList() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // size is read first because the client already holds properties of its own, so the new keys
    // land at indexes size and size + 1.
    int size = exchange.size();
    assertNull(exchange.setProperty("test.a", "1"));
    assertEquals("1", exchange.setProperty("test.a", "2"));
    exchange.setProperty("test.b", "3");

    assertEquals(size + 2, exchange.size());
    assertFalse(exchange.isEmpty());
    assertEquals("test.a", exchange.getKey(size));
    assertEquals("2", exchange.getValue(size));
    assertEquals("test.b", exchange.getKey(size + 1));
    assertEquals("3", exchange.getValue(size + 1));
    assertTrue(exchange.containsKey("test.b"));
    assertTrue(exchange.containsValue("3"));

    Properties prefixed = exchange.getProperties("test.");
    assertEquals(2, prefixed.size());
    assertEquals("2", prefixed.getProperty("test.a"));

    // Removing test.a shifts test.b down to index size, which removeProperty then removes by
    // index, bringing the count back to size.
    exchange.removeKey("test.a");
    assertEquals("test.b", exchange.getKey(size));
    exchange.removeProperty(size);
    assertFalse(exchange.containsKey("test.b"));
    assertEquals(size, exchange.size());

    // Bonus is index 0, the one update the server offers; an unknown name gives -1.
    assertEquals(0, exchange.getUpdateByName("Bonus"));
    assertEquals(-1, exchange.getUpdateByName("Missing"));
  }

  // Events to relays.
  @Test
  public void eventsToRelays() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // Index 5 is past the single update, so the relay records error 3.
    exchange.checkUpdate(5);
    assertTrue(relay.errors.contains(3));
    assertEquals(5, relay.updates.get(relay.updates.size() - 1)[3]);

    // setState reaches the relays at once; 3 is busy in ClientState.STATES.
    exchange.setState(3);
    assertEquals(3, exchange.getState());
    assertEquals(Integer.valueOf(3), relay.states.get(relay.states.size() - 1));

    // Once the relay's path is detached, later state changes no longer reach it, so its recorded
    // count stays the same.
    exchange.notifyDestroy("/" + Player.ORG_ID + "/4002/relay");
    int heard = relay.states.size();
    exchange.setState(4);
    assertEquals(heard, relay.states.size());
  }

  // Errors.
  @Test
  public void errors() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // The error is read once: after its code and message are fetched, a second read gives 0 and
    // null.
    exchange.raiseRCDbError(42, "test failure");

    assertEquals(42, exchange.getLastErrorCode());
    assertEquals("test failure", exchange.getLastErrorMessage());
    assertEquals(0, exchange.getLastErrorCode());
    assertNull(exchange.getLastErrorMessage());
  }

  // Server check.
  @Test
  public void serverCheck() throws Exception
  {
    startServer();
    startPlayerIn(4);

    assertTrue(exchange.pingServer());

    // With the server stopped the ping fails, and the client drops to 5, offline.
    server.stop();
    server = null;

    assertFalse(exchange.pingServer());
    assertEquals(5, exchange.getState());
  }

  // Update list.
  @Test
  public void updateList() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // Removing the count shows that refreshRelatedContent rebuilds the update list from the
    // server: file source, the size of the stub file, and a server time offset within a minute of
    // local time.
    exchange.removeKey("rcdb.vfs.update.count");
    exchange.refreshRelatedContent();

    assertEquals("1", exchange.getProperty("rcdb.vfs.update.count"));
    assertEquals("true", exchange.getProperty("rcdb.vfs.update.available"));
    assertEquals("http://localhost:18480/bdlive/content/bonus/menu.jar", exchange.getProperty("rcdb.vfs.update.0.file.0.source"));
    assertEquals(String.valueOf(new File("stubs/rcdb/content/bonus/menu.jar").length()), exchange.getProperty("rcdb.vfs.update.0.file.0.size"));
    assertTrue(Math.abs(exchange.getServerTimeOffset()) < 60000);
  }

  // Update status.
  @Test
  public void updateStatus() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // Every finished run in these tests ends with 4 at position 3 of its last record; with no
    // files on disk the update is not_present.
    assertTrue(exchange.checkUpdates());
    assertEquals(4, awaitEnd(1)[3]);
    assertEquals("not_present", exchange.getProperty("rcdb.vfs.update.0.status"));

    // Only menu.jar of the update's files is copied in, so a recheck finds it partly there and
    // reports incomplete.
    new File(versionFolder(), "menu.jar").getParentFile().mkdirs();
    Files.copy(new File("stubs/rcdb/content/bonus/menu.jar").toPath(), new File(versionFolder(), "menu.jar").toPath());
    relay.updates.clear();

    assertTrue(exchange.checkUpdate(0));
    assertEquals(4, awaitEnd(1)[3]);
    assertEquals("incomplete", exchange.getProperty("rcdb.vfs.update.0.status"));
  }

  // Download update.
  @Test
  public void downloadUpdate() throws Exception
  {
    startServer();
    startPlayerIn(4);

    final int[] running = new int[3];
    // At state 2 the hook samples the update, process and state the exchange reports as running;
    // the test later expects 0, 4, 2.
    relay.hook = (process, state) ->
    {
      if (state == 2)
      {
        running[0] = exchange.getUpdateIndex();
        running[1] = exchange.getUpdateProcess();
        running[2] = exchange.getUpdateState();
      }
    };

    // After the transfer, each listed file must match its stub byte for byte, update.bmf and
    // update.bsf must sit beside them, and the client must have passed through busy (3) back to
    // online.
    assertTrue(exchange.transferUpdate(0));
    assertEquals(4, awaitEnd(4)[3]);

    assertArrayEquals(new int[] { 0, 4, 2 }, running);
    assertEquals("present", exchange.getProperty("rcdb.vfs.update.0.status"));
    for (String name : new String[] { "menu.jar", "menu.bdmv" })
    {
      assertArrayEquals(Files.readAllBytes(new File("stubs/rcdb/content/bonus", name).toPath()), Files.readAllBytes(new File(versionFolder(), name).toPath()));
    }
    assertTrue(new File(versionFolder(), "update.bmf").isFile());
    assertTrue(new File(versionFolder(), "update.bsf").isFile());
    assertTrue(relay.statusFiles.contains(3));
    assertTrue(relay.states.contains(3));
    assertEquals(4, exchange.getState());
  }

  // Apply update.
  @Test
  public void applyUpdate() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // Performing stages the update: status pending, rcdb.vfs.last.update set to bonus/1, and that
    // name written into update.dat at the disc root.
    assertTrue(exchange.performUpdate(0, false));
    assertEquals(4, awaitEnd(2)[3]);

    assertEquals("pending", exchange.getProperty("rcdb.vfs.update.0.status"));
    assertEquals("bonus/1", exchange.getProperty("rcdb.vfs.last.update"));
    assertTrue(new File(versionFolder(), "menu.jar").isFile());
    assertTrue(new String(Files.readAllBytes(new File(discRoot(), "update.dat").toPath()), "UTF-8").contains("bonus/1"));
  }

  // Revert / remove update.
  @Test
  public void revertAndRemoveUpdate() throws Exception
  {
    startServer();
    startPlayerIn(4);
    exchange.performUpdate(0, false);
    awaitEnd(2);

    // revertUpdate acts before it returns: update.dat and rcdb.vfs.last.update go, but the
    // downloaded files stay, so the status is present, also after a fresh check.
    assertTrue(exchange.revertUpdate());
    assertFalse(new File(discRoot(), "update.dat").exists());
    assertNull(exchange.getProperty("rcdb.vfs.last.update"));
    assertEquals("present", exchange.getProperty("rcdb.vfs.update.0.status"));
    relay.updates.clear();
    exchange.checkUpdates();
    awaitEnd(1);
    assertEquals("present", exchange.getProperty("rcdb.vfs.update.0.status"));

    // removeUpdate deletes the update's folder, and the status falls back to not_present.
    assertTrue(exchange.removeUpdate(0));
    assertEquals(4, awaitEnd(3)[3]);
    assertFalse(versionFolder().exists());
    assertEquals("not_present", exchange.getProperty("rcdb.vfs.update.0.status"));
  }

  // Control a run.
  @Test
  public void controlARun() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // Pause as the run starts; when the resumed run reports STARTING again, cancel it.
    relay.hook = (process, state) ->
    {
      if (state == 1 && process == 4)
      {
        assertTrue(relay.updates.size() == 1 ? exchange.pauseUpdate() : exchange.cancelUpdate());
      }
      else if (state == 1 && process == 7)
      {
        assertTrue(relay.updates.size() == 1 ? exchange.pausePlaylist() : exchange.cancelPlaylist());
      }
    };

    exchange.transferUpdate(0);
    // Waits until the last recorded state is 3, the paused state, before resuming.
    await("paused update", () -> relay.updates.get(relay.updates.size() - 1)[3] == 3 ? Boolean.TRUE : null);
    assertTrue(exchange.resumeUpdate());
    // The resumed run is cancelled, so it ends in 6 instead of 4 and leaves no menu.jar behind.
    assertEquals(6, awaitEnd(4)[3]);
    assertFalse(new File(versionFolder(), "menu.jar").exists());

    relay.updates.clear();
    exchange.transferPlaylist(0, 0, 0, false);
    await("paused playlist", () -> relay.updates.get(relay.updates.size() - 1)[3] == 3 ? Boolean.TRUE : null);
    assertTrue(exchange.resumePlaylist());
    assertEquals(6, awaitEnd(7)[3]);
    // The cancelled playlist run reports no ready clips.
    assertTrue(relay.clips.isEmpty());
  }

  // Progressive playlist.
  @Test
  public void progressivePlaylist() throws Exception
  {
    startServer();
    startPlayerIn(4);

    final int[] running = new int[2];
    relay.hook = (process, state) ->
    {
      // Samples the playlist and clip indexes while process 7 runs; the later count transfer
      // expects 0 and 1.
      if (state == 2 && process == 7)
      {
        running[0] = exchange.getPlaylistIndex();
        running[1] = exchange.getClipIndex();
      }
    };

    // checkPlaylist runs as process 5 and finds no clip files yet.
    assertTrue(exchange.checkPlaylist(0, 0));
    awaitEnd(5);
    assertEquals("not_present", exchange.getProperty("rcdb.vfs.update.0.ppl.0.status"));

    relay.updates.clear();
    // The count form moves clip 1 of playlist 0 alone: one ready clip recorded as 0, 0, 1, 0, and
    // only 00102.m2ts on disk.
    assertTrue(exchange.transferPlaylist(0, 0, 1, 1, false));
    awaitEnd(7);
    assertArrayEquals(new int[] { 0, 1 }, running);
    assertEquals(1, relay.clips.size());
    assertArrayEquals(new int[] { 0, 0, 1, 0 }, relay.clips.get(0));
    assertFalse(new File(versionFolder(), "00101.m2ts").exists());
    assertTrue(new File(versionFolder(), "00102.m2ts").isFile());

    // Forced clips need the update active: downloaded and taken into the player's VFS.
    relay.updates.clear();
    // A check after performing turns the status from pending to active.
    exchange.performUpdate(0, false);
    awaitEnd(2);
    relay.updates.clear();
    exchange.checkUpdates();
    awaitEnd(1);
    assertEquals("active", exchange.getProperty("rcdb.vfs.update.0.status"));
    relay.updates.clear();
    relay.clips.clear();
    // With active true, both clips are reported ready, the first marked enabled, and the playlist
    // becomes present.
    assertTrue(exchange.transferPlaylist(0, 0, 0, true));
    assertEquals(4, awaitEnd(7)[3]);
    assertEquals(2, relay.clips.size());
    assertEquals(1, relay.clips.get(0)[3]);
    assertTrue(exchange.isPlaylistClipEnabled(0, 0, 0));
    assertEquals("present", exchange.getProperty("rcdb.vfs.update.0.ppl.0.status"));

    relay.updates.clear();
    // removePlaylist runs as process 6, deletes the clip files and leaves the playlist incomplete
    // with clip 0 disabled.
    assertTrue(exchange.removePlaylist(0, 0));
    awaitEnd(6);
    assertFalse(new File(versionFolder(), "00101.m2ts").exists());
    assertFalse(exchange.isPlaylistClipEnabled(0, 0, 0));
    assertEquals("incomplete", exchange.getProperty("rcdb.vfs.update.0.ppl.0.status"));
  }

  // Clips.
  @Test
  public void clips() throws Exception
  {
    startServer();
    startPlayerIn(4);
    exchange.transferPlaylist(0, 0, 0, false);
    awaitEnd(7);
    File clip = new File(versionFolder(), "00101.m2ts");
    // Clip 1 is enabled first, so the enabled list below reads 0, 1 once clip 0 is enabled again.
    exchange.enablePlaylistClip(0, 0, 1);

    // Disabling without removeFile keeps the file on disk and lists the clip as disabled.
    assertEquals(0, exchange.disablePlaylistClip(0, 0, 0, false));
    assertFalse(exchange.isPlaylistClipEnabled(0, 0, 0));
    assertArrayEquals(new int[] { 0 }, exchange.getDisabledPlaylistClips(0, 0));
    assertTrue(clip.isFile());

    assertEquals(0, exchange.enablePlaylistClip(0, 0, 0));
    assertTrue(exchange.isPlaylistClipEnabled(0, 0, 0));
    assertArrayEquals(new int[] { 0, 1 }, exchange.getEnabledPlaylistClips(0, 0));

    // With removeFile the file is deleted, and re-enabling the clip then fails with 12.
    assertEquals(0, exchange.disablePlaylistClip(0, 0, 0, true));
    assertFalse(clip.exists());
    assertEquals(12, exchange.enablePlaylistClip(0, 0, 0));

    File second = new File(versionFolder(), "00102.m2ts");
    // Deleting the clip returns 0 and removes its file; a repeat returns 2.
    assertEquals(0, exchange.deletePlaylistClip(0, 0, 1));
    assertFalse(second.exists());
    assertEquals(2, exchange.deletePlaylistClip(0, 0, 1));
  }

  // Accounts.
  @Test
  public void accounts() throws Exception
  {
    startServer();
    startPlayerIn(4, "-enable.userinfo");

    // The token is unregistered until createUser uses it.
    String token = exchange.getRegistrationToken();
    assertNotNull(token);
    assertFalse(exchange.isTokenRegistered(token));

    Properties profile = new Properties();
    profile.setProperty("rcdb.user.name", "Alice");
    profile.setProperty("rcdb.user.pincode", "1234");
    profile.setProperty("rcdb.user.city", "Paris");
    // createUser keeps the other fields, strips the PIN and stores the new id in the profile; the
    // new user becomes current and is listed at index 1 with a PIN.
    assertEquals(0, exchange.createUser(token, profile));
    assertEquals("Paris", profile.getProperty("rcdb.user.city"));
    assertNull(profile.getProperty("rcdb.user.pincode"));

    String alice = exchange.getProperty("rcdb.user.current.id");
    assertEquals(profile.getProperty("rcdb.user.id"), alice);
    assertEquals("Alice", exchange.getProperty("rcdb.user.current.name"));
    assertEquals("2", exchange.getProperty("rcdb.user.count"));
    assertEquals("true", exchange.getProperty("rcdb.user.1.pin"));
    assertEquals("Alice", exchange.getUserInfo().getProperty("rcdb.user.name"));

    assertTrue(exchange.selectUser("C50ZSCC502W", null));
    assertEquals("C50ZSCC502W", exchange.getProperty("rcdb.user.current.id"));
    // Once the token has been used, isTokenRegistered makes its user current again, not validated,
    // and validatePIN then turns that to YES.
    assertTrue(exchange.isTokenRegistered(token));
    assertEquals(alice, exchange.getProperty("rcdb.user.current.id"));
    assertEquals("NO", exchange.getProperty("rcdb.user.current.validated"));
    assertTrue(exchange.validatePIN(alice, "1234"));
    assertEquals("YES", exchange.getProperty("rcdb.user.current.validated"));
    // After the change only the new PIN selects Alice, and updateUsers keeps her current.
    assertTrue(exchange.changePIN(alice, "1234", "4321"));
    assertTrue(exchange.selectUser("C50ZSCC502W", null));
    assertTrue(exchange.selectUser(alice, "4321"));
    exchange.updateUsers();
    assertEquals(alice, exchange.getProperty("rcdb.user.current.id"));

    // userinfo.dat brings the list and the current user back on the next start, even offline.
    stopPlayer();
    startPlayerIn(5, "-enable.userinfo", "-disable.net");
    assertEquals(alice, exchange.getProperty("rcdb.user.current.id"));
    assertEquals("Alice", exchange.getProperty("rcdb.user.1.name"));
    stopPlayer();

    startPlayerIn(4, "-enable.userinfo");
    // Removing the current user leaves one user and falls back to the first as current.
    exchange.removeUser(alice);
    assertEquals("1", exchange.getProperty("rcdb.user.count"));
    assertEquals("C50ZSCC502W", exchange.getProperty("rcdb.user.current.id"));
  }

  // Posts.
  @Test
  public void posts() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // A message property set beforehand travels in the post's own properties; the query pairs of
    // the last argument become action properties, and the first argument becomes rcdb.post.source.
    exchange.setMessageProperty("rcdb.test.key", "v1");
    exchange.postAction("menu", "ButtonPress", "button=play&count=2");

    Message post = awaitReceived("ButtonPress");
    XmlProperties action = ((Action) post.getActions().get(0)).getProperties();
    assertEquals("PostActions", ((Action) post.getActions().get(0)).getName());
    assertEquals("menu", action.getProperty("rcdb.post.source"));
    assertEquals("play", action.getProperty("button"));
    assertEquals("2", action.getProperty("count"));
    assertEquals("v1", post.getProperties().getProperty("rcdb.test.key"));

    // A paused transfer holds the client in state 3, so posts wait, more than fit in the queue.
    relay.hook = (process, state) ->
    {
      if (state == 1 && relay.updates.size() == 1)
      {
        assertTrue(exchange.pausePlaylist());
      }
    };
    exchange.transferPlaylist(0, 0, 0, false);
    await("paused playlist", () -> relay.updates.get(relay.updates.size() - 1)[3] == 3 ? Boolean.TRUE : null);
    // Forty posts are made while the transfer is paused; after resume the test waits for Press31,
    // the thirty-second.
    for (int i = 0; i < 40; i++)
    {
      exchange.postAction("menu", "Press" + i, null);
    }
    assertTrue(exchange.resumePlaylist());
    assertNotNull(awaitReceived("Press31"));
  }

  // Service requests.
  @Test
  public void serviceRequests() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // The Properties form returns the server's answer; a registration token comes back 16
    // characters long.
    Properties answer = exchange.serviceAction("GetRegistrationToken", "1.0", new Properties());
    assertEquals(16, answer.getProperty("rcdb.reg.token").length());
    assertEquals("sunny", exchange.serviceAction("GetWeather", "1.0", new Properties()).getProperty("rcdb.weather"));

    // The string form returns null and only posts the action, whose city pair reaches the server.
    assertNull(exchange.serviceAction("GetForecast", "1.0", "city=Paris"));
    assertEquals("Paris", ((Action) awaitReceived("GetForecast").getActions().get(0)).getProperties().getProperty("city"));

    stopPlayer();
    // The player restarts with the net disabled, yet the same request still returns sunny.
    startPlayerIn(5, "-disable.net");
    assertEquals("sunny", exchange.serviceAction("GetWeather", "1.0", new Properties()).getProperty("rcdb.weather"));
  }

  // Player id.
  @Test
  public void playerId() throws Exception
  {
    startServer();
    startPlayerIn(4, "-enable.playerinfo");

    // The player id is stored in playerid.dat under ada/ORG_ID/APP_ID of the data folder, is 11
    // characters long, is sent as rcdb.player.id with a ping, and is kept across restarts.
    File file = new File(data, "ada/" + Player.ORG_ID + "/" + Player.APP_ID + "/playerid.dat");
    String id = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    assertEquals(11, id.length());
    assertEquals("true", exchange.getProperty("rcdb.playerinfo.enabled"));
    exchange.pingServer();
    assertEquals(id, ((Message) server.getReceived().get(server.getReceived().size() - 1)).getProperties().getProperty("rcdb.player.id"));

    stopPlayer();
    startPlayerIn(4, "-enable.playerinfo");
    assertEquals(id, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  // PRF hosts.
  @Test
  public void prfHosts() throws Exception
  {
    startPlayerIn(5, "-prf.discid", "-prf.hosts", "-disable.net");

    assertEquals("DISC0001", exchange.getProperty("rcdb.disc.id"));
    assertEquals("1", exchange.getProperty("rcdb.server.address.count"));
    assertEquals("https://disc0001.localhost/bdlive/service", exchange.getProperty("rcdb.server.address.0"));
  }

  // Automatic update.
  @Test
  public void automaticUpdate() throws Exception
  {
    // startServer is given the pair >Bonus< and >*automatic*<, and the client is expected to apply
    // the update during start without any call from the test.
    startServer(">Bonus<", ">*automatic*<");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // System.out is captured so the player's log lines can be watched, and restored in finally
    // even when the wait fails.
    System.setOut(new PrintStream(out, true));
    try
    {
      startPlayer();
      // The run is over once the player logs a title restart request; the updating line,
      // rcdb.vfs.last.update and update.dat are checked after that.
      await("title restart", () -> out.toString().contains("title -1 selection requested (restart true)") ? Boolean.TRUE : null);
    }
    finally
    {
      System.setOut(console);
    }

    assertTrue(out.toString().contains("VFSManager: updating requested"));
    assertEquals("bonus/1", exchange.getProperty("rcdb.vfs.last.update"));
    assertTrue(new File(discRoot(), "update.dat").isFile());
  }

  // XML messages.
  @Test
  public void xmlMessages() throws Exception
  {
    // Round trip of the XML message format with no player: a value holding <, & and quotes must
    // survive toXml and parsing, as must the action's name, version, id and properties.
    XmlProperties props = new XmlProperties("rcdb.disc.id=D1&rcdb.note=a<b & \"c\"");
    Action action = new Action("Ping", "1.0", 7);
    action.setProperties(new XmlProperties("k=v"));
    Message message = new Message(0, props);
    message.addAction(action);

    Message read = new Message(new StringReader(message.toXml()));

    assertEquals(props, read.getProperties());
    Action readAction = (Action) read.getActions().get(0);
    assertEquals("Ping", readAction.getName());
    assertEquals("1.0", readAction.getVersion());
    assertEquals(7, readAction.getId());
    assertEquals("v", readAction.getProperties().getProperty("k"));
  }
}
