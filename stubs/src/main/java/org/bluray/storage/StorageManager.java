// Stand-in for the player's local storage manager (BD-J platform). The binding unit data area is
// the folder named by system property bluray.bindingunit.root, the persistent one by
// dvb.persistent.root.
package org.bluray.storage;

public class StorageManager
{
  private static final StorageManager instance = new StorageManager();

  private StorageManager()
  {
  }

  public static StorageManager getInstance()
  {
    return instance;
  }

  public DataAreaInfo getBindingunitDataAreaInfo()
  {
    return new DataAreaInfo(System.getProperty("bluray.bindingunit.root"));
  }

  public DataAreaInfo getPersistentDataAreaInfo()
  {
    return new DataAreaInfo(System.getProperty("dvb.persistent.root"));
  }
}
