package ralmedor.app;

import java.util.LinkedList;

import app.net.Session;

/**
 * The key sender of a session: addCommand queues a key press (action 1) or release (action 0)
 * with the modifier code, and the thread sends them in order as command 112, over the direct
 * session when one is live, else the relay connection, else the main connection addressed by
 * remoteId (the routing of Ralmedor.sendMouseButton).
 */
class PacketSender extends Thread {
	final String remoteId;
	final Ralmedor owner;
	volatile boolean running = true;
	private final LinkedList<int[]> commands = new LinkedList<int[]>();

	PacketSender(String remoteId, Ralmedor owner) {
		this.remoteId = remoteId;
		this.owner = owner;
	}

	void addCommand(byte action, byte modifiers, int keyCode) {
		synchronized (commands) {
			commands.add(new int[] { action, modifiers, keyCode });
		}
	}

	private void send(int[] command) {
		Session remoteSession = owner.remoteClient != null ? owner.remoteClient.findLiveSession(remoteId, true) : null;
		PacketBuffer keyPacket = new PacketBuffer(0);
		int pid = 0;
		keyPacket.writeSmallInt(owner.cipher.parseNumber("112"));
		if (remoteSession != null) {
			keyPacket.writeSmallInt(1);
			pid = remoteSession.nextId();
			keyPacket.writeShortValue(pid);
			keyPacket.writeString(owner.remoteNames[0], 0);
			keyPacket.writeSmallInt(0);
		} else if (owner.prevConnection == null) {
			keyPacket.writeString(remoteId, 0);
		}
		keyPacket.writeSmallInt(command[0]);
		keyPacket.writeSmallInt(command[1]);
		keyPacket.writeIntValue(command[2]);
		if (remoteSession != null) {
			owner.remoteClient.datagramSender.enqueue(new app.net.Packet(true, remoteSession.getKey(), remoteSession.getHost(),
					remoteSession.getPort(), keyPacket, pid, false, owner.remoteClient.getCipher(remoteSession.getKey()), false), false);
		} else if (owner.prevConnection != null) {
			owner.prevConnection.enqueue(new Packet(keyPacket.data));
		} else {
			owner.connection.enqueue(new Packet(keyPacket.data));
		}
	}

	@Override
	public void run() {
		while (running) {
			int[] command;
			synchronized (commands) {
				command = commands.poll();
			}
			if (command != null) {
				send(command);
			} else {
				try {
					sleep(5);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
