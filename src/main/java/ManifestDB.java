/*
 * Reads the Files table of a Manifest.db into Records over a read-only SQLite connection. Each
 * row's file column holds a keyed archive, which KeyedArchiveReader resolves; readMBFile then
 * copies its size, mode, times, protection class, wrapped key and extended attributes. Missing or
 * non-numeric members read as 0. Every record is marked as stored in a two-hex-digit sub-folder.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import org.sqlite.SQLiteConfig;

/**
 * The file index of an iOS 10 or later backup, read from Manifest.db.
 */
public class ManifestDB extends MBDB
{
	public ManifestDB()
	{
		super();
	}

	/**
	 * A record that is in no manifest, stored in the two-hex-digit sub-folder.
	 */
	public Record newRecord(String domain, String path)
	{
		Record rec = super.newRecord(domain, path);
		rec.inHashFolder = true;
		return rec;
	}

	/**
	 * Reads the Files table of a plain Manifest.db.
	 */
	static ManifestDB readManifestDB(File db) throws Exception
	{
		SQLiteConfig config = new SQLiteConfig();
		config.setReadOnly(true);
		// Opening read-only means the backup's index cannot be changed through this connection.
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db.getPath(), config.toProperties());
		try
		{
			ManifestDB manifest = new ManifestDB();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT domain, relativePath, file FROM Files");
			while (rs.next())
			{
				Record rec = new Record();
				// backupLocation then prefixes the hash's first two digits. For example, a hash
				// starting "3d" is stored under 3d/ followed by the full hash.
				rec.inHashFolder = true;
				rec.domain = rs.getString(1);
				rec.path = rs.getString(2);
				byte[] file = rs.getBytes(3);
				// A row without archive bytes keeps a null length and zero mode, times and class.
				// If an archive's root is not a class instance, the cast throws and the whole read
				// fails.
				if (file != null)
					readMBFile(rec, (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive((NSDictionary) PropertyListParser.parse(file)));
				manifest.getRecordList().add(rec);
			}
			rs.close();
			stmt.close();
			return manifest;
		}
		finally
		{
			conn.close();
		}
	}

	private static void readMBFile(Record rec, KeyedArchiveReader.ArchivedObject mbFile) throws Exception
	{
		rec.length = Long.valueOf(longForKey(mbFile, "Size"));
		rec.mode = (int) longForKey(mbFile, "Mode");
		rec.time1 = longForKey(mbFile, "LastModified");
		rec.time2 = longForKey(mbFile, "LastStatusChange");
		rec.birth = longForKey(mbFile, "Birth");
		rec.protectionClass = (int) longForKey(mbFile, "ProtectionClass");
		byte[] key = dataForKey(mbFile, "EncryptionKey");
		// The first four bytes are the class, little-endian. For example, 03 00 00 00 gives class
		// 3 and replaces the ProtectionClass member; the remaining bytes are the wrapped key.
		if (key != null && key.length > 4)
		{
			rec.protectionClass = littleEndianInt(key);
			rec.encryptionKey = Arrays.copyOfRange(key, 4, key.length);
		}
		byte[] attributes = dataForKey(mbFile, "ExtendedAttributes");
		if (attributes != null)
		{
			// The attributes are a property list of their own. Data values are kept as they are,
			// strings are stored as UTF-8 bytes, and any other type is dropped.
			NSDictionary dict = (NSDictionary) PropertyListParser.parse(attributes);
			rec.properties = new HashMap<String, byte[]>();
			for (String name : dict.allKeys())
			{
				NSObject value = dict.objectForKey(name);
				if (value instanceof NSData)
					rec.properties.put(name, ((NSData) value).bytes());
				else if (value instanceof NSString)
					rec.properties.put(name, value.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static long longForKey(KeyedArchiveReader.ArchivedObject obj, String key)
	{
		Object value = obj.objectForKey(key);
		// KeyedArchiveReader yields Long or Double, so a real value is truncated here.
		if (value instanceof Number)
			return ((Number) value).longValue();
		return 0;
	}

	/**
	 * Data stored inline or as an archived NSData / NSMutableData object.
	 */
	private static byte[] dataForKey(KeyedArchiveReader.ArchivedObject obj, String key)
	{
		Object value = obj.objectForKey(key);
		if (value instanceof KeyedArchiveReader.ArchivedObject)
			value = ((KeyedArchiveReader.ArchivedObject) value).objectForKey("NS.data");
		if (value instanceof byte[])
			return (byte[]) value;
		return null;
	}
}
