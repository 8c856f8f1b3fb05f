import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens the SQLite databases of a backup.
 */
public class SqliteJDBC
{
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	public static String getEmojiSafeString(ResultSet rs, int column) throws SQLException { throw new UnsupportedOperationException("issue 2"); }

	public static Connection connectToDB(String path) throws SQLException { throw new UnsupportedOperationException("issue 2"); }

	public static Connection connectToDB(MBDB.Record db, MBDB.Record wal, File backupDir, Keybag kb) { throw new UnsupportedOperationException("issue 2"); }

	public static Connection connectToDB(MBDB.Record db, File backupDir, Keybag kb) { throw new UnsupportedOperationException("issue 2"); }
}
