/*
 * Turns an NSKeyedArchiver property list into plain Java values. readArchive takes the $objects
 * array and the root UID under $top, and resolve walks from there, following each UID as an index
 * into $objects. Each resolved index is cached in a map shared by the whole walk, so an object
 * referred to twice is built once and the same instance is returned. Dictionaries that name a
 * class become ArchivedObject (filled by fill), except NSDate instances, which become
 * java.util.Date. ArchivedObject then offers typed lookups of the resolved members.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import java.util.Date;
import java.util.HashMap;

/**
 * Resolves an NSKeyedArchiver property list into plain objects.
 */
public class KeyedArchiveReader
{
	/** Seconds between 1970-01-01 and 2001-01-01, where NS.time counts from. */
	private static final double APPLE_EPOCH_OFFSET = 978307200.0;

	/**
	 * The archive's root object: UIDs resolved, $null as null, strings, numbers, data and dates
	 * as Java objects, and class instances as ArchivedObject.
	 */
	public static Object readArchive(NSDictionary archive)
	{
		// A missing $objects or $top ends in a NullPointerException, and a value of another plist
		// type ends in a ClassCastException.
		NSObject[] objects = ((NSArray) archive.objectForKey("$objects")).getArray();
		NSDictionary top = (NSDictionary) archive.objectForKey("$top");
		// The cache is created per call, so UID indices from one archive never hit entries from
		// another.
		return resolve(top.objectForKey("root"), objects, new HashMap<Integer, Object>());
	}

	private static Object resolve(NSObject obj, NSObject[] objects, HashMap<Integer, Object> resolved)
	{
		if (obj instanceof UID)
		{
			// The UID bytes are read big-endian, so bytes {0x01, 0x02} give index 258.
			int index = uidIndex((UID) obj);
			// containsKey rather than a null check is used, so a cached $null, stored as null,
			// still counts as resolved.
			if (resolved.containsKey(Integer.valueOf(index)))
				return resolved.get(Integer.valueOf(index));
			NSObject target = objects[index];
			// NSDate instances skip this branch so that the dictionary path below returns them as
			// Date.
			if (target instanceof NSDictionary && ((NSDictionary) target).containsKey("$class") && !isDate((NSDictionary) target, objects))
			{
				// Entered before its members are resolved, so objects that refer back to it end.
				ArchivedObject archived = new ArchivedObject();
				resolved.put(Integer.valueOf(index), archived);
				fill(archived, (NSDictionary) target, objects, resolved);
				return archived;
			}
			// Strings, numbers, data, arrays and class-less dictionaries are resolved first and
			// cached afterwards.
			Object value = resolve(target, objects, resolved);
			resolved.put(Integer.valueOf(index), value);
			return value;
		}
		if (obj instanceof NSString)
		{
			String s = obj.toString();
			if (s.equals("$null"))
				return null;
			return s;
		}
		if (obj instanceof NSNumber)
		{
			NSNumber n = (NSNumber) obj;
			if (n.isReal())
				return Double.valueOf(n.doubleValue());
			return Long.valueOf(n.longValue());
		}
		if (obj instanceof NSData)
			return ((NSData) obj).bytes();
		if (obj instanceof NSDate)
			return ((NSDate) obj).getDate();
		if (obj instanceof NSArray)
		{
			NSObject[] items = ((NSArray) obj).getArray();
			Object[] result = new Object[items.length];
			for (int i = 0; i < items.length; i++)
				result[i] = resolve(items[i], objects, resolved);
			return result;
		}
		if (obj instanceof NSDictionary)
		{
			NSDictionary dict = (NSDictionary) obj;
			if (isDate(dict, objects))
			{
				NSNumber time = (NSNumber) dict.objectForKey("NS.time");
				// For example, an NS.time of 0.0 becomes 978307200000 milliseconds, the start of
				// 2001 in UTC.
				return new Date(Math.round((time.doubleValue() + APPLE_EPOCH_OFFSET) * 1000.0));
			}
			// An inline dictionary has no index, so its result is not cached.
			ArchivedObject archived = new ArchivedObject();
			fill(archived, dict, objects, resolved);
			return archived;
		}
		return null;
	}

	private static void fill(ArchivedObject archived, NSDictionary dict, NSObject[] objects, HashMap<Integer, Object> resolved)
	{
		archived.classname = classnameOf(dict, objects);
		// Members keep their archived key names, such as NS.string or NS.data.
		for (String key : dict.allKeys())
		{
			if (!key.equals("$class"))
				archived.values.put(key, resolve(dict.objectForKey(key), objects, resolved));
		}
	}

	private static boolean isDate(NSDictionary dict, NSObject[] objects)
	{
		// Both the class name and a numeric NS.time are required; otherwise the dictionary stays
		// an ArchivedObject.
		return "NSDate".equals(classnameOf(dict, objects)) && dict.objectForKey("NS.time") instanceof NSNumber;
	}

	private static String classnameOf(NSDictionary dict, NSObject[] objects)
	{
		NSObject cls = dict.objectForKey("$class");
		// An inline class dictionary is read as it stands; only a UID is followed.
		if (cls instanceof UID)
			cls = objects[uidIndex((UID) cls)];
		if (cls instanceof NSDictionary)
		{
			NSObject name = ((NSDictionary) cls).objectForKey("$classname");
			if (name != null)
				return name.toString();
		}
		return null;
	}

	private static int uidIndex(UID uid)
	{
		int index = 0;
		byte[] bytes = uid.getBytes();
		for (int i = 0; i < bytes.length; i++)
			index = (index << 8) | (bytes[i] & 0xFF);
		return index;
	}

	/**
	 * An archived class instance: its class name and its resolved members.
	 */
	public static class ArchivedObject
	{
		private String classname;
		private HashMap<String, Object> values = new HashMap<String, Object>();

		public String getClassname()
		{
			return classname;
		}

		public Object objectForKey(String key)
		{
			return values.get(key);
		}

		/**
		 * The member as text (also an archived NSString), or null.
		 */
		public String stringForKey(String key)
		{
			Object value = values.get(key);
			if (value instanceof String)
				return (String) value;
			// An archived NSString holds its text under NS.string.
			if (value instanceof ArchivedObject)
				return ((ArchivedObject) value).stringForKey("NS.string");
			return null;
		}

		public String nonNullStringForKey(String key)
		{
			String value = stringForKey(key);
			if (value == null)
				return "";
			return value;
		}

		public Date nsdateForKey(String key)
		{
			Object value = values.get(key);
			// Only members that resolved to a Date are returned; anything else gives null.
			if (value instanceof Date)
				return (Date) value;
			return null;
		}
	}
}
