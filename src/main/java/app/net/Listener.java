package app.net;

/** Receives the periodic calls of a Poller. */
public interface Listener
{
  void expire();
}
