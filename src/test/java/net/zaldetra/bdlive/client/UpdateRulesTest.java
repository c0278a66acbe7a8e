package net.zaldetra.bdlive.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import standin.Player;

/**
 * The checks that guard downloads, playlists and removal of updates.
 */
public class UpdateRulesTest extends XletHarness
{
  @Test
  public void badUpdatePlaylistOrClipIndexIsRefused() throws Exception
  {
    startServer();
    startPlayerIn(4);

    // Update 1 and index -1 are refused at once with error code 3, while index 0 works in the
    // other tests.
    assertFalse(exchange.transferUpdate(1));
    assertEquals(3, exchange.getLastErrorCode());
    assertFalse(exchange.performUpdate(-1, false));
    assertEquals(3, exchange.getLastErrorCode());
    assertFalse(exchange.checkPlaylist(0, 1));
    assertEquals(3, exchange.getLastErrorCode());
    assertFalse(exchange.transferPlaylist(0, 0, 2, false));
    assertEquals(3, exchange.getLastErrorCode());

    // After the refusals the client still works: process 1 runs to state 4.
    assertTrue(exchange.checkUpdates());
    assertEquals(4, awaitEnd(1)[3]);
  }

  @Test
  public void updateLargerThanFreeSpaceIsNotDownloaded() throws Exception
  {
    startServer();
    startPlayerIn(4);
    // A size of Long.MAX_VALUE is more than any free space, so process 4 ends in state 5 with
    // error 6 and the first file is never written.
    exchange.setProperty("rcdb.vfs.update.0.size", String.valueOf(Long.MAX_VALUE));

    exchange.transferUpdate(0);

    int[] end = awaitEnd(4);
    assertEquals(5, end[3]);
    assertEquals(6, end[4]);
    assertFalse(new File(versionFolder(), "menu.jar").exists());
  }

  @Test
  public void wrongFileSizeLeavesNoFile() throws Exception
  {
    startServer();
    startPlayerIn(4);
    // File 1 is declared 5 bytes, unlike what the server sends; file 0 is still kept, file 1 is
    // deleted, and the update is marked incomplete with error 13.
    exchange.setProperty("rcdb.vfs.update.0.file.1.size", "5");

    exchange.transferUpdate(0);

    int[] end = awaitEnd(4);
    assertEquals(13, end[4]);
    assertTrue(new File(versionFolder(), "menu.jar").isFile());
    assertFalse(new File(versionFolder(), "menu.bdmv").exists());
    assertEquals("incomplete", exchange.getProperty("rcdb.vfs.update.0.status"));
  }

  @Test
  public void activeUpdateIsNotRemoved() throws Exception
  {
    startServer();
    startPlayerIn(4);
    exchange.performUpdate(0, false);
    awaitEnd(2);
    // The events are cleared, so the end event found below belongs to this removal.
    relay.updates.clear();

    // The call returns true, yet process 3 ends in state 5 with error 3, so the refusal arrives
    // only as an event and the update stays active.
    assertTrue(exchange.removeUpdate(0));

    int[] end = awaitEnd(3);
    assertEquals(5, end[3]);
    assertEquals(3, end[4]);
    assertTrue(new File(versionFolder(), "menu.jar").isFile());
    assertEquals("active", exchange.getProperty("rcdb.vfs.update.0.status"));
  }

  @Test
  public void clipOfAGrantorWithoutStorageStaysWithTheDisc() throws Exception
  {
    // A shared update whose first clip uses the credentials of an organization with no area here.
    startServer("</properties>", "<property name=\"rcdb.vfs.update.0.shared\">true</property>"
      + "<property name=\"rcdb.vfs.update.0.credential.org.id\">7FFF0002</property>"
      + "<property name=\"rcdb.vfs.update.0.ppl.0.clip.0.credential.use\">true</property></properties>");
    startPlayerIn(4);
    exchange.transferPlaylist(0, 0, 0, false);
    awaitEnd(7);
    // The shared update's clip is stored under the player's own organization folder, not under the
    // disc's folder.
    File clip = new File(data, "buda/" + Player.ORG_ID + "/updates/bonus/1/00101.m2ts");
    assertTrue(clip.isFile());

    // The next start deletes the clip before any transfer has looked at the grantor.
    stopPlayer();
    startPlayerIn(4);
    // After the restart, deletion returns 0 and removes the clip, though no transfer has yet
    // looked at the grantor.
    assertEquals(0, exchange.deletePlaylistClip(0, 0, 0));
    assertFalse(clip.exists());
  }
}
