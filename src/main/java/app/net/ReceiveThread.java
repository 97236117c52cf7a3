package app.net;

import java.util.ArrayList;

import ralmedor.app.PacketBuffer;
import ralmedor.app.ServerConnection;

/** Sets up the direct channel with the peer the server announced (128) and makes its reader (mode 2). */
public class ReceiveThread extends Thread
{
  private static final int ROUNDS = 20;
  private static final long ROUND_MS = 250;

  /** The reader of the direct channel: the peer's packets are handed to it in mode 2. */
  public ServerConnection session;

  final String peerId;
  volatile boolean cancelled;

  private ConnectionManager manager;
  private byte kind;
  private ArrayList<String> hosts = new ArrayList<String>();
  private ArrayList<Integer> ports = new ArrayList<Integer>();
  private CommandCodes codes = new CommandCodes();

  /**
   * From command 128: kind (the sub-channel type, carried in each request), the peer's id, the
   * peer's address as the server sees it and as the peer reports it (host, localHost) and its UDP
   * port plus a second one to try (port, altPort). The other fields (channel type and flags, the
   * server's int lists, whether it answers our own request, our port text and address) shaped
   * the call in ServerConnection; the handshake itself needs none of them.
   */
  public ReceiveThread(ConnectionManager manager, byte kind, String peerId, byte channelType, byte channelFlag2,
      byte channelFlags, String host, String localHost, int[] flags, int[] payloadInts, int port, int altPort,
      boolean accepted, String portText, String hostAddress)
  {
    this.manager = manager;
    this.kind = kind;
    this.peerId = peerId;
    cancelled = false;

    for(String candidate : new String[] {host, localHost})
    {
      if(candidate != null && candidate.length() > 0 && !hosts.contains(candidate)) hosts.add(candidate);
    }
    for(int candidate : new int[] {port, altPort})
    {
      if(candidate > 0 && candidate < 0x10000 && !ports.contains(candidate)) ports.add(candidate);
    }
  }

  /**
   * Makes the reader, then sends the request 135 (relationship 3) to every address and port of
   * the peer every 250 ms until the peer's answer or its own request confirms the session;
   * after 5 s without one, the set-up is given up and the session dropped.
   */
  @Override
  public void run()
  {
    session = new ServerConnection(manager.app, true, manager.uiHandler, new DirectWriter(manager, peerId));
    session.remoteId = peerId; //the peer's 122 packets carry no id: the session and its 60 name the peer
    manager.link = this;
    if(hosts.isEmpty() || ports.isEmpty()) return;

    manager.expectSession(peerId, hosts.get(0), ports.get(0));
    for(int round = 0; round < ROUNDS && !cancelled; round++)
    {
      if(manager.findLiveSession(peerId, true) != null) return;
      sendRequests();
      try {
        sleep(ROUND_MS);
      } catch(InterruptedException e) {
      }
    }

    if(!cancelled && manager.findLiveSession(peerId, true) == null) manager.closeSession(peerId);
  }

  /** One request per candidate path: [135][0][own id][peer id][kind][3][candidate index]. */
  private void sendRequests()
  {
    int candidate = 0;

    for(String host : hosts)
    {
      for(int port : ports)
      {
        PacketBuffer request = new PacketBuffer(0);
        request.writeSmallInt(codes.getCode("135"));
        request.writeSmallInt(0);
        request.writeString(manager.getUserId(), 0);
        request.writeString(peerId, 0);
        request.writeSmallInt(kind);
        request.writeSmallInt(3);
        request.writeSmallInt(candidate++);

        PacketSender sender = manager.datagramSender;
        if(sender == null) return;
        sender.enqueue(new Packet(false, peerId, host, port, request, 0, false, manager.getCipher(peerId), false), false);
      }
    }
  }
}
