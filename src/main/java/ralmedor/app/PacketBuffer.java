package ralmedor.app;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte buffer of the wire format: numbers are big-endian, a string is its Latin-1 bytes after a
 * length of one byte (form 0) or two bytes (form 1). Writes append to the end of data, which is
 * always exactly the bytes written, except that writeAt fills a buffer made with a capacity from
 * position on. Reads go forward from position.
 */
public class PacketBuffer
{
	public byte[] data;
	public int position;

	public PacketBuffer(int capacity)
	{
		data = new byte[capacity];
	}

	public PacketBuffer(byte[] data)
	{
		this.data = data;
	}

	public int size()
	{
		return data.length;
	}

	public void rewind()
	{
		position = 0;
	}

	private void put(byte[] bytes, int at)
	{
		if (at + bytes.length > data.length)
			data = Arrays.copyOf(data, at + bytes.length);
		System.arraycopy(bytes, 0, data, at, bytes.length);
	}

	public void writeBytes(byte[] bytes)
	{
		put(bytes, data.length);
	}

	public void writeAt(byte[] bytes)
	{
		put(bytes, position);
		position += bytes.length;
	}

	public void append(PacketBuffer other)
	{
		writeBytes(other.data);
	}

	public void writeByte(byte value)
	{
		writeBytes(new byte[] { value });
	}

	public void writeSmallInt(int value)
	{
		writeByte((byte) value);
	}

	public void writeShortValue(int value)
	{
		writeBytes(new byte[] { (byte) (value >> 8), (byte) value });
	}

	public void writeIntValue(int value)
	{
		writeBytes(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	public void writeString(String text, int form)
	{
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		if (form == 0)
			writeSmallInt(bytes.length);
		else
			writeShortValue(bytes.length);
		writeBytes(bytes);
	}

	public byte readByte()
	{
		return data[position++];
	}

	public int readUnsignedByte()
	{
		return readByte() & 0xff;
	}

	public int readShortValue()
	{
		return readUnsignedByte() << 8 | readUnsignedByte();
	}

	public int readInt()
	{
		return readShortValue() << 16 | readShortValue();
	}

	public void readBytes(byte[] target)
	{
		System.arraycopy(data, position, target, 0, target.length);
		position += target.length;
	}

	public String readString(int form)
	{
		byte[] bytes = new byte[form == 0 ? readUnsignedByte() : readShortValue()];
		readBytes(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
