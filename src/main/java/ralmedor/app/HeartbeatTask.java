package ralmedor.app;

import java.util.LinkedList;
import java.util.TimerTask;

public class HeartbeatTask extends TimerTask
{
	byte type;
	public LinkedList queue;
	public Packet pulse;
	
	HeartbeatTask(LinkedList queue, byte type)
	{
		this.queue = queue;
		this.type = type;
	}
	
	@Override
	public void run()
	{
		pulse = new Packet(new byte[]{type});
		queue.add(pulse);
	}
}
