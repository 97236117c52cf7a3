// The stand-in's company account: a firm with users, groups and contacts, one of them the
// stand-in's own remote computer. It answers the company logins (212 admin, 221 user) with the
// contact list (214) and tells of its remote computer's state changes (215). Never starred: the
// account in use stays unlicensed (another contact carries a star).
package ralmedor.stub;

import java.util.List;

public class Account {
	static final String FIRM = "ACME", ADMIN_PASSWORD = "123456", USER = "ALICE", USER_PASSWORD = "654321";
	/** Contact states: 0 offline, 1 online, 2 busy, 3 away. */
	static final int OFFLINE = 0, ONLINE = 1, BUSY = 2;
	/** Sections of the list: users, groups, others. */
	static final int USERS = -2, GROUPS = -3, OTHERS = -4;

	record Group(String name, int id, int section) {
	}

	record Contact(String name, String id, int group, int state) {
	}

	final String remoteId, remoteName = "Desk";
	final List<Group> groups = List.of(new Group("Office", 1, GROUPS), new Group("Home", 2, GROUPS));
	final List<Contact> contacts;
	final List<String> starred = List.of("Support");

	public Account(String remoteId) {
		this.remoteId = remoteId;
		contacts = List.of(new Contact(remoteName, remoteId, 1, ONLINE), new Contact("Printer room", "111000111", 1, OFFLINE),
				new Contact("Laptop", "222000222", 2, OFFLINE), new Contact("Bob", "333000333", USERS, 3),
				new Contact("Support", "444000444", OTHERS, OFFLINE));
	}

	/** The level of a user: 1 sees support, presentation and password; the admin too. */
	static int level(String user) {
		return 1;
	}

	/** Checks a login. admin: the firm logs in as itself (212). */
	boolean accepts(boolean admin, String firm, String user, String password) {
		return FIRM.equals(firm) && (admin ? ADMIN_PASSWORD.equals(password) : USER.equals(user) && USER_PASSWORD.equals(password));
	}

	/** The contact list (214) for a login, with the remote computer in the given state. */
	public byte[] contactList(boolean admin, String user, int remoteState) {
		StubServer.Writer w = new StubServer.Writer(214).str0(admin ? FIRM : user).str0(FIRM);
		if (admin)
			w.u8(1);
		else
			w.u8(0).str0(user).u8(0).u8(level(user));
		w.i32(groups.size());
		for (Group g : groups)
			w.str0(g.name()).i32(g.id()).i32(g.section()).u8(0);
		w.i32(contacts.size());
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = contacts.get(i);
			w.str0(c.name()).str0(c.id()).u8(1).i32(c.group()).i32(i).u8(c.id().equals(remoteId) ? remoteState : c.state());
		}
		w.i32(starred.size());
		for (String name : starred)
			w.str0(name);
		return w.bytes();
	}

	/** A state change of the remote computer (215). */
	public byte[] remoteState(int state) {
		return new StubServer.Writer(215).str0(remoteName).str0(remoteId).u8(state).u8(0).bytes();
	}
}
