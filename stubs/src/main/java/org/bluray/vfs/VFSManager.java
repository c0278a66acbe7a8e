// Stand-in for the player's virtual file system manager (BD-J platform). It keeps the set of
// disabled clips, a clip's id being its file name without extension, and logs and carries out the
// updating requests as the player does at the next title start: the given signature file becomes
// the disc's active one, bumf.sf in the disc's binding unit folder, and a revert deletes it.
package org.bluray.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;

import standin.Player;

public class VFSManager
{
  private static final VFSManager instance = new VFSManager();

  private final HashSet disabled = new HashSet();

  private VFSManager()
  {
  }

  public static VFSManager getInstance()
  {
    return instance;
  }

  public synchronized boolean disableClip(String path)
  {
    disabled.add(clipIdOf(path));

    return true;
  }

  public synchronized boolean enableClip(String path)
  {
    if (path == null || !new File(path).isFile())
    {
      return false;
    }

    disabled.remove(clipIdOf(path));

    return true;
  }

  public synchronized boolean isEnabledClip(String clipId)
  {
    return !disabled.contains(clipId);
  }

  public synchronized String[] getDisabledClipIDs()
  {
    return (String[]) disabled.toArray(new String[disabled.size()]);
  }

  /**
   * Both files null asks for the disc's original state (a revert). Otherwise both must exist.
   */
  public void requestUpdating(String manifestFile, String signatureFile, boolean initBackupRegs) throws PreparingFailedException
  {
    if (manifestFile != null || signatureFile != null)
    {
      if (manifestFile == null || !new File(manifestFile).isFile())
      {
        throw new PreparingFailedException("Manifest file not found: " + manifestFile);
      }

      if (signatureFile == null || !new File(signatureFile).isFile())
      {
        throw new PreparingFailedException("Signature file not found: " + signatureFile);
      }
    }

    System.out.println("VFSManager: updating requested (manifest " + manifestFile + ", signature " + signatureFile + ", " + initBackupRegs + ")");

    File active = new File(System.getProperty("bluray.bindingunit.root") + File.separator + Player.ORG_ID + File.separator + System.getProperty("bluray.disc.id"), "bumf.sf");

    try
    {
      if (signatureFile == null)
      {
        Files.deleteIfExists(active.toPath());
      }
      else
      {
        Files.copy(new File(signatureFile).toPath(), active.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (IOException e)
    {
      throw new PreparingFailedException("Updating failed: " + e);
    }
  }

  private static String clipIdOf(String path)
  {
    String name = new File(path).getName();

    int dot = name.lastIndexOf('.');

    return (dot > 0) ? name.substring(0, dot) : name;
  }
}
