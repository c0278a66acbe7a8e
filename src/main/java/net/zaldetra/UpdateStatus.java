package net.zaldetra;

import java.io.Serializable;

/**
 * Progress of the file transfer of an update or playlist.
 */
public class UpdateStatus implements Serializable
{
  public String fileName;

  /**
   * Index of the file being transferred, -1 before the first one.
   */
  public int fileNumber;

  public long fileSize;

  public long fileBytesTransferred;

  /**
   * True when the file is copied from local storage rather than downloaded.
   */
  public boolean local;

  public int totalFileCount;

  public long totalSize;

  public long totalBytesTransferred;
}
