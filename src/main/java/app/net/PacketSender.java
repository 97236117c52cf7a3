/*
 * Runs the thread that drains three packet queues and writes each packet to the manager's first
 * socket. enqueue sorts packets: unreliable ones go to pendingQueue, while reliable ones go to the
 * main queue when fast is set or their delay is 300 or more, and to deferredQueue otherwise. Each
 * pass of run sends the unreliable packets, then the deferred ones, then main-queue packets up to
 * a slot limit taken from the manager's pending count, and each main-queue packet gets a new
 * sequence number. Every outgoing datagram is a four-byte plaintext length followed by the
 * packet's own cipher output, and sendLock keeps socket writes apart from PacketReceiver's.
 */
package app.net;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.LinkedList;

import javax.crypto.Cipher;

import ralmedor.app.PacketBuffer;

public class PacketSender extends Thread
{
  private ConnectionManager owner;

  //Inter-thread communication:
  private LinkedList mainQueue;
  /**
   * Each queue is guarded by its own lock object; sendLock is public so PacketReceiver can keep
   * its direct sends apart from these.
   */
  private LinkedList pendingQueue;
  private LinkedList deferredQueue;
  private Object mainLock;
  private Object pendingLock;
  private Object deferredLock;
  public Object sendLock;

  private volatile boolean stopped;

  /**
   * Cria uma nova instância de PacketSender
   */
  public PacketSender(ConnectionManager conexao)
  {
    owner = conexao;
    stopped = false;

    pendingQueue = new LinkedList();
    deferredQueue = new LinkedList();
    mainQueue = new LinkedList();

    //Creates inter-thread locks:
    mainLock = new Object();
    pendingLock = new Object();
    deferredLock = new Object();

    sendLock = new Object();

  }


  private void sendPacket(Packet pacote)
  {
  	InetAddress address;
  	PacketBuffer finalPack;
  	boolean error;
  	DatagramPacket newPack;
		Cipher sessionCipher;

		// The packet's bookkeeping is updated first, so it changes even when encryption or the
		// send below fails.
		pacote.resetStartTime();
		pacote.markAttempt();
		pacote.markAcknowledged();

		//Prepares packet for sending:
		String host = pacote.getHost();
		int port = pacote.getPort();
		error = false;
		sessionCipher = pacote.getCipher();
		PacketBuffer encrypted = new PacketBuffer(0);
		finalPack = new PacketBuffer(0);
		try
		{
			// The length written is the plaintext buffer's size, taken before encryption.
			finalPack.writeIntValue(pacote.buffer.size());

			// Any cipher exception sets error, and the packet is then not sent.
			encrypted.data = sessionCipher.doFinal(pacote.buffer.data);

			finalPack.append(encrypted);
		}
		catch(Exception e) {error=true;}

		if(!error)
		{
			try
			{
				address = InetAddress.getByName(host);
				newPack = new DatagramPacket(finalPack.data, finalPack.size(), address, port);

				synchronized(this.sendLock) {
				  try {owner.sockets[0].send(newPack);} catch(Exception e) {}
				}

			}catch(Exception e) {}
		}
  }

  public void halt()
  {
    stopped = true;
  }


  public void enqueue(Packet pacote, boolean fast)
  {
    if(pacote.isReliable())
    {
      //fast == false defers a reliable packet if its delay is less than 300 ms,
      //fast == true queues it on the main queue regardless of delay
      if(fast)
      {
        synchronized(mainLock) {
          mainQueue.add(pacote);
        }
      }
      else if(pacote.getDelay() < 300)
      {
        synchronized(this.deferredLock) {
          deferredQueue.add(pacote);
        }
      }
      else
      {
        synchronized(mainLock) {
          mainQueue.add(pacote);
        }
      }
      // Each reliable enqueue raises the manager's active count once; run lowers it once when it
      // takes the packet off the deferred or main queue.
      owner.adjustActive(true);
    }
    else
    {
      synchronized(pendingLock) {
        pendingQueue.add(pacote);
      }
    }
  }


  /**
   * Service Loop
   */
  @Override
  public void run()
  {
    int limit;
    Packet pacote;
    long lastTime;
    boolean semImediato;
    boolean deferred;
    int slots;
    long now;

    //Loop:
    lastTime = System.currentTimeMillis();
    while(!this.stopped)
    {
      //Take appropriate action depending on state:
      semImediato = true;
      try {
        synchronized(pendingLock) {
          limit = pendingQueue.size();
        }
        if(limit > 0)
        {
          deferred = false;
          // limit starts at 1 so the loop runs once; the first successful take resets limit to the
          // queue size seen then, so a pass sends at most that many packets, and packets added
          // meanwhile wait for the next pass.
          limit = 1;
          for(int i = 0; i < limit; i++)
          {
            synchronized(pendingLock) {
              if(pendingQueue.size() != 0)
              {
                if(deferred == false)
                {
                  limit = pendingQueue.size();
                  deferred = true;
                  i = 0;
                }
                pacote = (Packet)pendingQueue.get(0);
                pendingQueue.remove(0);
              }
              else pacote = null;
            }
            if(pacote != null)
            {
              semImediato = false;
              sendPacket(pacote);
            }
            else break;
          }
        }

        //Sends the deferred reliable packets queued so far:
        synchronized(deferredLock) {
          limit = deferredQueue.size();
        }
        if(limit > 0)
        {
          // Same draining scheme as the unreliable queue, except each packet is also passed to the
          // manager before it is sent.
          deferred = false;
          limit = 1;
          for(int i = 0; i < limit; i++)
          {
            synchronized(deferredLock) {
              if(deferredQueue.size() != 0)
              {
                if(deferred == false)
                {
                  limit = deferredQueue.size();
                  deferred = true;
                  i = 0;
                }
                pacote = (Packet)deferredQueue.get(0);
                deferredQueue.remove(0);
              }
              else pacote = null;
            }
            if(pacote != null)
            {
              owner.adjustActive(false);
              owner.dispatchPacket(pacote);
              semImediato = false;
              sendPacket(pacote);
            }
            else break;
          }
        }


        //Send for reliable packets, limited by the free slots:
        slots = 15;
        slots -= owner.pendingCount();
        if(slots > 0)
        {
          if(slots < 15) slots++;
          synchronized(mainLock) {
            limit = mainQueue.size();
          }
          if(limit > 0)
          {
            for(int i = 0; i < limit; i++)
            {
              if(i >= slots) break;
              synchronized(mainLock) {
                if(mainQueue.size() > 0)
                {
                  pacote = (Packet)mainQueue.get(0);
                  // The sequence number is taken inside mainLock when the packet is removed, so
                  // numbers follow send order rather than enqueue order.
                  int packNumber = owner.nextPacketId();

                  mainQueue.remove(0);
                  pacote.setSequence(packNumber);
                }
                else pacote = null;
              }
              if(pacote != null)
              {
                owner.adjustActive(false);
                owner.dispatchPacket(pacote);
                semImediato = false;
                sendPacket(pacote);
              }
              else break;
            }
          }
        }
      }catch(Exception e) {}

      //Check for expired packets every 3 secs:
      if(semImediato)
      {
        //sleeps for 15 ms:
        try
        {
          now = System.currentTimeMillis();
          if((now - lastTime) > 3000)
          {
            owner.expireRequests();
            lastTime = System.currentTimeMillis();
          }

          try {
            sleep(15);
          } catch(InterruptedException e) {
          }
        } catch (Exception e)
        {
        }
      }
    }

    // Clears the manager's reference to this sender once the loop ends.
    owner.datagramSender = null;
  }
}
