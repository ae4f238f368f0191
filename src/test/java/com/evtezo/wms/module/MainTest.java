/*
 * Each test empties the module's nine tables, seeds rows through sql, then drives Main by starting
 * instances and connecting, calling and disconnecting clients. It checks the outcome in table rows
 * read by value, in each client's call log, and in shared-object slots and sent messages.
 * Reflection reaches Main's private adsTimer, both to stop it after every test and, in tick, to
 * run one minute's banner work at once without waiting.
 */
package com.evtezo.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wowza.wms.amf.AMFDataArray;
import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.application.Application;
import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.client.Client;
import com.wowza.wms.sharedobject.SharedObject;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs Main through the media server's stand-in against the database of conf/module.properties.
public class MainTest
{
	/**
	 * JUnit builds a new test object for each test, so every test starts with an application that
	 * has no instances.
	 */
	private final Application application = new Application(Main.class);
	/**
	 * Opened in emptyTables and closed in stopBannerTimers, once per test.
	 */
	private Connection db;

	@Before
	public void emptyTables() throws Exception
	{
		Properties settings = new Properties();
		try (Reader in = new FileReader("conf/module.properties"))
		{
			settings.load(in);
		}
		// Reads the same properties file that startInstance loads into each instance, so the test
		// and the module use one database.
		db = DriverManager.getConnection("jdbc:mysql://" + settings.getProperty("dbHost") + "/" + settings.getProperty("dbName"),
				settings.getProperty("dbUser"), settings.getProperty("dbPassword"));
		for (String table : new String[] {"rooms", "users", "users_session", "ban_ip", "users_history",
				"ads_baners", "ads_contracts", "ads_week", "ads_room"})
		{
			// Table names cannot be bound as parameters, so they are joined into the statement
			// text.
			sql("DELETE FROM " + table);
		}
	}

	@After
	public void stopBannerTimers() throws Exception
	{
		// Stops every instance's banner timer, so none is left running after its test.
		for (String name : application.getAppInstanceNames())
		{
			// The null check covers a module that holds no timer.
			Timer timer = adsTimer((ApplicationInstance) application.getAppInstance(name));
			if (timer != null)
			{
				timer.stop();
			}
		}
		// Closed only after the timers have stopped.
		db.close();
	}

	// the application's start, joins and leaves

	@Test
	public void onlyTheFirstInstanceResetsRoomsAndUsers() throws Exception
	{
		sql("INSERT INTO rooms (id, user_count) VALUES (?, ?)", 1, 5);
		sql("INSERT INTO rooms (id, temporary) VALUES (?, ?)", 2, 1);
		sql("INSERT INTO users (id, status, room_id) VALUES (?, ?, ?)", 7, "online", 1);
		// The first start sets user_count to 0, deletes temporary room 2 and sets user 7 to
		// offline in room 0.
		application.startInstance("room_1");
		assertEquals("0", value("SELECT user_count FROM rooms WHERE id = ?", 1));
		assertNull(value("SELECT id FROM rooms WHERE id = ?", 2));
		assertEquals("offline 0", value("SELECT CONCAT(status, ' ', room_id) FROM users"));

		sql("UPDATE rooms SET user_count = ?", 5);
		// The second start leaves the user_count of 5 as it is.
		application.startInstance("room_2");
		assertEquals("5", value("SELECT user_count FROM rooms WHERE id = ?", 1));
	}

	@Test
	public void memberJoins() throws Exception
	{
		sql("INSERT INTO rooms (id, name) VALUES (?, ?)", 1, "Lobby");
		sql("INSERT INTO users (id) VALUES (?)", 7);
		ApplicationInstance room = application.startInstance("room_1");
		ApplicationInstance other = application.startInstance("room_2");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));

		assertTrue(ann.accepted);
		// The user list slot is keyed by the identifier and holds the client's IP.
		assertEquals("127.0.0.2", ((AMFDataObj) so(room, "userList_so").getProperty("ann")).getString("ip"));
		assertEquals(Arrays.asList("setIp", "127.0.0.2"), last(ann.calls));
		assertEquals(Arrays.asList("msgAlert", "connect", "ann", "member"), last(so(room, "textChat_so").sent));
		assertEquals("online 1", value("SELECT CONCAT(status, ' ', room_id) FROM users WHERE id = ?", 7));
		// An open session row has date_end 0.
		assertEquals("online 1 0", value("SELECT CONCAT_WS(' ', status, room_id, date_end) FROM users_session WHERE user_id = ?", 7));
		// One user now, and a peak of 1.
		assertEquals("1 1", value("SELECT CONCAT(user_count, ' ', max_count) FROM rooms WHERE id = ?", 1));
		// The room list also lands in room_2's shared object, so a join updates more than its own
		// instance.
		AMFDataObj listed = (AMFDataObj) ((AMFDataArray) so(other, "roomList_so").getProperty("rooms")).get(0);
		assertEquals("Lobby 1", listed.getString("name") + " " + listed.getInt("user_count"));
	}

	@Test
	public void guestsAreNumberedAndInvisibleUsersJoinSilently() throws Exception
	{
		ApplicationInstance room = application.startInstance("room_1");
		Client first = application.connect(room, "127.0.0.2", guest());
		Client second = application.connect(room, "127.0.0.3", guest());
		// Guests are numbered in join order, and get no session rows.
		assertEquals(Arrays.asList("setId", "guest_1"), first.calls.get(0));
		assertEquals(Arrays.asList("setId", "guest_2"), second.calls.get(0));
		assertEquals("0", value("SELECT COUNT(*) FROM users_session"));

		application.connect(room, "127.0.0.4", user(7, "ann", "invisible"));
		// The two messages are the guests' connect alerts; the invisible member adds none.
		assertEquals(2, so(room, "textChat_so").sent.size());
	}

	@Test
	public void memberLeaves() throws Exception
	{
		sql("INSERT INTO rooms (id) VALUES (?)", 1);
		sql("INSERT INTO users (id) VALUES (?), (?)", 7, 8);
		ApplicationInstance room = application.startInstance("room_1");
		// Inserted after the start, so the start's reset does not delete this temporary room.
		sql("INSERT INTO rooms (id, owner, temporary) VALUES (?, ?, ?)", 2, 7, 1);
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		application.connect(room, "127.0.0.3", user(8, "bob", "online"));
		application.disconnect(ann);

		assertNull(so(room, "userList_so").getProperty("ann"));
		assertEquals(Arrays.asList("msgAlert", "disconnect", "ann", "member"), last(so(room, "textChat_so").sent));
		assertEquals("0", value("SELECT COUNT(*) FROM users_session WHERE user_id = ? AND date_end = 0", 7));
		assertEquals("offline", value("SELECT status FROM users WHERE id = ?", 7));
		// A temporary room is deleted when its owner leaves.
		assertNull(value("SELECT id FROM rooms WHERE id = ?", 2));
		// Bob keeps the count at 1, and max_count holds the peak of 2.
		assertEquals("1 2", value("SELECT CONCAT(user_count, ' ', max_count) FROM rooms WHERE id = ?", 1));
	}

	// a room's client calls, and the test application

	@Test
	public void changeUserDataKeepsTheNewDataAndRecordsOnlyStatusChanges() throws Exception
	{
		sql("INSERT INTO users (id) VALUES (?)", 7);
		ApplicationInstance room = application.startInstance("room_1");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		AMFDataObj away = user(7, "ann", "away");
		application.call(ann, "changeUserData", away);
		// The slot holds the very object sent, not a copy.
		assertSame(away, so(room, "userList_so").getProperty("ann"));
		application.call(ann, "changeUserData", user(7, "ann", "online"));
		assertEquals("online", value("SELECT status FROM users WHERE id = ?", 7));

		application.call(ann, "changeUserData", user(7, "ann", "online"));
		// Join, away and back online make three session rows; the repeated online status adds
		// none.
		assertEquals("3", value("SELECT COUNT(*) FROM users_session WHERE user_id = ?", 7));
	}

	@Test
	public void changeRoomDataIsSharedAndJoinsCountInIt() throws Exception
	{
		sql("INSERT INTO rooms (id, max_count) VALUES (?, ?)", 1, 4);
		ApplicationInstance room = application.startInstance("room_1");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		AMFDataObj roomData = new AMFDataObj();
		roomData.put("name", "Lobby");
		application.call(ann, "changeRoomData", roomData);
		// The same object is stored, so the module can change it later in place.
		assertSame(roomData, so(room, "roomData_so").getProperty("roomData"));

		application.connect(room, "127.0.0.3", user(8, "bob", "online"));
		// Bob's join writes his count of 2 and the row's max_count of 4 into that stored object.
		assertEquals("2 4", roomData.getInt("userCount") + " " + roomData.getInt("maxCount"));
	}

	@Test
	public void kickDisconnectsTheClientWithThatIdentifier() throws Exception
	{
		sql("INSERT INTO users (id) VALUES (?), (?)", 7, 8);
		ApplicationInstance room = application.startInstance("room_1");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		Client bob = application.connect(room, "127.0.0.3", user(8, "bob", "online"));
		// An unknown identifier disconnects no one.
		application.call(ann, "kick", "nobody");
		assertEquals(2, room.getClientCount());

		application.call(ann, "kick", "bob");
		// The flag comes from shutdownClient; the call then disconnects bob after it returns, and
		// onDisconnect marks him offline.
		assertTrue(bob.shutdown);
		assertEquals(1, room.getClientCount());
		assertEquals("offline", value("SELECT status FROM users WHERE id = ?", 8));
	}

	@Test
	public void ringCallsOnlyTheClientWithThatIdentifier() throws Exception
	{
		ApplicationInstance room = application.startInstance("room_1");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		Client bob = application.connect(room, "127.0.0.3", user(8, "bob", "online"));
		application.call(ann, "ring", "bob", "ann");
		assertEquals(Arrays.asList("ring", "ann"), last(bob.calls));
		// Ann holds only her setIp call, so the ring is not sent back to the caller.
		assertEquals(1, ann.calls.size());
	}

	@Test
	public void setChatHistoryStoresTheLine() throws Exception
	{
		ApplicationInstance room = application.startInstance("room_1");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		// The message holds both kinds of quote, to check that it is stored as sent.
		application.call(ann, "setChatHistory", 7, "ann", "member", 1, "it's \"hi\"", "snap.jpg");
		// time > 0 also checks that the row got a time.
		assertEquals("7 ann member 1 it's \"hi\" snap.jpg",
				value("SELECT CONCAT_WS(' ', user_id, user_name, user_type, room_id, message, snapshot) FROM users_history WHERE time > 0"));
	}

	@Test
	public void snapshotRequestReachesTheOwnerAndAnswerTheAsker() throws Exception
	{
		ApplicationInstance room = application.startInstance("room_1");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		Client bob = application.connect(room, "127.0.0.3", user(8, "bob", "online"));
		application.call(bob, "requestSnapshot", 8, "bob", 7, "private");
		assertEquals(Arrays.asList("requestSnapshot", 8, "bob", 7, "private"), last(ann.calls));
		application.call(ann, "answerSnapshot", 8, "ann", "private", true);
		// The answer reaches the asker with one more argument, false.
		assertEquals(Arrays.asList("answerSnapshot", 8, "ann", "private", true, false), last(bob.calls));
	}

	@Test
	public void testApplicationAcceptsThenTellsTheClientToDisconnect() throws Exception
	{
		// Connects with no user object.
		Client client = application.connect(application.startInstance("test"), "127.0.0.2");
		assertTrue(client.accepted);
		assertEquals(Arrays.asList(Arrays.asList("disconnect")), client.calls);
	}

	// banned IPs, translation rooms, ad banners and addSlashes

	@Test
	public void bannedIpIsRejectedUntilTheBanEnds() throws Exception
	{
		long ip = (127L << 24) + 9;
		sql("INSERT INTO ban_ip (ip_from, ip_to, ends_at) VALUES (?, ?, UNIX_TIMESTAMP() + 3600)", ip - 1, ip + 1);
		ApplicationInstance room = application.startInstance("room_1");
		Client banned = application.connect(room, "127.0.0.9", user(7, "ann", "online"));
		assertFalse(banned.accepted);
		assertEquals("ip " + value("SELECT ends_at FROM ban_ip"), banned.rejection.getString("code") + " " + banned.rejection.getString("expired"));
		// A rejected client gets no calls, no connect alert and no user list slot.
		assertEquals(0, banned.calls.size() + so(room, "textChat_so").sent.size() + so(room, "userList_so").slots.size());
		assertEquals("0", value("SELECT COUNT(*) FROM users_session"));
		// With ends_at 0 the client is still rejected, and expired reads 0.
		sql("UPDATE ban_ip SET ends_at = 0");
		assertEquals(0, application.connect(room, "127.0.0.9", user(7, "ann", "online")).rejection.getInt("expired"));

		sql("UPDATE ban_ip SET ends_at = UNIX_TIMESTAMP() - 1");
		// A ban whose end has passed no longer blocks the IP.
		assertTrue(application.connect(room, "127.0.0.9", user(7, "ann", "online")).accepted);
	}

	@Test
	public void onlyTheOwnerLeavingClosesATranslation() throws Exception
	{
		ApplicationInstance room = application.startInstance("room_1");
		Client owner = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		Client viewer = application.connect(room, "127.0.0.3", user(8, "bob", "online"));
		AMFDataObj roomData = new AMFDataObj();
		roomData.put("name", "Talk");
		roomData.put("rtype", "t");
		roomData.put("owner", 7);
		application.call(owner, "changeRoomData", roomData);
		// A member who is not the owner joins and leaves; the viewer's only call is still setIp.
		application.disconnect(application.connect(room, "127.0.0.4", user(9, "carl", "online")));
		assertEquals(1, viewer.calls.size());
		application.disconnect(owner);
		assertEquals(Arrays.asList("closeTranslation", "Talk"), last(viewer.calls));

		// With the room no longer of type "t", the owner leaving again sends the viewer nothing.
		roomData.put("rtype", "r");
		application.disconnect(application.connect(room, "127.0.0.2", user(7, "ann", "online")));
		assertEquals(2, viewer.calls.size());
	}

	@Test
	public void bannersOfTheParentRoomReachEveryClientEachMinute() throws Exception
	{
		// Room 1 names room 2 as its c_id, and room 2 names none.
		sql("INSERT INTO rooms (id, c_id) VALUES (?, ?), (?, ?)", 1, 2, 2, 0);
		sql("INSERT INTO ads_contracts (id) VALUES (?)", 1);
		// Two banners, each started a minute ago with 10 impressions.
		sql("INSERT INTO ads_baners (id, contract_id, start, impressions) VALUES (?, ?, UNIX_TIMESTAMP() - 60, ?), (?, ?, UNIX_TIMESTAMP() - 60, ?)",
				1, 1, 10, 2, 1, 10);
		// Both banners are scheduled for the current weekday and hour.
		sql("INSERT INTO ads_week (banner_id, day, hour) SELECT id, WEEKDAY(NOW()), HOUR(NOW()) FROM ads_baners");
		// Banner 1 is assigned to room 2 and banner 2 to room 1; the test expects banner 1.
		sql("INSERT INTO ads_room (banner_id, room_id) VALUES (?, ?), (?, ?)", 1, 2, 2, 1);
		ApplicationInstance room = application.startInstance("room_1");
		Client ann = application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		Client bob = application.connect(room, "127.0.0.3", user(8, "bob", "online"));
		Timer first = adsTimer(room);
		assertTrue(first.isRunning());
		tick(room);
		assertEquals(last(ann.calls), last(bob.calls));
		assertEquals("advertisement 1", last(bob.calls).get(0) + " " + ((AMFDataObj) last(bob.calls).get(1)).getInt("id"));
		// 10 falls to 8 after one tick with two clients connected.
		assertEquals("8", value("SELECT impressions FROM ads_baners WHERE id = ?", 1));

		tick(room);
		// After the second tick the first timer is stopped.
		assertFalse(first.isRunning());
		application.disconnect(ann);
		application.disconnect(bob);
		tick(room);
		assertFalse(adsTimer(room).isRunning());
		// Neither the second tick nor the tick after both leave lowers the count.
		assertEquals("8", value("SELECT impressions FROM ads_baners WHERE id = ?", 1));

		application.connect(room, "127.0.0.2", user(7, "ann", "online"));
		// A new join starts the timer again.
		assertTrue(adsTimer(room).isRunning());
	}

	@Test
	public void addSlashesEscapesQuotesBackslashNewlineAndBraces()
	{
		// Double quote, single quote, backslash, newline, { and } each gain a leading backslash.
		assertEquals("a\\\"b\\'c\\\\d\\ne\\{f\\}g", new Main().addSlashes("a\"b'c\\d\ne{f}g"));
	}

	// a member of room 1, named as its identifier
	private static AMFDataObj user(int id, String identifier, String status)
	{
		// Starts from a guest, so the member keeps room 1 and is then named by its identifier.
		AMFDataObj user = guest();
		user.put("id", id);
		user.put("identifier", identifier);
		user.put("name", identifier);
		user.put("utype", "member");
		user.put("status", status);
		return user;
	}

	private static AMFDataObj guest()
	{
		AMFDataObj guest = new AMFDataObj();
		guest.put("name", "Visitor");
		guest.put("utype", "guest");
		guest.put("status", "online");
		guest.put("room", 1);
		return guest;
	}

	private static SharedObject so(ApplicationInstance instance, String name)
	{
		// A name not yet used gets a new, empty shared object, never null.
		return instance.getSharedObjects(false).getOrCreate(name);
	}

	private static List<Object> last(List<List<Object>> messages)
	{
		// Fails on an empty list, so a test must already expect at least one entry.
		return messages.get(messages.size() - 1);
	}

	private static Timer adsTimer(ApplicationInstance instance) throws ReflectiveOperationException
	{
		Field field = Main.class.getDeclaredField("adsTimer");
		field.setAccessible(true);
		return (Timer) field.get(instance.module);
	}

	// what the banner timer does each minute
	private static void tick(ApplicationInstance instance) throws ReflectiveOperationException
	{
		// Runs the first listener with a null event.
		adsTimer(instance).getActionListeners()[0].actionPerformed(null);
	}

	private void sql(String statement, Object... values) throws Exception
	{
		try (PreparedStatement stmt = prepare(statement, values))
		{
			stmt.executeUpdate();
		}
	}

	// the first column of the first row, or null
	private String value(String query, Object... values) throws Exception
	{
		try (PreparedStatement stmt = prepare(query, values); ResultSet rs = stmt.executeQuery())
		{
			// Gives null when the query returns no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private PreparedStatement prepare(String statement, Object... values) throws Exception
	{
		PreparedStatement stmt = db.prepareStatement(statement);
		for (int i = 0; i < values.length; i++)
		{
			// JDBC parameters are numbered from 1.
			stmt.setObject(i + 1, values[i]);
		}
		return stmt;
	}
}
