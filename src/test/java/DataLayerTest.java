/*
 * Exercises the backup data layer against backups that TestBackup builds in a per-test temporary
 * folder. Manifest tests write a backup in either layout, read it back with
 * MBDB.readBackupManifest and compare the records with those added. Encryption cases plug a Keybag
 * with an overridden unwrap into both the TestBackup hooks and the reader. Other tests build keyed
 * archives by hand as plist dictionaries, write SQLite files directly through SqliteJDBC, and run
 * the file-type and EXIF helpers in Util on small generated files.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The backup data layer: manifests of both layouts, keyed archives, databases and file helpers.
 */
public class DataLayerTest
{
	/**
	 * An instance field, so each test method gets its own empty folder; several tests use it
	 * directly as the backup folder.
	 */
	@TempDir
	File tmp;

	/**
	 * true builds a Manifest.db backup and false a Manifest.mbdb one, as the instanceof check
	 * below expects.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void manifestRoundTrip(boolean manifestDb) throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), manifestDb);
		MBDB.Record plain = tb.addFile("HomeDomain", "Library/a.txt", "hello".getBytes(StandardCharsets.UTF_8));
		tb.addAsset("CameraRollDomain", "Media/DCIM/100APPLE/IMG_1.JPG", new byte[] { 1, 2, 3 }, "UUID-1");
		MBDB mbdb = MBDB.readBackupManifest(tb.write());

		assertEquals(manifestDb, mbdb instanceof ManifestDB);
		assertNull(mbdb.keybag);
		assertEquals(2, mbdb.getRecordList().size());
		MBDB.Record a = mbdb.findRecord("HomeDomain", "Library/a.txt");
		// The stored location must match what TestBackup wrote, and only the Manifest.db layout
		// puts files in a subfolder, hence the separator check.
		assertEquals(plain.backupLocation(), a.backupLocation());
		assertEquals(manifestDb, a.backupLocation().contains(File.separator));
		assertEquals("hello", FileUtils.readFileToString(Util.findRecordInBackup(tb.dir, a), StandardCharsets.UTF_8));
		assertTrue(a.isBackedUpFile());
		assertFalse(a.isInsertedRecord);
		assertFalse(a.hasEncryptionKey());
		assertEquals(plain.getBirth(), a.getBirth());
		assertEquals(plain.time1, a.time1);
		// Five is the byte length of "hello".
		assertEquals(Long.valueOf(5), a.length);
		assertNull(a.getAssetPublicUUID());
		assertEquals("UUID-1", mbdb.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_1.JPG").getAssetPublicUUID());
		// toString joins domain and path with a hyphen.
		assertEquals("HomeDomain-Library/a.txt", a.toString());
		assertNull(mbdb.findRecord("HomeDomain", "missing"));
	}

	@Test
	void unreadableOrLockedManifestsGiveNull() throws Exception
	{
		// An empty folder and a folder holding a malformed Manifest.mbdb both give null rather
		// than an exception.
		assertNull(MBDB.readBackupManifest(tmp));
		FileUtils.writeStringToFile(new File(tmp, "Manifest.mbdb"), "not a manifest", StandardCharsets.UTF_8);
		assertNull(MBDB.readBackupManifest(tmp));

		// An encrypted Manifest.db can't be read without a keybag.
		TestBackup tb = new TestBackup(new File(tmp, "enc"), true);
		// The ManifestKey entry marks Manifest.db as encrypted, so reading with a null keybag
		// gives null.
		tb.manifestPlist.put("ManifestKey", new NSData(new byte[44]));
		assertNull(MBDB.readBackupManifest(tb.write(), null));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void fileKeysAndEncryptedManifestDb(boolean manifestDb) throws Exception
	{
		// The same bytes encrypt Manifest.db and are what the overridden keybag hands back.
		final byte[] key = new byte[32];
		key[0] = 5;
		// The keybag is built from an empty blob, and its overridden unwrap accepts only class 3
		// with a wrapped key starting with 9, giving null otherwise.
		Keybag kb = new Keybag(new byte[0])
		{
			public byte[] unwrapKeyForClass(int protectionClass, byte[] wrapped)
			{
				return protectionClass == 3 && wrapped[0] == 9 ? key : null;
			}
		};
		TestBackup tb = new TestBackup(new File(tmp, "b"), manifestDb)
		{
			// Leaves the file bytes plain but stamps every record with class 3 and a wrapped key
			// starting with 9, which the keybag above accepts.
			protected byte[] fileContents(MBDB.Record rec, byte[] plain)
			{
				rec.protectionClass = 3;
				rec.encryptionKey = new byte[] { 9, 9, 9, 9 };
				return plain;
			}

			protected byte[] manifestDbContents(byte[] plain) throws Exception
			{
				// AES-CBC with a zero IV under the shared key, so Manifest.db can be read back
				// only through the keybag's unwrap.
				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
				return c.doFinal(plain);
			}
		};
		tb.addFile("D", "p", new byte[] { 1 });
		// Same layout that EncryptedTestBackup builds: protection class 3 in the first byte and
		// the wrapped key from offset 4; that key starts with 9, so the keybag returns key.
		tb.manifestPlist.put("ManifestKey", new NSData(new byte[] { 3, 0, 0, 0, 9, 1, 2, 3 }));
		MBDB mbdb = MBDB.readBackupManifest(tb.write(), kb);

		assertSame(kb, mbdb.keybag);
		MBDB.Record rec = mbdb.findRecord("D", "p");
		assertEquals(3, rec.protectionClass);
		assertArrayEquals(new byte[] { 9, 9, 9, 9 }, rec.encryptionKey);
		assertTrue(rec.hasEncryptionKey() && rec.verifyEncryptionKey(kb));
		// Changing the first byte from 9 to 1 makes the overridden unwrap return null, so
		// verification fails.
		rec.encryptionKey[0] = 1;
		assertFalse(rec.verifyEncryptionKey(kb));
	}

	@Test
	void insertedRecordsAndLookups() throws Exception
	{
		MBDB.Record old = new MBDB().newRecord("D", "p");
		MBDB.Record ios10 = new ManifestDB().newRecord("D", "p");
		assertTrue(old.isInsertedRecord && ios10.isInsertedRecord);
		assertEquals(40, old.backupLocation().length());
		// The Manifest.db location is the same 40 characters under a subfolder named by their
		// first two; for example "ab..." becomes "ab" + separator + "ab...".
		assertEquals(old.backupLocation().substring(0, 2) + File.separator + old.backupLocation(), ios10.backupLocation());

		ArrayList<MBDB.Record> list = new ArrayList<MBDB.Record>();
		list.add(old);
		list.add(new MBDB().newRecord(null, "q"));
		list.add(ios10);
		// A search from index 1 skips the match at 0 and finds the second at 2; the null-domain
		// record is found by a null domain, and no match gives -1.
		assertEquals(0, MBDB.findRecordIndexStartingAt("D", "p", 0, list));
		assertEquals(2, MBDB.findRecordIndexStartingAt("D", "p", 1, list));
		assertEquals(1, MBDB.findRecordIndexStartingAt(null, "q", 0, list));
		assertEquals(-1, MBDB.findRecordIndexStartingAt("D", "q", 0, list));

		File snap = new File(tmp, "Snapshot");
		// Neither a missing Snapshot folder nor an unrelated folder in the backup counts; the
		// check turns true once a folder named 3f exists inside Snapshot.
		assertFalse(MBDB.hasiOS10FolderStructure(tmp, snap));
		new File(tmp, "xyz").mkdir();
		assertFalse(MBDB.hasiOS10FolderStructure(tmp, snap));
		new File(snap, "3f").mkdirs();
		assertTrue(MBDB.hasiOS10FolderStructure(tmp, snap));
	}

	@Test
	void newestBirthFirst() throws Exception
	{
		TestBackup tb = new TestBackup(tmp, false);
		MBDB.Record older = tb.addFile("D", "old", new byte[0]);
		MBDB.Record newer = tb.addFile("D", "new", new byte[0]);
		// Births are set after adding, so the order depends only on them: 200 sorts ahead of 100.
		older.birth = 100;
		newer.birth = 200;
		ArrayList<MBDB.Record> list = new ArrayList<MBDB.Record>(tb.records);
		Collections.sort(list, new MBDB.MBDBDateNewestComparator());
		assertSame(newer, list.get(0));
	}

	@Test
	void normalizedTimestampRanges()
	{
		// 1500000000 comes back unchanged, 500000000 is shifted by 978307200, and the same value
		// scaled by 10^9 is first brought back to seconds and then gets the same shift.
		assertEquals(1500000000L, PDB.normalizedTimestamp(1500000000L));
		assertEquals(978307200L + 500000000L, PDB.normalizedTimestamp(500000000L));
		assertEquals(978307200L + 500000000L, PDB.normalizedTimestamp(500000000L * 1000000000L));
	}

	@Test
	void keyedArchiveResolvesObjects()
	{
		// $top.root points into $objects by UID index: 0 is "$null", 1 the root, 2 and 3 the
		// items, 4 "hello", 7 a date object, and 5, 6 and 8 class descriptions.
		NSDictionary top = new NSDictionary();
		top.put("root", uid(1));
		NSDictionary root = new NSDictionary();
		root.put("$class", uid(5));
		root.put("NS.objects", new NSArray(uid(2), uid(3)));
		NSDictionary item = new NSDictionary();
		item.put("$class", uid(6));
		item.put("name", uid(4));
		// UID 0 resolves to "$null", which the reader turns into null.
		item.put("missing", uid(0));
		item.put("when", uid(7));
		// Points back at the root, so the reader must hand back the very same resolved object, as
		// assertSame checks.
		item.put("parent", uid(1));
		item.put("count", 3);
		NSDictionary item2 = new NSDictionary();
		item2.put("$class", uid(6));
		// An NSDate stored directly, not through a UID, is taken as it is.
		item2.put("when", new NSDate(new Date(5000)));
		item2.put("blob", new NSData(new byte[] { 9 }));
		NSDictionary date = new NSDictionary();
		date.put("$class", uid(8));
		// Per the assertion below, NS.time 10.0 must become the Date at (978307200 + 10) * 1000
		// ms.
		date.put("NS.time", 10.0);
		NSDictionary archive = new NSDictionary();
		archive.put("$top", top);
		archive.put("$objects", new NSArray(new NSString("$null"), root, item, item2, new NSString("hello"),
				classDict("NSArray"), classDict("Item"), date, classDict("NSDate")));

		KeyedArchiveReader.ArchivedObject ao = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive(archive);
		assertEquals("NSArray", ao.getClassname());
		Object[] children = (Object[]) ao.objectForKey("NS.objects");
		KeyedArchiveReader.ArchivedObject first = (KeyedArchiveReader.ArchivedObject) children[0];
		KeyedArchiveReader.ArchivedObject second = (KeyedArchiveReader.ArchivedObject) children[1];
		assertEquals("Item", first.getClassname());
		assertEquals("hello", first.stringForKey("name"));
		assertNull(first.objectForKey("missing"));
		assertEquals("", first.nonNullStringForKey("missing"));
		assertEquals(new Date((978307200L + 10) * 1000), first.nsdateForKey("when"));
		assertSame(ao, first.objectForKey("parent"));
		assertEquals(3L, ((Number) first.objectForKey("count")).longValue());
		assertEquals(new Date(5000), second.nsdateForKey("when"));
		assertArrayEquals(new byte[] { 9 }, (byte[]) second.objectForKey("blob"));
	}

	private static UID uid(int i)
	{
		// The UID's value is the single byte i, which is the $objects index it refers to.
		return new UID("u" + i, new byte[] { (byte) i });
	}

	private static NSDictionary classDict(String name)
	{
		NSDictionary cls = new NSDictionary();
		cls.put("$classname", name);
		// A class description in keyed-archive form: the class name, then the chain of class names
		// up to NSObject.
		cls.put("$classes", new NSArray(new NSString(name), new NSString("NSObject")));
		return cls;
	}

	@Test
	void connectToDBReadsWalCopyAndLeavesBackupAlone() throws Exception
	{
		File src = new File(tmp, "src.sqlite");
		Connection c = SqliteJDBC.connectToDB(src.getPath());
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE t (v TEXT)");
		s.executeUpdate("INSERT INTO t VALUES ('main')");
		// WAL mode with automatic checkpoints off keeps the second row only in src.sqlite-wal, so
		// the main file copied next holds just 'main'.
		s.executeUpdate("PRAGMA journal_mode=WAL");
		s.executeUpdate("PRAGMA wal_autocheckpoint=0");
		s.executeUpdate("INSERT INTO t VALUES ('wal \uD83D\uDE00')");
		// Both files are copied while the connection is still open, because closing the last
		// connection checkpoints the WAL into the main file.
		byte[] db = FileUtils.readFileToByteArray(src);
		byte[] wal = FileUtils.readFileToByteArray(new File(tmp, "src.sqlite-wal"));
		c.close();

		TestBackup tb = new TestBackup(new File(tmp, "b"), true);
		MBDB.Record dbRec = tb.addFile("HomeDomain", "x.db", db);
		MBDB.Record walRec = tb.addFile("HomeDomain", "x.db-wal", wal);
		tb.write();

		// The database alone sees one row; paired with its WAL record, the emoji row appears too.
		assertEquals(1, count(SqliteJDBC.connectToDB(dbRec, tb.dir, null)));
		Connection both = SqliteJDBC.connectToDB(dbRec, walRec, tb.dir, null);
		ResultSet rs = both.createStatement().executeQuery("SELECT v FROM t WHERE v LIKE 'wal%'");
		assertTrue(rs.next());
		// The emoji lies outside the Basic Multilingual Plane and is written as a surrogate pair;
		// it must come back intact.
		assertEquals("wal \uD83D\uDE00", SqliteJDBC.getEmojiSafeString(rs, 1));
		both.close();
		// The backup's file is byte for byte unchanged and no -shm appears beside it, so opening
		// with the WAL wrote nothing into the backup folder.
		assertArrayEquals(db, FileUtils.readFileToByteArray(new File(tb.dir, dbRec.backupLocation())));
		assertFalse(new File(tb.dir, dbRec.backupLocation() + "-shm").exists());

		// A null record, and a record with no file behind it, both give null.
		assertNull(SqliteJDBC.connectToDB(null, tb.dir, null));
		assertNull(SqliteJDBC.connectToDB(new ManifestDB().newRecord("HomeDomain", "none.db"), tb.dir, null));
	}

	private static int count(Connection c) throws Exception
	{
		ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM t");
		// The helper closes the connection it is given, so each call needs a fresh one.
		int n = rs.getInt(1);
		c.close();
		return n;
	}

	@Test
	void contactInfoAndDisplayName() throws Exception
	{
		Connection ab = SqliteJDBC.connectToDB(new File(tmp, "ab.sqlite").getPath());
		ab.createStatement().executeUpdate("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization)");
		ab.createStatement().executeUpdate("INSERT INTO ABPerson VALUES (7, 'Ann', NULL, 'Acme')");
		Connection img = SqliteJDBC.connectToDB(new File(tmp, "img.sqlite").getPath());
		img.createStatement().executeUpdate("CREATE TABLE ABThumbnailImage (record_id, data)");
		img.createStatement().executeUpdate("INSERT INTO ABThumbnailImage VALUES (7, x'0102')");

		// Row 7 in ABPerson supplies the name fields, and the same id keys the thumbnail in the
		// separate image database.
		Map<String, Object> info = AddressBookData.getContactInfoForNum(ab, img, 7);
		assertEquals("Ann", info.get("first"));
		assertNull(info.get("last"));
		assertEquals("Acme", info.get("org"));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) info.get("thumb"));
		// With no image connection the map still comes back, only without a thumb.
		assertNull(AddressBookData.getContactInfoForNum(ab, null, 7).get("thumb"));
		ab.close();
		img.close();

		// First and last names are joined with a space; when there are no name parts at all, the
		// number is used.
		assertEquals("Ann Lee", AddressBookData.formatDisplayName("Ann", "Lee", null, "555"));
		assertEquals("555", AddressBookData.formatDisplayName(null, null, null, "555"));
	}

	@Test
	void fileTypesAndImageMetadata() throws Exception
	{
		// Extensions match regardless of case and only after a dot, so a bare "jpg" is not an
		// image.
		assertTrue(Util.isImage("a/B.HEIC") && Util.isVideo("c.Mov"));
		assertFalse(Util.isImage("a.mov") || Util.isVideo("a.jpg") || Util.isImage("jpg"));
		assertNull(Util.getGPSURL(null));
		assertEquals("https://maps.google.com/maps?q=1.5,-2.0", Util.getGPSURL(new com.drew.lang.GeoLocation(1.5, -2.0)));

		TestBackup tb = new TestBackup(tmp, true);
		File jpg = new File(tmp, "p.jpg");
		// A real 4 by 4 JPEG from ImageIO gives the EXIF reader a parseable file with neither a
		// thumbnail nor GPS.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		MBDB.Record photo = tb.addFile("CameraRollDomain", "Media/p.jpg", FileUtils.readFileToByteArray(jpg));
		MBDB.Record text = tb.addFile("CameraRollDomain", "Media/t.jpg", new byte[] { 1 });
		com.drew.metadata.Metadata md = Util.getExifMetadata(Util.findRecordInBackup(tmp, photo), photo, null);
		assertNotNull(md);
		assertNull(Util.getEXIFThumbnail(md));
		assertNull(Util.getGPS(md));
		// A single byte under a .jpg name gives null metadata instead of an exception.
		assertNull(Util.getExifMetadata(Util.findRecordInBackup(tmp, text), text, null));
	}
}
