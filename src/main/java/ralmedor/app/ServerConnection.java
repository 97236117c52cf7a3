/*
 * Runs the receiving side of a remote-screen session on its own thread: run reads framed,
 * AES-encrypted packets from the input stream, decrypts each into packetReader, and handlePacket
 * dispatches on the first byte. Each handler reads its fields in order, updates fields here or on
 * the shared app object, may queue a reply through sender, and reports to the UI by posting a
 * what-code (with an optional Bundle) to handler. Screen data arrives as command 122 chunks that
 * collect in pendingReader until a final subtype, which then inflates and draws tiles into
 * app.remoteBitmap. The -3 setup subtype or a row strip starting at row 0 must come before any
 * drawing, because only those paths create the bitmaps and rowBuffer. A separate menu path builds
 * sorted contact and entry lists, and pollTimer calls back expire to report stalled transfers.
 */
package ralmedor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.net.Listener;
import app.net.Poller;
import app.net.ReceiveThread;
import p.alpemixtest8.R;

/**
 * Extends Thread so run can block on the socket, and implements Listener so pollTimer can call
 * expire. Most handlers keep their values in the fields below rather than in locals, so the fields
 * usually hold whatever the last packet left in them.
 */
public class ServerConnection extends Thread implements Listener
{
	int clipX, clipY, dataLength, chunkLength, frameCount, colorCount;
	byte frameType, holdFlag;
	byte[] rawBuffer;
	String[] itemNames, itemLabels;
	byte[] itemKinds, itemFlags;
	PacketBuffer[] itemWriters, itemBuffers;
	/**
	 * Holds ContactInfo objects only while a 214 packet is read; they are kept sorted by name and
	 * copied into the item arrays, after which the list is dropped.
	 */
	LinkedList pendingItems;
	byte lastMode;
	byte headerFlag, headerState, headerExtra;
	byte[] chunkBuffer;
	/**
	 * The packet being handled. handlePacket sets it to null when it returns, and some frame
	 * decoders replace it with a buffer over inflated data before that.
	 */
	public PacketBuffer packetReader;
	byte stateA, stateB, stateC;
	/**
	 * Reused counters. In the 114 row path pendingCount is the number of rows in the strip and
	 * rowCount is the first screen row. Elsewhere pendingCount carries the int sent with a UI
	 * message.
	 */
	int pendingCount, rowCount;
	/**
	 * loopIndex is a field shared by several methods. A method that loops on it must not call
	 * another method that also loops on it until its own loop is done. rebuildItems keeps this
	 * rule by calling buildItems only after its loop ends.
	 */
	int loopIndex, frameIndex;
	int backgroundColor, itemCount;
	/**
	 * Section writers for the user, group and other parts of the menu. buildItems fills them and
	 * concatenates them into menuWriter.
	 */
	PacketBuffer itemsWriterMain, itemsWriterSecond, itemsWriterThird;
	byte[] decodedBytes;
	int offsetX, offsetY, offsetZ;
	/**
	 * Menu texts in display order, made by splitting on '%'. Each entry lines up by index with one
	 * code byte in menuWriter.data.
	 */
	String[] itemTexts;
	PacketBuffer menuWriter;
	LinkedList<MessageInfo> menuEntries;
	PacketBuffer outWriter;
	int[] colorIndexes;
	int regionX, regionY, regionWidth, regionHeight;
	int tileWidth, tileHeight;
	Util cipherHelper;
	public String firstText, userName;
	String currentName;
	public String secondText;
	LoginThread relayThread;
	Ralmedor app;
	String[] hostNames;
	public int receivedBytes;
	int pixelOffset;
	boolean secure;
	byte[] pixelData;
	public Handler handler;
	byte[] frameData;
	byte[] tileData;
	int[] rowBuffer;
	int[] rowBufferTwo;
	int[] lineBuffer;
	public Poller pollTimer;
	MessageQueueThread sender;
	public boolean finished;
	public boolean paused;
	int lastCommand;
	byte level;
	public String remoteId;
	int timeout;
	byte colorMode, lockMode, headerMode, headerOption;
	Bitmap tileBitmap;
	Helper idleTimer;
	long lastActivityTime;
	public PacketBuffer pendingReader;
	int progressMaxMessage;
	int progressMessage;
	ColorPalette colorMapper;
	long lastPollTime;
	/**
	 * Maps an 8-bit color index to a pixel value for color mode 0. It is handed to colorMapper at
	 * construction.
	 */
	int[] paletteTable;
	/**
	 * Has one slot for every 16-bit value. fillBitmap and drawPixels index it with 16-bit colors
	 * whenever the color mode is not 0.
	 */
	public static int[] rgb565Table;
	public boolean stopped;
	DataInputStream input;
	byte mode;
	byte[] key;
	Thread worker;
	int usageLimit;
	String[] hostEntries;

	/**
	 * The table is static, so every connection shares one instance of it.
	 */
	static
	{
		rgb565Table = new int[0x10000];
	}

	/**
	 * Base constructor. It sets up helpers and default state, while the stream, mode and key are
	 * left for the other constructors to fill in. progressMaxMessage and progressMessage are the
	 * what-codes used for progress posts, and reset restores them.
	 */
	public ServerConnection(Ralmedor app, boolean secure, Handler handler, MessageQueueThread sender)
	{
		cipherHelper = new Util();
		relayThread = null;
		idleTimer = new Helper();

		// Ten host entries for the relay lookup in command 146. The second five literals repeat
		// the first five, so a random index from 0 to 9 lands on each literal twice.
		hostNames = new String[] 
					{
						cipherHelper.decodeString("npd/yjnfqmb/2sfwsft"), 
						cipherHelper.decodeString("npd/yjnfqmb/3sfwsft"),
						cipherHelper.decodeString("npd/yjnfqmb/4sfwsft"),
						cipherHelper.decodeString("npd/yjnfqmb/5sfwsft"), 
						cipherHelper.decodeString("npd/yjnfqmb/6sfwsft"),
						cipherHelper.decodeString("npd/yjnfqmb/2sfwsft"),
						cipherHelper.decodeString("npd/yjnfqmb/3sfwsft"), 
						cipherHelper.decodeString("npd/yjnfqmb/4sfwsft"),
						cipherHelper.decodeString("npd/yjnfqmb/5sfwsft"), 
						cipherHelper.decodeString("npd/yjnfqmb/6sfwsft") 
					};
		finished = false;
		// The poller gets this object as its Listener. startPolling starts it the first time it is
		// needed.
		pollTimer = new Poller(this, 400L, 20L);
		receivedBytes = 0;
		pixelOffset = 0;
		pixelData = null;
		frameData = null;
		tileData = null;
		rowBuffer = null;
		rowBufferTwo = null;
		lineBuffer = null;
		lastPollTime = 0L;
		lastActivityTime = 0L;
		paused = false;
		remoteId = "";
		colorMode = lockMode = headerMode = headerOption = 0;
		tileBitmap = null;
		pendingReader = null;
		progressMaxMessage = 350;
		progressMessage = 351;
		paletteTable = new int[0x100];
		colorMapper = new ColorPalette(paletteTable);
		level = 1;
		currentName = "";
		this.secure = secure;
		this.handler = handler;
		this.sender = sender;
		this.app = app;
	}

	/** The reader of a connection: mode 0 main, 1 relay, 2 direct; key is its AES key (the socket is its caller's). */
	public ServerConnection(Ralmedor app, Handler handler, Socket socket, PacketWriter sender, byte mode, byte[] key) throws IOException
	{
		this(app, handler, new DataInputStream(socket.getInputStream()), sender, mode, socket, key);
	}

	public ServerConnection(Ralmedor app, Handler handler, DataInputStream input, PacketWriter sender, byte mode, Socket socket, byte[] key)
	{
		// Goes through the base constructor with secure set to true. That compiles only because
		// PacketWriter can be used as a MessageQueueThread.
		this(app, true, handler, sender);
		this.input = input;
		this.mode = mode;
		this.key = key;
	}

	/**
	 * Reads the frames PacketWriter writes (a short of the encrypted length plus 4, an int of the
	 * plain length, the AES bytes) and hands each packet on by its first byte. A read failure
	 * that is not a stop reports the lost connection.
	 */
	@Override
	public void run()
	{
		try
		{
			// The cipher is created once and reused for every frame, because each doFinal call
			// resets it for the next message.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			while (!stopped)
			{
				// The length short also counts the 4-byte int that follows it, so the encrypted
				// body is 4 bytes shorter. For example, a short of 36 means a 32-byte body.
				byte[] encrypted = new byte[input.readUnsignedShort() - 4];
				// The plain length is read only to move the stream forward. The actual size comes
				// from doFinal.
				input.readInt();
				input.readFully(encrypted);
				packetReader = new PacketBuffer(cipher.doFinal(encrypted));
				// The first plain byte picks the command, and the rest of packetReader is that
				// command's body.
				handlePacket(packetReader.readUnsignedByte(), mode);
			}
		}
		catch (Exception e)
		{
			// close and other stop paths set stopped first, so a socket error caused by a
			// deliberate stop does not post 357 as a lost connection.
			if (!stopped)
				handler.sendEmptyMessage(357);
		}
	}

	/** Ends the remote session on this reader; the connection itself stays open. */
	public void close()
	{
		// Clears the progress and timing state. finished goes back to false, so the next screen
		// chunk posts 355 again until sendAuthRequest runs.
		reset();
		finished = false;
		pendingReader = null;
	}

	/**
	 * Returns true when currentName carries the '*' mark.
	 */
	public boolean isLicensed()
	{
		return isStarred();
	}

	/**
	 * Uses the same test as isLicensed.
	 */
	public boolean isPro()
	{
		return isStarred();
	}

	/** This reader's part of the text getSessionFirstText joins; it has none. */
	public String refreshItems()
	{
		return "";
	}

	/** This reader's part of the text getWriterFirstText joins; it has none. */
	public String getSecondaryAddress()
	{
		return "";
	}

	/**
	 * Turns menuEntries and the item arrays into itemTexts and menuWriter. For each '%'-separated
	 * text piece it writes exactly one code, so both can be read with the same index. Entries with
	 * count -2, -3 or -4 go straight into the user, group or other section, and each section
	 * starts with a title and code 5. Any other entry is added to every item whose kind equals its
	 * count. Items flagged -2, -3 or -4 are then added to their section together with their codes.
	 * Items with any other flag are left out.
	 */
	private void buildItems(String[] names, PacketBuffer[] writers)
	{
		String username = "";
		String group = "";
		String other = "";
		int entryCount = menuEntries.size();
		menuWriter = new PacketBuffer(0);
		MessageInfo info;
		for (loopIndex = 0; loopIndex < entryCount; loopIndex++)
		{
			info = menuEntries.get(loopIndex);
			// An entry whose text is the starred form of currentName makes currentName starred
			// too.
			if (info.text.equals("*" + currentName))
				currentName = "*" + currentName;
			if (info.count == -2)
			{
				if (username.length() == 0)
				{
					username = app.getResourceString(R.string.usernametitle);
					itemsWriterMain.writeSmallInt(5);
				}
				username += "%" + info.text;
				itemsWriterMain.writeSmallInt(info.flagB);
			}
			else
				if (info.count == -3)
				{
					if (group.length() == 0)
					{
						group = app.getResourceString(R.string.grouptitle);
						itemsWriterSecond.writeSmallInt(5);
					}
					group += "%" + info.text;
					itemsWriterSecond.writeSmallInt(info.flagB);
				}
				else
					if (info.count == -4)
					{
						if (other.length() == 0)
						{
							other = app.getResourceString(R.string.usertitle);
							itemsWriterThird.writeSmallInt(5);
						}
						other += "%" + info.text;
						itemsWriterThird.writeSmallInt(info.flagB);
					}
					else
					{
						// One entry can be added to several items if more than one item has a
						// matching kind. Each item's writer starts with code 4 for its own label,
						// so the item text and code counts stay equal.
						for (int k = 0; k < itemCount; k++)
						{
							if (info.count == itemKinds[k])
							{
								names[k] += "%" + info.text;
								
								writers[k].writeSmallInt(info.flagB);
							}
						}
					}
		}
		for (loopIndex = 0; loopIndex < itemCount; loopIndex++)
		{
			if (itemFlags[loopIndex] == -2)
			{
				if (username.length() == 0)
				{
					username = app.getResourceString(R.string.usernametitle);
					itemsWriterMain.writeSmallInt(5);
				}
				username += "%" + names[loopIndex];
				itemsWriterMain.append(writers[loopIndex]);
			}
			else
				if (itemFlags[loopIndex] == -3)
				{
					if (group.length() == 0)
					{
						group = app.getResourceString(R.string.grouptitle);
						itemsWriterSecond.writeSmallInt(5);
					}
					group += "%" + names[loopIndex];
					itemsWriterSecond.append(writers[loopIndex]);
				}
				else
					if (itemFlags[loopIndex] == -4)
					{
						if (other.length() == 0)
						{
							other = app.getResourceString(R.string.usertitle);
							itemsWriterThird.writeSmallInt(5);
						}
						other += "%" + names[loopIndex];
						itemsWriterThird.append(writers[loopIndex]);
					}
		}
		// Worked example: item "Team" with flag -3, entry A with count equal to Team's kind and
		// flagB 1, and entry B with count -2 and flagB 2. The codes come out as [5,2] for users
		// and [5,4,1] for groups, giving [5,2,5,4,1]. The texts come out as user title, B, group
		// title, Team, A.
		menuWriter.append(itemsWriterMain);
		menuWriter.append(itemsWriterSecond);
		menuWriter.append(itemsWriterThird);
		// The three sections are joined in the order user, group, other, and any section that is
		// empty is skipped, so the texts match the order of the appended writers.
		if (!username.equals(""))
		{
			if (!group.equals(""))
				username += "%" + group;
		}
		else
		{
			if (!group.equals(""))
				username = group;
		}
		if (!username.equals(""))
		{
			if (!other.equals(""))
				username += "%" + other;
		}
		else
		{
			if (!other.equals(""))
				username = other;
		}
		itemTexts = username.split("%");
		// Asks the UI to redraw the menu from itemTexts and menuWriter.
		handler.sendEmptyMessage(214);
	}

	/**
	 * Keeps the first character as it is and lowercases the rest using English rules. For example,
	 * "JOHN" becomes "John" and "mARY" becomes "mary". An empty string is returned unchanged.
	 */
	private String capitalize(String text)
	{
		if (!text.equals(""))
		{
			String first = text.substring(0, 1);
			String rest = text.substring(1).toLowerCase(new Locale("EN"));
			return first + rest;
		}
		return text;
	}

	/**
	 * Restores each item's name to its label and its writer to a buffer over its pristine
	 * itemBuffers data, which holds only code 4, then rebuilds. This reset is needed because
	 * buildItems appends to names and writers in place, so calling it twice would add every entry
	 * twice.
	 */
	private void rebuildItems()
	{
		for (loopIndex = 0; loopIndex < itemCount; loopIndex++)
		{
			itemWriters[loopIndex] = new PacketBuffer(itemBuffers[loopIndex].data);
			itemNames[loopIndex] = itemLabels[loopIndex];
		}
		itemsWriterMain = new PacketBuffer(0);
		itemsWriterSecond = new PacketBuffer(0);
		itemsWriterThird = new PacketBuffer(0);
		buildItems(itemNames, itemWriters);
	}

	/**
	 * Returns the note of the first entry whose text matches exactly. With no match it returns
	 * whatever firstText held before, and so does an empty menu.
	 */
	public String findText(String text)
	{
		int count = menuEntries.size();
		for (loopIndex = 0; loopIndex < count; loopIndex++)
			if (menuEntries.get(loopIndex).text.equals(text))
			{
				firstText = menuEntries.get(loopIndex).note;
				break;
			}
		return firstText;
	}

	/**
	 * Resets the progress codes and counters, and sets stateA, stateB and lastCommand to -1.
	 */
	public void reset()
	{
		lastPollTime = 0L;
		lastActivityTime = 0L;
		progressMaxMessage = 350;
		progressMessage = 351;
		receivedBytes = 0;
		stateA = stateB = -1;
		lastCommand = -1;
	}

	/**
	 * Queues the request built around the code parseNumber derives from "60", carrying lockMode,
	 * two zero values and remoteId. A flag of 2 posts 309 and any other flag posts 109. Setting
	 * finished stops the 122 path from posting 355 again, and polling starts if it has not
	 * already.
	 */
	public void sendAuthRequest(byte flag)
	{
		outWriter = new PacketBuffer(0);
		outWriter.writeSmallInt(cipherHelper.parseNumber("60"));
		outWriter.writeByte(lockMode);
		outWriter.writeSmallInt(0);
		outWriter.writeSmallInt(0);
		outWriter.writeString(remoteId, 0);
		sender.enqueue(new Packet(outWriter.data));
		if (flag != 2)
			handler.sendEmptyMessage(109);
		else
			handler.sendEmptyMessage(309);
		outWriter = null;
		finished = true;
		startPolling();
	}

	/**
	 * Dispatches one decrypted packet. lastCommand and lastMode are saved first, because the 122
	 * branch compares lastCommand, and expire and sendAuthRequest use lastMode. At most one branch
	 * of the chain runs, apart from the check just below.
	 */
	public void handlePacket(int command, byte mode)
	{
		lastCommand = command;
		lastMode = mode;
		// The 0/1 values combined with & mean: mode is 1 and command is 12. This check sits
		// outside the chain, so the chain below still handles the same packet afterwards.
		if (((mode == 1 ? 1 : 0) & (command == 12 ? 1 : 0)) != 0)
		{
			handler.sendEmptyMessage(550);
			startPolling();
		}
		// Replies to a name request with the encoded name, then posts 162.
		if (command == cipherHelper.parseNumber("162"))
		{
			String name = packetReader.readString(0);
			name = cipherHelper.encodeString(name);
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(cipherHelper.parseNumber("58"));
			outWriter.writeString(name, 0);
			sender.enqueue(new Packet(outWriter.data));
			handler.sendEmptyMessage(162);
			outWriter = null;
		}
		else
		if (command == cipherHelper.parseNumber("65"))
		{
			// Key exchange. secondText carries "exponent modulus" as two decimal numbers separated
			// by a space. app.randomBytes2 is encrypted with that RSA public key and sent back as
			// an unsigned decimal string, together with the advanced flag and firstText.
			byte advanced = packetReader.readByte();
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(1);
			byte[] result = null;
			String[] parts = secondText.split(" ");
			BigInteger modulus = new BigInteger(parts[1]);
			BigInteger exponent = new BigInteger(parts[0]);
			try
			{
				KeyFactory factory = KeyFactory.getInstance("RSA");
				RSAPublicKey key = (RSAPublicKey) factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				result = cipher.doFinal(app.randomBytes2);
			}
			catch (Exception ignored)
			{
			}
			// The signum of 1 reads the cipher output as a non-negative number, so the string
			// never has a minus sign.
			secondText = new BigInteger(1, result).toString();
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(cipherHelper.parseNumber("66"));
			outWriter.writeByte(advanced);
			outWriter.writeString(firstText, 0);
			outWriter.writeString(secondText, 1);
			sender.enqueue(new Packet(outWriter.data));
		}
		else
		if (command == cipherHelper.parseNumber("66"))
		{
			// The other side of the exchange: the decimal string is decrypted with app.privateKey,
			// and the result is stored in remoteClient as the key for the peer named in firstText.
			byte advanced = packetReader.readByte();
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(1);
			// Texts longer than 100 characters are cut to their first half. For example, a
			// 120-character string keeps its first 60 characters.
			if (secondText.length() > 100)
				secondText = secondText.substring(0, secondText.length() / 2);
			try
			{
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.DECRYPT_MODE, app.privateKey);
				BigInteger encrypted = new BigInteger(secondText);
				// toByteArray adds a leading zero byte when the top bit is set. A 33-byte array is
				// therefore decrypted from index 1 for 32 bytes, which drops that sign byte.
				if (encrypted.toByteArray().length == 33)
					decodedBytes = cipher.doFinal(encrypted.toByteArray(), 1, 32);
				else
					decodedBytes = cipher.doFinal(encrypted.toByteArray());
			}
			catch (Exception ignored)
			{
			}
			app.remoteClient.storeKey(firstText, decodedBytes);
			// An advanced flag of 0 goes on to log in, sending the encoded id, the encoded session
			// password, a zero and actionCode minus 1.
			if (advanced == 0)
			{
				outWriter = new PacketBuffer(0);
				outWriter.writeSmallInt(cipherHelper.parseNumber("158"));
				outWriter.writeString(cipherHelper.encodeString(firstText), 0);
				outWriter.writeString(cipherHelper.encodeString(app.sessionPassword), 0);
				outWriter.writeSmallInt(0);
				outWriter.writeSmallInt(app.actionCode - 1);
				sender.enqueue(new Packet(outWriter.data));
			}
		}
		else
		if (command == 7)
		{
			// Passes the int to the UI under key "udp" with what-code 7.
			pendingCount = packetReader.readInt();
			sendIntMessage(pendingCount, 7, "udp");
		}
		else
		if (command == cipherHelper.parseNumber("186"))
		{
			// A short length comes before the raw bytes, which are kept in rawBuffer for the UI
			// that is notified with 186.
			rawBuffer = new byte[packetReader.readShortValue()];
			packetReader.readBytes(rawBuffer);
			handler.sendEmptyMessage(186);
		}
		else
		if (command == 8)
		{
			app.portText = packetReader.readString(0);
		}
		else
		if (command == cipherHelper.parseNumber("12"))
		{
			// The reply text is the decimal flag followed by the encoded status text. For example,
			// flag 3 gives "3" followed by the encoded status.
			int activityFlag = packetReader.readShortValue();
			String msg = (new StringBuilder(String.valueOf(Integer.toString(activityFlag)))).append(cipherHelper.encodeString(app.getStatusText())).toString();
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(12);
			outWriter.writeString(msg, 0);
			Packet packet = new Packet(outWriter.data);
			outWriter = null;
			sender.enqueue(packet);
		}
		else
		if (command == 250)
		{
			usageLimit = packetReader.readInt();
		}
		else
		if (command == 255)
		{
			firstText = packetReader.readString(1);
			sendTextMessage(firstText, 255, "");
		}
		else
		if (command == cipherHelper.parseNumber("100"))
		{
			// The four decoded strings are joined with single spaces and posted. Then 151 is
			// queued with app.hostAddress and 1.
			String temp = packetReader.readString(0);
			temp = cipherHelper.decodeString(temp);
			String temp2 = packetReader.readString(0);
			temp2 = cipherHelper.decodeString(temp2);
			String temp3 = packetReader.readString(0);
			temp3 = cipherHelper.decodeString(temp3);
			String temp4 = packetReader.readString(0);
			temp4 = cipherHelper.decodeString(temp4);
			firstText = temp + " " + temp2 + " " + temp3 + " " + temp4;
			sendTextMessage(firstText, 100, "");
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(151);
			outWriter.writeString(app.hostAddress, 0);
			outWriter.writeSmallInt(1);
			sender.enqueue(new Packet(outWriter.data));
			outWriter = null;
		}
		else
		if (command == cipherHelper.parseNumber("102"))
		{
			// The reply is a single byte: the code that parseNumber derives from "102".
			byte[] tempBytes = new byte[1];
			tempBytes[0] = (byte) cipherHelper.parseNumber("102");
			sender.enqueue(new Packet(tempBytes));
		}
		else
		if (command == 244)
		{
			// All three ints are stored, but only offsetX goes to the UI.
			offsetX = packetReader.readInt();
			offsetY = packetReader.readInt();
			offsetZ = packetReader.readInt();
			sendIntMessage(offsetX, 244, "sure");
		}
		else
		if (command == cipherHelper.parseNumber("6"))
		{
			// nothing to do for this command
		}
		else
		if (command == cipherHelper.parseNumber("208"))
		{
			// Maps the error to a what-code in pendingCount, and the result is always posted as
			// 400 under key "hata". For example, type 1 with code 5 gives 405, and type 3 gives
			// 404. A type or code not listed leaves pendingCount with its previous value.
			byte errorType = packetReader.readByte();
			byte errorCode = packetReader.readByte();
			if (errorType == 1)
			{
				if (errorCode == 1)
					pendingCount = 400;
				else
				if (errorCode == 2)
					pendingCount = 401;
				else
				if (errorCode == 3)
					pendingCount = 400;
				else
				if (errorCode == 4)
					pendingCount = 402;
				else
				if (errorCode == 5)
					pendingCount = 405;
				else
				if (errorCode == 6)
					pendingCount = 400;
				else
				if (errorCode == 7)
					pendingCount = 403;
				else
				if (errorCode == 8)
					pendingCount = 404;
				else
				if (errorCode == 9)
					pendingCount = 402;
			}
			else
			if (errorType == 3)
			{
				pendingCount = 404;
			}
			sendIntMessage(pendingCount, 400, "hata");
		}
		else
		if (command == cipherHelper.parseNumber("158"))
		{
			// Login result. 158 is posted before remoteId and the session password are decoded, so
			// anything the UI reads from these fields at that moment may still be undecoded. The
			// decoded pair is passed to remoteClient.onLogin and sent back re-encoded under the
			// code parseNumber derives from "129".
			pendingCount = packetReader.readInt();
			remoteId = packetReader.readString(0);
			app.sessionPassword = packetReader.readString(0);
			colorMode = packetReader.readByte();
			lockMode = packetReader.readByte();
			app.lockFlag = lockMode;
			app.pendingText = packetReader.readString(0);
			userName = packetReader.readString(0);
			handler.sendEmptyMessage(158);
			remoteId = cipherHelper.decodeString(remoteId);
			app.remoteId = remoteId;
			app.sessionPassword = cipherHelper.decodeString(app.sessionPassword);
			app.remoteClient.onLogin(remoteId, pendingCount, userName, app.pendingText);
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(cipherHelper.parseNumber("129"));
			outWriter.writeString(cipherHelper.encodeString(remoteId), 0);
			outWriter.writeString(cipherHelper.encodeString(app.sessionPassword), 0);
			Packet packet = new Packet(outWriter.data);
			outWriter = null;
			sender.enqueue(packet);
		}
		else
		if (command == cipherHelper.parseNumber("128"))
		{
			// Channel setup. Four type bytes, the peer id and two groups of six ints are read, and
			// then the layout depends on channelFlags. A value of 3 carries its own two ints for
			// the receiver. Any other value except 4 uses payloadInts[0] and that value plus 9;
			// for example, 5000 gives 5000 and 5009.
			byte channelType = packetReader.readByte();
			byte subChannelType = packetReader.readByte();
			byte channelFlags = packetReader.readByte();
			byte channelFlag2 = packetReader.readByte();
			remoteId = packetReader.readString(0);
			int[] flags = new int[6];
			for (loopIndex = 0; loopIndex < 6; loopIndex++)
				flags[loopIndex] = packetReader.readInt();
			int[] payloadInts = new int[6];
			for (loopIndex = 0; loopIndex < 6; loopIndex++)
				payloadInts[loopIndex] = packetReader.readInt();
			if (channelFlags != 4)
			{
				firstText = packetReader.readString(0);
				if (channelFlags == 3)
				{
					pendingCount = packetReader.readInt();
					rowCount = packetReader.readInt();
					secondText = packetReader.readString(0);
					app.remoteClient.receiver = new ReceiveThread(app.remoteClient, subChannelType, remoteId, channelType, channelFlag2,
							channelFlags, firstText, secondText, flags, payloadInts, pendingCount, rowCount, false, app.portText, app.hostAddress);
					app.remoteClient.receiver.start();
				}
				else
				{
					secondText = packetReader.readString(0);
					app.remoteClient.receiver = new ReceiveThread(app.remoteClient, subChannelType, remoteId, channelType, channelFlag2,
							channelFlags, firstText, secondText, flags, payloadInts, payloadInts[0], payloadInts[0] + 9, false, app.portText,
							app.hostAddress);
					app.remoteClient.receiver.start();
				}
			}
			else
			{
				// With channelFlags 4, an accepted byte of 0 starts the receiver and passes
				// secondText in both text slots. Otherwise a channel of type 1 is refused: the UI
				// gets 106 with value 1 and the session is closed.
				byte accepted = packetReader.readByte();
				secondText = packetReader.readString(0);
				if (accepted == 0)
				{
					app.remoteClient.receiver = new ReceiveThread(app.remoteClient, subChannelType, remoteId, channelType, channelFlag2,
							channelFlags, secondText, secondText, flags, payloadInts, payloadInts[0], payloadInts[0] + 9, true, app.portText,
							app.hostAddress);
					app.remoteClient.receiver.start();
				}
				else
					if (channelType == 1)
					{
						sendIntMessage(1, 106, "");
						app.remoteClient.closeSession(remoteId);
					}
			}
		}
		else
		if (command == cipherHelper.parseNumber("130"))
		{
			// Posts the unsigned close reason as 106 and closes the session for that peer.
			pendingCount = packetReader.readUnsignedByte();
			remoteId = packetReader.readString(0);
			sendIntMessage(pendingCount, 106, "");
			app.remoteClient.closeSession(remoteId);
		}
		else
		if (command == 108)
		{
			remoteId = packetReader.readString(0);
			packetReader = null;
			handler.sendEmptyMessage(108);
		}
		else
		if (command == cipherHelper.parseNumber("119"))
		{
			// The peer id is in the packet only on the main connection (mode 0). The same rule
			// holds for commands 126, 123 and 139 below.
			colorMode = packetReader.readByte();
			if (mode == 0)
				remoteId = packetReader.readString(0);
			timeout = packetReader.readShortValue();
			sendIntMessage(colorMode, 501, "renkkalite");
		}
		else
		if (command == 126)
		{
			// Copies a rectangle of app.remoteBitmap from (fromX, fromY) to (toX, toY) within the
			// same bitmap. The size comes from the destination's right and bottom edges.
			if (mode == 0)
				packetReader.readString(0);
			int toX = packetReader.readInt();
			int toY = packetReader.readInt();
			int toRight = packetReader.readInt();
			int toBottom = packetReader.readInt();
			int fromX = packetReader.readInt();
			int fromY = packetReader.readInt();
			int copyWidth, copyHeight;
			// The width is clamped first so the destination fits on the screen, then so the source
			// fits. For example, with a screen width of 800, toX 700, toRight 900 and fromX 200,
			// the width becomes 100.
			if (toRight >= app.screenWidth)
				copyWidth = app.screenWidth - toX;
			else
				copyWidth = toRight - toX;
			if (toBottom >= app.screenHeight)
				copyHeight = app.screenHeight - toY;
			else
				copyHeight = toBottom - toY;
			if (fromX + copyWidth >= app.screenWidth)
				copyWidth = app.screenWidth - fromX;
			if (fromY + copyHeight >= app.screenHeight)
				copyHeight = app.screenHeight - fromY;
			// A negative origin shrinks the copy and moves the other origin by the same amount.
			// For example, toX -10, width 110 and fromX 50 become toX 0, width 100 and fromX 60.
			if (toX < 0)
			{
				copyWidth += toX;
				fromX -= toX;
				toX = 0;
			}
			if (toY < 0)
			{
				copyHeight += toY;
				fromY -= toY;
				toY = 0;
			}
			if (fromX < 0)
			{
				copyWidth += fromX;
				toX -= fromX;
				fromX = 0;
			}
			if (fromY < 0)
			{
				copyHeight += fromY;
				toY -= fromY;
				fromY = 0;
			}
			// pixels are read at the second position and written at the first, in bands of 50 rows
			int blockHeight = 50;
			// For example, copyHeight 120 gives two full bands of 50 rows and a remainder of 20. A
			// height under 50 is handled as the remainder only.
			int fullBlocks = copyHeight / blockHeight;
			int remainderRows = fullBlocks == 0 ? copyHeight : copyHeight - fullBlocks * blockHeight;
			int currentBlock = 0;
			while (currentBlock < fullBlocks)
			{
				lineBuffer = new int[copyWidth * blockHeight];
				int sourceBlockY;
				int targetBlockY;
				// When the source is at or below the target, bands are copied from the top down.
				// Otherwise they are copied from the bottom up. This order means no band is read
				// after an earlier band has overwritten it, even when source and target overlap.
				if (fromY >= toY)
				{
					sourceBlockY = fromY + currentBlock * blockHeight;
					targetBlockY = toY + currentBlock * blockHeight;
				}
				else
				{
					// Bottom-up example with copyHeight 120: band 0 starts at row offset 70 and
					// band 1 at offset 20, and then the remainder covers offsets 0 to 19.
					sourceBlockY = fromY + copyHeight - (currentBlock + 1) * blockHeight;
					targetBlockY = toY + copyHeight - (currentBlock + 1) * blockHeight;
				}
				app.remoteBitmap.getPixels(lineBuffer, 0, copyWidth, fromX, sourceBlockY, copyWidth, blockHeight);
				app.remoteBitmap.setPixels(lineBuffer, 0, copyWidth, toX, targetBlockY, copyWidth, blockHeight);
				currentBlock++;
			}
			if (remainderRows != 0)
			{
				lineBuffer = new int[copyWidth * remainderRows];
				int sourceBlockY;
				int targetBlockY;
				if (fromY >= toY)
				{
					sourceBlockY = fromY + currentBlock * blockHeight;
					targetBlockY = toY + currentBlock * blockHeight;
				}
				else
				{
					sourceBlockY = fromY + copyHeight - currentBlock * blockHeight - remainderRows;
					targetBlockY = toY + copyHeight - currentBlock * blockHeight - remainderRows;
				}
				app.remoteBitmap.getPixels(lineBuffer, 0, copyWidth, fromX, sourceBlockY, copyWidth, remainderRows);
				app.remoteBitmap.setPixels(lineBuffer, 0, copyWidth, toX, targetBlockY, copyWidth, remainderRows);
			}
			// Posts a redraw (36) and then 502 once the copy is done.
			sendRedraw();
			handler.sendEmptyMessage(502);
		}
		else
		if (command == 123)
		{
			if (mode == 0)
				packetReader.readString(0);
			// Stores the frame rectangle on app for the UI, which is notified with 500.
			app.frameX = packetReader.readInt();
			app.frameY = packetReader.readInt();
			app.frameWidth = packetReader.readInt();
			app.frameHeight = packetReader.readInt();
			handler.sendEmptyMessage(500);
		}
		else
		if (lastCommand == cipherHelper.parseNumber("122"))
		{
			// Screen data chunk. Until sendAuthRequest has run, every chunk posts 355.
			if (!finished)
				handler.sendEmptyMessage(355);
			if (mode == 0)
				remoteId = packetReader.readString(0);
			stateA = packetReader.readByte();
			stateB = packetReader.readByte();
			chunkLength = packetReader.readShortValue();
			// Because & binds tighter than |, this reads as: stateA is 2, or stateA is 1 with no
			// transfer in progress. Either case opens a new pendingReader.
			if (((stateA == 2 ? 1 : 0) | (stateA == 1 ? 1 : 0) & (pendingReader == null ? 1 : 0)) != 0)
			{
				if (stateA == 2)
				{
					// stateA 2 starts a transfer that spans several chunks. Its total size is
					// read, and 10 bytes of slack are added to the buffer. The start time is saved
					// for expire, and the poller is paused.
					int bytesToRead = packetReader.readInt();
					pendingReader = new PacketBuffer(bytesToRead + 10);
					sendIntMessage(bytesToRead, progressMaxMessage, "bar");
					lastPollTime = System.currentTimeMillis();
					pollTimer.setPaused(true);
				}
				// A chunk with stateA 1 and no pending transfer holds a whole message, so the
				// buffer is just the size of that chunk.
				if (((stateA == 1 ? 1 : 0) & (pendingReader == null ? 1 : 0)) != 0)
				{
					pendingReader = new PacketBuffer(chunkLength);
					sendIntMessage(chunkLength, progressMaxMessage, "bar");
				}
			}
			// stateA 0 marks a middle chunk. Its time is what expire compares with the start time,
			// except while the session is paused.
			if (stateA == 0 && !paused)
				lastActivityTime = System.currentTimeMillis();
			// stateA 1 marks the last chunk, so the poller resumes and the subtype in stateB is
			// handled below.
			if (stateA == 1)
				pollTimer.setPaused(false);
			// This subtype is a query, not data. It is answered right away with code 23 and the
			// int it carries, and its bytes are not added to pendingReader.
			if (stateB == cipherHelper.parseNumber("22"))
			{
				int param = packetReader.readInt();
				outWriter = new PacketBuffer(0);
				outWriter.writeSmallInt(cipherHelper.parseNumber("171"));
				outWriter.writeString(remoteId, 0);
				outWriter.writeSmallInt(1);
				outWriter.writeSmallInt(23);
				outWriter.writeShortValue(4);
				outWriter.writeIntValue(param);
				Packet packet = new Packet(outWriter.data);
				outWriter = null;
				sender.enqueue(packet);
			}
			else
			{
				chunkBuffer = new byte[chunkLength];
				packetReader.readBytes(chunkBuffer);
				pendingReader.writeAt(chunkBuffer);
				// Every subtype except -3, the setup header, adds to the byte count shown in
				// progress.
				if (((stateB >= -2 ? 1 : 0) | (stateB <= -4 ? 1 : 0)) != 0)
				{
					receivedBytes += chunkLength;
					if (mode == 2)
					{
						// On a direct connection (mode 2), progress is posted only near each
						// 10000-byte mark or near the end. For example, 29500 bytes gives a
						// remainder of 9500, so it posts; 25000 gives 5000, so it does not.
						if (receivedBytes % 10000 > 9000 || receivedBytes >= pendingReader.size() - 1000)
							sendIntMessage(receivedBytes, 352, "barbar");
					}
					else
						if (mode == 1)
						{
							sendIntMessage(receivedBytes, 353, "barbar");
						}
						else
						{
							sendIntMessage(receivedBytes, progressMessage, "barbar");
						}
				}
				chunkBuffer = null;
			}
			// Only the last chunk decodes the collected buffer. A chunk that is not the last
			// leaves pendingReader open for the next chunk.
			if (stateA == 1)
			{
				// Setup header: color mode, background color, screen size, lock and header flags,
				// then a list of session names. The bitmaps are then created at the new size.
				if (stateB == -3)
				{
					pendingReader.rewind();
					colorMode = pendingReader.readByte();
					backgroundColor = pendingReader.readShortValue();
					app.screenWidth = pendingReader.readShortValue();
					app.screenHeight = pendingReader.readShortValue();
					holdFlag = pendingReader.readByte();
					lockMode = pendingReader.readByte();
					app.lockState = lockMode;
					headerMode = pendingReader.readByte();
					headerOption = pendingReader.readByte();
					headerFlag = pendingReader.readByte();
					headerState = pendingReader.readByte();
					headerExtra = pendingReader.readByte();
					byte usernameCount = pendingReader.readByte();
					// remoteDesc is a '%'-joined list that starts with the current session name,
					// or with the peer id when there is none. Each listed name is added after it.
					if (app.currentSession.equals(""))
						app.remoteDesc = remoteId;
					else
						app.remoteDesc = app.currentSession;
					if (usernameCount != 0)
					{
						for (loopIndex = 0; loopIndex < usernameCount; loopIndex++)
						{
							firstText = pendingReader.readString(0);
							secondText = pendingReader.readString(0);
							if (app.serverCode == 5)
								app.remoteDesc += ("%" + secondText.toUpperCase(new Locale("ENGLISH")));
							else
								app.remoteDesc += ("%" + firstText);
							// Skips 4 bytes that follow each name pair and are not used here.
							pendingReader.position += 4;
						}
					}
					app.remoteBitmap = Bitmap.createBitmap(app.screenWidth, app.screenHeight, Bitmap.Config.RGB_565);
					app.scratchBitmap = Bitmap.createBitmap(app.screenWidth, app.screenHeight, Bitmap.Config.RGB_565);
					// drawPixels writes one row at a time through rowBuffer, so no region it draws
					// can be wider than the screen set here.
					rowBuffer = new int[app.screenWidth];
					app.drawCanvas.setBitmap(app.remoteBitmap);
					app.scratchCanvas.setBitmap(app.scratchBitmap);
					fillBitmap(app.remoteBitmap, backgroundColor, app.screenWidth, app.screenHeight, colorMode);
					// A hold flag other than 0 leaves the blank screen without sending the auth
					// request.
					if (holdFlag == 0)
					{
						sendAuthRequest(lastMode);
						sendRedraw();
					}
					pendingReader = null;
				}
				else
				if (stateB == -2)
				{
					// Compressed tile list. The first int counts itself together with the inflated
					// size, so the compressed body is 4 bytes shorter. The second int is the size
					// that inflateData must fill.
					pendingReader.rewind();
					dataLength = pendingReader.readInt();
					byte[] compressed = new byte[dataLength - 4];
					dataLength = pendingReader.readInt();
					pixelData = new byte[dataLength];
					pendingReader.readBytes(compressed);
					inflateData(compressed);
					packetReader = new PacketBuffer(pixelData);
					pixelData = null;
					// Each tile is either an encoded image (type 1), drawn scaled into its
					// rectangle, or raw pixels compressed the same way as the outer block and
					// drawn with drawPixels.
					frameCount = packetReader.readInt();
					for (frameIndex = 0; frameIndex < frameCount; frameIndex++)
					{
						clipX = packetReader.readShortValue();
						clipY = packetReader.readShortValue();
						regionWidth = packetReader.readShortValue();
						regionHeight = packetReader.readShortValue();
						frameType = packetReader.readByte();
						dataLength = packetReader.readInt();
						if (frameType == 1)
						{
							tileBitmap = BitmapFactory.decodeByteArray(packetReader.data, packetReader.position, dataLength);
							packetReader.position += dataLength;
							app.drawCanvas.drawBitmap(tileBitmap, new Rect(0, 0, regionWidth, regionHeight), 
									new Rect(clipX, clipY, regionWidth + clipX, regionHeight + clipY), null);
							tileBitmap = null;
						}
						else
						{
							tileData = new byte[dataLength - 4];
							dataLength = packetReader.readInt();
							packetReader.readBytes(tileData);
							pixelData = new byte[dataLength];
							inflateData(tileData);
							tileData = null;
							drawPixels(app.remoteBitmap, clipX, clipY, regionWidth, regionHeight, colorMode);
						}
						// The auth request and redraw follow only the last tile, so a list with
						// zero tiles sends neither.
						if (frameIndex == frameCount - 1)
						{
							sendAuthRequest(lastMode);
							sendRedraw();
						}
					}
					pendingReader = null;
				}
				else
				if (stateB == (byte) cipherHelper.parseNumber("36"))
				{
					// Full-screen frame. The loop runs once so that a break can drop a frame whose
					// data is shorter than it claims, and that also skips the auth request and the
					// redraw.
					for (loopIndex = 0; loopIndex < 1; loopIndex++)
					{
						pendingReader.rewind();
						frameType = pendingReader.readByte();
						dataLength = pendingReader.readInt();
						if (frameType == 1)
						{
							if (pendingReader.size() - pendingReader.position < dataLength)
								break;
							tileBitmap = BitmapFactory.decodeByteArray(pendingReader.data, pendingReader.position, dataLength);
							pendingReader.position += dataLength;
							app.drawCanvas.drawBitmap(tileBitmap, new Rect(0, 0, app.screenWidth, app.screenHeight),
									new Rect(0, 0, app.screenWidth, app.screenHeight), null);
							tileBitmap = null;
						}
						else
						{
							tileData = new byte[dataLength - 4];
							int originalSize = pendingReader.readInt();
							if (pendingReader.size() - pendingReader.position < dataLength - 4)
								break;
							pendingReader.readBytes(tileData);
							pixelData = new byte[originalSize];
							inflateData(tileData);
							tileData = null;
							drawPixels(app.remoteBitmap, 0, 0, app.screenWidth, app.screenHeight, colorMode);
						}
						sendAuthRequest(lastMode);
						sendRedraw();
					}
					pendingReader = null;
				}
				else
				if (stateB == (byte) cipherHelper.parseNumber("124"))
				{
					// Region list: each region has a rectangle, a text, and an optional second
					// text when stateC is 1. Here colorCount is reused as the number of regions.
					pendingReader.rewind();
					colorCount = pendingReader.readShortValue();
					for (loopIndex = 0; loopIndex < colorCount; loopIndex++)
					{
						clipX = pendingReader.readShortValue();
						clipY = pendingReader.readShortValue();
						regionWidth = pendingReader.readShortValue();
						regionHeight = pendingReader.readShortValue();
						firstText = pendingReader.readString(0);
						stateC = pendingReader.readByte();
						secondText = "";
						if (stateC == 1)
							secondText = pendingReader.readString(0);
						stateA = 88;
						// Only regions at least 350 by 350 carry a mode byte. 88 is a local marker
						// meaning the region is drawn directly by the block below.
						if (((regionWidth >= 350 ? 1 : 0) & (regionHeight >= 350 ? 1 : 0)) != 0)
						{
							stateA = pendingReader.readByte();
							if (stateA == 0)
							{
								stateA = 88;
							}
							else
								if (stateA == 1)
								{
									// Mode 1 fills scratchBitmap with a background color, and a
									// nonzero flag adds a compressed list of sub-tiles on top. The
									// top-left part of scratchBitmap is then copied into the
									// region on the main canvas.
									stateA = pendingReader.readByte();
									backgroundColor = pendingReader.readShortValue();
									fillBitmap(app.scratchBitmap, backgroundColor, regionWidth, regionHeight, colorMode);
									if (stateA != 0)
									{
										pixelOffset = pendingReader.readInt();
										frameData = new byte[pixelOffset - 4];
										pixelOffset = pendingReader.readInt();
										pixelData = new byte[pixelOffset];
										pendingReader.readBytes(frameData);
										inflateData(frameData);
										packetReader = new PacketBuffer(pixelData);
										pixelData = null;
										frameCount = packetReader.readShortValue();
										frameIndex = 0;
										while (frameIndex < frameCount)
										{
											regionX = packetReader.readShortValue();
											regionY = packetReader.readShortValue();
											tileWidth = packetReader.readShortValue();
											tileHeight = packetReader.readShortValue();
											frameType = packetReader.readByte();
											dataLength = packetReader.readInt();
											if (frameType == 1)
											{
												tileBitmap = BitmapFactory.decodeByteArray(packetReader.data, packetReader.position,
														dataLength);
												packetReader.position += dataLength;
												app.scratchCanvas.drawBitmap(tileBitmap, new Rect(0, 0, tileWidth, tileHeight),
														new Rect(regionX, regionY, tileWidth + regionX, tileHeight + regionY), null);
												tileBitmap = null;
											}
											else
											{
												tileData = new byte[dataLength - 4];
												dataLength = packetReader.readInt();
												packetReader.readBytes(tileData);
												pixelData = new byte[dataLength];
												inflateData(tileData);
												tileData = null;
												drawPixels(app.scratchBitmap, regionX, regionY, tileWidth, tileHeight, colorMode);
											}
											frameIndex++;
										}
									}
									app.drawCanvas.drawBitmap(app.scratchBitmap, new Rect(0, 0, regionWidth, regionHeight),
											new Rect(clipX, clipY, regionWidth + clipX, regionHeight + clipY), null);
								}
						}
						// A region drawn directly holds a type byte and a length, then either an
						// encoded image or raw pixels compressed the same way as the tiles.
						if (stateA == 88)
						{
							stateA = pendingReader.readByte();
							dataLength = pendingReader.readInt();
							if (stateA == 1)
							{
								frameData = new byte[dataLength];
								pendingReader.readBytes(frameData);
								tileBitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
								app.drawCanvas.drawBitmap(tileBitmap, new Rect(0, 0, regionWidth, regionHeight),
										new Rect(clipX, clipY, regionWidth + clipX, regionHeight + clipY), null);
								tileBitmap = null;
							}
							else
							{
								frameData = new byte[dataLength - 4];
								dataLength = pendingReader.readInt();
								pendingReader.readBytes(frameData);
								pixelData = new byte[dataLength];
								inflateData(frameData);
								drawPixels(app.remoteBitmap, clipX, clipY, regionWidth, regionHeight, colorMode);
							}
						}
					}
					sendRedraw();
					pendingReader = null;
				}
				else
				if (stateB == 114)
				{
					// Row strip: a screen size, the number of rows in pendingCount, the first row
					// in rowCount, and a compressed body. drawRows reads the format byte from the
					// inflated data.
					pendingReader.rewind();
					app.screenWidth = pendingReader.readShortValue();
					app.screenHeight = pendingReader.readShortValue();
					pendingCount = pendingReader.readShortValue();
					rowCount = pendingReader.readShortValue();
					dataLength = pendingReader.readInt();
					tileData = new byte[dataLength - 4];
					dataLength = pendingReader.readInt();
					pixelData = new byte[dataLength];
					pendingReader.readBytes(tileData);
					inflateData(tileData);
					packetReader = new PacketBuffer(pixelData);
					sendRedraw();
					drawRows();
					pixelData = null;
					pendingReader = null;
				}
				else
				if (stateB == 21)
				{
					pendingReader.rewind();
					pendingReader.readByte();
					handler.sendEmptyMessage(21);
					pendingReader = null;
				}
				else
				if (stateB == 20)
				{
					// Passes the password together with the peer id to the UI under keys "parola"
					// and "id".
					pendingReader.rewind();
					String password = pendingReader.readString(0);
					sendPairMessage(password, remoteId, 20, "parola", "id");
					pendingReader = null;
				}
				else
				if (stateB == -103)
				{
					pendingReader.rewind();
					pendingReader.readByte();
					app.remoteClient.handleDisconnect(true);
					pendingReader = null;
				}
				else
				if (stateB == 28)
				{
					// Session ended: posts 165, records which peer it was, and starts the app's
					// idle timer.
					handler.sendEmptyMessage(165);
					app.endedRemoteId = app.remoteId;
					app.idleTimer.start();
					pendingReader = null;
				}
				else
				if (stateB == 72)
				{
					// Only channel type 2 is reported to the UI, with the sub-type as its value.
					pendingReader.rewind();
					byte channelType = pendingReader.readByte();
					byte subChannelType = pendingReader.readByte();
					if (channelType == 2)
					{
						sendIntMessage(subChannelType, stateB, "");
					}
					pendingReader = null;
				}
				else
				if (stateB == 18)
				{
					// Permission request. If the first byte is not 1, 520 is posted. A second byte
					// of 0, or lockMode 1, posts 18. Otherwise, 518 and 356 are posted, an accept
					// with code 19 is queued, and 19 is posted.
					pendingReader.rewind();
					if (pendingReader.readByte() == 1)
					{
						if (pendingReader.readByte() == 0)
							handler.sendEmptyMessage(18);
						else
							if (lockMode == 1)
								handler.sendEmptyMessage(18);
							else
							{
								handler.sendEmptyMessage(518);
								handler.sendEmptyMessage(356);
								outWriter = new PacketBuffer(0);
								outWriter.writeSmallInt(cipherHelper.parseNumber("171"));
								outWriter.writeString(remoteId, 0);
								outWriter.writeSmallInt(1);
								outWriter.writeSmallInt(19);
								outWriter.writeShortValue(1);
								outWriter.writeSmallInt(1);
								sender.enqueue(new Packet(outWriter.data));
								outWriter = null;
								handler.sendEmptyMessage(19);
							}
					}
					else
						handler.sendEmptyMessage(520);
					pendingReader = null;
				}
				else
					pendingReader = null;
			}
		}
		else
		if (command == cipherHelper.parseNumber("214"))
		{
			// Menu load. All three section writers are cleared before any reading, because
			// buildItems at the end appends to them.
			itemsWriterMain = new PacketBuffer(0);
			itemsWriterSecond = new PacketBuffer(0);
			itemsWriterThird = new PacketBuffer(0);
			currentName = packetReader.readString(0);
			currentName = capitalize(currentName);
			secondText = packetReader.readString(0);
			LinkedList starred = new LinkedList();
			LinkedList regular = new LinkedList();
			byte menuMode;
			// A leading byte of 0 means the packet carries the user name, menu mode and level.
			// Otherwise defaults are used, and an entry for this user is placed at the top of the
			// user section (count -2).
			if (packetReader.readByte() == 0)
			{
				userName = packetReader.readString(0);
				menuMode = packetReader.readByte();
				level = packetReader.readByte();
			}
			else
			{
				menuMode = 3;
				level = 1;
				userName = currentName;
				MessageInfo selfInfo = new MessageInfo(this);
				selfInfo.text = currentName;
				selfInfo.text = capitalize(selfInfo.text);
				selfInfo.note = app.remoteNames[0];
				selfInfo.flagA = 3;
				selfInfo.count = -2;
				selfInfo.index = -2;
				selfInfo.flagB = 1;
				starred.add(selfInfo);
			}
			pendingCount = 0;
			pendingCount = menuMode;
			outWriter = new PacketBuffer(0);
			// Sends 236 with the level before the item list is read.
			outWriter.writeSmallInt(236);
			outWriter.writeSmallInt(0);
			outWriter.writeSmallInt(level);
			sender.enqueue(new Packet(outWriter.data));
			outWriter = null;
			itemCount = packetReader.readInt();
			itemNames = new String[itemCount];
			itemKinds = new byte[itemCount];
			itemFlags = new byte[itemCount];
			itemWriters = new PacketBuffer[itemCount];
			itemBuffers = new PacketBuffer[itemCount];
			itemLabels = new String[itemCount];
			if (itemCount > 0)
			{
				pendingItems = new LinkedList();
				int k;
				// Contacts are inserted in order, ignoring case, before the first name that sorts
				// higher, and appended when none does. For example, "bob", "Al", "carl" give Al,
				// bob, carl.
				for (int i = 0; i < itemCount; i++)
				{
					ContactInfo contact = new ContactInfo(this);
					String name = packetReader.readString(0);
					contact.name = contact.value = name;
					contact.kind = (byte) packetReader.readInt();
					contact.flag = (byte) packetReader.readInt();
					packetReader.readByte();
					// Writers are indexed by read order while names are indexed by sorted order.
					// This is harmless only because every writer starts out holding the same
					// single code 4.
					itemWriters[i] = new PacketBuffer(0);
					itemBuffers[i] = new PacketBuffer(0);
					itemWriters[i].writeSmallInt(4);
					itemBuffers[i].writeSmallInt(4);
					int size = pendingItems.size();
					if (i != 0)
					{
						for (k = 0; k < size; k++)
						{
							if (name.compareToIgnoreCase(((ContactInfo) pendingItems.get(k)).name) < 0)
							{
								pendingItems.add(k, contact);
								break;
							}
							if (k == size - 1)
								pendingItems.add(contact);
						}
					}
					else
						pendingItems.add(contact);
				}
			}
			if (itemCount > 0)
			{
				for (int k = 0; k < itemCount; k++)
				{
					itemNames[k] = ((ContactInfo) pendingItems.get(k)).name;
					itemLabels[k] = ((ContactInfo) pendingItems.get(k)).value;
					itemKinds[k] = ((ContactInfo) pendingItems.get(k)).kind;
					itemFlags[k] = ((ContactInfo) pendingItems.get(k)).flag;
				}
			}
			pendingItems = null;
			int count = packetReader.readInt();
			menuEntries = new LinkedList();
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					MessageInfo msgInfo = new MessageInfo(this);
					msgInfo.text = packetReader.readString(0);
					msgInfo.text = capitalize(msgInfo.text);
					msgInfo.note = packetReader.readString(0);
					msgInfo.flagA = packetReader.readByte();
					msgInfo.count = packetReader.readInt();
					msgInfo.index = packetReader.readInt();
					msgInfo.flagB = packetReader.readByte();
					// Entries with flagB 1, 2 or 3 are sorted ignoring case into the starred list.
					// The others are sorted with case into the regular list. The starred list goes
					// first in menuEntries.
					if (msgInfo.flagB == 1 || msgInfo.flagB == 2 || msgInfo.flagB == 3)
					{
						int size = starred.size();
						if (size != 0)
						{
							for (int k = 0; k < size; k++)
							{
								if (msgInfo.text.compareToIgnoreCase(((MessageInfo) starred.get(k)).text) < 0)
								{
									starred.add(k, msgInfo);
									break;
								}
								if (k == size - 1)
									starred.add(msgInfo);
							}
						}
						else
							starred.add(msgInfo);
					}
					else
					{
						int size = regular.size();
						if (size != 0)
						{
							for (int k = 0; k < size; k++)
							{
								if (msgInfo.text.compareTo(((MessageInfo) regular.get(k)).text) < 0)
								{
									regular.add(k, msgInfo);
									break;
								}
								if (k == size - 1)
									regular.add(msgInfo);
							}
						}
						else
							regular.add(msgInfo);
					}
				}
			}
			int k = starred.size();
			for (int i = 0; i < k; i++)
			{
				MessageInfo msgInfo = (MessageInfo) starred.remove();
				menuEntries.add(msgInfo);
			}
			k = regular.size();
			for (int i = 0; i < k; i++)
			{
				MessageInfo msgInfo = (MessageInfo) regular.remove();
				menuEntries.add(msgInfo);
			}
			// Names listed here get flagC set and a '*' added to the first matching entry, and
			// currentName is marked the same way when it matches.
			int starredCount = packetReader.readInt();
			if (starredCount > 0)
			{
				for (int i = 0; i < starredCount; i++)
				{
					firstText = packetReader.readString(0);
					firstText = capitalize(firstText);
					if (currentName.equals(firstText))
						currentName = "*" + currentName;
					for (int m = 0; m < menuEntries.size(); m++)
					{
						if (menuEntries.get(m).text.equals(firstText))
						{
							menuEntries.get(m).flagC = 1;
							menuEntries.get(m).text = "*" + menuEntries.get(m).text;
							break;
						}
					}
				}
			}
			buildItems(itemNames, itemWriters);
		}
		else
		if (command == 139)
		{
			if (mode == 0)
				remoteId = packetReader.readString(0);
			handler.sendEmptyMessage(139);
		}
		else
		if (command == cipherHelper.parseNumber("215"))
		{
			// Status update for one name. Its code in menuWriter.data changes everywhere it
			// appears, except at item label codes (4) and section title codes (5). The note
			// changes on every entry whose text matches, starred or not.
			firstText = packetReader.readString(0);
			firstText = capitalize(firstText);
			secondText = packetReader.readString(0);
			stateA = packetReader.readByte();
			int count = menuEntries.size();
			for (loopIndex = 0; loopIndex < menuWriter.data.length; loopIndex++)
			{
				if (firstText.equals(itemTexts[loopIndex]) | ("*" + firstText).equals(itemTexts[loopIndex]))
					if (menuWriter.data[loopIndex] != 4 && menuWriter.data[loopIndex] != 5)
						menuWriter.data[loopIndex] = stateA;
			}
			boolean found = false;
			for (loopIndex = 0; loopIndex < count; loopIndex++)
			{
				found = firstText.equals(menuEntries.get(loopIndex).text);
				if (("*" + firstText).equals(menuEntries.get(loopIndex).text) | found)
					menuEntries.get(loopIndex).note = secondText;
			}
			// A name containing '(' sets stateB to 1. Status 0 together with such a name removes
			// the first unstarred entry with that text and rebuilds the menu.
			stateB = 2;
			for (loopIndex = 0; loopIndex < firstText.length(); loopIndex++)
				if (firstText.charAt(loopIndex) == '(')
					stateB = 1;
			if (((stateA == 0 ? 1 : 0) & (stateB == 1 ? 1 : 0)) != 0)
			{
				for (loopIndex = 0; loopIndex < count; loopIndex++)
				{
					if (firstText.equals(menuEntries.get(loopIndex).text))
					{
						menuEntries.remove(loopIndex);
						break;
					}
				}
				rebuildItems();
			}
			else
				if (packetReader.readByte() == 1)
				{
					// Otherwise a flag byte of 1 adds the name as a new entry with the given count
					// and rebuilds. Any other value only refreshes the display.
					int index = packetReader.readInt();
					MessageInfo info = new MessageInfo(this);
					info.text = firstText;
					info.note = secondText;
					info.flagA = 1;
					info.count = index;
					info.flagB = 1;
					menuEntries.add(info);
					rebuildItems();
				}
				else
				{
					handler.sendEmptyMessage(214);
				}
		}
		else
		if (command == 236)
		{
			// Same match as 215, but the status overwrites every matching code, including label
			// and title codes.
			firstText = packetReader.readString(0);
			firstText = capitalize(firstText);
			stateA = packetReader.readByte();
			for (loopIndex = 0; loopIndex < menuWriter.data.length; loopIndex++)
			{
				if (firstText.equals(itemTexts[loopIndex]) || ("*" + firstText).equals(itemTexts[loopIndex]))
					menuWriter.data[loopIndex] = stateA;
			}
			handler.sendEmptyMessage(214);
		}
		else
		if (command == 239)
		{
			// Answers with the code parseNumber derives from "240", followed by a zero, the kind
			// and the name. The extra text sent for kind 3 is kept in secondText but not sent.
			stateA = packetReader.readByte();
			firstText = packetReader.readString(0);
			if (stateA == 3)
				secondText = packetReader.readString(0);
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(cipherHelper.parseNumber("240"));
			outWriter.writeSmallInt(0);
			outWriter.writeSmallInt(stateA);
			outWriter.writeString(firstText, 0);
			sender.enqueue(new Packet(outWriter.data));
			outWriter = null;
		}
		else
		if (command == 240)
		{
			// Result 1 stores the session password and posts the id and password pair. Results 0
			// and 2 to 10 become what-codes 420 and 422 to 430. Any other value keeps the previous
			// pendingCount.
			stateA = packetReader.readByte();
			stateB = packetReader.readByte();
			firstText = packetReader.readString(0);
			if (stateA == 1)
			{
				secondText = packetReader.readString(0);
				app.sessionPassword = secondText;
				sendPairMessage(firstText, secondText, 240, "id", "parola");
			}
			else
			{
				if (stateA == 0)
					pendingCount = 420;
				else
				if (stateA == 2)
					pendingCount = 422;
				else
				if (stateA == 3)
					pendingCount = 423;
				else
				if (stateA == 4)
					pendingCount = 424;
				else
				if (stateA == 5)
					pendingCount = 425;
				else
				if (stateA == 6)
					pendingCount = 426;
				else
				if (stateA == 7)
					pendingCount = 427;
				else
				if (stateA == 8)
					pendingCount = 428;
				else
				if (stateA == 9)
					pendingCount = 429;
				else
				if (stateA == 10)
					pendingCount = 430;
				sendIntMessage(pendingCount, 400, "hata");
			}
		}
		else
		if (command == 241)
		{
			// Replies with the code parseNumber derives from "242", sending the second text back
			// with two zeros.
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(0);
			userName = packetReader.readString(0);
			stateA = packetReader.readByte();
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(cipherHelper.parseNumber("242"));
			outWriter.writeString(secondText, 0);
			outWriter.writeSmallInt(0);
			outWriter.writeSmallInt(0);
			sender.enqueue(new Packet(outWriter.data));
			outWriter = null;
		}
		else
		if (command == 242)
		{
			// Result 1 posts the id and password pair. Result 3 gives 406, result 2 gives 407, and
			// anything else gives 408.
			firstText = packetReader.readString(0);
			stateA = packetReader.readByte();
			if (stateA == 1)
			{
				secondText = packetReader.readString(0);
				sendPairMessage(firstText, secondText, 242, "id", "parola");
			}
			else
			{
				if (stateA == 3)
					pendingCount = 406;
				else
				if (stateA == 2)
					pendingCount = 407;
				else
					pendingCount = 408;
				sendIntMessage(pendingCount, 400, "hata");
			}
		}
		else
		if (command == cipherHelper.parseNumber("233"))
		{
			// Marks a name as starred. When it is the current name and the app is in state 10 on a
			// large screen, 380 is also posted.
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(0);
			secondText = capitalize(secondText);
			if (currentName.equals(secondText))
			{
				currentName = "*" + secondText;
				if (app.stateCode == 10 && app.largeScreen)
					handler.sendEmptyMessage(380);
			}
			int entryCount = menuEntries.size();
			for (loopIndex = 0; loopIndex < entryCount; loopIndex++)
			{
				if (secondText.equals(menuEntries.get(loopIndex).text))
				{
					menuEntries.get(loopIndex).text = "*" + secondText;
				}
			}
			handler.sendEmptyMessage(233);
			rebuildItems();
		}
		else
		if (command == 234)
		{
			// Removes the star from a name, in the current name and in every matching entry, and
			// then rebuilds the menu.
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(0);
			secondText = capitalize(secondText);
			int count = menuEntries.size();
			if (("*" + secondText).equals(currentName))
				currentName = secondText;
			for (loopIndex = 0; loopIndex < count; loopIndex++)
			{
				if (("*" + secondText).equals(menuEntries.get(loopIndex).text))
					menuEntries.get(loopIndex).text = secondText;
			}
			rebuildItems();
		}
		else
		if (command == 166)
		{
			app.lockState = packetReader.readByte();
			remoteId = packetReader.readString(0);
			handler.sendEmptyMessage(166);
		}
		else
		if (command == 165)
		{
			remoteId = packetReader.readString(0);
			handler.sendEmptyMessage(165);
		}
		else
		if (command == 101)
		{
			stateA = packetReader.readByte();
			stateB = packetReader.readByte();
			remoteId = packetReader.readString(0);
			handler.sendEmptyMessage(356);
		}
		else
		if (command == 174)
		{
			// Posts only the second text, under key "174".
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(0);
			sendTextMessage(secondText, 174, "174");
		}
		else
		if (command == 173)
		{
			// Skips two bytes and posts the second text under key "173".
			packetReader.readByte();
			packetReader.readByte();
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(0);
			sendTextMessage(secondText, 173, "173");
			byte[] sendBytes = new byte[11];
			sendBytes[0] = -73;
			cipherHelper.writeLatin(sendBytes, remoteId, 1);
		}
		else
		if (command == 183)
		{
			firstText = packetReader.readString(0);
		}
		else
		if (command == 184)
		{
			handler.sendEmptyMessage(356);
		}
		else
		if (command == 106)
		{
			byte type = packetReader.readByte();
			remoteId = packetReader.readString(0);
			sendIntMessage(type, 106, "");
		}
		else
		if (command == 246)
		{
			// Posts the int under what-code 381.
			pendingCount = packetReader.readInt();
			remoteId = packetReader.readString(0);
			sendIntMessage(pendingCount, 381, "");
		}
		else
		if (command == 149)
		{
			// Reads the fields of this packet without keeping them.
			packetReader.readByte();
			cipherHelper.decodeString(packetReader.readString(0));
		}
		else
		if (command == 147)
		{
			packetReader.readByte();
			packetReader.readString(0);
			packetReader.readByte();
		}
		else
		if (command == cipherHelper.parseNumber("146"))
		{
			// Relay request. A random index from 0 to 9 picks the host: 0 to 4 use port 5900 and 5
			// to 9 use 5899. For example, index 7 uses port 5899, hostNames[7], and sends 8 in the
			// reply.
			byte srvType = packetReader.readByte();
			pendingCount = packetReader.readInt();
			firstText = packetReader.readString(0);
			secondText = packetReader.readString(0);
			Random rand = new Random();
			int hostIndex = rand.nextInt(10);
			int port = 5900;
			if (hostIndex < 5)
				port = 5900;
			else
				port = 5899;
			// A host found by the server lookup, when there is one, replaces the randomly chosen
			// name.
			String[] setting = ServerLookupThread.serverSetting();
			relayThread = new LoginThread(app, getAppName(), remoteId, setting != null ? setting[0] : hostNames[hostIndex],
					port, handler);
			relayThread.start();
			worker = relayThread;
			outWriter = new PacketBuffer(0);
			outWriter.writeSmallInt(cipherHelper.parseNumber("148"));
			outWriter.writeSmallInt(srvType);
			outWriter.writeString(remoteId, 0);
			outWriter.writeSmallInt(4);
			// The index is sent as a number from 1 to 10.
			outWriter.writeSmallInt(hostIndex + 1);
			Packet packet = new Packet(outWriter.data);
			outWriter = null;
			sender.enqueue(packet);
		}
		// Each packet is dropped after handling, including any inflated buffer a frame decoder put
		// in its place.
		packetReader = null;
	}

	/**
	 * Packs the value into a new Bundle under the given key and posts it with the given what-code.
	 * The UI reads it by that key.
	 */
	public void sendIntMessage(int value, int what, String key)
	{
		Message message = new Message();
		Bundle bundle = new Bundle();
		message.what = what;
		bundle.putInt(key, value);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Clears the whole bitmap to one color. Mode 0 looks the color up in the palette, and any
	 * other mode uses the 16-bit table. The two size arguments are not read.
	 */
	public void fillBitmap(Bitmap bitmap, int colorIndex, int unused1, int unused2, byte mode)
	{
		if (mode == 0)
			bitmap.eraseColor(paletteTable[colorIndex]);
		else
			bitmap.eraseColor(rgb565Table[colorIndex]);
	}

	/**
	 * Draws the contents of pixelData into the rectangle one row at a time. Byte 0 of pixelData is
	 * skipped, and rows are stored bottom-up, so the last stored row becomes the top of the
	 * rectangle. Any bytes beyond width times height are spread evenly as padding at the end of
	 * each row.
	 */
	public void drawPixels(Bitmap bitmap, int x, int y, int w, int h, byte mode)
	{
		int k = 0;
		int row;
		int column;
		if (mode == 0)
		{
			// For example, in 8-bit mode with w=10, h=4 and a length of 49, step is (48-40)/4 = 2,
			// so each stored row is 12 bytes.
			int step = (pixelData.length - 1 - w * h) / h;
			for (row = h; row > 0; row--)
			{
				for (column = 0; column < w; column++)
				{
					rowBuffer[k] = paletteTable[pixelData[(row - 1) * (w + step) + column + 1] & 0xff];
					k++;
				}
				bitmap.setPixels(rowBuffer, 0, w, x, h - row + y, w, 1);
				k = 0;
			}
		}
		else
		{
			// In 16-bit mode each pixel uses 2 bytes. For example, w=10, h=4 and a length of 97
			// give (48-40)/4 = 2 pixels of padding per row.
			int step = ((pixelData.length - 1) / 2 - w * h) / h;
			for (row = h; row > 0; row--)
			{
				for (column = 0; column < w; column++)
				{
					int color = cipherHelper.readShort(pixelData, (row - 1) * (w + step) * 2 + column * 2 + 1);
					rowBuffer[k] = rgb565Table[color];
					k++;
				}
				bitmap.setPixels(rowBuffer, 0, w, x, h - row + y, w, 1);
				k = 0;
			}
		}
		// The pixel data is freed after one use, so every draw needs freshly inflated or decoded
		// data.
		pixelData = null;
	}

	public void sendTextMessage(String text, int what, String key)
	{
		Message message = new Message();
		Bundle bundle = new Bundle();
		message.what = what;
		bundle.putString(key, text);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	public void sendPairMessage(String first, String second, int what, String key1, String key2)
	{
		Message message = new Message();
		Bundle bundle = new Bundle();
		message.what = what;
		bundle.putString(key1, first);
		bundle.putString(key2, second);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Inflates zlib data into pixelData. The caller must first size pixelData to the inflated
	 * length. A format error is caught, and whatever was already written stays.
	 */
	public void inflateData(byte[] data)
	{
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		try
		{
			inflater.inflate(pixelData);
		}
		catch (DataFormatException ignored)
		{
		}
		inflater.end();
	}

	/**
	 * Scans the first colorCount entries of colorIndexes. Zero entries means no color starts a
	 * run.
	 */
	public boolean containsColor(int color)
	{
		boolean found = false;
		for (int i = 0; i < colorCount; i++)
		{
			if (colorIndexes[i] == color)
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Returns a negative count when the entry has one and its index otherwise. The result is 0
	 * when no entry matches.
	 */
	public int findValue(String text)
	{
		int count = menuEntries.size();
		int result = 0;
		for (loopIndex = 0; loopIndex < count; loopIndex++)
			if (menuEntries.get(loopIndex).text.equals(text))
			{
				if (menuEntries.get(loopIndex).count < 0)
					result = menuEntries.get(loopIndex).count;
				else
					result = menuEntries.get(loopIndex).index;
				break;
			}
		return result;
	}

	/**
	 * Starts the poller only if it is not already running, so it can be called for every packet
	 * that needs polling.
	 */
	public void startPolling()
	{
		if (!pollTimer.isAlive())
			pollTimer.start();
	}

	public void sendRedraw()
	{
		handler.sendEmptyMessage(36);
	}

	/**
	 * Draws a strip of rows. A strip that starts at row 0 first recreates the bitmaps at the
	 * current screen size and posts 110. Its first byte then selects a run-length body (1) or raw
	 * pixels.
	 */
	public void drawRows()
	{
		if (rowCount == 0)
		{
			app.remoteBitmap = Bitmap.createBitmap(app.screenWidth, app.screenHeight, Bitmap.Config.RGB_565);
			app.scratchBitmap = Bitmap.createBitmap(app.screenWidth, app.screenHeight, Bitmap.Config.RGB_565);
			rowBuffer = new int[app.screenWidth];
			app.drawCanvas.setBitmap(app.remoteBitmap);
			app.scratchCanvas.setBitmap(app.scratchBitmap);
			handler.sendEmptyMessage(110);
		}
		if (packetReader.readByte() == 1)
			decodeRows();
		else
		{
			drawPixels(app.remoteBitmap, 0, rowCount, app.screenWidth, pendingCount, colorMode);
			sendRedraw();
		}
	}

	/**
	 * Decodes a run-length strip into the same bottom-up, offset-by-one layout that drawPixels
	 * reads, with no row padding. Pixels are 1 byte in color mode 0 and 2 bytes otherwise.
	 */
	public void decodeRows()
	{
		byte[] rawData8 = null;
		byte[] rawData16 = null;
		int bitsPerPixel;
		if (colorMode == 0)
			bitsPerPixel = 8;
		else
			bitsPerPixel = 16;
		// Lists the color values that are followed by a repeat count. For example, with list [0],
		// the stream 0,3,7 gives three pixels of color 0 and then one pixel of color 7.
		colorCount = packetReader.readUnsignedByte();
		colorIndexes = new int[colorCount];
		for (int i = 0; i < colorCount; i++)
		{
			if (bitsPerPixel == 8)
				colorIndexes[i] = packetReader.readUnsignedByte();
			else
				colorIndexes[i] = packetReader.readShortValue();
		}
		boolean isColorPresent = false;
		int x = 0, y = 0;
		int prevColor = -1, currentColor;
		if (bitsPerPixel == 8)
		{
			rawData8 = new byte[app.screenWidth * pendingCount + 1];
			x = 0;
			y = 0;
			prevColor = -1;
			isColorPresent = false;
		}
		else
		{
			rawData16 = new byte[app.screenWidth * pendingCount * 2 + 1];
			x = 0;
			y = 0;
			prevColor = -1;
			isColorPresent = false;
		}
		// run-length decoding: colors listed in colorIndexes are followed by a repeat count
		while (true)
		{
			// Decoding stops after the last pixel of the last row, because x then moves past the
			// width instead of wrapping to a new row.
			if (y < pendingCount & x < app.screenWidth)
			{
				if (bitsPerPixel == 8)
					currentColor = packetReader.readUnsignedByte();
				else
					currentColor = packetReader.readShortValue();
				// The list lookup is done only when the color changes. Repeated colors reuse the
				// previous answer.
				if (currentColor != prevColor)
					isColorPresent = containsColor(currentColor);
				if (isColorPresent)
				{
					// A count of 0 writes no pixels.
					int runLength = packetReader.readUnsignedByte();
					for (int j = 0; j < runLength; j++)
					{
						if (bitsPerPixel == 8)
							rawData8[(pendingCount - y - 1) * app.screenWidth + x + 1] = (byte) currentColor;
						else
							cipherHelper.writeShort(rawData16, (char) currentColor, (pendingCount - y - 1) * app.screenWidth * 2 + x * 2 + 1);
						if (x == app.screenWidth - 1)
						{
							if (y < pendingCount - 1)
							{
								x = 0;
								y++;
							}
							else
								x++;
						}
						else
							x++;
					}
				}
				else
				{
					if (bitsPerPixel == 8)
						rawData8[(pendingCount - y - 1) * app.screenWidth + x + 1] = (byte) currentColor;
					else
						cipherHelper.writeShort(rawData16, (char) currentColor, (pendingCount - y - 1) * app.screenWidth * 2 + x * 2 + 1);
					if (x == app.screenWidth - 1)
					{
						if (y < pendingCount - 1)
						{
							x = 0;
							y++;
						}
						else
							x++;
					}
					else
						x++;
				}
				prevColor = currentColor;
			}
			else
				break;
		}
		if (bitsPerPixel == 8)
			pixelData = rawData8;
		else
			pixelData = rawData16;
		// The strip is drawn from rowCount down, pendingCount rows high.
		drawPixels(app.remoteBitmap, 0, rowCount, app.screenWidth, pendingCount, colorMode);
		sendRedraw();
	}

	/**
	 * Reads the first remote name while holding the app's lock.
	 */
	public String getAppName()
	{
		synchronized (app)
		{
			return app.remoteNames[0];
		}
	}

	/**
	 * Returns false for an empty currentName.
	 */
	public boolean isStarred()
	{
		return !currentName.equals("") && currentName.charAt(0) == '*';
	}

	/**
	 * Listener callback. It reports a stall when more than 4000 ms separate the start of the
	 * transfer from its latest middle chunk and the session is not paused. For example, a start at
	 * 10000 ms and a chunk at 14500 ms gives 4500 ms, which posts 360, 361 or 362 for modes 2, 1
	 * and 0.
	 */
	@Override
	public void expire()
	{
		long elapsed = lastActivityTime - lastPollTime;
		if (((elapsed > 4000L ? 1 : 0) & (!paused ? 1 : 0)) != 0)
			if (lastMode == 2)
				handler.sendEmptyMessage(360);
			else
				if (lastMode == 1)
					handler.sendEmptyMessage(361);
				else
					handler.sendEmptyMessage(362);
	}
}
