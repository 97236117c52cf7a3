/*
 * Loops while running: sleeps step ms, adds step to a counter and, once the counter reaches
 * period, resets it and calls the listener's expire() unless stopped or paused. Pausing skips
 * calls but the counter keeps running.
 */
package app.net;

/** Calls its listener's expire() every period ms (sleeping in steps) while running and not paused. */
public class Poller extends Thread
{
  private Listener listener;
  private long period;
  private long step;
  private volatile boolean running;
  private volatile boolean paused;

  public Poller(Listener listener, long period, long step)
  {
    this.listener = listener;
    this.period = period;
    this.step = step;
    running = true;
    paused = false;
  }

  public void setPaused(boolean paused)
  {
    this.paused = paused;
  }

  public void setRunning(boolean running)
  {
    this.running = running;
  }

  @Override
  public void run()
  {
    long waited = 0;

    while(running)
    {
      try {
        sleep(step);
      } catch(InterruptedException e) {
      }
      // The count adds the nominal step, not measured time: with step 100 and period 3000,
      // expire() comes after 30 sleeps, or later if sleeps overrun.
      waited += step;
      if(waited >= period)
      {
        waited = 0;
        if(running && !paused) listener.expire();
      }
    }
  }
}
