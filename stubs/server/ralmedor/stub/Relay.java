// stub.path=relay: the relay connection the client opens after 146 (LoginThread), on 127.0.0.1 ports 5900 and
// 5899 as the client names them. The client writes 0xC8 1 and gets 0xC8, a 1-byte length and a key text; it
// answers [0xE6][str0 key][str0 own id][str0 remote id] and gets 0xE6 0xFA, or 0xE6 0 when refused. Then
// packets are framed as on the main connection, to the client with its key and from it with ours (66), and carry
// no remote id: the session's packets go this way, the client's input and its heartbeat (11, answered) come
// back. Lines read "c<n> relay ...".
package ralmedor.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

class Relay implements Closeable {
	static final int[] PORTS = { 5900, 5899 };
	final StubServer server;
	private final List<Closeable> sockets = new CopyOnWriteArrayList<>();

	Relay(StubServer server) throws IOException {
		this.server = server;
		for (int port : PORTS) {
			ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			sockets.add(listener);
			StubServer.thread(() -> accept(listener), "stub-relay-" + port);
		}
	}

	@Override
	public void close() {
		sockets.forEach(StubServer::closeQuietly);
	}

	private void accept(ServerSocket listener) {
		while (!listener.isClosed())
			try {
				Socket socket = listener.accept();
				sockets.add(socket);
				StubServer.thread(() -> serve(socket), "stub-relay-connection");
			} catch (IOException e) {
			}
	}

	private static String str0(DataInputStream in) throws IOException {
		byte[] text = new byte[in.readUnsignedByte()];
		in.readFully(text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	/** The handshake, then the client's packets until the connection ends. */
	private void serve(Socket socket) {
		StubServer.VIA.set("relay ");
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			if (in.readUnsignedByte() != 0xC8 || in.readUnsignedByte() != 1)
				throw new IOException("no greeting");
			String key = "relay" + System.nanoTime() % 100000;
			out.write(new StubServer.Writer(0xC8).str0(key).bytes());
			if (in.readUnsignedByte() != 0xE6)
				throw new IOException("no login");
			String sentKey = str0(in), user = str0(in), password = str0(in);
			StubServer.Client c = server.clientWithId(user);
			if (c == null || c.ownPeerKey == null || !sentKey.equals(key) || !password.equals(server.remoteId)) {
				server.print("relay login user=" + user + " remote=" + password + " refused");
				out.write(new byte[] { (byte) 0xE6, 0 });
				return;
			}
			out.write(new byte[] { (byte) 0xE6, (byte) 0xFA });
			c.print("login user=" + user + " remote=" + password + " ok");
			Link link = new Link(c, out);
			c.startSession(link);
			Cipher decrypt = StubServer.aes("AES", Cipher.DECRYPT_MODE, c.ownPeerKey);
			while (true) {
				byte[] encrypted = new byte[in.readUnsignedShort() - 4];
				in.readInt();
				in.readFully(encrypted);
				StubServer.Reader r = new StubServer.Reader(decrypt.doFinal(encrypted));
				int command = r.u8();
				if (command == 11) {
					c.print("recv 11 heartbeat");
					link.write(new byte[] { 11 }, "11 heartbeat");
				} else
					c.peerPacket(command, r);
			}
		} catch (Exception e) {
			if (!socket.isClosed())
				server.print("relay connection ended: " + e);
		}
	}

	/** The relay connection as the session's path; it stays open when the session ends. */
	static class Link implements StubServer.Path {
		final StubServer.Client client;
		final DataOutputStream out;
		final Cipher encrypt;

		Link(StubServer.Client client, DataOutputStream out) {
			this.client = client;
			this.out = out;
			encrypt = StubServer.aes("AES", Cipher.ENCRYPT_MODE, client.clientPeerKey);
		}

		@Override
		public String name() {
			return "relay";
		}

		@Override
		public int chunk() {
			return ScreenEncoder.CHUNK;
		}

		/** A frame as on the main connection. */
		@Override
		public synchronized boolean send(byte[] packet) {
			try {
				StubServer.writeFrame(out, encrypt, packet);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		void write(byte[] packet, String description) {
			if (send(packet))
				client.say("relay send " + description);
		}

		@Override
		public void close() {
		}
	}
}
