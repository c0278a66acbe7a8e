// Replacement for the com.javelindvd xlet base class, which can't be had: it keeps the xlet's
// context and runs the background thread whose hooks the subclass fills in.
package com.javelindvd.bluray.xlet;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

public abstract class BDJXlet implements Xlet
{
  private XletContext context;

  private Thread thread;

  private String threadName = "BDJXlet";

  private long sleepInterval = 1000;

  private volatile boolean paused = false;

  private volatile boolean destroying = false;

  public void initXlet(XletContext context) throws XletStateChangeException
  {
    this.context = context;

    onXletInit(context);
  }

  public void startXlet() throws XletStateChangeException
  {
    boolean initial = (thread == null);

    paused = false;

    onXletStart(initial);

    if (initial)
    {
      thread = new Thread(new Runnable()
      {
        public void run()
        {
          runThread();
        }
      }, threadName);

      thread.start();
    }
  }

  public void pauseXlet()
  {
    paused = true;

    onXletPause();
  }

  public void destroyXlet(boolean unconditional) throws XletStateChangeException
  {
    destroying = true;

    onXletDestroy(unconditional);

    if (thread != null)
    {
      thread.interrupt();

      try
      {
        // onThreadDestroy has run once the thread has ended.
        thread.join();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  private void runThread()
  {
    onThreadInit();

    try
    {
      while (!destroying)
      {
        onThreadLoop();

        Thread.sleep(sleepInterval);
      }
    }
    catch (InterruptedException e)
    {
      // Normal exit.
    }
    finally
    {
      // Clears the interrupt, so the clean-up can still use the network.
      Thread.interrupted();

      onThreadDestroy();
    }
  }

  protected abstract void onXletInit(XletContext context);

  protected abstract void onXletStart(boolean initial);

  protected abstract void onXletPause();

  protected abstract void onXletDestroy(boolean unconditional);

  protected abstract void onThreadInit();

  protected abstract void onThreadLoop() throws InterruptedException;

  protected abstract void onThreadDestroy();

  protected final void setSleepInterval(long milliseconds)
  {
    sleepInterval = milliseconds;
  }

  protected final void setThreadName(String name)
  {
    threadName = name;
  }

  public final XletContext getContext()
  {
    return context;
  }

  public final String getOrganizationID()
  {
    return (String) context.getXletProperty("dvb.org.id");
  }

  public final String getApplicationID()
  {
    return (String) context.getXletProperty("dvb.app.id");
  }

  public final boolean isPaused()
  {
    return paused;
  }

  public final boolean isDestroying()
  {
    return destroying;
  }

  /**
   * Title selection is the player's: the request is logged.
   */
  public void exitToTitle(int title, boolean restart)
  {
    System.out.println("BDJXlet: title " + title + " selection requested (restart " + restart + ")");
  }
}
