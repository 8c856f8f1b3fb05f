/*
 * Creates three backups under a temporary backup.path: two unencrypted ones built with different
 * manifest forms and an encrypted one, plus a stray file. It then checks which of them RepairUtil
 * draws on. findReplacementFileFor maps missing records to files in unencrypted backups, and
 * searchBackupsForAssetUUID returns a stream for an asset UUID. RepairUtil keeps an asset index
 * between calls, so each test releases it before and after and restores the previous backup.path.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Looking through the other backups under backup.path for replacement files and asset copies.
 */
public class RepairUtilTest
{
	@TempDir
	File root;

	/**
	 * backup.path as it was before this test, put back in restore.
	 */
	private String oldPath;
	private TestBackup ios10;
	private TestBackup old;

	@BeforeEach
	void makeBackups() throws Exception
	{
		oldPath = System.getProperty("backup.path");
		System.setProperty("backup.path", root.getPath());
		// Drops any asset index left by an earlier test, which would point at other folders.
		RepairUtil.releaseAssetMap();
		ios10 = new TestBackup(new File(root, "new"), true);
		ios10.addFile("HomeDomain", "a", new byte[] { 1 });
		ios10.addAsset("CameraRollDomain", "Media/DCIM/1.JPG", new byte[] { 7, 7 }, "U-1");
		ios10.write();
		old = new TestBackup(new File(root, "old"), false);
		old.addFile("HomeDomain", "b", new byte[] { 2 });
		old.addAsset("CameraRollDomain", "Media/DCIM/2.JPG", new byte[] { 8 }, "U-2");
		old.write();
		// Holds file c, which is not offered as a replacement because the backup is encrypted.
		TestBackup encrypted = new TestBackup(new File(root, "enc"), true);
		encrypted.addFile("HomeDomain", "c", new byte[] { 3 });
		encrypted.manifestPlist.put("IsEncrypted", true);
		encrypted.write();
		// A plain file in backup.path must be passed over.
		FileUtils.writeByteArrayToFile(new File(root, "stray.txt"), new byte[] { 0 });
	}

	@AfterEach
	void restore()
	{
		RepairUtil.releaseAssetMap();
		if (oldPath == null)
			System.clearProperty("backup.path");
		else
			System.setProperty("backup.path", oldPath);
	}

	@Test
	void replacementFilesFromUnencryptedBackups() throws Exception
	{
		MBDB.Record inserted = new ManifestDB().newRecord("HomeDomain", "a");
		MBDB.Record fromOld = new ManifestDB().newRecord("HomeDomain", "b");
		// Same domain and path as a, but not an inserted record and with its own times, so the
		// copy in new does not match it.
		MBDB.Record otherTimes = new ManifestDB().newRecord("HomeDomain", "a");
		otherTimes.isInsertedRecord = false;
		otherTimes.time1 = 1;
		otherTimes.time2 = 2;
		ArrayList<MBDB.Record> missing = new ArrayList<MBDB.Record>();
		missing.add(inserted);
		missing.add(fromOld);
		missing.add(new ManifestDB().newRecord("HomeDomain", "c"));
		ArrayList<MBDB.Record> onlyOtherTimes = new ArrayList<MBDB.Record>();
		onlyOtherTimes.add(otherTimes);

		HashMap<String, File> found = RepairUtil.findReplacementFileFor(missing);
		assertEquals(2, found.size());
		// The input list is left intact.
		assertEquals(3, missing.size());
		// Results are keyed by each record's backupLocation.
		assertArrayEquals(new byte[] { 1 }, FileUtils.readFileToByteArray(found.get(inserted.backupLocation())));
		assertArrayEquals(new byte[] { 2 }, FileUtils.readFileToByteArray(found.get(fromOld.backupLocation())));
		assertTrue(RepairUtil.findReplacementFileFor(onlyOtherTimes).isEmpty());
	}

	@Test
	void assetCopiesFromManifestDbBackups() throws Exception
	{
		// Index 1 is the asset record with UUID U-1; index 0 is file a.
		MBDB.Record wanted = ios10.records.get(1);
		InputStream in = RepairUtil.searchBackupsForAssetUUID(wanted, null);
		assertArrayEquals(new byte[] { 7, 7 }, IOUtils.toByteArray(in));
		in.close();
		// Manifest.mbdb backups are not indexed, and a record without a UUID is not looked up.
		assertNull(RepairUtil.searchBackupsForAssetUUID(old.records.get(1), null));
		assertNull(RepairUtil.searchBackupsForAssetUUID(ios10.records.get(0), null));

		RepairUtil.releaseAssetMap();
		// With ios10's own folder passed, nothing is found, since U-1 exists only there.
		assertNull(RepairUtil.searchBackupsForAssetUUID(wanted, ios10.dir));

		// An index whose build failed is not kept: once the folder is there, the copy is found.
		RepairUtil.releaseAssetMap();
		System.setProperty("backup.path", new File(root, "none").getPath());
		// backup.path names a missing folder, so building the index throws.
		try { RepairUtil.searchBackupsForAssetUUID(wanted, null); } catch (NullPointerException e) {}
		System.setProperty("backup.path", root.getPath());
		// close() on a null result would throw, so this asserts the rebuilt index finds the copy.
		RepairUtil.searchBackupsForAssetUUID(wanted, null).close();
	}
}
