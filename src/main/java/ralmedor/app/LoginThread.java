package ralmedor.app;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LoginThread extends Thread
{
	Handler handler;
	Socket socket;
	boolean running = true, connected = true;
	Util codec = new Util();
	String ownId, remoteId, host;
	int port;
	PacketBuffer request;
	DataInputStream input;
	DataOutputStream output;
	Ralmedor owner;
	Helper socketGuard = new Helper();
	
	public LoginThread(Ralmedor owner, String ownId, String remoteId, String host, int port, Handler handler)
	{
		this.ownId = ownId;
		this.remoteId = remoteId;
		this.host = host;
		this.port = port;
		this.handler = handler;
		this.owner = owner;
	}
	
	public void disconnect()
	{
		try
		{
			owner.prevConnection.stopped = true;
			owner.prevSession.stopped = true;
			owner.prevSession.pollTimer.setRunning(false);
		}
		catch(Exception e)
		{
		}
		connected = false;
		try
		{
			socket.shutdownInput();
		}
		catch(Exception e)
		{
		}
		try
		{
			socket.shutdownOutput();
		}
		catch(Exception e)
		{
		}
		try
		{
			input.close();
		}
		catch(Exception e)
		{
		}
		try
		{
			output.close();
		}
		catch(Exception e)
		{
		}
		try
		{
			owner.prevConnection.flushTimer.cancel();
		}
		catch(Exception e)
		{
		}
		try
		{
			socket.close();
		}
		catch(Exception e)
		{
		}
		try
		{
			owner.prevConnection = null;
		}
		catch(Exception e)
		{
		}
		try
		{
			owner.prevSession = null;
		}
		catch(Exception e)
		{
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			socket = new Socket();
			InetSocketAddress socketAddress = new InetSocketAddress(host, port);
			socket.connect(socketAddress, 10000);
			socket.setTcpNoDelay(true);
			input = new DataInputStream(socket.getInputStream());
			socket.setSoTimeout(28000);
			output = new DataOutputStream(socket.getOutputStream());
		}
		catch(Exception e)
		{
			disconnect();
		}
		boolean loggedIn = false;
		while(running)
		{
			try
			{
				output.write(0xC8);
				output.write(1);
				if(input.readByte() == 0xFFFFFFC8)
				{
					int serverKeyLength = input.readUnsignedByte();
					byte[] serverKeyBytes = new byte[serverKeyLength];
					input.readFully(serverKeyBytes);
					String serverKey = new String(serverKeyBytes);
					String encodedPass = codec.encodeString(serverKey);
					request = new PacketBuffer(0);
					request.writeSmallInt(0xE6);
					request.writeString(encodedPass, 0);
					request.writeString(ownId, 0);
					request.writeString(remoteId, 0);
					output.write(request.data);
					request = null;
					int auth = input.readByte();
					if(auth == 0xFFFFFFE6)
					{
						if(input.readByte() == (byte)0xFA)
						{
							owner.prevConnection = new PacketWriter(handler, output, (byte)11, owner.session.decodedBytes);
							owner.prevSession = new ServerConnection(owner, handler, input, owner.prevConnection, (byte)0x01, socket, owner.randomBytes2);
							owner.prevSession.rowBuffer = owner.session.rowBuffer;
							owner.prevSession.tileBitmap = owner.session.tileBitmap;
							owner.prevConnection.start();
							owner.prevSession.start();
							byte[] status = new byte[1];
							status[0] = 10;
							owner.prevConnection.enqueue(new Packet(status));
							loggedIn = true;
						}
					}
				}
				if(!loggedIn)
					disconnect();
			}
			catch(Exception exception)
			{
				disconnect();
				running = false;
				continue;
			}
			break;
		}
	}
}
