package ralmedor.app;

/**
 * Sends the pointer position of a session. updateViewport queues each new remote position;
 * every 30 ms the thread sends the newest one (sendMouseEvent, which reads the same position)
 * and drops the older ones.
 */
class HeartbeatThread extends Thread {
	final String remoteId;
	final Ralmedor owner;
	volatile boolean running = true;
	private int[] lastPair;

	HeartbeatThread(String remoteId, Ralmedor owner) {
		this.remoteId = remoteId;
		this.owner = owner;
	}

	synchronized void addPair(int x, int y) {
		lastPair = new int[] { x, y };
	}

	private synchronized int[] takePair() {
		int[] pair = lastPair;
		lastPair = null;
		return pair;
	}

	@Override
	public void run() {
		while (running) {
			if (takePair() != null) {
				owner.sendMouseEvent(0);
			}
			try {
				sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}
}
