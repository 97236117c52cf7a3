// stub.path=direct: the server's UDP port (announced in 7) and, on the same socket, the remote computer as
// the client's direct peer (app.net). The client registers its UDP address there ([186][str0 id][short
// length][token], not encrypted, with the token of 186); the answer is 128 with this socket's address. The
// client's channel request (135, relationship 3) is answered (relationship 2) and the session runs on this
// path: datagrams [int plain length][AES/ECB/NoPadding, zero-padded], to the client with its key, from it
// with ours (66). Session packets are numbered, [command][1][short number][str0 sender id][0][fields], and
// resent until acknowledged ([f0 ef fc fd 01][short number][1][count][shorts]); plain ones carry [command][0].
// Lines read "c<n> udp ...".
package ralmedor.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import ralmedor.stub.StubServer.Reader;
import ralmedor.stub.StubServer.Writer;

class Direct implements Closeable {
	static final byte[] ACK = { (byte) 0xf0, (byte) 0xef, (byte) 0xfc, (byte) 0xfd, 1 };
	/** A 122 chunk small enough that a numbered datagram fits the client's 512-byte receive buffer. */
	static final int CHUNK = 400, WINDOW = 32;
	static final long RESEND_MS = 500;
	final StubServer server;
	final DatagramSocket socket;
	private final Map<InetSocketAddress, Peer> peers = new ConcurrentHashMap<>();

	Direct(StubServer server) throws IOException {
		this.server = server;
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		StubServer.thread(this::receive, "stub-udp");
		StubServer.thread(this::pump, "stub-udp-send");
	}

	@Override
	public void close() {
		socket.close();
	}

	private void receive() {
		StubServer.VIA.set("udp ");
		while (!socket.isClosed()) {
			DatagramPacket d = new DatagramPacket(new byte[2048], 2048);
			try {
				socket.receive(d);
				byte[] data = Arrays.copyOf(d.getData(), d.getLength());
				InetSocketAddress from = (InetSocketAddress) d.getSocketAddress();
				Peer peer = peers.get(from);
				if ((data[0] & 0xff) == 186)
					register(new Reader(data), from, peer);
				else if (peer == null)
					server.print("udp datagram from unknown " + from);
				else if (data[0] == ACK[0])
					peer.acknowledged(new Reader(data));
				else
					peer.received(data);
			} catch (Exception e) {
				if (!socket.isClosed())
					server.print("udp receive failed: " + e);
			}
		}
	}

	/** Sends what waits and resends what is not acknowledged, every 5 ms. */
	private void pump() {
		while (!socket.isClosed()) {
			peers.values().forEach(Peer::pump);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The UDP registration: the first with the client's token gets the channel (128) to this socket. */
	private void register(Reader r, InetSocketAddress from, Peer known) {
		r.u8();
		String id = r.str0();
		int length = r.u16();
		byte[] token = Arrays.copyOfRange(r.data, r.position, r.position + length);
		StubServer.Client c = server.clientWithId(id);
		if (known != null && Arrays.equals(known.token, token)) {
			known.client.print("recv 186 registration id=" + id + " again");
			return;
		}
		if (c == null || c.token == null || !Arrays.equals(c.token, token)) {
			server.print("udp recv 186 registration id=" + id + " from " + from + " refused (token)");
			return;
		}
		peers.values().removeIf(p -> p.client == c);
		peers.put(from, new Peer(c, from, token));
		c.print("recv 186 registration id=" + id + " from " + from);
		String host = socket.getLocalAddress().getHostAddress();
		Writer channel = new Writer(128).u8(1).u8(0).u8(3).u8(0).str0(server.remoteId);
		for (int i = 0; i < 12; i++)
			channel.i32(0);
		c.send(channel.str0(host).i32(socket.getLocalPort()).i32(0).str0(host),
				"128 direct channel " + host + ":" + socket.getLocalPort());
	}

	/** The remote computer as one client's direct peer: the session's path while the channel is open. */
	class Peer implements StubServer.Path {
		final StubServer.Client client;
		final InetSocketAddress address;
		final byte[] token;
		private final Cipher toClient, fromClient;
		private final ArrayDeque<Object[]> outbox = new ArrayDeque<>(); // {number, datagram, long[] sent at}
		private final Map<Integer, Object[]> inFlight = new LinkedHashMap<>();
		private final Set<Integer> seen = new HashSet<>();
		private int lastNumber;
		private boolean open;
		private volatile boolean closed;

		Peer(StubServer.Client client, InetSocketAddress address, byte[] token) {
			this.client = client;
			this.address = address;
			this.token = token;
			toClient = StubServer.aes("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, client.clientPeerKey);
			fromClient = StubServer.aes("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, client.ownPeerKey);
		}

		@Override
		public String name() {
			return "udp";
		}

		@Override
		public int chunk() {
			return CHUNK;
		}

		/** Queues a session packet [command][fields] as a numbered one. */
		@Override
		public synchronized boolean send(byte[] packet) {
			if (closed)
				return false;
			lastNumber = (lastNumber + 1) & 0xffff;
			byte[] plain = new Writer().u8(packet[0]).u8(1).u16(lastNumber).str0(server.remoteId).u8(0)
					.raw(Arrays.copyOfRange(packet, 1, packet.length)).bytes();
			outbox.add(new Object[] { lastNumber, datagram(plain), new long[1] });
			return true;
		}

		/** Sends the queued packets while fewer than WINDOW are unacknowledged; resends those older than RESEND_MS. */
		synchronized void pump() {
			long now = System.currentTimeMillis();
			for (Object[] sent : inFlight.values())
				if (now - ((long[]) sent[2])[0] > RESEND_MS)
					transmit(sent, now);
			while (inFlight.size() < WINDOW && !outbox.isEmpty()) {
				Object[] next = outbox.poll();
				inFlight.put((Integer) next[0], next);
				transmit(next, now);
			}
		}

		private void transmit(Object[] sent, long now) {
			((long[]) sent[2])[0] = now;
			transmit((byte[]) sent[1]);
		}

		private void transmit(byte[] datagram) {
			try {
				socket.send(new DatagramPacket(datagram, datagram.length, address));
			} catch (IOException e) {
			}
		}

		/** [int plain length][the plain bytes zero-padded to AES blocks, encrypted to the client]. */
		private synchronized byte[] datagram(byte[] plain) {
			try {
				byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
				return new Writer().i32(plain.length).raw(toClient.doFinal(padded)).bytes();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		synchronized void acknowledged(Reader r) {
			r.position = 5;
			inFlight.remove(r.u16());
			r.u8();
			for (int count = r.u8(); count > 0; count--)
				inFlight.remove(r.u16());
		}

		/** A datagram from the client: acknowledged when numbered, dropped when seen before, then handled. */
		void received(byte[] data) throws Exception {
			if (closed)
				return;
			int length = new Reader(data).i32();
			Reader r = new Reader(Arrays.copyOf(fromClient.doFinal(data, 4, data.length - 4), length));
			int command = r.u8();
			if (r.u8() == 1) {
				int number = r.u16();
				r.str0();
				r.u8();
				transmit(new Writer().raw(ACK).u16(number).u8(1).u8(0).bytes());
				if (!seen.add(number)) {
					client.print("recv " + command + " number " + number + " again, dropped");
					return;
				}
			}
			switch (command) {
				case 135 -> { // [str0 from][str0 to][kind][relationship 3][candidate]
					String from = r.str0();
					r.str0();
					int kind = r.u8(), relationship = r.u8(), candidate = r.u8();
					client.print("recv 135 channel request from " + from + " relationship " + relationship);
					transmit(datagram(new Writer(135).u8(0).str0(server.remoteId).str0(from).u8(kind).u8(2).u8(candidate).bytes()));
					client.print("send 135 channel accepted");
					if (!open) {
						open = true;
						client.startSession(this);
					}
				}
				case 154 -> {
					r.u8();
					client.print("recv 154 channel closed by " + r.str0());
					client.stopSession(true);
				}
				case 132 -> client.print("recv 132 keep-alive from " + r.str0());
				default -> client.peerPacket(command, r);
			}
		}

		/** The session ended: the client is told (154, twice) and nothing more is sent or resent. */
		@Override
		public void close() {
			synchronized (this) {
				if (closed)
					return;
				closed = true;
				outbox.clear();
				inFlight.clear();
			}
			byte[] notice = datagram(new Writer(154).u8(0).u8(0).str0(server.remoteId).bytes());
			transmit(notice);
			transmit(notice);
			client.say("udp send 154 channel closed");
		}
	}
}
