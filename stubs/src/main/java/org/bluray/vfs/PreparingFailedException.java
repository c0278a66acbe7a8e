// Stand-in for the player's VFS preparing failure (BD-J platform).
package org.bluray.vfs;

public class PreparingFailedException extends Exception
{
  public PreparingFailedException(String message)
  {
    super(message);
  }
}
