package app.net;

import android.os.Handler;

import java.util.LinkedList;

import ralmedor.app.ServerConnection;

/** Hands the peer's numbered packets, in packet order, to the direct channel's reader (mode 2). */
public class SendThread extends Thread
{
  private ConnectionManager client;
  private final LinkedList<PeerMessage> queue = new LinkedList<PeerMessage>();

  public volatile boolean stopRequested;

  /** The reader the packets were last handed to; Ralmedor.disconnect closes it. */
  public ServerConnection channel;

  /**
   * Becomes the manager's dispatcher. The handler is the UI's; the reader posts to it on its own,
   * so it is not kept here.
   */
  public SendThread(ConnectionManager client, Handler handler)
  {
    this.client = client;
    stopRequested = false;
    client.dispatcher = this;
  }

  public void enqueue(PeerMessage message)
  {
    synchronized(queue) {
      queue.add(message);
      queue.notify();
    }
  }

  /** The number of messages still waiting to be handed on. */
  public int queuedCount()
  {
    synchronized(queue) {
      return queue.size();
    }
  }

  @Override
  public void run()
  {
    PeerMessage message;

    while(!stopRequested)
    {
      synchronized(queue) {
        if(queue.isEmpty())
        {
          try {
            queue.wait(50);
          } catch(InterruptedException e) {
          }
          message = null;
        }
        else message = queue.removeFirst();
      }

      if(message != null)
      {
        deliver(message);
        releaseAfter(message);
      }
    }
  }

  /** Gives a message to the reader of the direct channel, if that channel is with its sender. */
  private void deliver(PeerMessage message)
  {
    ReceiveThread link = client.link;
    if(link == null || link.session == null || !link.peerId.equals(message.remoteId)) return;

    channel = link.session;
    try
    {
      channel.packetReader = message.data;
      channel.handlePacket(message.command, (byte)2);
    }catch(Exception e) {}
  }

  /** Delivers the held packets that follow the one just delivered, one after the other. */
  private void releaseAfter(PeerMessage message)
  {
    Session session = client.findSessionByKey(message.host, message.port, message.remoteId);
    if(session == null) return;

    int number = message.number;
    while(!stopRequested)
    {
      PeerMessage next = null;
      synchronized(session.pending) {
        if(!session.pending.isEmpty() && session.pending.getFirst().number == ((number + 1) & 0xffff))
        {
          next = session.pending.removeFirst();
        }
      }
      if(next == null) break;

      deliver(next);
      number = next.number;
    }
  }
}
