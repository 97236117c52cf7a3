package app.net;

import java.util.Arrays;

import javax.crypto.Cipher;

import ralmedor.app.PacketBuffer;

/** One datagram for a peer: its payload, address and cipher, and its delivery state. */
public class Packet
{
  /**
   * The payload, zero-padded to whole AES blocks for the NoPadding cipher; size() stays the
   * plain length, which the sender writes before the ciphertext.
   */
  public PacketBuffer buffer;

  final String key;
  int sequence;
  int attempts;

  private boolean reliable;
  private String host;
  private int port;
  private Cipher cipher;
  private long startTime;

  /**
   * A reliable packet uses the numbered layout [command][flag][number, 2 bytes][sender id][0][...]
   * and is resent until the peer acknowledges its number; sequence is that number (0 when the
   * sender numbers it as it leaves). key is the peer's id. The two unnamed flags are part of the
   * call shape only: every caller passes false and nothing depends on them.
   */
  public Packet(boolean reliable, String key, String host, int port, PacketBuffer buffer, int sequence, boolean unused1, Cipher cipher, boolean unused2)
  {
    this.reliable = reliable;
    this.key = key;
    this.host = host;
    this.port = port;
    this.buffer = new Padded(buffer.data);
    this.sequence = sequence & 0xffff;
    this.cipher = cipher;
    attempts = 0;
    startTime = System.currentTimeMillis();
  }

  public Cipher getCipher()
  {
    return cipher;
  }

  /** Milliseconds since the packet was made or last (re)sent. */
  public long getDelay()
  {
    return System.currentTimeMillis() - startTime;
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public boolean isReliable()
  {
    return reliable;
  }

  /**
   * Marks a reliable packet as one the peer must acknowledge: its flag byte (the second) is set
   * to 1, which makes the receiver acknowledge it and deliver it in number order.
   */
  public void markAcknowledged()
  {
    if(reliable && buffer.data.length > 1) buffer.data[1] = 1;
  }

  public void markAttempt()
  {
    attempts++;
  }

  public void resetStartTime()
  {
    startTime = System.currentTimeMillis();
  }

  /** Gives the packet its number; a reliable packet also carries it in its payload. */
  public void setSequence(int number)
  {
    sequence = number & 0xffff;
    if(reliable && buffer.data.length > 3)
    {
      buffer.data[2] = (byte)(sequence >> 8);
      buffer.data[3] = (byte)sequence;
    }
  }

  private static class Padded extends PacketBuffer
  {
    private int plainSize;

    Padded(byte[] plain)
    {
      super(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
      plainSize = plain.length;
    }

    @Override
    public int size()
    {
      return plainSize;
    }
  }
}
