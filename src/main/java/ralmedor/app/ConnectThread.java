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
	Ralmedor parentHandler;
	String host;
	Util codec;
	int port, probePort;
	
	public ConnectThread(Ralmedor parentHandler, Handler handler, String host, int probePort, int port)
	{
		this.handler = handler;
		this.host = host;
		this.probePort = probePort;
		this.port = port;
		this.parentHandler = parentHandler;
		codec = new Util();
	}
	
	private boolean sendRsaHandshake()
	{
		RSAPublicKey rsaPublicKey = parentHandler.buildRsaPublicKey();
		if(rsaPublicKey == null)
		{
			handler.sendEmptyMessage(358);
			return false;
		}
		else
		{
			String key = parentHandler.publicKey.getPublicExponent().toString();
			key = key + " "+parentHandler.publicKey.getModulus().toString();
			key = key + "***";
			PacketBuffer bytesToEncrypt = new PacketBuffer(0);
			bytesToEncrypt.writeBytes(key.getBytes());             
			bytesToEncrypt.writeBytes(parentHandler.randomBytes1);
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
			synchronized(parentHandler.connection.output)
			{
				try
				{
					parentHandler.connection.output.write(authHeader.data);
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
		parentHandler.connection.queue.add(headerPacket);
	}
	
	private void queueClientInfo()
	{
		String encodedHost = codec.encodeString(parentHandler.getEncodedHostName());
		int stallCounter=0;
		while(parentHandler.statusText.equals("") && stallCounter<1000)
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
		if(parentHandler.statusText.equals(""))
		{
			disconnect();
			throw new ArithmeticException("/ by zero");
		}
		String encodedStatus = codec.encodeString(parentHandler.statusText);
		byte[] clientInfo = new byte[3+encodedHost.length()+encodedStatus.length()];
		clientInfo[0] = (byte)codec.parseNumber("120");
		clientInfo[1] = (byte)encodedHost.length();
		codec.writeLatin(clientInfo,encodedHost,2);
		clientInfo[2+encodedHost.length()] = (byte)encodedStatus.length();
		codec.writeLatin(clientInfo,encodedStatus,3+encodedHost.length());
		Packet clientInfoPacket = new Packet(clientInfo);
		parentHandler.connection.queue.add(clientInfoPacket);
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
				parentHandler.connection = new PacketWriter(handler, socket, (byte)0x06, parentHandler.randomBytes1);
				parentHandler.session = new ServerConnection(parentHandler, handler, socket, parentHandler.connection, (byte)0x00, parentHandler.randomBytes1);
				parentHandler.connection.start();
				parentHandler.session.start();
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
		return parentHandler.session.refreshItems()+parentHandler.connection.getSuffixText();
	}
	
	public String getWriterFirstText()
	{
		return parentHandler.connection.getPrefixText()+parentHandler.session.getSecondaryAddress();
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
		if(parentHandler.session != null)
			parentHandler.session.stopped = true;
		if(parentHandler.connection != null)
			parentHandler.connection.stopped = true;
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
			if(parentHandler.session != null)
				parentHandler.session.input.close();
		}
		catch(Exception e)
		{
		}
		try
		{
			if(parentHandler.connection != null)
				parentHandler.connection.output.close();
		}
		catch(Exception e)
		{
		}
		try
		{
			if(parentHandler.connection != null)
				parentHandler.connection.flushTimer.cancel();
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
		parentHandler.session = null;
		parentHandler.connection = null;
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
				parentHandler.connection = new PacketWriter(handler, socket, (byte)0x06, parentHandler.randomBytes1);
				parentHandler.session = new ServerConnection(parentHandler, handler, socket, parentHandler.connection, (byte)0x00, parentHandler.randomBytes1);
				parentHandler.connection.start();
				parentHandler.session.start();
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
