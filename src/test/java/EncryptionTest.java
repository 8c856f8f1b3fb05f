/*
 * Covers encrypted backups built by EncryptedTestBackup: unlocking a keybag, decrypting files and
 * Manifest.db, and the places that prompt for a password. Prompts go through the static
 * EncryptionReader.passwordCallback, which tests replace with ScriptedCallback so that answers are
 * scripted and prompt messages are counted. Because that callback and the backup.path property are
 * shared statics, both are captured when the test instance is made and restored after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encrypted backups: unlocking the keybag, decrypting files and manifests, and asking for
 * passwords.
 */
public class EncryptionTest
{
	@TempDir
	File root;

	/**
	 * Captured when the instance is made; JUnit makes a new instance for each test, so this is the
	 * value in force before the test runs.
	 */
	private final KeybagCallback oldCallback = EncryptionReader.passwordCallback;
	private final String oldPath = System.getProperty("backup.path");

	/** Answers with the given passwords in turn, then cancels; remembers the messages. */
	static class ScriptedCallback implements KeybagCallback
	{
		final ArrayList<String> answers;
		final ArrayList<String> messages = new ArrayList<String>();

		ScriptedCallback(String... answers)
		{
			this.answers = new ArrayList<String>(Arrays.asList(answers));
		}

		public String getPassword(String message, String hint)
		{
			messages.add(message);
			// Answers are used in order and removed; once none are left, null is returned.
			return answers.isEmpty() ? null : answers.remove(0);
		}
	}

	@AfterEach
	void restore()
	{
		EncryptionReader.passwordCallback = oldCallback;
		// Also called after each test, alongside restoring the shared callback and path.
		RepairUtil.releaseAssetMap();
		if (oldPath == null)
			System.clearProperty("backup.path");
		else
			System.setProperty("backup.path", oldPath);
	}

	private static Keybag unlocked(EncryptedTestBackup b, String password)
	{
		Keybag kb = new Keybag(b.keybag);
		// Fails the test at once if the password does not open the keybag.
		assertTrue(kb.unlock(password));
		return kb;
	}

	@Test
	void keybagUnlocksOnlyWithItsPassword() throws Exception
	{
		EncryptedTestBackup b = new EncryptedTestBackup(new File(root, "b"), true, "secret");
		MBDB.Record rec = b.addFile("HomeDomain", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
		Keybag kb = new Keybag(b.keybag);
		// Before any unlock the class keys are unknown, so unwrapping gives null, and a wrong
		// password leaves it that way.
		assertNull(kb.unwrapKeyForClass(rec.protectionClass, rec.encryptionKey));
		assertFalse(kb.unlock("wrong"));
		assertNull(kb.unwrapKeyForClass(rec.protectionClass, rec.encryptionKey));
		assertTrue(kb.unlock("secret"));
		assertNotNull(kb.unwrapKeyForClass(rec.protectionClass, rec.encryptionKey));
		// Class 9 is not among the keybag's classes 1 to 4.
		assertNull(kb.unwrapKeyForClass(9, rec.encryptionKey));

		// Without DPSL only the SHA-1 step runs on the password.
		Keybag plainStep = new Keybag(EncryptedTestBackup.keybagBlob("secret", false, new byte[5][32]));
		assertFalse(plainStep.unlock("wrong"));
		assertTrue(plainStep.unlock("secret"));
	}

	@Test
	void encryptedFileIsCutToItsPlainSize() throws Exception
	{
		EncryptedTestBackup b = new EncryptedTestBackup(new File(root, "b"), false, "secret");
		MBDB.Record rec = b.addFile("HomeDomain", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
		b.brokenKeys = true;
		MBDB.Record broken = b.addFile("HomeDomain", "b.txt", "bye".getBytes(StandardCharsets.UTF_8));
		Keybag kb = unlocked(b, "secret");
		File src = new File(b.dir, rec.backupLocation());
		// "hello" is five bytes, padded by AES-CBC to one 16-byte block.
		assertEquals(16, src.length());
		assertTrue(EncryptionReader.isThisFileEncrypted(rec, kb));

		File dest = new File(root, "plain.txt");
		// The decrypted copy holds only the five plain bytes, with the padding cut off.
		EncryptionReader.decryptFile(src, rec, kb, dest);
		assertEquals("hello", FileUtils.readFileToString(dest, StandardCharsets.UTF_8));
		// No keybag, or a key that won't unwrap, gives null rather than an exception.
		assertNull(EncryptionReader.openEncryptedFileForRead(src, rec, null));
		assertNull(EncryptionReader.openEncryptedFileForRead(new File(b.dir, broken.backupLocation()), broken, kb));
	}

	@Test
	void notesSummaryFromEncryptedManifestDb() throws Exception
	{
		EncryptedTestBackup b = new EncryptedTestBackup(new File(root, "b"), true, "secret");
		b.addSqlite("HomeDomain", "Library/Notes/notes.sqlite",
				"CREATE TABLE ZNOTE (Z_PK INTEGER PRIMARY KEY, ZMODIFICATIONDATE REAL)",
				"CREATE TABLE ZNOTEBODY (ZCONTENT TEXT, ZOWNER INTEGER)",
				"CREATE TABLE Z_METADATA (Z_UUID TEXT)",
				"INSERT INTO ZNOTE VALUES (1, 500000000)",
				"INSERT INTO ZNOTEBODY VALUES ('Locked away note', 1)");
		File dir = b.write();
		Keybag kb = unlocked(b, "secret");

		// The manifest is encrypted, so reading it without the keybag gives null, and the summary
		// needs the unlocked keybag.
		assertNull(MBDB.readBackupManifest(dir));
		MBDB mbdb = MBDB.readBackupManifest(dir, kb);
		File html = new NotesSummary(mbdb, dir, false).getHTMLForSummary(kb, false, dir, "b");
		assertTrue(FileUtils.readFileToString(html, StandardCharsets.UTF_8).contains("Locked away note"));
	}

	@Test
	void galleryOmitsPhotoWhoseKeyDoesNotUnwrap() throws Exception
	{
		EncryptedTestBackup b = new EncryptedTestBackup(new File(root, "b"), true, "secret");
		b.addFile("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[] { 1, 2, 3 });
		b.brokenKeys = true;
		b.addFile("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG", new byte[] { 4, 5, 6 });
		File dir = b.write();
		Keybag kb = unlocked(b, "secret");

		NicePhotoGallery gallery = new NicePhotoGallery(MBDB.readBackupManifest(dir, kb), dir, new NicePhotoGallery.CameraRollFilter(), "Camera Roll");
		String html = FileUtils.readFileToString(gallery.getHTMLForSummary(kb, false, dir, "b"), StandardCharsets.UTF_8);
		// Only the photo whose key unwraps is counted and listed.
		assertTrue(html.contains("1 photos were found"));
		assertTrue(html.contains("IMG_0001.JPG"));
		assertFalse(html.contains("IMG_0002.JPG"));
	}

	@Test
	void otherKeybagsSkipOtherDeviceAndSameKeybag() throws Exception
	{
		EncryptedTestBackup current = new EncryptedTestBackup(new File(root, "current"), true, "one");
		current.write();
		EncryptedTestBackup same = new EncryptedTestBackup(new File(root, "same"), true, "one");
		// Uses the same keybag as current, so this backup is skipped even though it belongs to the
		// same device.
		same.manifestPlist.put("BackupKeyBag", current.keybag);
		same.write();
		EncryptedTestBackup otherDevice = new EncryptedTestBackup(new File(root, "device"), true, "two");
		((NSDictionary) otherDevice.manifestPlist.objectForKey("Lockdown")).put("UniqueDeviceID", "ffff");
		otherDevice.write();
		EncryptedTestBackup older = new EncryptedTestBackup(new File(root, "older"), true, "two");
		older.write();
		// Only the older backup should prompt, so one answer is scripted; one message must mention
		// its folder, and its keybag must be the one returned.
		ScriptedCallback callback = new ScriptedCallback("two");
		EncryptionReader.passwordCallback = callback;

		String udid = current.infoPlist.objectForKey("Unique Identifier").toString();
		ArrayList<Keybag> found = RepairUtil.searchForOtherKeybags(root, udid, unlocked(current, "one"));
		assertEquals(1, found.size());
		assertEquals(1, callback.messages.size());
		assertTrue(callback.messages.get(0).contains("older"));
		assertTrue(found.get(0).dataHasSameHash(new NSData(older.keybag)));
	}

	@Test
	void assetSearchOpensEncryptedCopyAfterPassword() throws Exception
	{
		System.setProperty("backup.path", root.getPath());
		EncryptedTestBackup b = new EncryptedTestBackup(new File(root, "b"), true, "secret");
		// Early iOS 10 encrypted backups kept Manifest.db plain.
		b.manifestPlist.remove("ManifestKey");
		b.addAsset("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", new byte[] { 9, 8, 7 }, "ASSET-1");
		b.write();
		// Readable without a keybag because ManifestKey was removed; its first record is the asset
		// to search for.
		MBDB.Record missing = MBDB.readBackupManifest(b.dir).getRecordList().get(0);

		EncryptionReader.passwordCallback = new ScriptedCallback();
		// The empty callback cancels the prompt, so the search returns null.
		assertNull(RepairUtil.searchBackupsForAssetUUID(missing, null));
		ScriptedCallback callback = new ScriptedCallback("secret");
		EncryptionReader.passwordCallback = callback;
		InputStream in = RepairUtil.searchBackupsForAssetUUID(missing, null);
		assertArrayEquals(new byte[] { 9, 8, 7 }, IOUtils.toByteArray(in));
		in.close();
		assertTrue(callback.messages.get(0).contains("encrypted"));
	}

	@Test
	void getKeybagAsksAgainOnlyWhileKeepAsking() throws Exception
	{
		EncryptedTestBackup b = new EncryptedTestBackup(new File(root, "b"), true, "secret");
		File dir = b.write();

		ScriptedCallback callback = new ScriptedCallback("wrong", "secret");
		EncryptionReader.passwordCallback = callback;
		Pair<Keybag, KeybagCallback> pair = EncryptionReader.getKeybag(dir, "Enter it", "hint");
		// With the default, a wrong answer asks again, and the second message reports the wrong
		// password.
		assertNotNull(pair.left);
		assertSame(callback, pair.right);
		assertEquals(2, callback.messages.size());
		assertTrue(callback.messages.get(1).startsWith("The password was not correct"));

		callback = new ScriptedCallback("wrong", "secret");
		EncryptionReader.passwordCallback = callback;
		// Passing false asks only once, and the wrong answer gives no keybag.
		assertNull(EncryptionReader.getKeybag(dir, "Enter it", "hint", false).left);
		assertEquals(1, callback.messages.size());

		EncryptionReader.passwordCallback = new ScriptedCallback();
		pair = EncryptionReader.getKeybag(dir, "Enter it", "hint");
		// A cancelled prompt still returns a pair, only with no keybag on the left.
		assertNotNull(pair);
		assertNull(pair.left);
	}

	@Test
	void loaderSkipsEncryptedBackupOnCancel() throws Exception
	{
		System.setProperty("backup.path", root.getPath());
		new EncryptedTestBackup(new File(root, "a"), true, "secret").write();
		new TestBackup(new File(root, "b"), true).write();
		ScriptedCallback callback = new ScriptedCallback();
		EncryptionReader.passwordCallback = callback;

		ScavengerFileFilter filter = new ScavengerFileFilter();
		BackupLoader.load(filter);
		// The encrypted backup asks once; cancelling drops it, so the plain backup b is the only
		// one loaded.
		assertEquals(1, callback.messages.size());
		assertEquals(1, filter.backups.size());
		assertEquals("b", filter.backups.get(0).folder.getName());
	}
}
