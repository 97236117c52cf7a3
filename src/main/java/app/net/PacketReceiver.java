/*
 * Runs a UDP receive loop on the connection manager's first socket and sends each datagram down
 * one of three paths. Short datagrams that begin with the five header bytes carry only
 * acknowledgement numbers, which are applied to the session matched by host and port. Other
 * datagrams drop a four-byte prefix, are decrypted with AES in ECB mode under the manager's
 * initial key, and are split on their flags byte. A flags byte of zero goes to handleCommand,
 * which answers control commands through the manager's datagram sender. Any other flags value is
 * acknowledged at once, put in order per session and handed to the SendThread that run starts;
 * halt only takes effect once the blocking receive returns or throws.
 */
package app.net;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.InetAddress;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import ralmedor.app.PacketBuffer;

public class PacketReceiver extends Thread
{
  private ConnectionManager client;
  private String localId;
  Handler handler;

  /**
   * Five bytes that open every plain acknowledgement datagram; sendResponse writes them and
   * isAckPacket compares against them.
   */
  final int[] header = {0xf0, 0xef, 0xfc, 0xfd, 0x01};

  CommandCodes codes = new CommandCodes();

  /**
   * Set by halt or by a failed cipher setup; volatile so the loop in run sees a change made from
   * another thread.
   */
  private volatile boolean stopped;
  /**
   * Copy of the last received datagram, trimmed to its real length; isAckPacket reads it, so run
   * must set it before calling that method.
   */
  private byte[] packetBytes;
  private byte[] plainBytes;

  /**
   * Created and started at the top of run, so it is null until run has begun.
   */
  public SendThread dispatcher = null;

  public PacketReceiver(ConnectionManager atendedor, String usuario, Handler handler)
  {
    client = atendedor;
    localId = usuario;
    this.handler = handler;
    stopped = false;
  }

  public void halt()
  {
    stopped = true;
  }

  /**
   * Processa comandos que não validam sessão
   * @param order
   * @param packOrder
   * @param host
   * @param port
   */
  public void handleCommand(int order, PacketBuffer packOrder, String host, int port)
  {
    PacketBuffer reply;
    int index = 0;
    Packet answer;

    // The branches compare order against codes looked up by string, plus two literal values; an
    // order matching none of them is ignored, and each branch reads its fields from packOrder in
    // wire order.
    if(order == codes.getCode("161"))
    {
      int blockType = packOrder.readUnsignedByte();

      String hostId = packOrder.readString(0);
      String fromId = packOrder.readString(0);

      // Acts only when the sender field names the local user; the host id is blocked at most once,
      // and a blockType of 1 also sends the block packet back.
      if(fromId.equals(client.getUserId()) == true)
      {
        if(client.isBlocked(hostId) == false) client.block(hostId);
        if(blockType == 1)
        {
          // index takes the values 1 and 2, so two identical copies are queued and losing one
          // datagram does not lose the reply. Each copy is written with blockType 0, which this
          // branch handles without replying.
          for(index = 1; index < 3; index++)
          {
            reply = new PacketBuffer(0);
            reply.writeSmallInt(codes.getCode("161"));
            reply.writeSmallInt(0);
            reply.writeSmallInt(0);
            reply.writeString(fromId, 0);
            reply.writeString(hostId, 0);

            answer = new Packet(
                false,
                hostId,
                host,
                port,
                reply,
                0,
                false,
                client.getCipher(hostId),
                false
            );

            client.datagramSender.enqueue(answer, false);
          }
        }
      }
    }

    //comando desconecta
    else if(order == codes.getCode("154"))
    {
      int disconnectType = packOrder.readUnsignedByte();

      String hostId = packOrder.readString(0);

      // Nothing happens when no live session matches hostId.
      Session session = client.findLiveSession(hostId, false);
      if(session != null)
      {
        session.markReceived();

        // An already closed session is left alone, so a repeated disconnect does not notify the
        // client twice.
        if(session.isClosed() == false)
        {
          if(disconnectType == 1)
          {
            // The echoed packets carry disconnect type 0, which this branch treats as
            // close-without-reply, so the exchange ends after one round.
            for(index = 1; index < 3; index++)
            {
              reply = new PacketBuffer(0);
              reply.writeSmallInt(codes.getCode("154"));
              reply.writeSmallInt(0);
              reply.writeSmallInt(0);
              reply.writeString(client.getUserId(), 0);

              answer = new Packet(
                  false,
                  hostId,
                  host,
                  port,
                  reply,
                  0,
                  false,
                  client.getCipher(hostId),
                  false
              );

              client.datagramSender.enqueue(answer, false);
            }
          }

          // The session is closed after the replies are queued and before notifyClient, so the
          // client is notified with the session already closed.
          session.markClosed();
          client.notifyClient(hostId);
        }
      }
    }

    //comando orientação
    else if(order == 140 || order == 112)
    {
      //Nothing to do.
    }

    //comando dados_seguros
    else if(order == codes.getCode("137"))
    {
      int packNumber = 0;
      String hostId = null;

      //First information fields:
      packNumber = packOrder.readShortValue();

      //Second information fields:
      hostId = packOrder.readString(0);

      // Matched on host, port and id together, unlike the disconnect branch, which finds the
      // session by id alone.
      Session session = client.findSessionByKey(host, port, hostId);
      if(session != null)
      {
        session.markReceived();

        reply = new PacketBuffer(0);
        reply.writeSmallInt(codes.getCode("138"));
        reply.writeSmallInt(0);
        reply.writeShortValue(packNumber);
        // The reply echoes packNumber with a 1 or 0 that tells whether this session has already
        // seen that number.
        reply.writeSmallInt(session.isSeen(packNumber) ? 1 : 0);
        reply.writeString(client.getUserId(), 0);

        answer = new Packet(
            false,
            hostId,
            host,
            port,
            reply,
            0,
            false,
            client.getCipher(hostId),
            false
        );

        client.datagramSender.enqueue(answer, false);
      }
    }

    //comando dados_seguros_ACK
    else if(order == codes.getCode("138"))
    {
      int packNumber = 0;
      int registration = 0;

      //First information fields:
      packNumber = packOrder.readShortValue();
      registration = packOrder.readUnsignedByte();

      //Second information fields:
      String hostId = packOrder.readString(0);

      Session session = client.findSessionByKey(host, port, hostId);
      if(session != null)
      {
        session.markReceived();

        // Only a registration byte of 1 acknowledges packNumber; any other value just refreshes
        // the session's receive mark.
        if(registration == 1) session.acknowledge(packNumber);
      }
    }

    //comando hasthcash_dados_seguros_ACK
    else if(order == codes.getCode("133"))
    {
      //First information fields:
      int packNumber = packOrder.readShortValue();
      // The id comes before the trailing byte here, which is read and discarded; the
      // acknowledgement does not depend on it.
      String hostId = packOrder.readString(0);

      //Second information fields:
      packOrder.readUnsignedByte();

      Session session = client.findSessionByKey(host, port, hostId);
      if(session != null)
      {
        session.acknowledge(packNumber);
        session.markReceived();
      }
    }

    //comando hashcash
    else if(order == codes.getCode("132"))
    {
      String hostId = packOrder.readString(0);
      Session session = client.findSessionByKey(host, port, hostId);

      if(session != null)
      {
        session.markReceived();

        // A reply is sent only when the stored session port differs from the datagram's source
        // port, and it goes to the session's host but to the sender's port.
        if(session.getPort() != port)
        {
          //Session port differs from the sender's port: reply with a 252 packet
          reply = new PacketBuffer(0);
          reply.writeSmallInt(codes.getCode("252"));
          reply.writeSmallInt(0);
          reply.writeString(client.getUserId(), 0);

          answer = new Packet(
              false,
              session.getKey(),
              session.getHost(),
              port,
              reply,
              0,
              false,
              client.getCipher(session.getKey()),
              false
          );

          client.datagramSender.enqueue(answer, false);
        }
      }
    }

    //comando hasthcash_2
    else if(order == codes.getCode("252"))
    {
      String hostId = packOrder.readString(0);
      Session session = client.findSessionByKey(host, port, hostId);

      if(session != null)
      {
        session.markReceived();
      }
    }

    //comando solicitacao
    else if(order == codes.getCode("135"))
    {
      // Fields in order: sender id, target id, one skipped byte, relationship, resolvePort.
      String fromId = packOrder.readString(0);
      String toId = packOrder.readString(0);
      packOrder.readUnsignedByte();
      int relationship = packOrder.readUnsignedByte();
      int resolvePort = packOrder.readUnsignedByte();

      if(toId.equals(client.getUserId()) == true)
      {
        // relationship-1 picks the case, so relationship 3, 2 and 1 map to cases 2, 1 and 0, and
        // any other value does nothing. Each 135 echo swaps the ids and writes relationship-1, so
        // 3 arrives at the other side as 2 and 2 arrives as 1, which then gets no further 135
        // echo.
        switch(relationship-1)
        {
          case 2:
            // A one-element array handed to addSession as an out-parameter; its value is not read
            // here.
            boolean[] lastTrial = new boolean[1];

            if(client.addSession(true, host, port, fromId, resolvePort, lastTrial) == true)
            {
              //Duplicate packet security:
              for(index = 1; index < 3; index++)
              {
                reply = new PacketBuffer(0);
                reply.writeSmallInt(codes.getCode("135"));
                reply.writeSmallInt(0);
                reply.writeString(toId, 0);
                reply.writeString(fromId, 0);
                reply.writeSmallInt(1);
                reply.writeSmallInt(relationship-1);
                reply.writeSmallInt(resolvePort);

                answer = new Packet(
                    false,
                    fromId,
                    host,
                    port,
                    reply,
                    0,
                    false,
                    client.getCipher(fromId),
                    false
                );

                client.datagramSender.enqueue(answer, false);
              }
            }
            break;

          // Registers the session with false, then queues two disconnect packets of type 1
          // followed by two 135 echoes.
          case 1:
            lastTrial = new boolean[1];
            if(client.addSession(false, host, port, fromId, resolvePort, lastTrial))
            {
              for(index = 1; index < 3; index++)
              {
                reply = new PacketBuffer(0);
                reply.writeSmallInt(codes.getCode("154"));
                reply.writeSmallInt(0);
                reply.writeSmallInt(1);
                reply.writeString(client.getUserId(), 0);

                answer = new Packet(
                    false,
                    fromId,
                    host,
                    port,
                    reply,
                    0,
                    false,
                    client.getCipher(fromId),
                    false
                );

                client.datagramSender.enqueue(answer, false);
              }

              for(index = 1; index < 3; index++)
              {
                reply = new PacketBuffer(0);
                reply.writeSmallInt(codes.getCode("135"));
                reply.writeSmallInt(0);
                reply.writeString(toId, 0);
                reply.writeString(fromId, 0);
                reply.writeSmallInt(1);
                reply.writeSmallInt(relationship-1);
                reply.writeSmallInt(resolvePort);

                answer = new Packet(
                    false,
                    fromId,
                    host,
                    port,
                    reply,
                    0,
                    false,
                    client.getCipher(fromId),
                    false
                );

                client.datagramSender.enqueue(answer, false);
              }
            }
            break;

          // Registers the session with false and queues only the two type-1 disconnect packets,
          // with no 135 echo.
          case 0:
            lastTrial = new boolean[1];
            if(client.addSession(false, host, port, fromId, resolvePort, lastTrial) == true)
            {
              for(index = 1; index < 3; index++)
              {
                reply = new PacketBuffer(0);
                reply.writeSmallInt(codes.getCode("154"));
                reply.writeSmallInt(0);
                reply.writeSmallInt(1);
                reply.writeString(client.getUserId(), 0);

                answer = new Packet(
                    false,
                    fromId,
                    host,
                    port,
                    reply,
                    0,
                    false,
                    client.getCipher(fromId),
                    false
                );

                client.datagramSender.enqueue(answer, false);
              }
            }
            break;
        }
      }
    }
  }


  /**
   * Envia um pacote de resposta para um dado Packet recebido
   * @param session
   * @param number
   * @param flags
   * @param onPort
   * @param endereco
   */
  public void sendResponse(Session session, int number, int flags, int onPort, InetAddress endereco)
  {
    // Builds a plain datagram with no encryption: five header bytes, the packet number as a short
    // in bytes 5–6, the flags value in byte 7, then whatever acknowledgement list the session
    // writes.
    PacketBuffer pacoteDaWeb = new PacketBuffer(0);
    for(int i = 0; i < 5; i++) {pacoteDaWeb.writeSmallInt(this.header[i]);}

    pacoteDaWeb.writeShortValue(number);
    pacoteDaWeb.writeSmallInt(flags);

    session.writeAcks(pacoteDaWeb);

    try
    {
      DatagramPacket finalPack = new DatagramPacket(pacoteDaWeb.data, pacoteDaWeb.size(), endereco, onPort);

      // Shares sendLock with PacketSender so this send and the sender thread's sends on socket 0
      // do not interleave; send errors are dropped.
      synchronized(client.datagramSender.sendLock) {
        try {client.sockets[0].send(finalPack);} catch(Exception e) {}
      }

    }catch(Exception e) {}
  }

  /**
   * Checks whether the received packet is a plain ack packet
   * (length between 6 and 59 bytes, starting with the header).
   */
  public boolean isAckPacket()
  {
    int packLen = 0;

    packLen = packetBytes.length;
    // Example: a 13-byte datagram that starts with the header counts as an ack packet, while a
    // 60-byte one, or one whose first byte differs, takes the encrypted path.
    if(packLen > 5 && packLen < 60)
    {
      for(int i = 0; i < 5; i++)
      {
        if(packetBytes[i] != (byte)header[i])
        {
          return false;
        }
      }
      return true;
    }

    return false;
  }

  @Override
  public void run()
  {
    DatagramPacket pacoteWeb = null;
    byte data[] = null;
    PacketBuffer payload = null;
    Session session = null;
    // Reused for every two-byte number read from an ack datagram.
    byte[] shortArray = new byte[2];

    int packLen = 0;
    int packetNumber = 0;
    int packFlags = 0;
    int ackLen = 0;
    int ack = 0;
    int length = 0;

    String remoteClientId = "";

    int command = 0;

    boolean processed = false;

    //Initializes encryption token:
    Cipher janelaCriptografada = null;
    try
    {
      // A key that cannot build an AES cipher sets stopped, so the loop never runs, while the
      // dispatcher is still started and then told to stop.
      SecretKeySpec spec = new SecretKeySpec(this.client.initialKey, "AES");
      // With ECB and no padding the ciphertext length must be a multiple of 16 bytes; any other
      // length makes doFinal throw, and the outer catch drops that datagram.
      janelaCriptografada = Cipher.getInstance("AES/ECB/NoPadding");
      janelaCriptografada.init(Cipher.DECRYPT_MODE, spec);

    }catch(Exception e) {
      stopped = true;
    }

    //Launches send thread:
    dispatcher = new SendThread(client, handler);
    dispatcher.start();

    //Service loop:
    while(!stopped)
    {
      try
      {
        //Initialization:
        packetBytes = null;
        plainBytes = null;
        // A fresh 512-byte buffer on each pass, so a longer datagram is truncated to 512 bytes by
        // receive.
        data = new byte[512];
        pacoteWeb = new DatagramPacket(data, data.length);

        //Receives and processes incoming packets:
        client.sockets[0].receive(pacoteWeb);
        packetBytes = new byte[pacoteWeb.getLength()];
        System.arraycopy(pacoteWeb.getData(), 0, packetBytes, 0, pacoteWeb.getLength());
        int onPort = pacoteWeb.getPort();
        String onHost = pacoteWeb.getAddress().getHostAddress();
        InetAddress address = pacoteWeb.getAddress();

        if(isAckPacket())
        {
          //Parse packet as comprising of only ack element:
          shortArray[0] = packetBytes[5];
          shortArray[1] = packetBytes[6];
          ack = client.strings.readShort(shortArray, 0);
          packLen = packetBytes[7];
          packLen = packLen&255;

          // Ack datagrams carry no client id, so the session is matched by host and port only.
          session = client.findSessionByPort(onHost, onPort);
          if(session != null)
          {
            session.acknowledge(ack);

            // Byte 8 counts further acknowledgement numbers, stored as two-byte pairs from byte 9;
            // a count of 2, for example, reads bytes 9–10 and then 11–12.
            ackLen = packetBytes[8];
            ackLen = ackLen&255;
            if(ackLen != 0)
            {
              //Processes acknowledge elements:
              for(int i2 = 0; i2 < ackLen; i2++)
              {
                shortArray[0] = packetBytes[2*i2 + 9];
                shortArray[1] = packetBytes[2*i2 + 10];
                ack = client.strings.readShort(shortArray, 0);

                session.acknowledge(ack);
              }
            }
          }
        }
        else
        {
          //Decodes cipher packet:
          byte[] pureData = new byte[packetBytes.length-4];
          System.arraycopy(packetBytes, 4, pureData, 0, packetBytes.length - 4);

          plainBytes = janelaCriptografada.doFinal(pureData);
          payload = new PacketBuffer(plainBytes);

          command = payload.readUnsignedByte();

          //Packet parsing:
          packFlags = payload.readUnsignedByte();
          // Flags 0 marks a command handled without session sequencing; any other value carries a
          // packet number and a sender id.
          if(packFlags == 0)
          {
            this.handleCommand(command, payload, onHost, onPort);
          }
          else
          {
            packetNumber = payload.readShortValue();
            try {remoteClientId = payload.readString(0);} catch(Exception e) {}

            try
            {
              payload.readUnsignedByte();

              session = client.findSessionByKey(onHost, onPort, remoteClientId);
              if(session != null)
              {
                //Acknowledges the packet:
                sendResponse(session, packetNumber, 1, onPort, address);
                try {
                  sleep(1);
                } catch(InterruptedException e) {}

                session.markReceived();

                //Regulates incoming data stream:
                processed = false;
                // The seen checks and the pending insert run as one step under the session's
                // pending lock.
                synchronized(session.pending) {
                  // A number already seen is dropped here without being dispatched.
                  if(session.isSeen(packetNumber) == false)
                  {
                    // The packet just before this number has not arrived, so this one is marked
                    // seen and parked in the pending list.
                    if(session.isPreviousSeen(packetNumber) == false)
                    {
                      //Previous packet not seen yet, keep this one for later:
                      session.markSeen(packetNumber);
                      session.insertPending(new PeerMessage(command, remoteClientId, onHost, onPort, packetNumber, payload));

                      processed = false;
                    }
                    else
                    {
                      // Even when the direct predecessor has arrived, an earlier pending entry
                      // still holds this packet back.
                      if(session.hasPendingBefore(packetNumber) == true)
                      {
                        //Still no sequential packet to send to the main server thread:
                        session.markSeen(packetNumber);
                        session.insertPending(new PeerMessage(command, remoteClientId, onHost, onPort, packetNumber, payload));

                        processed = false;
                      }
                      else
                      {
                        //Encounters a new sequential packet:
                        session.markSeen(packetNumber);
                        processed = true;

                        //Peeks the first byte of a 122 packet without consuming it:
                        if(command == 122)
                        {
                          // For command 122 one byte is peeked: a value of 0 or 2 clears processed
                          // so the wait below is skipped, and stepping position back leaves the
                          // dispatcher the full payload.
                          length = payload.readByte();
                          if((length == 0) || (length == 2)) {processed = false;}
                          payload.position--;
                        }

                        dispatcher.enqueue(new PeerMessage(command, remoteClientId, onHost, onPort, packetNumber, payload));
                      }
                    }
                  }
                }

                // After an in-order packet the receiver polls every millisecond until the
                // dispatcher's queue is empty, so it reads no further datagram while that packet
                // is still queued.
                if(processed == true)
                {
                  //Waits for the send thread to clear its queue:
                  while(true)
                  {
                    if(dispatcher.queuedCount() > 0)
                    {
                      try {
                        sleep(1);
                      } catch(InterruptedException e) { }
                    }
                    else
                    {
                      break;
                    }
                  }
                }
              }
            }catch(Exception e) {}
          }
        }
      }
      catch(Exception e)
      {
      }

      //Short pause before the next receive:
      try {
        sleep(1);
      }
      catch (InterruptedException e)
      {
      }
    }

    // Tells the dispatcher to stop and clears the manager's reference to this receiver.
    this.dispatcher.stopRequested = true;
    this.client.receiver = null;
  }
}
