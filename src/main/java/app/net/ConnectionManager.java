package app.net;

import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ralmedor.app.PacketBuffer;
import ralmedor.app.Ralmedor;
import ralmedor.app.Util;

/** The direct UDP channel: its socket and threads, the sessions with peers and the peers' keys. */
public class ConnectionManager
{
  private static final long RESEND_AFTER = 1000;
  private static final int MAX_ATTEMPTS = 5;
  private static final long LIVE_FOR = 60000;

  public DatagramSocket[] sockets;
  public PacketSender datagramSender;

  /** The running channel set-up, if any. */
  public ReceiveThread receiver;

  /** The latest channel set-up; link.session is the direct channel's reader. */
  public ReceiveThread link;

  /** The receiver's hand-over thread (it registers itself). */
  public SendThread dispatcher;

  /** This client's own key: the peers encrypt to it and the receiver decrypts with it. */
  public byte[] initialKey;

  public Util strings = new Util();

  final Ralmedor app;
  final Handler uiHandler;

  private int udpPort;
  private String userId = "";
  private PacketReceiver packetReceiver;
  private final HashMap<String, Session> sessions = new HashMap<String, Session>();
  private final HashMap<String, byte[]> keys = new HashMap<String, byte[]>();
  private final HashSet<String> blocked = new HashSet<String>();
  private int queued;

  /** udpPort is the server's UDP port (command 7); key is this client's own AES key. */
  public ConnectionManager(Ralmedor app, int udpPort, byte[] key, Handler uiHandler)
  {
    this.app = app;
    this.udpPort = udpPort;
    this.initialKey = key;
    this.uiHandler = uiHandler;
    queued = 0;
  }

  /**
   * Opens the UDP socket and starts the send and receive threads (the first time), then
   * registers with the server so that it learns this client's UDP address: the datagram
   * [186][user id, 1-byte length][token, 2-byte length], not encrypted, sent three times
   * (200 ms apart, off the calling thread) to serverHost at the port of command 7.
   */
  public void start(byte[] token, String userId, String serverHost) throws IOException
  {
    this.userId = userId;
    if(sockets == null)
    {
      sockets = new DatagramSocket[] {new DatagramSocket()};
      datagramSender = new PacketSender(this);
      datagramSender.start();
      packetReceiver = new PacketReceiver(this, userId, uiHandler);
      packetReceiver.start();
    }

    PacketBuffer registration = new PacketBuffer(0);
    registration.writeSmallInt(186);
    registration.writeString(userId, 0);
    registration.writeShortValue(token.length);
    registration.writeBytes(token);

    final byte[] datagram = registration.data;
    final DatagramSocket socket = sockets[0];
    final String host = serverHost;
    new Thread()
    {
      @Override
      public void run()
      {
        for(int i = 0; i < 3; i++)
        {
          try
          {
            socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName(host), udpPort));
            sleep(200);
          }catch(Exception e) {}
        }
      }
    }.start();
  }

  /**
   * The peer's channel request (request true: 135, relationship 3) or its answer to ours
   * (request false: relationship 2 or 1), received from host:port. A request from a peer whose
   * key is stored and that is not blocked opens the session on that path (or confirms the one
   * already open) and returns true: the caller accepts it. An answer confirms our open session
   * on that path and returns false; with no open session for the peer it returns true and the
   * caller tells the peer to drop its side (154). resolvePort is the candidate index the peer
   * echoes; the path is the datagram's own. lastTrial[0] tells whether the session had already
   * been confirmed.
   */
  public boolean addSession(boolean request, String host, int port, String peerId, int resolvePort, boolean[] lastTrial)
  {
    synchronized(sessions) {
      Session session = sessions.get(peerId);
      if(session != null && session.isClosed()) session = null;
      lastTrial[0] = session != null && session.confirmed;

      if(request)
      {
        if(isBlocked(peerId) || getKey(peerId) == null) return false;
        if(session == null)
        {
          session = new Session(peerId, host, port);
          sessions.put(peerId, session);
        }
        session.confirm(host, port);
        return true;
      }

      if(session == null) return true;
      session.confirm(host, port);
      return false;
    }
  }

  /** An open, unconfirmed session for a channel we are setting up, unless one is open already. */
  void expectSession(String peerId, String host, int port)
  {
    synchronized(sessions) {
      Session session = sessions.get(peerId);
      if(session == null || session.isClosed()) sessions.put(peerId, new Session(peerId, host, port));
    }
  }

  /** Counts reliable packets waiting in the sender's queues: up when queued, down when sent. */
  public synchronized void adjustActive(boolean up)
  {
    queued += up ? 1 : -1;
  }

  public void block(String peerId)
  {
    synchronized(blocked) {
      blocked.add(peerId);
    }
  }

  public boolean isBlocked(String peerId)
  {
    synchronized(blocked) {
      return blocked.contains(peerId);
    }
  }

  /** The server closed the channel with the peer (130) or it was refused or failed: it is dropped. */
  public void closeSession(String peerId)
  {
    drop(peerId);
  }

  /** The app ended the session with the peer: the peer is told (154, twice) and the session dropped. */
  public void removeSession(String peerId)
  {
    Session session = findLiveSession(peerId, false);
    PacketSender sender = datagramSender;
    if(session != null && !session.isClosed() && sender != null)
    {
      for(int i = 0; i < 2; i++)
      {
        PacketBuffer notice = new PacketBuffer(0);
        notice.writeSmallInt(154);
        notice.writeSmallInt(0);
        notice.writeSmallInt(0);
        notice.writeString(userId, 0);
        sender.enqueue(new Packet(false, peerId, session.getHost(), session.getPort(), notice, 0, false, getCipher(peerId), false), false);
      }
    }
    drop(peerId);
  }

  /** The peer closed the channel (154): its session is dropped, so a new set-up starts afresh. */
  public void notifyClient(String peerId)
  {
    drop(peerId);
  }

  private void drop(String peerId)
  {
    ReceiveThread setup = receiver;
    if(setup != null && setup.peerId.equals(peerId)) setup.cancelled = true;

    Session session;
    synchronized(sessions) {
      session = sessions.remove(peerId);
    }
    if(session != null)
    {
      session.markClosed();
      synchronized(session.inFlight) {
        session.inFlight.clear();
      }
    }
  }

  /** Keeps a reliable packet that is being sent in flight with its session until acknowledged. */
  public void dispatchPacket(Packet packet)
  {
    if(!packet.isReliable()) return;

    Session session = findLiveSession(packet.key, false);
    if(session == null || session.isClosed()) return;
    synchronized(session.inFlight) {
      if(!session.inFlight.contains(packet)) session.inFlight.add(packet);
    }
  }

  /**
   * Called by the sender every 3 s when it is idle. Reliable packets unacknowledged for 1 s are
   * sent again; after 5 attempts the peer counts as gone and the session is closed. Each
   * confirmed session also gets a keep-alive [132][0][own id] while no reliable packet waits.
   */
  public void expireRequests()
  {
    PacketSender sender = datagramSender;
    if(sender == null) return;

    for(Session session : openSessions())
    {
      ArrayList<Packet> due = new ArrayList<Packet>();
      synchronized(session.inFlight) {
        Iterator<Packet> packets = session.inFlight.iterator();
        while(packets.hasNext())
        {
          Packet packet = packets.next();
          if(packet.getDelay() < RESEND_AFTER) continue;
          packets.remove();
          if(packet.attempts >= MAX_ATTEMPTS) session.markClosed();
          else due.add(packet);
        }
        if(session.isClosed())
        {
          session.inFlight.clear();
          continue;
        }
      }

      for(Packet packet : due)
      {
        packet.resetStartTime();
        sender.enqueue(packet, false);
      }

      if(session.confirmed && activeCount() == 0)
      {
        PacketBuffer ping = new PacketBuffer(0);
        ping.writeSmallInt(132);
        ping.writeSmallInt(0);
        ping.writeString(userId, 0);
        sender.enqueue(new Packet(false, session.getKey(), session.getHost(), session.getPort(), ping, 0, false, getCipher(session.getKey()), false), false);
      }
    }
  }

  private synchronized int activeCount()
  {
    return queued;
  }

  private ArrayList<Session> openSessions()
  {
    ArrayList<Session> open = new ArrayList<Session>();
    synchronized(sessions) {
      for(Session session : sessions.values())
      {
        if(!session.isClosed()) open.add(session);
      }
    }
    return open;
  }

  /**
   * The session with the peer key. With live false, in whatever state it is; with live true,
   * only once confirmed, not closed and heard from within the last 60 s (else null).
   */
  public Session findLiveSession(String key, boolean live)
  {
    synchronized(sessions) {
      Session session = sessions.get(key);
      if(session == null || !live) return session;
      if(!session.confirmed || session.isClosed()) return null;
      if(System.currentTimeMillis() - session.lastReceived > LIVE_FOR) return null;
      return session;
    }
  }

  /**
   * The open session with the peer key, for a datagram from host:port. The peer is known by its
   * id (and by our key decrypting its datagram), not by its address, which may differ between
   * paths or change behind a NAT; the caller compares the port where that matters.
   */
  public Session findSessionByKey(String host, int port, String key)
  {
    synchronized(sessions) {
      Session session = sessions.get(key);
      return session == null || session.isClosed() ? null : session;
    }
  }

  /** The open session whose path is host:port (acknowledgement datagrams carry no id). */
  public Session findSessionByPort(String host, int port)
  {
    for(Session session : openSessions())
    {
      if(session.getPort() == port && session.getHost().equals(host)) return session;
    }
    return null;
  }

  /** A cipher (AES/ECB/NoPadding, encrypting) with the key the peer sent us (66), or null without one. */
  public Cipher getCipher(String key)
  {
    byte[] secret = getKey(key);
    if(secret == null) return null;
    try
    {
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"));
      return cipher;
    }catch(Exception e) {
      return null;
    }
  }

  private byte[] getKey(String peerId)
  {
    synchronized(keys) {
      return keys.get(peerId);
    }
  }

  public void storeKey(String peerId, byte[] key)
  {
    synchronized(keys) {
      keys.put(peerId, key);
    }
  }

  public String getUserId()
  {
    return userId;
  }

  /** The remote side reported the session lost: the UI is told (357 lost, 358 could not connect). */
  public void handleDisconnect(boolean lost)
  {
    uiHandler.sendEmptyMessage(lost ? 357 : 358);
  }

  /** The next packet number of the direct channel's session, for a packet the sender numbers. */
  public int nextPacketId()
  {
    ReceiveThread channel = link;
    Session session = channel == null ? null : findLiveSession(channel.peerId, false);
    return session == null ? 0 : session.nextId();
  }

  /**
   * The server accepted the login to remoteId (158): the user chose that peer, so a block from
   * an earlier 161 is lifted. The other fields are the ServerConnection's own.
   */
  public void onLogin(String remoteId, int code, String userName, String text)
  {
    synchronized(blocked) {
      blocked.remove(remoteId);
    }
  }

  /** Reliable packets sent and not yet acknowledged, over all sessions. */
  public int pendingCount()
  {
    int count = 0;
    for(Session session : openSessions())
    {
      synchronized(session.inFlight) {
        count += session.inFlight.size();
      }
    }
    return count;
  }

  /** Stops the set-up, the threads and the reader's poller, closes every session and the socket. */
  public void shutdown()
  {
    ReceiveThread setup = receiver;
    if(setup != null) setup.cancelled = true;
    if(packetReceiver != null) packetReceiver.halt();
    PacketSender sender = datagramSender;
    if(sender != null) sender.halt();

    ReceiveThread channel = link;
    if(channel != null && channel.session != null) channel.session.pollTimer.setRunning(false);

    synchronized(sessions) {
      for(Session session : sessions.values()) session.markClosed();
      sessions.clear();
    }
    if(sockets != null)
    {
      for(DatagramSocket socket : sockets) socket.close();
    }
  }
}
