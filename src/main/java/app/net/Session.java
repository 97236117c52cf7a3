package app.net;

import java.util.Iterator;
import java.util.LinkedList;

import ralmedor.app.PacketBuffer;

/** The direct session with one peer: its path, packet numbers both ways and the order of what arrives. */
public class Session
{
  /**
   * Numbered packets that came before their predecessor, in packet order. It is also the lock
   * under which the receive order is decided.
   */
  public final LinkedList<PeerMessage> pending = new LinkedList<PeerMessage>();

  /** Reliable packets sent to the peer and not acknowledged yet. */
  final LinkedList<Packet> inFlight = new LinkedList<Packet>();

  /** The handshake (135) has been answered on this session's path. */
  volatile boolean confirmed;
  volatile long lastReceived;

  private final String key;
  private volatile String host;
  private volatile int port;
  private volatile boolean closed;
  private int lastId;

  //16-bit packet numbers from the peer; each side numbers from 1, so 0 stands for "before the first":
  private final boolean[] seen = new boolean[0x10000];
  private int lastSeen;

  Session(String key, String host, int port)
  {
    this.key = key;
    this.host = host;
    this.port = port;
    seen[0] = true;
    lastSeen = -1;
    lastId = 0;
    lastReceived = System.currentTimeMillis();
  }

  /** The peer answered on host:port: that becomes the session's path. */
  void confirm(String host, int port)
  {
    this.host = host;
    this.port = port;
    confirmed = true;
    markReceived();
  }

  /** Whether packet number a comes before b, counting around the 16-bit wrap. */
  static boolean before(int a, int b)
  {
    int distance = (b - a) & 0xffff;
    return distance != 0 && distance < 0x8000;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  /** The peer's id. */
  public String getKey()
  {
    return key;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void markClosed()
  {
    closed = true;
  }

  public void markReceived()
  {
    lastReceived = System.currentTimeMillis();
  }

  /** The next number for a reliable packet to the peer: 1, 2, ... around 16 bits. */
  public synchronized int nextId()
  {
    lastId = (lastId + 1) & 0xffff;
    return lastId;
  }

  /** The peer acknowledged packet number: it is no longer in flight. */
  public void acknowledge(int number)
  {
    number &= 0xffff;
    synchronized(inFlight) {
      Iterator<Packet> packets = inFlight.iterator();
      while(packets.hasNext())
      {
        if(packets.next().sequence == number) packets.remove();
      }
    }
  }

  public synchronized boolean isSeen(int number)
  {
    return seen[number & 0xffff];
  }

  public synchronized boolean isPreviousSeen(int number)
  {
    return seen[(number - 1) & 0xffff];
  }

  /** Records number as received; the number half a cycle away is forgotten, ready for the wrap. */
  public synchronized void markSeen(int number)
  {
    number &= 0xffff;
    seen[number] = true;
    seen[(number + 0x8000) & 0xffff] = false;
    lastSeen = number;
  }

  /** Whether a held packet comes before number (the caller holds pending). */
  public boolean hasPendingBefore(int number)
  {
    for(PeerMessage message : pending)
    {
      if(before(message.number, number & 0xffff)) return true;
    }
    return false;
  }

  /** Holds a packet until its predecessors are delivered, keeping pending in number order (the caller holds pending). */
  public void insertPending(PeerMessage message)
  {
    int index = 0;
    for(PeerMessage held : pending)
    {
      if(before(message.number, held.number)) break;
      index++;
    }
    pending.add(index, message);
  }

  /**
   * The ack list of an acknowledgement datagram: a count byte, then the packet received before
   * the one being acknowledged (2 bytes), in case its own acknowledgement was lost. The list
   * holds one number at most, as the receiver reads them.
   */
  public synchronized void writeAcks(PacketBuffer acks)
  {
    if(lastSeen < 0)
    {
      acks.writeSmallInt(0);
    }
    else
    {
      acks.writeSmallInt(1);
      acks.writeShortValue(lastSeen);
    }
  }
}
