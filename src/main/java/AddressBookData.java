import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up contacts in the address book databases of a backup.
 */
public class AddressBookData
{
	/**
	 * The contact's "first", "last" and "org" names, and its "thumb" image bytes when abImages is
	 * given and holds one.
	 */
	public static Map<String, Object> getContactInfoForNum(Connection ab, Connection abImages, long recordId) throws SQLException
	{
		// Only the first matching row is read. With no row the map has no name keys, so "first",
		// "last" and "org" read as null.
		HashMap<String, Object> info = new HashMap<String, Object>();
		PreparedStatement stmt = ab.prepareStatement("SELECT First, Last, Organization FROM ABPerson WHERE ROWID = ?");
		stmt.setLong(1, recordId);
		ResultSet rs = stmt.executeQuery();
		if (rs.next())
		{
			info.put("first", SqliteJDBC.getEmojiSafeString(rs, 1));
			info.put("last", SqliteJDBC.getEmojiSafeString(rs, 2));
			info.put("org", SqliteJDBC.getEmojiSafeString(rs, 3));
		}
		rs.close();
		stmt.close();
		// Without abImages the map never holds "thumb".
		if (abImages != null)
		{
			stmt = abImages.prepareStatement("SELECT data FROM ABThumbnailImage WHERE record_id = ?");
			stmt.setLong(1, recordId);
			rs = stmt.executeQuery();
			if (rs.next())
				info.put("thumb", rs.getBytes(1));
			rs.close();
			stmt.close();
		}
		return info;
	}

	/**
	 * The non-null names joined by spaces, or the fallback when there are none.
	 */
	public static String formatDisplayName(String first, String last, String middle, String fallback)
	{
		StringBuilder name = new StringBuilder();
		// The middle name goes between first and last although it is passed third: ("Ann", "Lee",
		// "B", x) gives "Ann B Lee".
		String[] parts = new String[] { first, middle, last };
		for (String part : parts)
		{
			if (part == null)
				continue;
			if (name.length() > 0)
				name.append(' ');
			name.append(part);
		}
		if (name.length() == 0)
			return fallback;
		return name.toString();
	}
}
