package ralmedor.app;

public class Packet
{
	byte[] data = null;
	
	public Packet(byte[] bytesToWrite)
	{
		data = bytesToWrite;
	}
}
