/*
 * Builds a fake backup folder on disk for tests. The constructor fills the Info.plist and
 * Manifest.plist dictionaries. Each add method writes one file's bytes under its record's
 * backupLocation() and keeps the record. write() must be called last: it saves both plists and a
 * manifest of the kept records. That manifest is either a SQLite Files table holding one
 * keyed-archive plist per file, or an mbdb stream of length-prefixed fields, depending on
 * manifestDb.
 */
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Builds a small synthetic backup folder (Manifest.db or Manifest.mbdb layout) for tests.
 */
public class TestBackup
{
	/**
	 * A fixed 40-character identifier, stored under Unique Identifier in Info.plist.
	 */
	private static final String UDID = "0123456789abcdef0123456789abcdef01234567";

	public final File dir;
	public final boolean manifestDb;
	public final NSDictionary infoPlist;
	public final NSDictionary manifestPlist;
	/**
	 * Kept in the order added; write() emits manifest entries in this order, so records added
	 * after write() appear only if write() runs again.
	 */
	public final ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>();

	public TestBackup(File dir, boolean manifestDb)
	{
		this.dir = dir;
		this.manifestDb = manifestDb;
		dir.mkdirs();
		infoPlist = new NSDictionary();
		infoPlist.put("Device Name", "Test iPhone");
		infoPlist.put("Unique Identifier", UDID);
		infoPlist.put("Last Backup Date", new NSDate(new Date()));
		infoPlist.put("Product Type", "iPhone9,3");
		manifestPlist = new NSDictionary();
		manifestPlist.put("IsEncrypted", false);
		manifestPlist.put("Date", new NSDate(new Date()));
	}

	/** A regular file (0100644), times now, stored at its backupLocation(). */
	public MBDB.Record addFile(String domain, String path, byte[] data) throws Exception
	{
		MBDB.Record rec = (manifestDb ? new ManifestDB() : new MBDB()).newRecord(domain, path);
		rec.isInsertedRecord = false;
		rec.mode = 0100644;
		// Whole seconds, the unit writeMbdb later stores as 4-byte ints.
		rec.time1 = System.currentTimeMillis() / 1000;
		rec.time2 = rec.time1;
		rec.birth = rec.time1;
		rec.length = Long.valueOf(data.length);
		// The stored bytes go through fileContents, so a subclass sees the record before the file
		// is written; length stays the plain data length.
		FileUtils.writeByteArrayToFile(new File(dir, rec.backupLocation()), fileContents(rec, data));
		records.add(rec);
		return rec;
	}

	/** A SQLite database made from the statements. */
	public MBDB.Record addSqlite(String domain, String path, String... sql) throws Exception
	{
		// Only a unique path is wanted; the empty file is removed so the SQLite driver creates the
		// database there itself.
		File temp = File.createTempFile("testbackup", ".sqlite");
		temp.delete();
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + temp.getPath());
		Statement stmt = conn.createStatement();
		// Statements run in the given order; the connection is closed before the file is read
		// back.
		for (String s : sql)
			stmt.executeUpdate(s);
		stmt.close();
		conn.close();
		byte[] data = FileUtils.readFileToByteArray(temp);
		temp.delete();
		return addFile(domain, path, data);
	}

	/** A binary plist. */
	public MBDB.Record addPlist(String domain, String path, NSObject plist) throws Exception
	{
		return addFile(domain, path, BinaryPropertyListWriter.writeToArray(plist));
	}

	/** A file with the com.apple.assetsd.UUID attribute (Manifest.db) or property (Manifest.mbdb). */
	public MBDB.Record addAsset(String domain, String path, byte[] data, String assetUUID) throws Exception
	{
		MBDB.Record rec = addFile(domain, path, data);
		// Set after addFile has written the file, so the properties only affect the manifest built
		// by write().
		rec.properties = new HashMap<String, byte[]>();
		rec.properties.put("com.apple.assetsd.UUID", assetUUID.getBytes(StandardCharsets.UTF_8));
		return rec;
	}

	/** The bytes stored on disk for a file; a subclass may set the record's key and encrypt. */
	protected byte[] fileContents(MBDB.Record rec, byte[] plain) throws Exception
	{
		return plain;
	}

	/** The bytes of Manifest.db on disk. */
	protected byte[] manifestDbContents(byte[] plain) throws Exception
	{
		return plain;
	}

	/** Writes Info.plist, Manifest.plist and Manifest.db or Manifest.mbdb; returns dir. */
	public File write() throws Exception
	{
		// Info.plist is saved as XML and Manifest.plist as binary.
		PropertyListParser.saveAsXML(infoPlist, new File(dir, "Info.plist"));
		PropertyListParser.saveAsBinary(manifestPlist, new File(dir, "Manifest.plist"));
		if (manifestDb)
			writeManifestDb();
		else
			writeMbdb();
		return dir;
	}

	private void writeManifestDb() throws Exception
	{
		File temp = File.createTempFile("testmanifest", ".db");
		temp.delete();
		Connection conn = DriverManager.getConnection("jdbc:sqlite:" + temp.getPath());
		Statement stmt = conn.createStatement();
		stmt.executeUpdate("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
		stmt.close();
		// The flags column is 1 for every row.
		PreparedStatement insert = conn.prepareStatement("INSERT INTO Files VALUES (?, ?, ?, 1, ?)");
		for (MBDB.Record rec : records)
		{
			// fileID is the SHA-1 hex of domain, hyphen, path; for example, domain HomeDomain with
			// path a.txt hashes the string HomeDomain-a.txt. Adding the same domain and path twice
			// makes the second insert fail on the primary key.
			insert.setString(1, DigestUtils.sha1Hex(rec.domain + "-" + rec.path));
			insert.setString(2, rec.domain);
			insert.setString(3, rec.path);
			insert.setBytes(4, BinaryPropertyListWriter.writeToArray(archiveMBFile(rec)));
			insert.executeUpdate();
		}
		insert.close();
		conn.close();
		// The bytes are read only after the connection is closed, then pass through
		// manifestDbContents before being saved.
		FileUtils.writeByteArrayToFile(new File(dir, "Manifest.db"), manifestDbContents(FileUtils.readFileToByteArray(temp)));
		temp.delete();
	}

	/**
	 * Lays out a keyed archive. $objects holds "$null" at index 0, the file dictionary at 1 and
	 * the class description at 2. The $top root UID 1 points at the file, and the file's $class
	 * UID 2 points at the class entry.
	 */
	private NSDictionary archiveMBFile(MBDB.Record rec) throws Exception
	{
		NSDictionary file = new NSDictionary();
		file.put("$class", new UID("class", new byte[] { 2 }));
		file.put("RelativePath", rec.path);
		file.put("Size", rec.length.longValue());
		file.put("Mode", rec.mode);
		file.put("LastModified", rec.time1);
		file.put("LastStatusChange", rec.time2);
		file.put("Birth", rec.birth);
		file.put("ProtectionClass", rec.protectionClass);
		if (rec.encryptionKey != null)
			file.put("EncryptionKey", new NSData(classAndKey(rec)));
		if (rec.properties != null)
		{
			NSDictionary attributes = new NSDictionary();
			for (String name : rec.properties.keySet())
				attributes.put(name, new NSData(rec.properties.get(name)));
			// The attribute dictionary is nested as a whole binary plist inside one NSData value.
			file.put("ExtendedAttributes", new NSData(BinaryPropertyListWriter.writeToArray(attributes)));
		}
		NSDictionary cls = new NSDictionary();
		cls.put("$classname", "MBFile");
		cls.put("$classes", new NSArray(new NSString("MBFile"), new NSString("NSObject")));
		NSDictionary top = new NSDictionary();
		top.put("root", new UID("root", new byte[] { 1 }));
		NSDictionary archive = new NSDictionary();
		archive.put("$version", 100000);
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$top", top);
		archive.put("$objects", new NSArray(new NSString("$null"), file, cls));
		return archive;
	}

	private void writeMbdb() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header: the ASCII letters mbdb followed by the bytes 5 and 0.
		out.write(new byte[] { 'm', 'b', 'd', 'b', 5, 0 });
		for (MBDB.Record rec : records)
		{
			writeBytes(out, rec.domain.getBytes(StandardCharsets.UTF_8));
			writeBytes(out, rec.path.getBytes(StandardCharsets.UTF_8));
			// Two fields are always absent and are written as bare 0xFFFF markers.
			writeBytes(out, null);
			writeBytes(out, null);
			writeBytes(out, rec.encryptionKey == null ? null : classAndKey(rec));
			out.writeShort(rec.mode);
			// The zero long and the two 501 ints are the same for every record.
			out.writeLong(0);
			out.writeInt(501);
			out.writeInt(501);
			// Each time is cast to a 4-byte int.
			out.writeInt((int) rec.time1);
			out.writeInt((int) rec.time2);
			out.writeInt((int) rec.birth);
			out.writeLong(rec.length.longValue());
			out.writeByte(rec.protectionClass);
			// The count takes one byte; the name and value pairs follow in the map's iteration
			// order.
			out.writeByte(rec.properties == null ? 0 : rec.properties.size());
			if (rec.properties != null)
			{
				for (String name : rec.properties.keySet())
				{
					writeBytes(out, name.getBytes(StandardCharsets.UTF_8));
					writeBytes(out, rec.properties.get(name));
				}
			}
		}
		out.close();
		FileUtils.writeByteArrayToFile(new File(dir, "Manifest.mbdb"), bytes.toByteArray());
	}

	/**
	 * Writes a big-endian 2-byte length followed by the bytes. Null becomes the length 0xFFFF with
	 * no bytes, so it stays distinct from an empty array, which has length 0.
	 */
	private static void writeBytes(DataOutputStream out, byte[] b) throws Exception
	{
		if (b == null)
		{
			out.writeShort(0xFFFF);
			return;
		}
		out.writeShort(b.length);
		out.write(b);
	}

	/** The 4-byte little-endian class followed by the wrapped key. */
	private static byte[] classAndKey(MBDB.Record rec)
	{
		// For example, protection class 3 with a 40-byte key gives 44 bytes that begin 03 00 00
		// 00.
		byte[] b = new byte[4 + rec.encryptionKey.length];
		int c = rec.protectionClass;
		b[0] = (byte) c;
		b[1] = (byte) (c >> 8);
		b[2] = (byte) (c >> 16);
		b[3] = (byte) (c >> 24);
		System.arraycopy(rec.encryptionKey, 0, b, 4, rec.encryptionKey.length);
		return b;
	}
}
