// Stand-in for the player's data area information (BD-J platform): sizes in bytes of the file
// system that holds the data area's folder.
package org.bluray.storage;

import java.io.File;

public class DataAreaInfo
{
  private final File folder;

  DataAreaInfo(String path)
  {
    folder = new File(path == null ? "." : path);
  }

  public long getTotalSpace()
  {
    return folder.getTotalSpace();
  }

  public long getFreeSpace()
  {
    return folder.getUsableSpace();
  }
}
