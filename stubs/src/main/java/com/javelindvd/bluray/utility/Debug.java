// Replacement for the com.javelindvd debug utility, which can't be had: level-filtered logging to
// the console. Levels: 2 debug (-DD), 4 info (-DI), 8 warning (-DW), 16 error (-DE), 32 fatal
// (-DF).
package com.javelindvd.bluray.utility;

public final class Debug
{
  private static final String[] OPTIONS = { "-DD", "-DI", "-DW", "-DE", "-DF" };

  private static volatile int levels = 8 | 16 | 32;

  private Debug()
  {
  }

  /**
   * Replaces the levels that are on with the ones named by the options.
   */
  public static void setDebug(String[] options)
  {
    int on = 0;

    for (int i = 0; options != null && i < options.length; i++)
    {
      for (int k = 0; k < OPTIONS.length; k++)
      {
        if (OPTIONS[k].equals(options[i]))
        {
          on |= 2 << k;
        }
      }
    }

    levels = on;
  }

  public static void log(String module, int level, String message)
  {
    if ((levels & level) != 0)
    {
      System.out.println(module + ": " + message);
    }
  }

  public static void logMethod(String module, Object object, String method)
  {
    log(module, 2, object.getClass().getName() + "." + method + "()");
  }

  public static void printStackTrace(Throwable t)
  {
    if ((levels & 16) != 0)
    {
      t.printStackTrace();
    }
  }

  public static String quote(String s)
  {
    return (s == null) ? null : "\"" + s + "\"";
  }
}
