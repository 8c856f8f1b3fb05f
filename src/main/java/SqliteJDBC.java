import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens the SQLite databases of a backup.
 */
public class SqliteJDBC
{
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/**
	 * The column's bytes decoded as UTF-8, or null for SQL NULL.
	 */
	public static String getEmojiSafeString(ResultSet rs, int column) throws SQLException
	{
		// The raw bytes are decoded here as UTF-8, so the text does not depend on how the driver
		// converts the column.
		byte[] bytes = rs.getBytes(column);
		if (bytes == null)
			return null;
		return new String(bytes, UTF8_CHARSET);
	}

	public static Connection connectToDB(String path) throws SQLException
	{
		return DriverManager.getConnection("jdbc:sqlite:" + path);
	}

	/**
	 * Opens a decrypted copy of the database and its WAL (when given and present) in a fresh temp
	 * folder, so the backup is never written. Null when the database is missing or can't be
	 * copied.
	 */
	public static Connection connectToDB(MBDB.Record db, MBDB.Record wal, File backupDir, Keybag kb)
	{
		if (db == null)
			return null;
		File dbFile = new File(backupDir, db.backupLocation());
		if (!dbFile.exists())
			return null;
		try
		{
			// A new folder for each call keeps the fixed names x.sqlite and x.sqlite-wal from
			// colliding between databases.
			File tempDir = Files.createTempDirectory("sqlite").toFile();
			// deleteOnExit removes files in reverse order of registration, so the folder,
			// registered first, is deleted last, once it is empty.
			tempDir.deleteOnExit();
			File copy = new File(tempDir, "x.sqlite");
			copy.deleteOnExit();
			EncryptionReader.decryptFile(dbFile, db, kb, copy);
			if (wal != null)
			{
				File walFile = new File(backupDir, wal.backupLocation());
				if (walFile.exists())
				{
					// SQLite only finds and replays the WAL when it sits beside the database named
					// "<db>-wal".
					File walCopy = new File(tempDir, "x.sqlite-wal");
					walCopy.deleteOnExit();
					// SQLite creates the -shm file itself on open; it is registered here so it is
					// removed with the rest.
					new File(tempDir, "x.sqlite-shm").deleteOnExit();
					EncryptionReader.decryptFile(walFile, wal, kb, walCopy);
				}
			}
			return connectToDB(copy.getPath());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static Connection connectToDB(MBDB.Record db, File backupDir, Keybag kb)
	{
		return connectToDB(db, null, backupDir, kb);
	}
}
