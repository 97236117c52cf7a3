package ralmedor.app;

import android.os.Handler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PacketWriter extends MessageQueueThread
{
	Handler handler;
	Cipher cipher;
	Socket socket;
	Boolean stopped = false;
	DataOutputStream output;
	Util codec = new Util();
	byte[] key;
	byte type;
	HeartbeatTask heartbeat;
	PacketBuffer batch;
	Timer flushTimer;
	
	public PacketWriter(Handler handler, DataOutputStream output, byte type, byte[] key)
	{
		this.key = key;
		this.handler = handler;
		this.output = output;
		this.type = type;
	}
	public PacketWriter(Handler handler, Socket socket, byte type, byte[] key)
	{
		this.key = key;
		this.handler = handler;
		this.socket = socket;
		this.type = type;
		try
		{
			output = new DataOutputStream(this.socket.getOutputStream());
		}
		catch (IOException e)
		{
		}
	}
	public void reportError()
	{
		handler.sendEmptyMessage(357);
	}
	public Object takeNext()
	{
		synchronized(queue)
		{
			return queue.remove();
		}
	}
	public boolean isQueueEmpty()
	{
		synchronized(queue)
		{
			return queue.isEmpty();
		}
	}
	public String getSuffixText()
	{
		return codec.decodeString("4:6553:91738974554188388:74761764357893731217663965711:52:7837684575817463:215382133") + codec.decodeString("8625422277954776:25:46:3982152895359599377397262971749496");
	}
	public String getPrefixText()
	{
		return codec.decodeString("4838:8857::1713:852327316152964:5262864929248867616977161832435122529877635489:7") + codec.decodeString("684854:618:8:4:3427337729:462667:9821:6288638:29618876:51::647357668:714898:4328");
	}
	private boolean flushQueued()
	{
		int queueCount;
		synchronized(queue)
		{
			queueCount = queue.size();
		}
		if(queueCount > 1)
		{
			int maxObjectCount = 0;
			int totalBufferSize = 0;
			int totalObjectCount;
			synchronized(queue)
			{
				for(totalObjectCount=0;totalObjectCount<queueCount;++totalObjectCount)
				{
					int objectByteLength = ((Packet)queue.get(totalObjectCount)).data.length;
					if(totalBufferSize + objectByteLength > 1024) break;
					if(totalBufferSize + objectByteLength <= 1024)
					{
						totalBufferSize += objectByteLength;
						maxObjectCount = totalObjectCount;
					}
				}
			}
			if(maxObjectCount > 0)
			{
				try
				{
					PacketBuffer bulkBuffer = new PacketBuffer(0);
					for(int totalObjectWriteCount=0,patternCounter=0;patternCounter<maxObjectCount+1;++patternCounter)
					{
						Packet op;
						synchronized(queue)
						{
							op = (Packet) queue.get(0);
							queue.remove(0);
						}
						PacketBuffer encrypted = new PacketBuffer(0);
						encrypted.data = cipher.doFinal(op.data);
						PacketBuffer packetSizeBuffer = new PacketBuffer(0);
						packetSizeBuffer.writeShortValue(encrypted.data.length + 4);
						packetSizeBuffer.writeIntValue(op.data.length);
						packetSizeBuffer.append(encrypted);
						bulkBuffer.append(packetSizeBuffer);
						if(++totalObjectWriteCount >= 10)
						{
							totalObjectWriteCount = 0;
							try
							{
								sleep(1);
							}
							catch (InterruptedException e)
							{
							}
						}
					}				
					synchronized(output)
					{
						output.write(bulkBuffer.data);
						output.flush();
					}					
				}
				catch (Exception exception)
				{
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public void run()
	{
		flushTimer = new Timer();
		heartbeat = new HeartbeatTask(queue, type);
		flushTimer.schedule(heartbeat, 6000, 6000);
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			while(!stopped)
			{
				if(!isQueueEmpty())
				{
					if(flushQueued())
					{
						reportError();
						break;
					}
					else if(!isQueueEmpty())
					{
						Object o = takeNext();
						if(o instanceof Packet)
						{
							current = (Packet) o;
							byte[] encrypted = cipher.doFinal(current.data);
							batch = new PacketBuffer(0);
							batch.writeShortValue(encrypted.length + 4);
							batch.writeIntValue(current.data.length);
							batch.writeBytes(encrypted);
							synchronized(output)
							{
								output.write(batch.data);
								output.flush();
							}
							batch = null;
							current = null;
						}
					}
				}
				try
				{
					sleep(5);
				}
				catch (InterruptedException e)
				{
				}
			}
		} 
		catch (Exception exception)
		{
			reportError();
		}
	}
}
