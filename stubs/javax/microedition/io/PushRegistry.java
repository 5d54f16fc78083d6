/*
 * Stand-in for the phone's alarm launcher, in place of MicroEmulator 2.0.4's own PushRegistry, which always
 * throws ConnectionNotFoundException. registerAlarm keeps the alarm of each MIDlet, prints when that MIDlet
 * would start again, and returns the time registered before it, 0 at first.
 */
package javax.microedition.io;

import java.util.Date;
import java.util.Hashtable;

public class PushRegistry {

	static Hashtable alarms = new Hashtable();

	public static long registerAlarm(String midlet, long time) throws ClassNotFoundException, ConnectionNotFoundException {
		System.out.println(midlet + " starts again at " + new Date(time));
		Long before = (Long) alarms.put(midlet, new Long(time));
		return before == null ? 0 : before.longValue();
	}
}
