package app.net;

import java.util.Arrays;

import ralmedor.app.MessageQueueThread;
import ralmedor.app.PacketBuffer;

/** The direct reader's writer: sends each packet the reader queues to the peer as a reliable datagram. */
class DirectWriter extends MessageQueueThread
{
  private ConnectionManager manager;
  private String peerId;

  DirectWriter(ConnectionManager manager, String peerId)
  {
    this.manager = manager;
    this.peerId = peerId;
  }

  @Override
  public void enqueue(Object packet)
  {
    send(packet);
  }

  @Override
  public void enqueueFirst(Object packet)
  {
    send(packet);
  }

  /**
   * A relay packet [command][fields] goes out as [command][1][number][own id][0][fields]; the
   * sender numbers it as it leaves, within its window of packets in flight.
   */
  private void send(Object packet)
  {
    byte[] data = ((ralmedor.app.Packet)packet).data;
    Session session = manager.findLiveSession(peerId, true);
    PacketSender sender = manager.datagramSender;
    if(data == null || data.length == 0 || session == null || sender == null) return;

    PacketBuffer buffer = new PacketBuffer(0);
    buffer.writeByte(data[0]);
    buffer.writeSmallInt(1);
    buffer.writeShortValue(0);
    buffer.writeString(manager.getUserId(), 0);
    buffer.writeSmallInt(0);
    buffer.writeBytes(Arrays.copyOfRange(data, 1, data.length));

    sender.enqueue(new Packet(true, peerId, session.getHost(), session.getPort(), buffer, 0, false, manager.getCipher(peerId), false), true);
  }
}
