/*
 * Checks that a session's picture and input travel over the direct UDP channel or over the relay
 * connection rather than the main connection, and then drives the client's direct-channel delivery
 * rules with this test acting as the UDP peer. The first two tests start the app through AppDriver
 * with the stub server's path set, connect, and read the server's log lines. The third builds a
 * ConnectionManager and a ReceiveThread by hand, swaps the session's reader for a Recorder, and
 * trades encrypted datagrams over a loopback socket. The @After method tears down whichever of the
 * driver, manager and peer socket a test created.
 */
package ralmedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.net.ConnectionManager;
import app.net.ReceiveThread;
import ralmedor.stub.RemoteScreen;
import ralmedor.stub.ScreenEncoder;

/** The session over the direct UDP channel and over the relay connection; the direct session's delivery rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelTest {
	/**
	 * JUnit 4 makes a new instance for each test method, so each test gets its own driver, server
	 * and app.
	 */
	private final AppDriver driver = new AppDriver();
	private Ralmedor app;
	private ConnectionManager manager;
	private DatagramSocket peer;

	@After
	public void stop() {
		driver.stop();
		// The manager and the peer socket are only set by the direct-rules test, hence the null
		// checks.
		if (manager != null)
			manager.shutdown();
		if (peer != null)
			peer.close();
	}

	/** Connects to the stand-in's remote computer, whose session takes the path. */
	private void connect(String path) throws Exception {
		// The path must be set before start, because start hands stubPath to the StubServer
		// constructor.
		driver.stubPath = path;
		app = driver.start(true);
		assertTrue(driver.atConnectScreen());
		assertTrue(driver.connect());
	}

	/** The picture came by the path (none of it by the main connection); a tap, a key and text go back by it. */
	private void framesAndInput(String via) throws Exception {
		// A new RemoteScreen with the same ID yields the picture the server draws. Its pixels, run
		// through the same RGB565 table the app decodes with, are what the bitmap must hold at the
		// sampled points.
		int[] picture = new RemoteScreen("555444333").pixels();
		for (int[] point : new int[][] { { 95, 115 }, { 250, 150 }, { 60, 320 } })
			assertEquals(ServerConnection.rgb565Table[ScreenEncoder.rgb565(picture[point[1] * RemoteScreen.WIDTH + point[0]])],
					app.remoteBitmap.getPixel(point[0], point[1]));
		// A timeout of 0 means the frame line must already be logged by the time connect returned.
		assertTrue(driver.server.waitFor("c1 " + via + " send 122 frame", 0));
		// The tap clicks at the remote pointer, which is still at 0,0. The 'a' goes as key 65, and
		// "hi" goes as a text line followed by a key 86 press. Each expected line must carry the
		// path's prefix, and the assertion message names the line that is missing.
		driver.perform("tap 100 100; keys a; text hi");
		for (String line : new String[] { "click left down at 0,0", "key 65 down mods 0", "text 'hi'", "key 86 down mods 0" })
			assertTrue(line, driver.server.waitFor("c1 " + via + " " + line, 2000));
		// The server answers the left click by marking pixel (1,1) with LEFT_MARK, so seeing the
		// mark shows that the updated picture also came back by the path.
		assertTrue(driver.runUntil(() -> app.remoteBitmap.getPixel(1, 1) == ServerConnection.rgb565Table[ScreenEncoder.rgb565(RemoteScreen.LEFT_MARK)], 3000));
		// The pattern matches 122, 123 and 126 lines with the bare "c1 send" prefix, so none of
		// these may have gone out on the main connection.
		assertFalse(driver.server.lines().stream().anyMatch(line -> line.matches("c1 send 12[236] .*")));
	}

	@Test
	public void directChannelCarriesTheSession() throws Exception {
		connect("direct");
		// Before opening the session to the remote ID, the app registers on UDP under its own ID
		// from the connect screen.
		assertTrue(driver.server.waitFor("c1 udp recv 186 registration id=" + app.remoteNames[0], 0));
		assertTrue(driver.server.waitFor("c1 udp recv 60 session open id=555444333", 0));
		assertNotNull(app.remoteClient.findLiveSession("555444333", true));
		framesAndInput("udp");

		// The mark restricts the later waits to lines logged after the exit, so lines from the
		// connect phase cannot satisfy them.
		int mark = driver.server.lineCount();
		// The exit button and then the confirm button. The channel-closed datagram names the app's
		// own ID, and afterwards the app is back on tab 0.
		driver.perform("click image_btn_cikis; dialog positive");
		assertTrue(driver.server.waitFor("c1 udp recv 154 channel closed by " + app.remoteNames[0], mark, 2000));
		assertTrue(driver.server.waitFor("session stopped", mark, 2000));
		assertNull(app.remoteClient.findLiveSession("555444333", false));
		assertEquals(0, app.tabHost.getCurrentTab());
	}

	@Test
	public void relayConnectionCarriesTheSession() throws Exception {
		connect("relay");
		// The relay login pairs the app's own ID with the remote ID and must be accepted before
		// any session packet flows.
		assertTrue(driver.server.waitFor("c1 relay login user=" + app.remoteNames[0] + " remote=555444333 ok", 0));
		assertTrue(driver.server.waitFor("c1 relay recv 60 session open", 0));
		assertNotNull(app.prevConnection);
		framesAndInput("relay");

		int mark = driver.server.lineCount();
		driver.perform("click image_btn_cikis; dialog positive");
		// With the relay, the close goes out as a packet on the main connection, whose log line
		// has no path prefix.
		assertTrue(driver.server.waitFor("c1 recv 110 close session", mark, 2000));
		assertTrue(driver.server.waitFor("session stopped", mark, 2000));
		// A fresh mark and a wait of 1.5 s that must fail show that no frame is relayed after the
		// session stopped.
		mark = driver.server.lineCount();
		assertFalse(driver.server.waitFor("relay send 122", mark, 1500));
		assertEquals(0, app.tabHost.getCurrentTab());

		// a refused relay login closes its connection
		LoginThread refused = new LoginThread(app, "900000009", "555444333", "127.0.0.1", 5900, app.uiHandler);
		refused.start();
		refused.join(5000);
		assertTrue(driver.server.waitFor("relay login user=900000009 remote=555444333 refused", 0));
		assertTrue(refused.socket.isClosed());
	}

	// ---- the direct session's rules, with this test as the peer --------------------------------

	private final byte[] clientKey = new byte[32], peerKey = "the peer's own 32-byte AES key!!".getBytes();

	/**
	 * ECB with no padding accepts only whole 16-byte blocks, which send provides by zero-padding.
	 */
	private static Cipher aes(int mode, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/** Sends the client [int length][plain zero-padded, encrypted to it]. */
	private void send(byte... plain) throws Exception {
		// The length is rounded up to whole blocks. For example, a 13-byte plain becomes 16 bytes
		// of ciphertext and a 20-byte datagram [int 13][16 bytes]; the leading length tells the
		// receiver where the padding starts.
		byte[] body = aes(Cipher.ENCRYPT_MODE, clientKey).doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
		byte[] datagram = ByteBuffer.allocate(4 + body.length).putInt(plain.length).put(body).array();
		peer.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), manager.sockets[0].getLocalPort()));
	}

	/** A numbered packet [250][1][number][str0 "777"][0][int value]. */
	private void sendNumbered(int number, int value) throws Exception {
		// ByteBuffer writes big-endian, so the packet number lands in bytes 2–3, where count reads
		// it.
		send(ByteBuffer.allocate(14).put((byte) 250).put((byte) 1).putShort((short) number).put((byte) 3).put("777".getBytes())
				.put((byte) 0).putInt(value).array());
	}

	/** What the client sent the peer within ms: acknowledgements as they are, the rest decrypted (registrations left out). */
	private List<byte[]> received(long ms) throws Exception {
		List<byte[]> out = new ArrayList<>();
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			DatagramPacket d = new DatagramPacket(new byte[600], 600);
			// The timeout is recomputed from the time left, with a floor of 1, because a socket
			// timeout of 0 would block with no limit.
			peer.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try {
				peer.receive(d);
			} catch (SocketTimeoutException e) {
				// A timeout ends the window early; whatever arrived so far is returned.
				break;
			}
			byte[] data = Arrays.copyOf(d.getData(), d.getLength());
			// Acknowledgements are kept raw and 186 datagrams are dropped. The rest are decrypted
			// with peerKey, the key stored for "777", and cut to the length in their first four
			// bytes.
			if (data[0] == (byte) 0xf0)
				out.add(data);
			else if (data[0] != (byte) 186)
				out.add(Arrays.copyOf(aes(Cipher.DECRYPT_MODE, peerKey).doFinal(data, 4, data.length - 4), ByteBuffer.wrap(data).getInt()));
		}
		return out;
	}

	/** How many of the datagrams are the command's (0xf0: acknowledgements) with that packet number. */
	private static long count(List<byte[]> datagrams, int command, int number) {
		// Acknowledgements carry the number big-endian in bytes 5–6, and decrypted packets carry
		// it in bytes 2–3. For example, the acknowledgement {f0, ef, fc, fd, 1, 0, 1, ...} counts
		// as number 1.
		int at = command == 0xf0 ? 5 : 2;
		return datagrams.stream().filter(d -> (d[0] & 0xff) == command && ((d[at] & 0xff) << 8 | d[at + 1] & 0xff) == number).count();
	}

	private static boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
		// The condition is tested before each 10 ms sleep, so one that already holds returns at
		// once.
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(10))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** The reader of the direct channel, recording what is handed to it. */
	static class Recorder extends ServerConnection {
		final List<Integer> values = new ArrayList<>();

		Recorder(MessageQueueThread writer) {
			// No app and no handler are given; only the writer is kept, so acknowledgements and
			// resends still go out through the session's original sender.
			super(null, true, null, writer);
		}

		@Override
		public void handlePacket(int command, byte mode) {
			// Additions are synchronized because handlePacket runs on the receive thread, not on
			// the test thread.
			synchronized (values) {
				// Packs each delivery into one number. For example, command 250, mode 2 and value
				// 3 give 250*1000 + 2*100 + 3 = 250203, so one list shows both order and values.
				values.add(command * 1000 + mode * 100 + packetReader.readInt());
			}
		}
	}

	@Test
	public void directSessionOrdersAcknowledgesAndResends() throws Exception {
		// The peer binds an ephemeral loopback port, and the manager below is given that port as
		// its remote.
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		manager = new ConnectionManager(null, peer.getLocalPort(), clientKey, null);
		// The client encrypts to peer "777" with peerKey, which is why received decrypts with it;
		// the peer encrypts to the client with clientKey.
		manager.storeKey("777", peerKey);
		manager.start(new byte[] { 1, 2 }, "111", "127.0.0.1");
		ReceiveThread link = new ReceiveThread(manager, (byte) 0, "777", (byte) 1, (byte) 0, (byte) 3, "127.0.0.1", "127.0.0.1",
				new int[6], new int[6], peer.getLocalPort(), 0, false, "", "");
		link.start();
		List<byte[]> requests = received(400);
		// Within 400 ms the client must have sent its opening 135 request, whose second-to-last
		// byte is 3.
		assertTrue(requests.stream().anyMatch(d -> d[0] == (byte) 135 && d[d.length - 2] == 3)); // [135][0][111][777][0][3][0]
		// The peer's 135 reply; after it the session must be live within 2 s.
		send((byte) 135, (byte) 0, (byte) 3, (byte) '7', (byte) '7', (byte) '7', (byte) 3, (byte) '1', (byte) '1', (byte) '1', (byte) 0, (byte) 2, (byte) 0);
		assertTrue(waitUntil(() -> manager.findLiveSession("777", true) != null, 2000));
		// The Recorder reuses the live session's sender, so only the reading side is replaced.
		Recorder reader = new Recorder(link.session.sender);
		link.session = reader;

		// out of order: held until their turn; a duplicate is acknowledged again but not delivered twice
		for (int number : new int[] { 2, 1, 1, 3, 5, 4 })
			sendNumbered(number, number);
		// Six datagrams carry five distinct numbers, so exactly five deliveries are expected.
		assertTrue(waitUntil(() -> reader.values.size() == 5, 2000));
		List<byte[]> acks = received(300);
		assertEquals(List.of(250201, 250202, 250203, 250204, 250205), reader.values);
		// Number 1 arrived twice and is acknowledged twice, while each of 2–5 is acknowledged
		// once.
		assertEquals(2, count(acks, 0xf0, 1));
		for (int number = 2; number <= 5; number++)
			assertEquals(1, count(acks, 0xf0, number));

		// the client's reliable packet is resent until acknowledged, then no more
		reader.sender.enqueue(new Packet(new byte[] { 60, 7 }));
		// The first reliable packet from the client takes number 1 and goes out once in the
		// window.
		assertEquals(1, count(received(300), 60, 1));
		Thread.sleep(800);
		// After 800 ms, expireRequests sends the unacknowledged packet once more.
		manager.expireRequests();
		assertEquals(1, count(received(300), 60, 1));
		// The acknowledgement's bytes 5–6 hold number 1; once it arrives, pendingCount falls to 0
		// and nothing is resent.
		peer.send(new DatagramPacket(new byte[] { (byte) 0xf0, (byte) 0xef, (byte) 0xfc, (byte) 0xfd, 1, 0, 1, 1, 0 }, 9,
				InetAddress.getLoopbackAddress(), manager.sockets[0].getLocalPort()));
		assertTrue(waitUntil(() -> manager.pendingCount() == 0, 1000));

		// an acknowledgement with a list acknowledges each number in it
		for (byte value = 8; value <= 10; value++)
			reader.sender.enqueue(new Packet(new byte[] { 60, value }));
		// These three packets take numbers 2–4; the call only drains them from the socket.
		received(300);
		peer.send(new DatagramPacket(new byte[] { (byte) 0xf0, (byte) 0xef, (byte) 0xfc, (byte) 0xfd, 1, 0, 2, 1, 2, 0, 3, 0, 4 }, 13,
				InetAddress.getLoopbackAddress(), manager.sockets[0].getLocalPort()));
		assertTrue(waitUntil(() -> manager.pendingCount() == 0, 1000));

		// one never acknowledged expires after 5 sends, and the session closes with it
		reader.sender.enqueue(new Packet(new byte[] { 60, 11 }));
		List<byte[]> sent = new ArrayList<>(received(300));
		// At most six rounds of waiting 800 ms and expiring, stopping as soon as the session is
		// closed.
		for (int round = 0; round < 6 && !manager.findLiveSession("777", false).isClosed(); round++) {
			Thread.sleep(800);
			manager.expireRequests();
			sent.addAll(received(300));
		}
		assertTrue(manager.findLiveSession("777", false).isClosed());
		// Packets 1, 2–4 came before, so this one is number 5; it is expected to have been sent
		// five times in all.
		assertEquals(5, count(sent, 60, 5));
		// The closed session is still found with false, as the loop checked, but not with true.
		assertNull(manager.findLiveSession("777", true));
	}
}
