package ralmedor.app;

import android.os.Handler;

import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.interfaces.RSAPublicKey;
import java.util.Locale;

import javax.crypto.Cipher;

public class ConnectThread extends Thread
{
	Handler handler;
	Socket socket;
	Helper socketGuard = new Helper();
	Ralmedor owner;
	String host;
	Util codec;
	int port, probePort;
	
	public ConnectThread(Ralmedor owner, Handler handler, String host, int probePort, int port)
	{
		this.handler = handler;
		this.host = host;
		this.probePort = probePort;
		this.port = port;
		this.owner = owner;
		codec = new Util();
	}
	
	private boolean sendRsaHandshake()
	{
		RSAPublicKey rsaPublicKey = owner.buildRsaPublicKey();
		if(rsaPublicKey == null)
		{
			handler.sendEmptyMessage(358);
			return false;
		}
		else
		{
			String key = owner.publicKey.getPublicExponent().toString();
			key = key + " "+owner.publicKey.getModulus().toString();
			key = key + "***";
			PacketBuffer bytesToEncrypt = new PacketBuffer(0);
			bytesToEncrypt.writeBytes(key.getBytes());             
			bytesToEncrypt.writeBytes(owner.randomBytes1);
			byte[] encrypted = null;
			try
			{
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
				encrypted = cipher.doFinal(bytesToEncrypt.data);
			} 
			catch (Exception exception)
			{
				encrypted=new byte[]{0x05};
			}
			BigInteger encrypted_int = new BigInteger(1,encrypted);
			PacketBuffer authHeader=new PacketBuffer(0);			
			authHeader.writeSmallInt(0x39);
			authHeader.writeString(encrypted_int.toString(),1);
			synchronized(owner.connection.output)
			{
				try
				{
					owner.connection.output.write(authHeader.data);
				} 
				catch (Exception exception)
				{
				}
				return true;
			}
		}
	}
	
	private void queueLanguageHeader()
	{
		byte[] header = new byte[3];
		header[0] = 'E';
		String language = Locale.getDefault().getDisplayLanguage();
		if(language.equals("Türkçe") || language.equals("tr"))
			header[1] = 1;
		else
			header[1] = 0;
		header[2] = 0;
		Packet headerPacket = new Packet(header);
		owner.connection.queue.add(headerPacket);
	}
	
	private void queueClientInfo()
	{
		String encodedHost = codec.encodeString(owner.getEncodedHostName());
		int stallCounter=0;
		while(owner.statusText.equals("") && stallCounter<1000)
		{
			try
			{
				sleep(5);
			}
			catch(InterruptedException e)
			{
			}
			stallCounter++;
		}
		// Abort the handshake when no status text has been set
		if(owner.statusText.equals(""))
		{
			disconnect();
			throw new ArithmeticException("/ by zero");
		}
		String encodedStatus = codec.encodeString(owner.statusText);
		byte[] clientInfo = new byte[3+encodedHost.length()+encodedStatus.length()];
		clientInfo[0] = (byte)codec.parseNumber("120");
		clientInfo[1] = (byte)encodedHost.length();
		codec.writeLatin(clientInfo,encodedHost,2);
		clientInfo[2+encodedHost.length()] = (byte)encodedStatus.length();
		codec.writeLatin(clientInfo,encodedStatus,3+encodedHost.length());
		Packet clientInfoPacket = new Packet(clientInfo);
		owner.connection.queue.add(clientInfoPacket);
	}
	
	void connect()
	{
		socket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		try
		{
			socket.connect(socketAddress, 10000);
			socket.setTcpNoDelay(true);
			if(socket.isConnected())
			{
				socket.setSoTimeout(28000);
				owner.connection = new PacketWriter(handler, socket, (byte)0x06, owner.randomBytes1);
				owner.session = new ServerConnection(owner, handler, socket, owner.connection, (byte)0x00, owner.randomBytes1);
				owner.connection.start();
				owner.session.start();
				if(sendRsaHandshake())
				{
					queueLanguageHeader();
					queueClientInfo();
				}
			}
			else
				handler.sendEmptyMessage(358);
		} 
		catch (Exception exception)
		{
			handler.sendEmptyMessage(358);
		}
	}
	
	public String getSessionFirstText()
	{
		return owner.session.refreshItems()+owner.connection.getSuffixText();
	}
	
	public String getWriterFirstText()
	{
		return owner.connection.getPrefixText()+owner.session.getSecondaryAddress();
	}
	
	/** The server key's modulus: the ralmedor.serverKey setting ("exponent modulus") when set. */
	public String getModulus()
	{
		String setting = System.getProperty("ralmedor.serverKey");
		return setting != null ? setting.split(" ")[1] : getWriterFirstText();
	}
	
	public String getExponent()
	{
		String setting = System.getProperty("ralmedor.serverKey");
		return setting != null ? setting.split(" ")[0] : getSessionFirstText();
	}
	
	public void disconnect()
	{
		if(owner.session != null)
			owner.session.stopped = true;
		if(owner.connection != null)
			owner.connection.stopped = true;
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
			if(owner.session != null)
				owner.session.input.close();
		}
		catch(Exception e)
		{
		}
		try
		{
			if(owner.connection != null)
				owner.connection.output.close();
		}
		catch(Exception e)
		{
		}
		try
		{
			if(owner.connection != null)
				owner.connection.flushTimer.cancel();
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
		handler.sendEmptyMessage(13);
		owner.session = null;
		owner.connection = null;
	}
	
	@Override
	public void run()
	{
		try
		{
			socket = new Socket();
			InetSocketAddress socketAddress = new InetSocketAddress(host, probePort);
			socket.connect(socketAddress, 10000);
			socket.setTcpNoDelay(true);
			DataInputStream input = new DataInputStream(socket.getInputStream());
			try
			{
				socket.setSoTimeout(1300);
				input.readChar();
			}
			catch(SocketTimeoutException e)
			{
				socket.setSoTimeout(28000);
				owner.connection = new PacketWriter(handler, socket, (byte)0x06, owner.randomBytes1);
				owner.session = new ServerConnection(owner, handler, socket, owner.connection, (byte)0x00, owner.randomBytes1);
				owner.connection.start();
				owner.session.start();
				if(sendRsaHandshake())
				{
					queueLanguageHeader();
					queueClientInfo();
				}
			}
			catch(Exception e)
			{
				connect();
			}
			
		}
		catch (ArithmeticException exception)
		{
			handler.sendEmptyMessage(358);
		}
		catch (Exception exception)
		{
			connect();
		}
	}
}
