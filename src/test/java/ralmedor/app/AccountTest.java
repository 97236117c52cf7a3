/*
 * Robolectric tests that drive the app through AppDriver against a stub server. The first test
 * works through the company login step by step. It opens sessions from a contact-list entry with
 * and without a password, then checks that a fresh activity comes up prefilled. The second test
 * feeds raw packets straight into a ServerConnection and checks the texts and menu bytes it
 * builds, star and state changes, and the item-menu size at each level. The driver is stopped
 * after each test.
 */
package ralmedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import p.alpemixtest8.R;
import ralmedor.stub.Account;
import ralmedor.stub.StubServer;

/** The company account, its contact list and sessions from it; the list-building rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final AppDriver driver = new AppDriver();
	private Ralmedor app;

	@After
	public void stop() {
		driver.stop();
	}

	/**
	 * Opens the company tab, fills in firm acme, the user and the password, and presses log in;
	 * the semicolon-separated actions run in order.
	 */
	private void logIn(String user, String password) throws Exception {
		driver.perform("click button_kayitli_giris; type et_firma acme; type et_kullanici_adi " + user + "; type et_kayitli_parola "
				+ password + "; click btn_log_in");
	}

	@Test
	public void logInListAndConnectFromTheList() throws Exception {
		app = driver.start(true);
		assertTrue(driver.atConnectScreen());
		// With only the firm filled in, login gives the M61 toast.
		driver.perform("click button_kayitli_giris; type et_firma acme; click btn_log_in");
		assertEquals(app.getString(R.string.M61), ShadowToast.getTextOfLatestToast());
		// This password gives the M339 toast and leaves the company tab open.
		logIn("alice", "000000");
		assertTrue(driver.runUntil(() -> ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.M339)), 3000));
		assertEquals(1, app.tabHost.getCurrentTab());

		// Ticking remember makes the next activity start fill in these credentials.
		driver.perform("click cb_hatirla");
		logIn("alice", "654321");
		assertTrue(driver.runUntil(() -> app.tabHost.getCurrentTab() == 2, 5000));
		ListAdapter rows = app.userListView.getAdapter();
		assertEquals(10, rows.getCount());
		assertEquals("Desk", app.userList.nicks[6]);
		assertEquals(1, app.userList.states[6]);

		// the online remote computer: support starts a session on it
		driver.perform("item lv_listem 6; choose 0");
		// stateCode 10 marks the session, and the stub server must have recorded the login with
		// its default ID.
		assertTrue(driver.runUntil(() -> app.stateCode == 10, 10000));
		assertTrue(driver.server.waitFor("login id=" + StubServer.DEFAULT_ID + " ok", 0));
		assertTrue(driver.runUntil(() -> app.userList.states[6] == 2, 3000));
		// Back asks before ending the session; confirming returns to the contact list on tab 2.
		driver.perform("back; dialog positive");
		assertEquals(2, app.tabHost.getCurrentTab());

		// with password
		driver.perform("item lv_listem 6; choose 2; type dialog 1234; dialog positive");
		assertTrue(driver.runUntil(() -> app.stateCode == 10, 10000));
		driver.perform("back; dialog positive");

		// the next start fills in what was remembered
		Ralmedor next = Robolectric.buildActivity(Ralmedor.class).setup().get();
		assertEquals("acme", next.firmField.getText().toString());
		assertEquals("alice", next.userNameField.getText().toString());
		assertEquals("654321", next.savedPasswordField.getText().toString());
		// This second activity's connect thread is stopped by hand.
		next.connector.connectThread.disconnect();
	}

	/** 214 puts online contacts first, sections and groups under titles, and stars licensed names. */
	@Test
	public void contactListRules() throws Exception {
		app = driver.start(false);
		// A ServerConnection built directly, so that feed can hand it packets.
		ServerConnection reader = new ServerConnection(app, true, app.uiHandler, new MessageQueueThread());
		app.session = reader;
		app.remoteNames = new String[] { "900000001" };
		Account account = new Account(StubServer.DEFAULT_ID);
		feed(reader, account.contactList(false, "ALICE", 1));
		assertArrayEquals(new String[] { "Users", "Bob", "Groups", "Home", "Laptop", "Office", "Desk", "Printer room", "Other users", "*Support" },
				reader.itemTexts);
		// One menu byte per item text, in the same order; Desk at index 6 holds state 1.
		assertArrayEquals(new byte[] { 5, 3, 5, 4, 0, 4, 1, 0, 5, 0 }, reader.menuWriter.data);
		assertEquals(1, reader.level);
		assertEquals("Alice", reader.currentName);

		// remoteState(2) changes Desk's byte from 1 to 2.
		feed(reader, account.remoteState(2));
		assertEquals(2, reader.menuWriter.data[6]);
		// Packet 233 names BOB as a two-byte-length string and stars that entry; packet 234
		// removes the star again.
		feed(reader, new byte[] { (byte) 233, 0, 3, 'B', 'O', 'B' });
		assertEquals("*Bob", reader.itemTexts[1]);
		feed(reader, new byte[] { (byte) 234, 0, 3, 'B', 'O', 'B' });
		assertEquals("Bob", reader.itemTexts[1]);
		assertEquals(false, reader.isLicensed());

		// the menu of an online contact by level: 1 all three, 2 for a section entry the password only, 3 that only
		driver.runUntil(() -> false, 200);
		assertEquals(3, menuFor(6));
		reader.level = 2;
		assertEquals(1, menuFor(1));
		reader.level = 3;
		assertEquals(1, menuFor(6));
		assertEquals(app.getString(R.string.M243), AppDriver.alert().getListView().getAdapter().getItem(0));

		// the firm's own login with no groups or contacts: the list holds only the firm itself
		feed(reader, new byte[] { (byte) 214, 4, 'A', 'C', 'M', 'E', 4, 'A', 'C', 'M', 'E', 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		assertArrayEquals(new String[] { "Users", "Acme" }, reader.itemTexts);
	}

	/**
	 * Clicks the item at position, waits 100 ms for its dialog, and returns how many choices the
	 * newest alert shows.
	 */
	private int menuFor(int position) throws Exception {
		app.itemClickListener.onItemClick(null, null, position, position);
		driver.runUntil(() -> false, 100);
		return AppDriver.alert().getListView().getAdapter().getCount();
	}

	/**
	 * Points the reader at the packet and dispatches on its first byte as the command number;
	 * handlePacket reads the rest.
	 */
	private static void feed(ServerConnection reader, byte[] packet) {
		reader.packetReader = new PacketBuffer(packet);
		reader.handlePacket(reader.packetReader.readUnsignedByte(), (byte) 0);
	}
}
