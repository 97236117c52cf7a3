// Stand-in for the vendor's relay server and one remote computer, for running the viewer on this
// machine (loopback only). It speaks the client's wire protocol as the client's own code writes and
// reads it (RSA handshake, AES frames, one command byte per packet), answers from what it receives and
// prints one line per packet in either direction. It serves the remote computer's login and its screen
// (RemoteScreen, encoded by ScreenEncoder, sent by ScreenSession). Plain Java 17; colour mode 0 takes
// its palette from the app's ralmedor.app.ColorPalette, so put target/classes on the class path too.
//
//   java -cp target/classes:target/test-classes ralmedor.stub.StubServer \
//        [port [remoteId [remotePassword [usageLimitSeconds [colorMode [path]]]]]]
//   (defaults 5939 555444333 1234 3600 1 main; colorMode 0 = 8-bit palette, 1 = 16-bit RGB565; path: where the
//   session's packets go, main = the main connection, direct = the direct UDP channel (Direct), relay = the
//   relay connection (Relay))
//
// Client settings: -Dralmedor.server=127.0.0.1:<port> -Dralmedor.serverKey=<StubServer.PUBLIC_KEY>
//
// Lines typed on standard input are the remote computer's operator (see operator(String)): "message TEXT",
// "end", "close", "quit", "lock 1|0", "notice", "wait N", "unreachable", "screen-unreachable", "black 1|0".
package ralmedor.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
	public static final int DEFAULT_PORT = 5939;
	public static final String DEFAULT_ID = "555444333";
	public static final String DEFAULT_PASSWORD = "1234";
	public static final int DEFAULT_USAGE_LIMIT = 3600;
	public static final int DEFAULT_COLOR_MODE = 1;
	/** The server's RSA public key as "exponent modulus" in decimal: the client's ralmedor.serverKey. */
	public static final String PUBLIC_KEY = ServerKey.EXPONENT + " " + ServerKey.MODULUS;
	/** Mouse buttons of 113, by number. */
	static final String[] BUTTONS = { "left", "middle", "right", "wheel" };
	/** Byte length of the 6144-bit RSA modulus. */
	static final int RSA_BYTES = 768;

	final int requestedPort;
	final String remoteId, remotePassword;
	/** The free-use limit sent in 250 (seconds) and the screen's colour mode (0 palette, 1 RGB565). */
	final int usageLimit, colorMode;
	/** Where the session's packets go: "main", "direct" or "relay". */
	final String sessionPath;
	/** The thread's own path ("udp ", "relay "), put before the lines it prints. */
	static final ThreadLocal<String> VIA = ThreadLocal.withInitial(() -> "");
	private Direct direct;
	private Relay relay;
	private final List<String> log = new ArrayList<>();
	private final List<Client> clients = new ArrayList<>();
	private final Random random = new Random();
	private final PrivateKey privateKey;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private volatile boolean running;
	private int clientCount, sessionCount;
	/** The remote computer's clipboard: the last text block (171, 248); ctrl+V pastes it. */
	private volatile String clipboard = "";
	/** The remote computer's black screen (171 sub 72, operator "black") and its description (67), null for none. */
	private volatile boolean blackScreen;
	final Account account;
	private volatile String description;

	public StubServer(int port, String remoteId, String remotePassword, int usageLimit, int colorMode) {
		this(port, remoteId, remotePassword, usageLimit, colorMode, "main");
	}

	public StubServer(int port, String remoteId, String remotePassword, int usageLimit, int colorMode, String path) {
		this.sessionPath = path;
		this.requestedPort = port;
		this.remoteId = remoteId;
		this.remotePassword = remotePassword;
		this.account = new Account(remoteId);
		this.usageLimit = usageLimit;
		this.colorMode = colorMode;
		try {
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
					new BigInteger(ServerKey.MODULUS), new BigInteger(ServerKey.PRIVATE_EXPONENT)));
		} catch (Exception e) {
			throw new IllegalStateException("bad server key", e);
		}
	}

	public StubServer(int port, String remoteId, String remotePassword) {
		this(port, remoteId, remotePassword, DEFAULT_USAGE_LIMIT, DEFAULT_COLOR_MODE);
	}

	public StubServer() {
		this(DEFAULT_PORT, DEFAULT_ID, DEFAULT_PASSWORD);
	}

	/** Arguments: [port [remoteId [remotePassword [usageLimitSeconds [colorMode [path]]]]]]. Runs until killed. */
	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
				args.length > 1 ? args[1] : DEFAULT_ID, args.length > 2 ? args[2] : DEFAULT_PASSWORD,
				args.length > 3 ? Integer.parseInt(args[3]) : DEFAULT_USAGE_LIMIT,
				args.length > 4 ? Integer.parseInt(args[4]) : DEFAULT_COLOR_MODE, args.length > 5 ? args[5] : "main");
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.start();
		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					if (!line.isBlank())
						server.operator(line.trim());
			} catch (IOException e) {
			}
		}, "stub-operator");
		console.setDaemon(true);
		console.start();
		server.acceptThread.join();
	}

	// ---- life cycle ---------------------------------------------------------------------------

	/** Binds the loopback port (0 picks a free one, see getPort) and starts accepting. */
	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
		running = true;
		direct = sessionPath.equals("direct") ? new Direct(this) : null;
		relay = sessionPath.equals("relay") ? new Relay(this) : null;
		print("listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort()
				+ ", remote computer " + remoteId + " password " + remotePassword + " colour mode " + colorMode
				+ ", usage limit " + usageLimit + " s, session path " + sessionPath);
		acceptThread = new Thread(this::acceptLoop, "stub-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Closes the listening socket and every client connection. */
	public void stop() {
		List<Client> open;
		synchronized (this) {
			if (!running)
				return;
			running = false;
			closeQuietly(serverSocket);
			closeQuietly(direct);
			closeQuietly(relay);
			synchronized (clients) {
				open = new ArrayList<>(clients);
			}
		}
		for (Client c : open)
			c.close();
		try {
			acceptThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		print("stopped");
	}

	/** The bound TCP port (the probe port and the port are the same). */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The UDP port announced in command 7 (nothing listens there unless the path is direct). */
	public int getUdpPort() {
		return direct != null ? direct.socket.getLocalPort() : getPort() + 1;
	}

	/** The connected client that got the ID, or null. */
	Client clientWithId(String id) {
		synchronized (clients) {
			return clients.stream().filter(c -> id.equals(c.ownId)).findFirst().orElse(null);
		}
	}

	/** Starts a daemon thread. */
	static void thread(Runnable body, String name) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	/** Writes one frame, [short: cipher length + 4][int: plain length][AES bytes], in a single write. */
	static void writeFrame(DataOutputStream out, Cipher encrypt, byte[] plain) throws Exception {
		byte[] encrypted = encrypt.doFinal(plain);
		ByteArrayOutputStream frame = new ByteArrayOutputStream(encrypted.length + 6);
		DataOutputStream d = new DataOutputStream(frame);
		d.writeShort(encrypted.length + 4);
		d.writeInt(plain.length);
		d.write(encrypted);
		out.write(frame.toByteArray());
		out.flush();
	}

	/** An AES cipher ("AES" for the framed connections, "AES/ECB/NoPadding" for datagrams). */
	static Cipher aes(String transformation, int mode, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				Client c;
				synchronized (clients) {
					c = new Client(socket, ++clientCount);
					clients.add(c);
				}
				Thread t = new Thread(c, "stub-client-" + c.number);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running)
					print("accept failed: " + e);
			}
		}
	}

	// ---- the remote computer's operator -------------------------------------------------------

	/**
	 * A request from the operator at the remote computer, sent to every client whose session with it
	 * is open: "message TEXT" (255), "end" (165), "close" (101), "quit" (184) - these three also end the
	 * session -, "lock 1|0" (166), "notice" (139), "wait N" (246), "unreachable" (108),
	 * "screen-unreachable" (122 kind 18), "black 1|0" (122 kind 72). Prints "operator <line>".
	 */
	public void operator(String line) {
		print("operator " + line);
		String[] w = line.trim().split(" ", 2);
		String arg = w.length > 1 ? w[1] : "";
		Consumer<Client> action;
		try {
			action = switch (w[0]) {
				case "message" -> c -> c.send(new Writer(255).str1(arg), "255 message '" + arg + "'");
				case "end" -> c -> c.end(new Writer(165).str0(remoteId), "165 remote side ended the session");
				case "close" -> c -> c.end(new Writer(101).u8(0).u8(0).str0(remoteId), "101 session closed");
				case "quit" -> c -> c.end(new Writer(184), "184 quit");
				case "lock" -> {
					int lock = Integer.parseInt(arg);
					yield c -> c.send(new Writer(166).u8(lock).str0(remoteId), "166 lock " + lock);
				}
				case "notice" -> c -> c.send(new Writer(139).str0(remoteId), "139 notice");
				case "wait" -> {
					int seconds = Integer.parseInt(arg);
					yield c -> c.send(new Writer(246).i32(seconds).str0(remoteId), "246 wait " + seconds + " s");
				}
				case "unreachable" -> c -> c.send(new Writer(108).str0(remoteId), "108 unreachable");
				case "screen-unreachable" -> c -> c.send122(18, new Writer().u8(1).u8(0), "18 screen unreachable");
				case "black" -> {
					blackScreen = Integer.parseInt(arg) == 1;
					yield c -> c.sendBlackScreen();
				}
				default -> null;
			};
		} catch (NumberFormatException e) {
			action = null;
		}
		List<Client> viewers = viewers();
		if (action == null)
			print("operator: unknown request '" + line + "'");
		else if (viewers.isEmpty())
			print("operator: no client in a session");
		else
			viewers.forEach(action);
	}

	/** The clients whose session with the remote computer is open (60 received). */
	List<Client> viewers() {
		synchronized (clients) {
			return clients.stream().filter(Client::isOpen).toList();
		}
	}

	/** The remote computer's state in the contact list: busy while a viewer's session is open. */
	int remoteState() {
		synchronized (clients) {
			return clients.stream().anyMatch(Client::isOpen) ? Account.BUSY : Account.ONLINE;
		}
	}

	/** Tells the clients logged in to the account of the remote computer's state (215). */
	void accountStateChanged() {
		int state = remoteState();
		List<Client> list;
		synchronized (clients) {
			list = new ArrayList<>(clients);
		}
		for (Client c : list)
			if (c.inAccount)
				c.send(account.remoteState(state), "215 state of " + remoteId + " = " + state);
	}

	// ---- the printed lines --------------------------------------------------------------------

	/** Prints one line ("[stub] " on stdout) and keeps it for lines() and waitFor. */
	void print(String line) {
		System.out.println("[stub] " + line);
		synchronized (log) {
			log.add(line);
			log.notifyAll();
		}
	}

	/** A copy of every line printed so far. */
	public List<String> lines() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** How many lines have been printed: a mark for waitFor(substring, fromLine, ms). */
	public int lineCount() {
		synchronized (log) {
			return log.size();
		}
	}

	/** Waits until some printed line contains the text; false when ms pass first. */
	public boolean waitFor(String substring, long ms) {
		return waitFor(substring, 0, ms);
	}

	/** As waitFor(substring, ms), looking only at the lines from index fromLine on. */
	public boolean waitFor(String substring, int fromLine, long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (log) {
			for (int seen = fromLine;;) {
				for (; seen < log.size(); seen++)
					if (log.get(seen).contains(substring))
						return true;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				try {
					log.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	/** A fresh 9-digit ID, never the remote computer's nor one a connected client holds. */
	private String freshId() {
		synchronized (clients) {
			while (true) {
				String id = Integer.toString(100000000 + random.nextInt(900000000));
				if (!id.equals(remoteId) && clients.stream().noneMatch(c -> id.equals(c.ownId)))
					return id;
			}
		}
	}

	static void closeQuietly(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	// ---- one client connection ----------------------------------------------------------------

	/** One connected client; its lines start with "c<n> ", n counting connections from 1. */
	class Client implements Runnable {
		final Socket socket;
		final int number;
		DataInputStream in;
		DataOutputStream out;
		Cipher encrypt, decrypt;
		RSAPublicKey clientKey;
		String ownId, ownPassword, host, status;
		int language;
		boolean loggedIn; // to the remote computer (158 sent)
		boolean inAccount; // logged in to the company account (214 sent)
		private ScreenSession session;
		private boolean open; // the session opened (60): the other viewers know of this one
		private final Object sessionLock = new Object(); // not the send lock: stopping never waits for a write
		/** The direct or relay path the session's packets take, null for the main connection. */
		volatile Path path;
		/** The AES keys of the direct and relay paths: the client's (its 66) and the remote computer's (ours). */
		byte[] clientPeerKey, ownPeerKey;
		/** The token of 186, which the client's UDP registration must carry. */
		byte[] token;

		Client(Socket socket, int number) {
			this.socket = socket;
			this.number = number;
		}

		void print(String line) {
			say(VIA.get() + line);
		}

		/** Prints the line without the thread's path (a send names the path it took). */
		void say(String line) {
			StubServer.this.print("c" + number + " " + line);
		}

		@Override
		public void run() {
			print("connected from " + socket.getRemoteSocketAddress());
			try {
				socket.setTcpNoDelay(true);
				in = new DataInputStream(socket.getInputStream());
				out = new DataOutputStream(socket.getOutputStream());
				// The client first waits 1.3 s for the server to speak: say nothing until the handshake.
				if (handshake())
					while (running)
						readFrame();
			} catch (EOFException e) {
				print("client closed the connection");
			} catch (IOException e) {
				if (running && !socket.isClosed())
					print("read ended: " + e);
			} catch (Exception e) {
				print("error: " + e);
			} finally {
				close();
			}
		}

		/** 0x39, a 2-byte length, that many decimal digits: RSA of "exp mod***" + the 32-byte AES key. */
		boolean handshake() throws Exception {
			int first = in.readUnsignedByte();
			if (first != 0x39) {
				print("handshake failed: first byte " + first);
				return false;
			}
			byte[] digits = new byte[in.readUnsignedShort()];
			in.readFully(digits);
			byte[] plain = decrypt(new String(digits, StandardCharsets.US_ASCII));
			byte[] aesKey = Arrays.copyOfRange(plain, plain.length - 32, plain.length);
			String text = new String(plain, 0, plain.length - 32, StandardCharsets.ISO_8859_1);
			int stars = text.indexOf("***");
			if (stars < 0) {
				print("handshake failed: no key text");
				return false;
			}
			String[] parts = text.substring(0, stars).trim().split(" ");
			clientKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(parts[1]), new BigInteger(parts[0])));
			SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
			encrypt = Cipher.getInstance("AES");
			encrypt.init(Cipher.ENCRYPT_MODE, key);
			decrypt = Cipher.getInstance("AES");
			decrypt.init(Cipher.DECRYPT_MODE, key);
			print("handshake ok, client key " + clientKey.getModulus().bitLength() + " bits, aes key "
					+ aesKey.length + " bytes");
			return true;
		}

		/** Decrypts decimal digits of an RSA block to the server's key. */
		byte[] decrypt(String digits) throws Exception {
			byte[] value = new BigInteger(digits).toByteArray();
			byte[] block = new byte[RSA_BYTES]; // drop a leading sign byte, or left-pad with zeros
			int n = Math.min(value.length, RSA_BYTES);
			System.arraycopy(value, value.length - n, block, RSA_BYTES - n, n);
			Cipher rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.DECRYPT_MODE, privateKey);
			return rsa.doFinal(block);
		}

		/**
		 * 66 from the client: [1][str0 id][str1 its AES key for the remote computer, RSA to our key, decimal].
		 * The answer 66 carries our AES key, RSA to the client's key, its digits twice (the client reads the
		 * first half) and with no sign byte; then 186 (a token for the UDP registration) or 146 (the relay).
		 */
		void keyExchange(Reader r) throws Exception {
			r.u8();
			String id = r.str0();
			byte[] plain = decrypt(r.str1());
			clientPeerKey = Arrays.copyOfRange(plain, plain.length - 32, plain.length);
			print("recv 66 key exchange id=" + id + ", client key " + clientPeerKey.length + " bytes");
			ownPeerKey = new byte[32];
			random.nextBytes(ownPeerKey);
			Cipher rsa = Cipher.getInstance("RSA");
			rsa.init(Cipher.ENCRYPT_MODE, clientKey);
			byte[] block;
			do
				block = rsa.doFinal(ownPeerKey);
			while (block[0] <= 0);
			String digits = new BigInteger(block).toString();
			send(new Writer(66).u8(1).str0(remoteId).str1(digits + digits), "66 key exchange, own key");
			if (sessionPath.equals("direct")) {
				random.nextBytes(token = new byte[8]);
				send(new Writer(186).u16(token.length).raw(token), "186 udp token");
			} else
				send(new Writer(146).u8(1).i32(0).str0("relay").str0(remoteId), "146 relay connection");
		}

		/** A packet of the direct or relay path (no remote id in it): handled as on the main connection. */
		void peerPacket(int command, Reader r) {
			byte[] rest = Arrays.copyOfRange(r.data, r.position, r.data.length);
			boolean input = command == 113 || command == 112 || command == 140 || command == 122;
			dispatch(command == 122 ? 171 : command, new Reader(input ? new Writer().str0(remoteId).raw(rest).bytes() : rest));
		}

		/** One frame: [short: cipher length + 4][int: plain length][AES bytes]; then its command. */
		void readFrame() throws Exception {
			byte[] encrypted = new byte[in.readUnsignedShort() - 4];
			int plainLength = in.readInt();
			in.readFully(encrypted);
			byte[] plain = decrypt.doFinal(encrypted);
			if (plain.length != plainLength)
				print("frame length mismatch: header " + plainLength + ", decrypted " + plain.length);
			if (plain.length == 0) {
				print("recv empty frame");
				return;
			}
			Reader r = new Reader(plain);
			int command = r.u8();
			try {
				dispatch(command, r);
			} catch (IndexOutOfBoundsException e) {
				print("recv " + command + " malformed (" + plain.length + " bytes)");
			}
		}

		void dispatch(int command, Reader r) {
			switch (command) {
				case 66 -> {
					try {
						keyExchange(r);
					} catch (Exception e) {
						print("recv 66 key exchange failed: " + e);
					}
				}
				case 148 -> print("recv 148 relay type=" + r.u8() + " id=" + r.str0());
				case 10 -> print("recv 10 status");
				case 69 -> { // 'E': language (0 English, 1 Turkish), 0
					language = r.u8();
					print("recv 69 language=" + (language == 1 ? "Turkish" : "English") + " (" + language
							+ ") flag=" + r.u8());
				}
				case 120 -> { // client info: host and status texts, each after a 1-byte length
					host = r.str0();
					status = r.str0();
					print("recv 120 client info host=" + host + " status=" + status);
					sendOwnId();
					send(new Writer(7).i32(getUdpPort()), "7 udp port=" + getUdpPort());
					send(ScreenEncoder.usageLimit(usageLimit), "250 usage limit=" + usageLimit + " s");
				}
				case 59 -> { // [str0 remoteId][1][2][str0 password][mode]
					String id = r.str0();
					r.u8();
					r.u8();
					String password = r.str0();
					print("recv 59 login id=" + id + " mode=" + r.u8());
					login(id, password);
				}
				case 129 -> { // [str0 id][str0 sessionTag]: the client took 158, send the screen
					String id = r.str0();
					String tag = r.str0();
					print("recv 129 session id=" + id + " tag=" + tag + (loggedIn ? "" : " (not logged in, ignored)"));
					if (loggedIn && id.equals(remoteId) && sessionPath.equals("main"))
						startSession(null);
					else if (loggedIn && id.equals(remoteId)) // the remote computer's key first: the path's packets use it
						send(new Writer(65).u8(1).str0(remoteId).str1(PUBLIC_KEY), "65 key exchange");
				}
				case 60 -> { // the first frame opened the session: [lockMode][0][0][str0 id]
					int lock = r.u8();
					r.u8();
					r.u8();
					print("recv 60 session open id=" + r.str0() + " lock=" + lock);
					opened();
				}
				case 110 -> { // [str0 id][unlicensed][int seconds][remote mode]
					String id = r.str0();
					int unlicensed = r.u8();
					int seconds = r.i32();
					print("recv 110 close session id=" + id + " unlicensed=" + unlicensed + " seconds=" + seconds
							+ " mode=" + r.u8());
					stopSession(true);
				}
				case 157 -> { // quality: [0 low, 1 high][str0 id]; the answer is 119 and the picture in that mode
					int mode = r.u8() == 0 ? 0 : 1;
					r.str0();
					print("quality " + (mode == 0 ? "low" : "high"));
					input(s -> s.setMode(mode));
				}
				case 169 -> { // show the remote cursor: [1 on, 0 off][str0 id]
					boolean on = r.u8() == 1;
					r.str0();
					print("show cursor " + (on ? "on" : "off"));
					input(s -> s.showCursor(on));
				}
				case 67 -> { // description: [str0 id][str0 text], shown in the title bar
					r.str0();
					String text = r.str0();
					print("description '" + text + "'");
					description = text;
					viewers().forEach(c -> c.input(s -> s.describe(text)));
				}
				case 144 -> { // session start report: [1][str0 id][int][int][str0 text]
					r.u8();
					String id = r.str0();
					int a = r.i32(), b = r.i32();
					print("session start report id=" + id + " " + a + " " + b + " '" + r.str0() + "'");
				}
				case 150 -> print("ping id=" + r.str0());
				case 140 -> { // pointer: [str0 id][int event][int x][int y]
					r.str0();
					int event = r.i32(), x = r.i32(), y = r.i32();
					print("move " + x + "," + y + (event == 0 ? "" : " event " + event));
					input(s -> s.move(x, y));
				}
				case 113 -> { // button: [str0 id][action 1 down, 0 up][button][int x][int y]
					r.str0();
					boolean down = r.u8() == 1;
					int button = r.u8(), x = r.i32(), y = r.i32();
					print("click " + (button < 4 ? BUTTONS[button] : "button " + button) + (down ? " down" : " up")
							+ " at " + x + "," + y);
					if (down)
						input(s -> s.click(button, x, y));
				}
				case 112 -> { // key: [str0 id][action 1 down, 0 up][modifier code 0-7][int virtual-key code]
					r.str0();
					boolean down = r.u8() == 1;
					int modifiers = r.u8(), code = r.i32();
					print("key " + code + (down ? " down" : " up") + " mods " + modifiers);
					input(s -> s.key(code, down, modifiers, clipboard));
				}
				case 171 -> { // request to the remote computer: [str0 id][1][subcommand][short length][payload]
					r.str0();
					r.u8();
					int sub = r.u8(), length = r.u16();
					if (sub == 248) { // text block: str1
						clipboard = r.str1();
						print("text '" + clipboard + "'"
								+ (length == clipboard.length() + 2 ? "" : " (length field " + length + ")"));
					} else {
						int[] payload = new int[length];
						StringBuilder line = new StringBuilder("request " + sub);
						for (int i = 0; i < length; i++)
							line.append(' ').append(payload[i] = r.u8());
						if (sub == 72) { // black screen: switch it, answer with its state
							synchronized (StubServer.this) {
								blackScreen = !blackScreen;
							}
							print("black screen " + (blackScreen ? "on" : "off"));
							sendBlackScreen();
						} else if (sub == 73) {
							print("restart requested");
							restart();
						} else if (sub == 25 && length == 1 && payload[0] == 46)
							print("ctrl+alt+del");
						else
							print(line.toString());
					}
				}
				case 6 -> {
					print("recv 6 heartbeat");
					send(new Writer(6), "6 heartbeat");
				}
				case 212, 221 -> { // company login: [str0 firm][str0 user, 221 only][str0 password]
					String firm = r.str0(), user = command == 221 ? r.str0() : firm, password = r.str0();
					print("recv " + command + " account login firm=" + firm + " user=" + user);
					if (account.accepts(command == 212, firm, user, password)) {
						inAccount = true;
						send(account.contactList(command == 212, user, remoteState()), "214 contact list of " + user);
					} else
						send(new Writer(208).u8(1).u8(1), "208 error type=1 code=1 (wrong login)");
				}
				case 236 -> print("recv 236 list shown level=" + r.u8() + "," + r.u8());
				case 239 -> { // session offer to a contact: [action 1 support, 2 presentation][str0 id]
					int action = r.u8();
					String id = r.str0();
					print("recv 239 " + (action == 1 ? "support" : "presentation") + " offer to " + id);
					if (id.equals(remoteId))
						send(new Writer(240).u8(1).u8(0).str0(id).str0(remotePassword), "240 offer accepted id=" + id);
					else
						send(new Writer(240).u8(0).u8(0).str0(id), "240 offer refused (offline) id=" + id);
				}
				case 241 -> { // with password: [str0 password][str0 id]
					String password = r.str0(), id = r.str0();
					boolean right = id.equals(remoteId) && password.equalsIgnoreCase(remotePassword);
					print("recv 241 password for " + id + (right ? " ok" : " wrong"));
					send(right ? new Writer(242).str0(id).u8(1).str0(remotePassword) : new Writer(242).str0(id).u8(3),
							"242 " + (right ? "ok" : "wrong password") + " id=" + id);
				}
				case 245 -> print("recv 245 usage report id=" + r.str0() + " seconds=" + r.i32());
				case 151 -> print("recv 151 address=" + r.str0() + " flag=" + r.u8());
				case 12 -> print("recv 12 text=" + r.str0());
				case 102 -> print("recv 102 echo");
				default -> print("recv " + command + " (" + r.data.length + " bytes)");
			}
		}

		/** 100: own ID, password and two short texts, which the client joins with spaces. */
		void sendOwnId() {
			ownId = freshId();
			ownPassword = String.format("%04d", random.nextInt(10000));
			send(new Writer(100).str0(ownId).str0(ownPassword).str0("stub").str0("1"),
					"100 id=" + ownId + " password=" + ownPassword);
		}

		/** 158 for the right ID and password, else 106 (type 1 ID not found, 3 wrong password). */
		void login(String id, String password) {
			if (!id.equals(remoteId)) {
				print("login id=" + id + " unknown");
				send(ScreenEncoder.loginError(1, id), "106 error type=1 (ID not found) id=" + id);
			} else if (!password.equals(remotePassword)) {
				print("login id=" + id + " wrong password");
				send(ScreenEncoder.loginError(3, id), "106 error type=3 (wrong password) id=" + id);
			} else {
				print("login id=" + id + " ok");
				loggedIn = true;
				send(ScreenEncoder.loginOk(remoteId, password, colorMode, "stub", "stub"),
						"158 login ok id=" + id + " colour mode " + colorMode);
			}
		}

		/**
		 * A new session on the remote screen (replacing one this client has), its packets by the path via (null:
		 * the main connection); the first frame alternates 36 and -2.
		 */
		void startSession(Path via) {
			stopSession(true);
			path = via;
			ScreenSession s;
			synchronized (StubServer.this) {
				s = new ScreenSession(this, remoteId, colorMode, sessionCount++ % 2 == 1);
			}
			if (description != null)
				s.screen.drawTitle(description);
			synchronized (sessionLock) {
				session = s;
			}
			s.start();
		}

		/** Applies input to this client's session, if one is running. */
		void input(Consumer<ScreenSession> action) {
			ScreenSession s;
			synchronized (sessionLock) {
				s = session;
			}
			if (s != null)
				action.accept(s);
		}

		boolean isOpen() {
			synchronized (sessionLock) {
				return open;
			}
		}

		/** 60: this viewer's session opened; 173 tells the other viewers of it and it of each of them. */
		void opened() {
			List<Client> viewers;
			synchronized (clients) { // two sessions opening at once: only the second tells
				synchronized (sessionLock) {
					if (session == null || open)
						return;
					open = true;
				}
				viewers = viewers();
			}
			for (Client c : viewers)
				if (c != this) {
					c.send(new Writer(173).u8(0).u8(0).str0(remoteId).str0(ownId), "173 other viewer " + ownId);
					send(new Writer(173).u8(0).u8(0).str0(remoteId).str0(c.ownId), "173 other viewer " + c.ownId);
				}
			accountStateChanged();
		}

		/** Stops this client's session, if any; tellOthers: 174 to the other viewers when it was open. */
		void stopSession(boolean tellOthers) {
			ScreenSession s;
			boolean wasOpen;
			synchronized (sessionLock) {
				s = session;
				wasOpen = open;
				session = null;
				open = false;
			}
			if (s != null)
				s.stop();
			Path p = path;
			path = null;
			if (p != null)
				p.close();
			if (s == null)
				return;
			print("session stopped");
			accountStateChanged();
			if (wasOpen && tellOthers)
				for (Client c : viewers())
					c.send(new Writer(174).str0(remoteId).str0(ownId), "174 viewer left " + ownId);
		}

		/** The remote side ends the session: it stops (every viewer gets this, so no 174), then the packet goes. */
		void end(Writer packet, String description) {
			stopSession(false);
			send(packet, description);
		}

		/** A short payload as one 122 packet: "send 122 <description>". */
		void send122(int kind, Writer payload, String description) {
			send(ScreenEncoder.packets(remoteId, kind, payload.bytes()).get(0), "122 " + description);
		}

		void sendBlackScreen() {
			send122(72, new Writer().u8(2).u8(blackScreen ? 1 : 0), "72 black screen " + (blackScreen ? "on" : "off"));
		}

		/**
		 * 171 sub 73: the restart notice (kind 21); 1 s later the session ends (101); 2 s after that the
		 * computer is back and sends its password (kind 20), with which the client logs in again.
		 */
		void restart() {
			send122(21, new Writer().u8(0), "21 restart notice");
			later(1000, () -> {
				stopSession(true);
				send(new Writer(101).u8(0).u8(0).str0(remoteId), "101 session ended (restart)");
				later(2000, () -> {
					print("remote computer restarted");
					send122(20, new Writer().str0(remotePassword), "20 back after the restart, password");
				});
			});
		}

		/** Runs the action ms later on its own thread, unless the connection is gone by then. */
		void later(long ms, Runnable action) {
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					return;
				}
				if (running && !socket.isClosed())
					action.run();
			}, "stub-later-" + number);
			t.setDaemon(true);
			t.start();
		}

		/** Sends a packet and prints "send <description>". */
		void send(Writer w, String description) {
			send(w.bytes(), description);
		}

		/** Sends a packet plaintext and prints "send <description>"; false when the socket is gone. */
		boolean send(byte[] plain, String description) {
			boolean sent = send(plain);
			if (sent)
				say(via(plain) + "send " + description);
			return sent;
		}

		/** The session's packets (119, 122, 123, 126) take the path when there is one. */
		private static boolean routed(byte[] plain) {
			int command = plain[0] & 0xff;
			return command == 119 || command == 122 || command == 123 || command == 126;
		}

		/** "udp " or "relay " for a packet that takes that path, else "". */
		String via(byte[] plain) {
			Path p = path;
			return p != null && routed(plain) ? p.name() + " " : "";
		}

		/** The largest 122 chunk on the session's path. */
		int chunk() {
			Path p = path;
			return p != null ? p.chunk() : ScreenEncoder.CHUNK;
		}

		/** Encrypts and writes one packet (first byte = command); false when the socket is gone. A session packet goes by the path, without the remote id. */
		synchronized boolean send(byte[] plain) {
			Path p = path;
			if (p != null && routed(plain)) {
				int at = plain[0] == 119 ? 2 : 1, skip = 1 + (plain[at] & 0xff);
				byte[] shorter = new byte[plain.length - skip];
				System.arraycopy(plain, 0, shorter, 0, at);
				System.arraycopy(plain, at + skip, shorter, at, plain.length - at - skip);
				return p.send(shorter);
			}
			try {
				writeFrame(out, encrypt, plain);
				return true;
			} catch (Exception e) {
				print("send " + (plain[0] & 0xff) + " failed: " + e);
				return false;
			}
		}

		void close() {
			stopSession(true);
			boolean wasOpen;
			synchronized (clients) {
				wasOpen = clients.remove(this);
			}
			closeQuietly(socket);
			if (wasOpen)
				print("closed");
		}
	}

	/** The direct or relay path of a session's packets (without the remote id, as the client reads them there). */
	interface Path extends Closeable {
		String name();

		int chunk();

		boolean send(byte[] packet);

		@Override
		void close();
	}

	// ---- field encoding (ralmedor.app.PacketBuffer: big-endian, Latin-1 strings) ----------------

	/** Reads a packet's fields in order; str0/str1 are string forms 0 and 1 (1- or 2-byte length). */
	static class Reader {
		final byte[] data;
		int position;

		Reader(byte[] data) { this.data = data; }
		int u8() { return data[position++] & 0xff; }
		int u16() { return u8() << 8 | u8(); }
		int i32() { return u16() << 16 | u16(); }
		String str0() { return latin(u8()); }
		String str1() { return latin(u16()); }
		int remaining() { return data.length - position; }

		String latin(int length) {
			String s = new String(data, position, length, StandardCharsets.ISO_8859_1);
			position += length;
			return s;
		}
	}

	/** Builds one packet (the command byte, then the fields) or, with no command, a payload. */
	static class Writer {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Writer() { }
		Writer(int command) { u8(command); }
		Writer u8(int v) { bytes.write(v); return this; }
		Writer u16(int v) { return u8(v >> 8).u8(v); }
		Writer i32(int v) { return u16(v >>> 16).u16(v); }
		Writer raw(byte[] b) { bytes.writeBytes(b); return this; }
		Writer str0(String s) { byte[] b = s.getBytes(StandardCharsets.ISO_8859_1); return u8(b.length).raw(b); }
		Writer str1(String s) { byte[] b = s.getBytes(StandardCharsets.ISO_8859_1); return u16(b.length).raw(b); }
		byte[] bytes() { return bytes.toByteArray(); }
	}
}
