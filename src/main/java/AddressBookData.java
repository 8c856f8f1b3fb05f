import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Looks up contacts in the address book databases of a backup.
 */
public class AddressBookData
{
	public static Map<String, Object> getContactInfoForNum(Connection ab, Connection abImages, long recordId) throws SQLException { throw new UnsupportedOperationException("issue 2"); }

	public static String formatDisplayName(String first, String last, String middle, String fallback) { throw new UnsupportedOperationException("issue 2"); }
}
