package net.zaldetra;

/**
 * The client states of the exchange, by index.
 */
public final class ClientState
{
  public static final String[] STATES =
  {
    "stopped",
    "starting",
    "connecting",
    "busy",
    "online",
    "offline"
  };

  private ClientState()
  {
  }
}
