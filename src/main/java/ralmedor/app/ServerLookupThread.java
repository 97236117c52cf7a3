package ralmedor.app;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Finds the server for a connect mode and starts the connection to it. Mode 0 takes the built-in
 * host and port, modes 1 and 2 read "host port" from the first line of one of two pages. The
 * ralmedor.server setting (host:port) replaces all three. Message 101 reports the outcome;
 * getConnectionInfo()[1] is null when no address was found.
 */
class ServerLookupThread extends Thread {
	final Handler handler;
	final int mode;
	final Ralmedor owner;
	ConnectThread connectThread;
	Thread worker;
	private String[] connectionInfo = new String[2];

	ServerLookupThread(Handler handler, int mode, Ralmedor owner) {
		this.handler = handler;
		this.mode = mode;
		this.owner = owner;
	}

	/** The ralmedor.server setting as {host, port}, or null when it is not set. */
	static String[] serverSetting() {
		String setting = System.getProperty("ralmedor.server");
		return setting == null ? null : setting.split(":");
	}

	String[] getConnectionInfo() {
		return connectionInfo;
	}

	@Override
	public void run() {
		String[] address = serverSetting();
		try {
			if (address == null) {
				if (mode == 0) {
					address = owner.getEncodedPair(0);
				} else {
					URL page = new URL(mode == 1 ? owner.getEncodedPath(0) : owner.getEncodedPathB(0));
					BufferedReader reader = new BufferedReader(new InputStreamReader(page.openStream()));
					address = reader.readLine().trim().split(" ");
					reader.close();
				}
			}
			int port = Integer.parseInt(address[1]);
			connectThread = new ConnectThread(owner, handler, address[0], port, port);
			worker = connectThread;
			connectionInfo = new String[] { address[0], address[1] };
		} catch (Exception e) {
			connectionInfo = new String[2];
		}
		handler.sendEmptyMessage(101);
		if (connectThread != null) {
			connectThread.start();
		}
	}
}
