import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * The file index of a backup, read from Manifest.mbdb (ManifestDB reads Manifest.db).
 */
public class MBDB
{
	public Keybag keybag;

	private ArrayList<Record> records;

	public MBDB()
	{
		records = new ArrayList<Record>();
	}

	public ArrayList<Record> getRecordList()
	{
		return records;
	}

	public Record findRecord(String domain, String path)
	{
		// Linear search. The first match wins.
		int index = findRecordIndexStartingAt(domain, path, 0, records);
		if (index < 0)
			return null;
		return records.get(index);
	}

	/**
	 * A record that is in no manifest, stored where this layout would store it.
	 */
	public Record newRecord(String domain, String path)
	{
		// The record is not in the hash folder; ManifestDB overrides this.
		Record rec = new Record();
		rec.domain = domain;
		rec.path = path;
		rec.isInsertedRecord = true;
		return rec;
	}

	public static MBDB readBackupManifest(File dir)
	{
		return readBackupManifest(dir, null);
	}

	/**
	 * Reads Manifest.db when present (decrypted with the ManifestKey when the backup has one),
	 * otherwise Manifest.mbdb. Null when neither can be read, or when the Manifest.db is encrypted
	 * and no keybag opens it.
	 */
	public static MBDB readBackupManifest(File dir, Keybag kb)
	{
		try
		{
			MBDB mbdb;
			File db = new File(dir, "Manifest.db");
			// Manifest.db takes precedence over Manifest.mbdb when both exist.
			if (db.exists())
			{
				byte[] manifestKey = null;
				File plistFile = new File(dir, "Manifest.plist");
				if (plistFile.exists())
				{
					NSObject key = ((NSDictionary) PropertyListParser.parse(plistFile)).objectForKey("ManifestKey");
					if (key instanceof NSData)
						manifestKey = ((NSData) key).bytes();
				}
				if (manifestKey == null)
					mbdb = ManifestDB.readManifestDB(db);
				else if (kb == null)
					return null;
				else
					mbdb = readEncryptedManifestDB(db, manifestKey, kb);
			}
			else
			{
				File mbdbFile = new File(dir, "Manifest.mbdb");
				if (!mbdbFile.exists())
					return null;
				mbdb = readMBDB(mbdbFile);
			}
			if (mbdb != null)
				mbdb.keybag = kb;
			return mbdb;
		}
		catch (Exception e)
		{
			// Any failure gives null, the same as a missing manifest.
			return null;
		}
	}

	private static MBDB readEncryptedManifestDB(File db, byte[] manifestKey, Keybag kb) throws Exception
	{
		// The first 4 bytes are the protection class, little-endian ({3, 0, 0, 0} gives 3); the
		// rest is the wrapped key.
		byte[] key = kb.unwrapKeyForClass(littleEndianInt(manifestKey), Arrays.copyOfRange(manifestKey, 4, manifestKey.length));
		if (key == null)
			return null;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		// SQLite reads from a file, so the plain copy goes to a temporary file. It is deleted even
		// when reading fails.
		File temp = File.createTempFile("manifest", ".db");
		try
		{
			FileUtils.writeByteArrayToFile(temp, cipher.doFinal(FileUtils.readFileToByteArray(db)));
			return ManifestDB.readManifestDB(temp);
		}
		finally
		{
			temp.delete();
		}
	}

	private static MBDB readMBDB(File file) throws Exception
	{
		byte[] data = FileUtils.readFileToByteArray(file);
		// The header is "mbdb" plus two more bytes, all skipped by starting at position 6.
		if (data.length < 6 || data[0] != 'm' || data[1] != 'b' || data[2] != 'd' || data[3] != 'b')
			return null;
		ByteBuffer in = ByteBuffer.wrap(data);
		in.position(6);
		MBDB mbdb = new MBDB();
		// Records run to the end of the file. A truncated record throws, and readBackupManifest
		// then returns null.
		while (in.hasRemaining())
		{
			Record rec = new Record();
			rec.domain = readString(in);
			rec.path = readString(in);
			readBytes(in); // link target
			readBytes(in); // data hash
			byte[] key = readBytes(in);
			// ByteBuffer reads big-endian. The masks keep mode and times unsigned.
			rec.mode = in.getShort() & 0xFFFF;
			in.getLong(); // inode
			in.getInt(); // uid
			in.getInt(); // gid
			rec.time1 = in.getInt() & 0xFFFFFFFFL;
			rec.time2 = in.getInt() & 0xFFFFFFFFL;
			rec.birth = in.getInt() & 0xFFFFFFFFL;
			rec.length = Long.valueOf(in.getLong());
			rec.protectionClass = in.get() & 0xFF;
			// A key longer than 4 bytes overrides the stored class byte with its own prefix.
			if (key != null && key.length > 4)
			{
				rec.protectionClass = littleEndianInt(key);
				rec.encryptionKey = Arrays.copyOfRange(key, 4, key.length);
			}
			int count = in.get() & 0xFF;
			// properties stays null when the record has none.
			if (count > 0)
				rec.properties = new HashMap<String, byte[]>();
			for (int i = 0; i < count; i++)
			{
				String name = readString(in);
				byte[] value = readBytes(in);
				// A property with a null name is dropped.
				if (name != null)
					rec.properties.put(name, value);
			}
			mbdb.records.add(rec);
		}
		return mbdb;
	}

	private static byte[] readBytes(ByteBuffer in)
	{
		int length = in.getShort() & 0xFFFF;
		// Length 0xFFFF marks null, unlike 0, which gives an empty array.
		if (length == 0xFFFF)
			return null;
		byte[] bytes = new byte[length];
		in.get(bytes);
		return bytes;
	}

	private static String readString(ByteBuffer in)
	{
		byte[] bytes = readBytes(in);
		if (bytes == null)
			return null;
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static int littleEndianInt(byte[] bytes)
	{
		// Little-endian, unlike Keybag's reading. Only the first 4 bytes are read, so at least 4
		// are needed.
		return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
	}

	/**
	 * Whether either folder holds a sub-folder named by two hex digits (the iOS 10 layout).
	 */
	public static boolean hasiOS10FolderStructure(File backupDir, File snapshotDir)
	{
		File[] dirs = new File[] { backupDir, snapshotDir };
		for (File dir : dirs)
		{
			if (dir == null)
				continue;
			File[] children = dir.listFiles();
			if (children == null)
				continue;
			for (File child : children)
			{
				// The whole name must match: "0a" counts, "0a1" does not.
				if (child.isDirectory() && child.getName().matches("[0-9a-fA-F]{2}"))
					return true;
			}
		}
		return false;
	}

	/**
	 * The index of the first record at or after start with this domain and path, or -1.
	 */
	public static int findRecordIndexStartingAt(String domain, String path, int start, ArrayList<Record> records)
	{
		// To find duplicates, search again from the found index plus 1. A start past the end gives
		// -1.
		for (int i = start; i < records.size(); i++)
		{
			Record rec = records.get(i);
			if (equalOrBothNull(rec.domain, domain) && equalOrBothNull(rec.path, path))
				return i;
		}
		return -1;
	}

	public static boolean equalOrBothNull(String a, String b)
	{
		if (a == null)
			return b == null;
		return a.equals(b);
	}

	/**
	 * Orders records newest birth first.
	 */
	public static class MBDBDateNewestComparator implements Comparator<Record>
	{
		public int compare(Record a, Record b)
		{
			// Arguments are swapped for newest first. Long.compare avoids the overflow of
			// subtracting.
			return Long.compare(b.getBirth(), a.getBirth());
		}
	}

	/**
	 * One file, folder or link of a backup.
	 */
	public static class Record
	{
		public String domain;
		public String path;
		public long time1;
		public long time2;
		public Long length;
		public boolean isInsertedRecord;
		/** The wrapped file key, without its 4-byte class prefix; null when there is none. */
		public byte[] encryptionKey;
		public int protectionClass;

		/** The file mode. */
		int mode;
		/** Creation time, Unix seconds. */
		long birth;
		/** Extended attributes (Manifest.db) or properties (Manifest.mbdb) by name; may be null. */
		HashMap<String, byte[]> properties;
		/** Stored in the sub-folder named by the first two hex digits of its hash (Manifest.db). */
		boolean inHashFolder;

		/**
		 * The file's path inside the backup folder.
		 */
		public String backupLocation()
		{
			// The file name is the 40-character SHA-1 hex of "domain-path". In the hash folder its
			// first two characters name the sub-folder.
			String hash = DigestUtils.sha1Hex(domain + "-" + path);
			if (inHashFolder)
				return hash.substring(0, 2) + File.separator + hash;
			return hash;
		}

		public boolean isBackedUpFile()
		{
			// True only for regular files (type 0x8000 in the 0xF000 bits); folders and links are
			// false.
			return (mode & 0xF000) == 0x8000;
		}

		public long getBirth()
		{
			return birth;
		}

		public boolean hasEncryptionKey()
		{
			return encryptionKey != null;
		}

		public boolean verifyEncryptionKey(Keybag kb)
		{
			// kb must not be null.
			return kb.unwrapKeyForClass(protectionClass, encryptionKey) != null;
		}

		public String getAssetPublicUUID()
		{
			if (properties == null)
				return null;
			byte[] value = properties.get("com.apple.assetsd.UUID");
			if (value == null)
				return null;
			return new String(value, StandardCharsets.UTF_8);
		}

		public String toString()
		{
			return domain + "-" + path;
		}
	}
}
