/*
 * Runs as a streaming-server module for chat rooms backed by MySQL. On connect it checks the
 * client's IP against bans, stores the user's data on the client and in the userList_so shared
 * object, and announces joins and leaves through textChat_so. setStatus writes presence, session
 * and room counts to the database and then publishes the active room list to the roomList_so of
 * every application instance. Client-callable methods relay kicks, rings and snapshot requests by
 * scanning each connected client's stored userData. The first room connection while adsFirst is
 * true starts a one-minute timer that pushes scheduled banners to all clients, so onAppStart must
 * have filled the shared fields first.
 */
package com.evtezo.wms.module;

import com.wowza.wms.amf.AMFDataArray;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.sharedobject.ISharedObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Timer;

/**
 * One module object serves an application instance, so its fields are shared by all of that
 * instance's clients and by the banner timer.
 */
public class Main extends ModuleBase {

    /**
     * Database settings read in onAppStart; every database helper joins these four values into its
     * JDBC URL.
     */
    public String dbHost;
    public String dbName;
    public String dbUser;
    public String dbPassword;
	/**
	 * Created anew by each getTask call; its listener stops it when no clients remain or when the
	 * banner queue runs out.
	 */
	private Timer adsTimer;
	/**
	 * onConnect starts advertising only while this is true. checkRoom clears it, and the timer
	 * sets it back when it stops for lack of clients, so the next connection starts ads again.
	 */
	private Boolean adsFirst = true;
	/**
	 * Room whose banners are shown: set by checkRoom, and kept at its previous value when the
	 * lookup returns no row.
	 */
	private int adsRoom = 0;
	/**
	 * Next number for guest identifiers, starting at 1. It is not stored anywhere else, so
	 * numbering starts again at 1 whenever the module is created again.
	 */
	private int guest_id = 1;
	/**
	 * Set once in onAppStart to ROOM or TEST; onConnect, onConnectAccept and onDisconnect branch
	 * on it.
	 */
	private int applicationType;
	/**
	 * Kept for closeTranslation and the banner timer, which have no client through which to reach
	 * the instance.
	 */
	private IApplicationInstance applicationInstance;
	
	private static final int ROOM = 1;
	private static final int TEST = 2;
	
	/**
	 * Queue of banner objects for the current weekday and hour, filled by getTask and used from
	 * the front, one per timer tick.
	 */
	AMFDataArray banners;
	
    // application start
    public void onAppStart(IApplicationInstance appInstance)
    {
    	this.applicationInstance = appInstance;
    	
    	dbHost = appInstance.getProperties().getPropertyStr("dbHost");
    	dbName = appInstance.getProperties().getPropertyStr("dbName");
    	dbUser = appInstance.getProperties().getPropertyStr("dbUser");
    	dbPassword = appInstance.getProperties().getPropertyStr("dbPassword");

        String appName = appInstance.getName();
        getLogger().info("*********************** appName: "+appName);

        //Reset rooms if app starts first time
        if (appInstance.getApplication().getAppInstanceNames().size() < 2)
        {
        	// A count below two means this is the only loaded instance, so database presence is
        	// cleared only when the first instance of the application starts, not when further
        	// instances are added.
        	resetRooms();
        }
        
	   	// An instance named test only accepts and then disconnects clients; every other name runs
	   	// as a chat room.
	   	if (appName.equals("test"))
	   	{
	   		this.applicationType = TEST;
	   	}
		else
		{
			this.applicationType = ROOM;
		}
    }
    
	/**
	 * Clears state left from an earlier run: user counts go to zero, temporary rooms are deleted
	 * and all users become offline with room 0. An SQLException skips the remaining statements but
	 * the connection is still closed; errors are logged, never thrown.
	 */
	private void resetRooms()
	{
		try
		{
			// A failure to load the driver is only logged, and getConnection is still attempted.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		Connection conn = null;
		try
		{
			// Credentials travel as URL query parameters; the same URL pattern is repeated in each
			// database helper below.
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			Statement stmt = null;
			
			try 
			{	                    
				stmt = conn.createStatement();
				stmt.executeUpdate("UPDATE rooms SET user_count = 0;");
				stmt.executeUpdate("DELETE FROM rooms WHERE temporary = 1;");
				stmt.executeUpdate("UPDATE users SET status = 'offline', room_id = '0';");
			}
			catch (SQLException sqlEx)
			{
				WMSLoggerFactory.getLogger(null).error("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			// Connection failures are logged at info level, and the method still reaches the final
			// log line.
			WMSLoggerFactory.getLogger(null).info(ex.getMessage());
		}
		
		WMSLoggerFactory.getLogger(null).info("*********************** Reset rooms");
	}	    

    // application stop
    public void onAppStop(IApplicationInstance appInstance)
    {
        String appName = appInstance.getName();
        getLogger().info("*********************** onAppStop: "+appName);
    }

    
    // when a client connects
	public synchronized void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// onConnect is synchronized, so concurrent connections cannot receive the same guest
		// number.
		switch(applicationType)
		{
			case ROOM:
				getLogger().info("*********************** Room");
				
				// The client must send its user object as the connect argument at index 3, with
				// utype, status and name set. The object is changed in place with the client's IP
				// and, for guests, a generated identifier.
				AMFDataObj userData = this.getParamObj(params, 3);
				userData.put("ip", client.getIp());
				if (userData.getString("utype").equals("guest"))
				{
					// Guests get identifiers such as guest_1, then guest_2, in connection order.
					// Registered users keep the identifier they sent.
					userData.put("identifier", "guest_" + this.guest_id);
					getLogger().info("*********************** Guest #" + this.guest_id);
					this.guest_id++;
				}
				
				// isBannedIP gives -1 when no active ban covers the address; otherwise it gives
				// the ban's ends_at, which is 0 for a ban without an end. The rejected client
				// receives code ip with that value, and break skips all registration below.
				int checkIPAddress = this.isBannedIP(client.getIp());
				if (checkIPAddress > -1)
				{
					AMFDataObj message = new AMFDataObj();
					message.put("code", "ip");
					message.put("expired", checkIPAddress);
					client.rejectConnection(message);
					break;
				}
				else
				{
					client.acceptConnection();
				}
				
				// userList_so is keyed by identifier, so a second connection with the same
				// identifier replaces the first entry.
				ISharedObject userList_so = client.getAppInstance().getSharedObjects(false).getOrCreate("userList_so");
				userList_so.setProperty(userData.getString("identifier"), userData);
				
				// Stored on the client so that changeUserData, onDisconnect, kick, ring and the
				// snapshot relays can find this user later.
				client.getProperties().setProperty("userData", userData);
				
				String status = userData.getString("status");
				// Invisible users join without a broadcast connect alert.
				if (!status.equals("invisible") && !status.equals("invisible_for_all"))
				{
					ISharedObject textChat_so = client.getAppInstance().getSharedObjects(false).getOrCreate("textChat_so");
					textChat_so.send("msgAlert",
							new Object[] {
							"connect",
							userData.getString("name"),
							userData.getString("utype")
							});
				}
				
				if (userData.getString("utype").equals("guest"))
				{
					// Only guests are told their identifier, because the server created it.
					client.call("setId", null,new Object[] {userData.getString("identifier")});
					getLogger().info("*********************** Guest identifier: " + userData.getString("identifier"));
				}
				
				client.call("setIp", null,new Object[] {client.getIp()});
					
				// The instance's client count at this moment is written as the room's user_count
				// by setStatus.
				this.setStatus(
						client,
						userData,
						client.getAppInstance().getClientCount()
						);
				
				// checkRoom clears adsFirst at once, so only the first qualifying connection
				// starts the banner timer, using that user's room.
				if (adsFirst) {checkRoom(userData.getInt("room"));}
				
				break;

			case TEST:
				getLogger().info("*********************** Test");
				
				client.acceptConnection();
				
				break;
		}
	}
	
	// when client connection was accepted
	public void onConnectAccept(IClient client)
	{
		getLogger().info("*********************** onConnectAccept");
		
		switch(this.applicationType)
		{
			case TEST:
				// Calls the client's disconnect method as soon as a test connection is accepted.
				client.call("disconnect", null, new Object[] {});

				break;
		}
	}

	// replaces the user's data and updates the status when it changed
	@SuppressWarnings("unused")
	public void changeUserData(IClient client, RequestFunction function, AMFDataList params)
	{
		// Callable only by a client that onConnect registered; other clients have no userData
		// here.
		AMFDataObj userData = (AMFDataObj) client.getProperties().getProperty("userData");
		getLogger().info(">>> changeUserData: "+userData.toString());
		
		// The new object replaces the old one whole rather than being merged, so fields the server
		// added at connect, such as ip, are kept only if the client sends them again.
		AMFDataObj newUserData = this.getParamObj(params, 3);
		
		String oldStatus = userData.getString("status");
		String newStatus = newUserData.getString("status");
		
		userData = newUserData;
		client.getProperties().setProperty("userData", userData);
		
		ISharedObject userList_so = client.getAppInstance().getSharedObjects(false).getOrCreate("userList_so");
		userList_so.setProperty(userData.getString("identifier"), userData);
		
		// This comparison also handles null. setStatus, with its database writes, runs only when
		// the status actually changes, including a change from null to a value.
		if (oldStatus == null ? newStatus != null : !oldStatus.equals(newStatus))
		{		
			this.setStatus(
					client,
					userData,
					client.getAppInstance().getClientCount()
					);
		}
	}
	
	public void changeRoomData(IClient client, RequestFunction function, AMFDataList params)
	{
		// Replaces the whole room object. setStatus and onDisconnect read this same roomData
		// property later.
		AMFDataObj roomData = this.getParamObj(params, 3);
		
		getLogger().info(">>> changeRoomData: "+roomData.toString());
		
		ISharedObject roomData_so = client.getAppInstance().getSharedObjects(false).getOrCreate("roomData_so");
		roomData_so.setProperty("roomData", roomData);
	}
	
    // when a client disconnects
    public void onDisconnect(IClient client)
    {
		switch(applicationType)
		{
			case ROOM:
		        AMFDataObj userData = (AMFDataObj) client.getProperties().getProperty("userData");
		        // A client rejected for a ban never got userData stored, so nothing is announced
		        // or counted for it.
		        if (userData == null)
		        {
		        	break;
		        }
		        
		        String status = userData.getString("status");
				if (!status.equals("invisible") && !status.equals("invisible_for_all"))
				{
					ISharedObject textChat_so = client.getAppInstance().getSharedObjects(false).getOrCreate("textChat_so");
					textChat_so.send("msgAlert",
							new Object[] {
							"disconnect",
							userData.getString("name"),
							userData.getString("utype")
							});
				}

				// Any exception here, such as roomData not yet set or a missing field, is ignored
				// so that the bookkeeping below still runs.
				try{
					//TODO: do this without try
			        ISharedObject roomData_so = client.getAppInstance().getSharedObjects(false).getOrCreate("roomData_so");
			        AMFDataObj roomData = (AMFDataObj)roomData_so.getProperty("roomData");

			        
			        Integer uid = userData.getInt("id");
			        Integer owner = roomData.getInt("owner");
			        String rtype = roomData.getString("rtype");
			        
			        // When the owner of a room whose rtype is t leaves, every client in the
			        // instance is told to close it.
			        if (rtype.equals("t") && uid.equals(owner)) {
			        	closeTranslation(roomData.getString("name"));
			        }
		        } catch (Exception e) {};
		        
		        ISharedObject userList_so = client.getAppInstance().getSharedObjects(false).getOrCreate("userList_so");
		        userList_so.deleteSlot(userData.getString("identifier"));
		        
		        // Setting offline on the same object makes setStatus end the user's session and
		        // delete their temporary rooms.
		        userData.remove("status");
		        userData.put("status", "offline");
		        
		        // The departing client is left out of the count written as the room's user_count.
		        this.setStatus(
		        		client,
		        		userData,
		        		client.getAppInstance().getClientCount() - 1
		        		);
		        
				getLogger().info("*********************** On disconnect: "+ userData.getString("identifier"));
		        getLogger().info("*********************** Clients: "+ (client.getAppInstance().getClientCount() - 1));
				break;
		}
    }
    
	/**
	 * Returns -1 for an address with no active ban. An address that isn't four dot-separated
	 * numbers, such as IPv6, throws before any query.
	 */
	private int isBannedIP(String ip)
	{
		int result = -1;
		String[] quads = ip.split("\\.");
		
		long ipnum = (
				Long.parseLong(quads[0])*(256*256*256) +
				Long.parseLong(quads[1])*(256*256) +
				Long.parseLong(quads[2])*(256) +
				Long.parseLong(quads[3])*(1)
				);
		
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			getLogger().info("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;
			
			try 
			{	                    
				stmt = conn.createStatement();
				// Matches a ban whose range from ip_from to ip_to includes the number and whose
				// ends_at is in the future or 0. LIMIT 1 means the loop assigns at most once.
				rs = stmt.executeQuery("SELECT * FROM ban_ip " +
									   "WHERE " + ipnum + " >= ip_from AND " +
									   ipnum + " <= ip_to " +
									   "AND (ends_at >= UNIX_TIMESTAMP() OR ends_at = 0) " +
									   "LIMIT 1;");
				
				while (rs.next())
				{
					result = rs.getInt("ends_at");
				}
			}
			catch (SQLException sqlEx)
			{
				getLogger().info("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			getLogger().info(ex.getMessage());
		}
		
		// A database error leaves the result at -1, so the connection is then accepted.
		return result;
	}
	
	private void closeTranslation(String roomName) {
		// Walks clients by index up to the current count and calls closeTranslation with the room
		// name on each one.
		Integer clients = applicationInstance.getClientCount();
		for (Integer i = 0; i < clients; i++)
		{
			IClient curClient = applicationInstance.getClient(i);
			curClient.call("closeTranslation",null, new Object[] {
					roomName
					});
		}
	}

	/**
	 * Shuts down every client whose stored identifier matches, not just the first. Every connected
	 * client must have userData, since each one is read.
	 */
	public void kick(IClient client, RequestFunction function, AMFDataList params)
	{
	    String identifier = this.getParamString(params, 3);
	    
        Integer clients = client.getAppInstance().getClientCount();
        for (Integer i = 0; i < clients; i++)
        {
        	IClient curClient = client.getAppInstance().getClient(i);
	        AMFDataObj userData = (AMFDataObj) curClient.getProperties().getProperty("userData");
	        String curIdentifier = userData.getString("identifier");
        	if (curIdentifier.equals(identifier))
        	{
        		getLogger().info("*********************** kick: "+curIdentifier);
        		curClient.shutdownClient();
        	}
        }
	}
	
	/**
	 * Forwards the caller-supplied name to the client's ring method on each client whose
	 * identifier matches.
	 */
	public void ring(IClient client, RequestFunction function, AMFDataList params)
	{
	    String identifier = this.getParamString(params, 3);
	    String name = this.getParamString(params, 4);
	    
        Integer clients = client.getAppInstance().getClientCount();
        for (Integer i = 0; i < clients; i++)
        {
        	IClient curClient = client.getAppInstance().getClient(i);
	        AMFDataObj userData = (AMFDataObj) curClient.getProperties().getProperty("userData");
	        String curIdentifier = userData.getString("identifier");
        	if (curIdentifier.equals(identifier))
        	{
        		getLogger().info("*********************** ring: "+curIdentifier);
        		curClient.call("ring", null, new Object[] {name});
        	}
        }
	}
    
	/**
	 * Saves user presence and sessions for registered users only, while room counters are updated
	 * for guests as well. It then copies the counts into roomData_so and publishes the room list.
	 */
	public void setStatus(IClient client, AMFDataObj userData, Integer count)
	{
		Integer id = userData.getInt("id");
		String status = userData.getString("status");
		Integer room = userData.getInt("room");
		String utype = userData.getString("utype");
		
		Integer maxCount = 0;
		
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			getLogger().error("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			Statement stmt = null;
			
			try 
			{	                    
				stmt = conn.createStatement();
				// For registered users: update the user row, close the open session (date_end 0),
				// then either open a new session and touch the room, or, when going offline,
				// delete the user's temporary rooms.
				if (!"guest".equals(utype)) {
					PreparedStatement userStmt = conn.prepareStatement("UPDATE users SET status = ?, " +
												   "room_id = ?, " + 
												   "last_login = UNIX_TIMESTAMP() " +
												   "WHERE id = ? LIMIT 1;");
					userStmt.setString(1, status);
					userStmt.setString(2, String.valueOf(room));
					userStmt.setString(3, String.valueOf(id));
					userStmt.executeUpdate();
					// Ends at most one open session before any new one is inserted, so each status
					// change closes the previous session row.
					stmt.executeUpdate("UPDATE users_session SET date_end = UNIX_TIMESTAMP() " +
													 "WHERE user_id = '" + id +"' AND " +
													 "date_end = '0' LIMIT 1;");
					
					if (!"offline".equals(status)) {
						stmt.executeUpdate("UPDATE rooms SET last_login = UNIX_TIMESTAMP() " +
										   "WHERE id = '" + room +"' LIMIT 1;");
						PreparedStatement sessionStmt = conn.prepareStatement("INSERT INTO users_session (user_id, date_start, status, room_id) " +
								           "VALUES(?, UNIX_TIMESTAMP(), ?, ?);");
						sessionStmt.setString(1, String.valueOf(id));
						sessionStmt.setString(2, status);
						sessionStmt.setString(3, String.valueOf(room));
						sessionStmt.executeUpdate();
					}
					else {
						stmt.executeUpdate("DELETE FROM rooms WHERE owner = '" + id + "' AND temporary = '1';");
					}
				}
				// For a room whose rtype is t, one client is left out of the peak. For example,
				// count 5 gives 4, which replaces max_count only if it is larger.
				stmt.executeUpdate("UPDATE rooms SET user_count = '" + count + "', " +
						   						   "max_count = IF(" + count + " - IF(rtype = 't', 1, 0) > max_count, " + count + " - IF(rtype = 't', 1, 0), max_count) " +
						   						   "WHERE id = '" + room +"' LIMIT 1;");
				
				// Reads back the stored peak. If any statement fails, maxCount stays 0 and is
				// still published below.
				ResultSet rs = stmt.executeQuery("SELECT max_count FROM rooms WHERE id = '" + room + "' LIMIT 1;");
				
				while (rs.next())
				{
					maxCount = rs.getInt("max_count");
				}
			}
			catch (SQLException sqlEx)
			{
				getLogger().error("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			getLogger().info(ex.getMessage());
		}
        // Errors here are ignored, for example when roomData_so has no roomData yet; the room list
        // is published either way.
        try{
	        ISharedObject roomData_so = client.getAppInstance().getSharedObjects(false).getOrCreate("roomData_so");
	        AMFDataObj roomData = (AMFDataObj)roomData_so.getProperty("roomData");
	        roomData.remove("userCount");
	        roomData.put("userCount", count.intValue());
	        roomData.remove("maxCount");
	        roomData.put("maxCount", maxCount.intValue());
	        roomData_so.setProperty("roomData", roomData);
        }catch (Exception e){};
        
        this.getRooms(client);
	}
	
	/**
	 * Builds the list of active rooms whose rtype is r. When the query fails, the empty array is
	 * still published, which clears the list in every instance.
	 */
	private void getRooms(IClient client)
	{
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			getLogger().error("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		AMFDataArray rooms = new AMFDataArray();
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;
			
			try 
			{	                    
				stmt = conn.createStatement();
				rs = stmt.executeQuery("SELECT * FROM rooms WHERE active = '1' AND rtype = 'r';");
				
				while (rs.next())
				{
					AMFDataObj item = new AMFDataObj();
					item.put("id", rs.getInt("id"));
					item.put("name", rs.getString("name"));
					// A non-empty password marks the room closed; the password itself is never put
					// into the published item.
					item.put("status", (rs.getString("password").length() > 0) ? "closed" : "open");
					item.put("user_count", rs.getInt("user_count"));
					item.put("max_users", rs.getInt("max_users"));
					rooms.add(item);
				}
			}
			catch (SQLException sqlEx)
			{
				getLogger().error("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			getLogger().info(ex.getMessage());
		}
		
		// The same array is set on the roomList_so of every instance of the application, so all
		// rooms see one list.
		IApplication application = client.getApplication();
		List<String> appInstanceNames = application.getAppInstanceNames();  
        Iterator<String> appiter = appInstanceNames.iterator();  
        while(appiter.hasNext()) 
        {  
            String appInstanceName = appiter.next();  
            IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
            
			ISharedObject roomList_so = appInstance.getSharedObjects(false).getOrCreate("roomList_so");
			roomList_so.setProperty("rooms", rooms);
			getLogger().info("*********************** Get Rooms... " + appInstanceName);
        }  
	}
	
	public void setChatHistory(IClient client, RequestFunction function, AMFDataList params)
	{
		// Arguments are read from indexes 3 to 8. Through String.valueOf, a null Integer or
		// snapshot is stored as the text null.
		Integer id = this.getParamInt(params, 3);
		String name = this.getParamString(params, 4);
		String utype = this.getParamString(params, 5);
		Integer room = this.getParamInt(params, 6);
		String message = this.getParamString(params, 7);
		String snapshot = this.getParamString(params, 8);
		
		getLogger().info("*********************** Message from chat");
		getLogger().info("*********************** id: "+id);
		getLogger().info("*********************** name: "+name);
		getLogger().info("*********************** utype: "+utype);
		getLogger().info("*********************** room: "+room);
		getLogger().info("*********************** message: "+message);
		
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			getLogger().error("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			PreparedStatement stmt = null;
			
			try 
			{	                    
				// The time column uses the database clock, not the client's.
				stmt = conn.prepareStatement("INSERT INTO users_history (`user_id`, `user_name`, `user_type`, `room_id`, `message`, `time`, `snapshot`) " +
                		   		    "VALUES(?, ?, ?, ?, ?, UNIX_TIMESTAMP(), ?);");
				stmt.setString(1, String.valueOf(id));
				stmt.setString(2, name);
				stmt.setString(3, String.valueOf(utype));
				stmt.setString(4, String.valueOf(room));
				stmt.setString(5, message);
				stmt.setString(6, String.valueOf(snapshot));
				stmt.executeUpdate();
			}
			catch (SQLException sqlEx)
			{
				getLogger().error("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			getLogger().info(ex.getMessage());
		}
	}
	

    /**
     * Puts a backslash before double quote, single quote, backslash and curly braces, and writes
     * newline as backslash-n; for example it's becomes it\'s. The buffer is sized at twice the
     * input, which fits the worst case where every character is escaped.
     */
    public String addSlashes(String text) {
        final StringBuffer sb = new StringBuffer(text.length() * 2);

        char character;
        final StringCharacterIterator iterator = new StringCharacterIterator(
                text);

        character = iterator.current();
        // For an empty string, current() already returns DONE, so the result is empty.
        while (character != CharacterIterator.DONE) {
            if (character == '"')
                sb.append("\\\"");
            else if (character == '\'')
                sb.append("\\'");
            else if (character == '\\')
                sb.append("\\\\");
            else if (character == '\n')
                sb.append("\\n");
            else if (character == '{')
                sb.append("\\{");
            else if (character == '}')
                sb.append("\\}");
            else
                sb.append(character);

            character = iterator.next();
        }

        return sb.toString();
    }

    /**
     * Sends the request to each client whose user id equals ownerId. Integer.equals compares
     * values, which == on boxed Integers would not.
     */
    public void requestSnapshot(IClient client, RequestFunction function, AMFDataList params)
	{
	    Integer askethId = this.getParamInt(params, 3);
	    String askethName = this.getParamString(params, 4);
	    Integer ownerId = this.getParamInt(params, 5);
	    String answerType = this.getParamString(params, 6);
	    
        Integer clients = client.getAppInstance().getClientCount();
        for (Integer i = 0; i < clients; i++)
        {
        	IClient curClient = client.getAppInstance().getClient(i);
	        AMFDataObj userData = (AMFDataObj) curClient.getProperties().getProperty("userData");
	        Integer curId = userData.getInt("id");
        	if (curId.equals(ownerId))
        	{
        		getLogger().info("*********************** requestSnapshot: "+curId + " ("+answerType+")");
        		curClient.call("requestSnapshot", null, new Object[] {askethId, askethName, ownerId, answerType});
        	}
        }
	}

/**
 * Sends the owner's answer back to clients whose user id equals askethId; the last argument is
 * always false.
 */
public void answerSnapshot(IClient client, RequestFunction function, AMFDataList params)
	{
	    Integer askethId = this.getParamInt(params, 3);
	    String ownerName = this.getParamString(params, 4);
	    String answerType = this.getParamString(params, 5);
	    Boolean access = this.getParamBoolean(params, 6);
	    
        Integer clients = client.getAppInstance().getClientCount();
        for (Integer i = 0; i < clients; i++)
        {
        	IClient curClient = client.getAppInstance().getClient(i);
	        AMFDataObj userData = (AMFDataObj) curClient.getProperties().getProperty("userData");
	        Integer curId = userData.getInt("id");
        	if (curId.equals(askethId))
        	{
        		getLogger().info("*********************** answerSnapshot: "+curId + " ("+answerType+")");
        		curClient.call("answerSnapshot", null, new Object[] {askethId, ownerName, answerType, access, false});
        	}
        }
	}
    
	/**
	 * Finds the room whose banners are shown: the room's c_id when that is non-zero, otherwise its
	 * own id. For example, room 7 with c_id 3 gives 3, and with c_id 0 gives 7.
	 */
	private void checkRoom(int id)
	{
		// Cleared before any database work, so a failed lookup does not make later connections
		// start ads again.
		adsFirst = false;
		
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			getLogger().error("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;
			
			try 
			{	                    
				stmt = conn.createStatement();
				rs = stmt.executeQuery("SELECT IF (c_id = 0, id, c_id) AS room_id FROM rooms WHERE id = "+ id +";");
				
				while (rs.next())
				{
					adsRoom = rs.getInt("room_id");
				}
			}
			catch (SQLException sqlEx)
			{
				getLogger().error("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			getLogger().info(ex.getMessage());
		}
		
        getLogger().info("*********************** adsRoom: "+adsRoom);
        
        // The timer is started even when the lookup failed, and it then uses the previous adsRoom.
        getTask();
	}
	
	private void getTask()
	{
		// Each call replaces the queue and builds a new timer.
		banners = new AMFDataArray();
		
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			getLogger().error("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			Statement stmt = null;
			ResultSet rs = null;
			
			try 
			{	                    
				stmt = conn.createStatement();
				// Selects banners of active contracts set for this room at the current weekday and
				// hour, within their start and stop times, with impressions and clicks either -1
				// or still above 0.
				rs = stmt.executeQuery(
						"SELECT ads_baners.id, " +
							   "ads_baners.btype, " +
						       "ads_baners.`text`, " +
						       "ads_baners.text_color, " +
						       "ads_baners.background_color, " +
						       "ads_baners.path, " +
						       "ads_baners.url, " +
						       "ads_baners.groups, " +
						       "ads_baners.gender, " +
						       "ads_baners.place " +
						"FROM ads_baners " +
						"Inner Join ads_contracts ON ads_baners.contract_id = ads_contracts.id " +
						"Inner Join ads_week ON ads_baners.id = ads_week.banner_id " +
						"Inner Join ads_room ON ads_baners.id = ads_room.banner_id " +
						"WHERE ads_contracts.active =  1 " +
						"AND ads_baners.active =  1 " +
						"AND ads_room.room_id =  "+ adsRoom +" " +
						"AND ads_week.selected =  1 " +
						"AND ads_week.`day` =  WEEKDAY(NOW()) " +
						"AND ads_week.`hour` =  HOUR(NOW()) " +
						"AND ads_baners.start <  UNIX_TIMESTAMP() " +
						"AND (ads_baners.stop = 0 OR ads_baners.stop > UNIX_TIMESTAMP()) " +
						"AND (ads_baners.impressions = -1 OR ads_baners.impressions > 0) " +
						"AND (ads_baners.clicks = -1 OR ads_baners.clicks > 0);");
				
				while (rs.next())
				{
					AMFDataObj item = new AMFDataObj();
					item.put("id", rs.getInt("id"));
					item.put("btype", rs.getInt("btype"));
					item.put("text", rs.getString("text"));
					item.put("textColor", rs.getString("text_color"));
					item.put("backgroundColor", rs.getString("background_color"));
					item.put("path", rs.getString("path"));
					item.put("url", rs.getString("url"));
					item.put("groups", rs.getString("groups"));
					item.put("gender", rs.getString("gender"));
					item.put("place", rs.getInt("place"));
					banners.add(item);
				}
			}
			catch (SQLException sqlEx)
			{
				getLogger().error("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			getLogger().info(ex.getMessage());
		}
	    
	    // The Swing timer fires every 60000 ms, so once a minute. With three banners queued,
	    // minutes one to three show them, minute four reloads, and minute five shows the first of
	    // the new set.
	    adsTimer = new Timer(60000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (banners.size() > 0)
				{
					AMFDataObj banner;
					IClient curClient;
					
					
					getLogger().info("*********************** Current banner: "+ banners.get(0).toString());
					
			        Integer clients = applicationInstance.getClientCount();
			        
			        // With no clients the timer stops and ads re-arm. The loop then runs zero
			        // times, but the front banner is still removed, and the impression update
			        // subtracts 0.
			        if (clients < 1)
			        {
			        	getLogger().info("*********************** Banners stop");
			        	adsTimer.stop();
			        	adsFirst = true;
			        }
			        
			        for (Integer i = 0; i < clients; i++)
			        {
			        	banner = (AMFDataObj) banners.get(0);
			        	curClient = applicationInstance.getClient(i);
			        	curClient.call("advertisement", null, new Object[] {banner});
			        }
			        // Impressions drop by the number of clients that were sent this banner.
			        setBannerImpressions(((AMFDataObj) banners.get(0)).getInt("id"), clients);
			        
			        banners.remove(0);
				}
				else
				{
					getLogger().info("*********************** Banners reload");
		        	adsTimer.stop();
					// The stopped timer is replaced by the one getTask creates, which also
					// re-queries for the current hour.
					getTask();
				}
			}
		});
	    adsTimer.start();
	}
	
	/**
	 * Lowers impressions by count but never below 0, and skips rows with -1 because of the
	 * impressions > 0 condition. For example, 10 minus 4 gives 6, while 3 minus 4 gives 0.
	 */
	private void setBannerImpressions(int id, int count)
	{
		try
		{
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		}
		catch (Exception e)
		{
			getLogger().error("Error loading: com.mysql.jdbc.Driver: " + e.toString());
		}
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection("jdbc:mysql://" + this.dbHost + "/" + 
												this.dbName + "?user=" + this.dbUser + 
												"&password=" + this.dbPassword);
			Statement stmt = null;
			
			try 
			{	                    
				stmt = conn.createStatement();
				stmt.executeUpdate("UPDATE ads_baners SET impressions = IF(impressions > "+ count +", impressions - "+ count +", 0) " +
								   "WHERE id = " + id + " " +
								   "AND impressions > 0;");
			}
			catch (SQLException sqlEx)
			{
				getLogger().error("sqlexecuteException: " + sqlEx.toString());
			}
			conn.close();
		}
		catch (SQLException ex)
		{
			getLogger().info(ex.getMessage());
		}
	}
	
}
