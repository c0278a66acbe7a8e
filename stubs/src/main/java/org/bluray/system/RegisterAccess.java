// Stand-in for the player's register access (BD-J platform). Player status register n is read from
// system property bluray.psr.<n>, decimal or 0x hex, and is 0 when unset.
package org.bluray.system;

public class RegisterAccess
{
  private static final RegisterAccess instance = new RegisterAccess();

  private RegisterAccess()
  {
  }

  public static RegisterAccess getInstance()
  {
    return instance;
  }

  public int getPSR(int num)
  {
    String value = System.getProperty("bluray.psr." + num);

    return (value == null) ? 0 : Long.decode(value.trim()).intValue();
  }
}
