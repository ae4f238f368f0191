/*
 * Starts one room of the module on the media server API, joins a member and a guest, stores one
 * chat line, lets both leave and stops the application. It prints the room's user list before and
 * after the leaves, then everything each client was sent.
 */
import com.evtezo.wms.module.Main;
import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.application.Application;
import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.client.Client;

// The start: plays the media server's part (through the stand-in under stubs/) for one room of the module.
public class RoomExample
{
	public static void main(String[] args) throws Exception
	{
		Application application = new Application(Main.class);
		ApplicationInstance room = application.startInstance("room_1");

		AMFDataObj ann = user("Ann", "member", 1);
		// Only the member gets an identifier; the guest below has none.
		ann.put("identifier", "ann");
		Client member = application.connect(room, "127.0.0.2", ann);
		// Id 0 leaves out the "id" key, so a read of it gives 0.
		Client guest = application.connect(room, "127.0.0.3", user("Visitor", "guest", 0));
		System.out.println("userList_so: " + room.getSharedObjects(false).getOrCreate("userList_so").slots);

		// The arguments follow the method name, call id and command object, so the module reads
		// them from index 3.
		application.call(member, "setChatHistory", 1, "Ann", "member", 1, "Hello", "");
		application.disconnect(guest);
		application.disconnect(member);
		System.out.println("userList_so: " + room.getSharedObjects(false).getOrCreate("userList_so").slots);
		application.stop();

		// Each entry is one call made on the client, as [handler, args...].
		System.out.println("member was sent: " + member.calls);
		System.out.println("guest was sent: " + guest.calls);
		System.exit(0);
	}

	private static AMFDataObj user(String name, String utype, int id)
	{
		AMFDataObj user = new AMFDataObj();
		// Guests carry no id at all, rather than an id of 0.
		if (id > 0)
		{
			user.put("id", id);
		}
		user.put("name", name);
		user.put("utype", utype);
		user.put("status", "online");
		user.put("room", 1);
		return user;
	}
}
