import com.dd.plist.NSDictionary;

import java.util.Date;

/**
 * Resolves an NSKeyedArchiver property list into plain objects.
 */
public class KeyedArchiveReader
{
	public static Object readArchive(NSDictionary archive) { throw new UnsupportedOperationException("issue 2"); }

	public static class ArchivedObject
	{
		public String getClassname() { throw new UnsupportedOperationException("issue 2"); }

		public Object objectForKey(String key) { throw new UnsupportedOperationException("issue 2"); }

		public String stringForKey(String key) { throw new UnsupportedOperationException("issue 2"); }

		public String nonNullStringForKey(String key) { throw new UnsupportedOperationException("issue 2"); }

		public Date nsdateForKey(String key) { throw new UnsupportedOperationException("issue 2"); }
	}
}
