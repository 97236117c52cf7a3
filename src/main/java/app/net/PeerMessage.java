package app.net;

import ralmedor.app.PacketBuffer;

/** A numbered packet from a peer, on its way to the direct reader in packet order. */
public class PeerMessage
{
  final int command;
  final String remoteId;
  final String host;
  final int port;
  final int number;

  /** The packet, positioned after the header fields already read. */
  final PacketBuffer data;

  public PeerMessage(int command, String remoteId, String host, int port, int packetNumber, PacketBuffer data)
  {
    this.command = command;
    this.remoteId = remoteId;
    this.host = host;
    this.port = port;
    this.number = packetNumber & 0xffff;
    this.data = data;
  }
}
