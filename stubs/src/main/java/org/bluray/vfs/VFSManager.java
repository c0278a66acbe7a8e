// Stand-in for the player's virtual file system manager (BD-J platform). It keeps the set of
// disabled clips, a clip's id being its file name without extension, and logs the updating
// requests that the player would carry out at the next title start.
package org.bluray.vfs;

import java.io.File;
import java.util.HashSet;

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
  }

  private static String clipIdOf(String path)
  {
    String name = new File(path).getName();

    int dot = name.lastIndexOf('.');

    return (dot > 0) ? name.substring(0, dot) : name;
  }
}
