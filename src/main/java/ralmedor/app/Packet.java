package ralmedor.app;

public class Packet
{
	public byte[] data = null;
	
	public Packet(byte[] bytesToWrite)
	{
		data = bytesToWrite;
	}
}
