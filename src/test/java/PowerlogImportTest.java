/*
 * Writes SQLite power logs and synthetic backups under temporary folders and points the
 * backup.path and logs.path system properties at them. It then checks what PowerlogFileFilter
 * stores in its database after BackupLoader.load or a direct sync and handleBackupLocation pair.
 * The log folder name under logs.path becomes the device name, and imported rows gain a dmDevice
 * link to the device row. RecordingFilter plays the filter's part to observe which backups, domain
 * numbering and file maps the loader passes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dd.plist.NSData;
import com.dd.plist.NSDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backups and power logs reaching the battery viewer's database, and how BackupLoader hands
 * backups to a filter.
 */
public class PowerlogImportTest
{
	/**
	 * Unix seconds, fixed once per class, so every log row's timestamp is an offset from the same
	 * moment.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;

	@TempDir
	File tmp;

	/**
	 * A power log with the tables asked for: three app rows (two apps, two times), two battery
	 * rows (the newer has max capacity 2410 and 301 cycles) and one app name.
	 */
	static void writeLog(File file, boolean apps, boolean battery, boolean names) throws Exception
	{
		// The log's parent folder, e.g. logs/Test iPhone, must exist before the SQLite driver can
		// create the file in it.
		file.getParentFile().mkdirs();
		// The sqlite JDBC driver creates the database file on first connection.
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
		if (apps)
		{
			insert(c, "create table PLAppTimeService_Aggregate_AppRunTime (ID integer primary key, timestamp real, BundleID text, ScreenOnTime real, BackgroundTime real)");
			String sql = "insert into PLAppTimeService_Aggregate_AppRunTime (timestamp, BundleID, ScreenOnTime, BackgroundTime) values (?, ?, ?, ?)";
			// Notes appears twice, two hours and one hour ago, giving three rows but two apps.
			insert(c, sql, NOW - 7200, "com.example.notes", 600, 5);
			insert(c, sql, NOW - 7200, "com.example.maps", 300, 0);
			insert(c, sql, NOW - 3600, "com.example.notes", 60, 0);
		}
		if (battery)
		{
			insert(c, "create table PLBatteryAgent_EventBackward_Battery (timestamp real, RawLevel real, Temperature real, FullAvailableCapacity real, MaxCapacity real, DesignCapacity real, NominalChargeCapacity real, CycleCount real)");
			String sql = "insert into PLBatteryAgent_EventBackward_Battery values (?, ?, ?, ?, ?, ?, ?, ?)";
			// Values follow the column order: level, temperature, full available, max, design and
			// nominal capacity, then cycle count.
			insert(c, sql, NOW - 7200, 80, 2900, 2500, 2400, 3000, 2450, 300);
			insert(c, sql, NOW - 3600, 75, 3000, 2500, 2410, 3000, 2450, 301);
		}
		if (names)
		{
			insert(c, "create table PLApplicationAgent_EventNone_AllApps (timestamp real, AppBundleId text, AppName text)");
			insert(c, "insert into PLApplicationAgent_EventNone_AllApps values (?, ?, ?)", NOW, "com.example.notes", "Notes Example");
		}
		c.close();
	}

	/**
	 * Binds values to the 1-based placeholders in order; with no values it just runs the
	 * statement, as for the CREATE TABLE calls.
	 */
	private static void insert(Connection c, String sql, Object... values) throws Exception
	{
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ps.executeUpdate();
		ps.close();
	}

	/** The query's rows, each as its columns joined by "|", rows joined by ",". */
	static String query(PowerlogFileFilter filter, String sql) throws Exception
	{
		// Opens the filter's database connection and closes it after reading; columns are read
		// with getString, so a REAL prints as e.g. 2410.0.
		Connection c = filter.getDBConnection();
		ResultSet rs = c.createStatement().executeQuery(sql);
		StringBuilder bld = new StringBuilder();
		while (rs.next())
		{
			if (bld.length() > 0)
				bld.append(",");
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				bld.append(i > 1 ? "|" : "").append(rs.getString(i));
		}
		c.close();
		return bld.toString();
	}

	@AfterAll
	static void clearPaths()
	{
		// Other test classes in the same JVM would otherwise inherit these temporary paths.
		System.clearProperty("backup.path");
		System.clearProperty("logs.path");
	}

	@Test
	void loadFillsTheDatabaseFromBackupsAndTheirLogs() throws Exception
	{
		TestBackup backup = new TestBackup(new File(tmp, "backups/b1"), true);
		// The UDID and the backup date (1700000000000 ms, stored as 1700000000 s) reach the
		// devices row.
		backup.infoPlist.put("Unique Identifier", "udid-1");
		backup.infoPlist.put("Last Backup Date", new NSDate(new Date(1700000000000L)));
		backup.write();
		// A folder without backup files under backup.path adds no device row.
		new File(tmp, "backups/not-a-backup").mkdirs();
		writeLog(new File(tmp, "logs/Test iPhone/powerlog.PLSQL"), true, true, true);
		System.setProperty("backup.path", new File(tmp, "backups").getPath());
		System.setProperty("logs.path", new File(tmp, "logs").getPath());

		PowerlogFileFilter filter = new PowerlogFileFilter();
		BackupLoader.load(filter);

		// The single device row: id 1, the log folder name, the UDID and the backup date in
		// seconds.
		assertEquals("1|Test iPhone|udid-1|1700000000", query(filter, "select * from devices"));
		// All three app rows are copied, each tagged with device 1 in dmDevice.
		assertEquals("3|1", query(filter, "select count(*), min(dmDevice) from PLAppTimeService_Aggregate_AppRunTime"));
		// Both battery rows are copied; the maximum is the newer row's 2410.
		assertEquals("2|1|2410.0", query(filter, "select count(*), min(dmDevice), max(MaxCapacity) from PLBatteryAgent_EventBackward_Battery"));
		assertEquals("com.example.notes|Notes Example", query(filter, "select * from BundleIDAppName"));
	}

	/**
	 * A log without the battery table, a gzipped log with only that table, and a second import of
	 * the same device (newer backup date) that replaces its rows instead of adding to them.
	 */
	@Test
	void importSkipsMissingTablesReadsGzipAndUpdatesAKnownDevice() throws Exception
	{
		TestBackup backup = new TestBackup(new File(tmp, "b1"), true);
		backup.write();
		File logs = new File(tmp, "logs/Test iPhone");
		// Log a has app rows and names but no battery table.
		writeLog(new File(logs, "a.PLSQL"), true, false, true);
		// This plain copy lives outside logs.path, so only its gzipped copy is found in the device
		// folder.
		File plain = new File(tmp, "b.PLSQL");
		writeLog(plain, false, true, false);
		OutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(logs, "b.PLSQL.gz")));
		Files.copy(plain.toPath(), gz);
		gz.close();
		System.setProperty("logs.path", new File(tmp, "logs").getPath());

		PowerlogFileFilter filter = new PowerlogFileFilter();
		// sync returns the backup ID that handleBackupLocation takes, here with empty domain and
		// file maps and no manifest.
		filter.handleBackupLocation(filter.sync(new HashMap(), new HashMap(), null), backup.dir.getPath(), new HashMap(), null);
		// A later backup date makes the second import an update of the same device.
		backup.infoPlist.put("Last Backup Date", new NSDate(new Date(1800000000000L)));
		backup.write();
		filter.handleBackupLocation(filter.sync(new HashMap(), new HashMap(), null), backup.dir.getPath(), new HashMap(), null);

		// Still device 1, now with the newer date, and the counts below equal one import's rows,
		// not two.
		assertEquals("1|1800000000", query(filter, "select did, modified from devices"));
		assertEquals("3", query(filter, "select count(*) from PLAppTimeService_Aggregate_AppRunTime"));
		assertEquals("2", query(filter, "select count(*) from PLBatteryAgent_EventBackward_Battery"));
		assertEquals("1", query(filter, "select count(*) from BundleIDAppName"));
	}

	/**
	 * A plain backup's domains (in order met) and files reach the filter; an encrypted one is
	 * skipped when the filter doesn't handle encrypted backups, and when its password is cancelled.
	 */
	@Test
	void loaderHandsBackupsToTheFilterByItsAnswers() throws Exception
	{
		TestBackup plain = new TestBackup(new File(tmp, "b1"), false);
		plain.addFile("MediaDomain", "a", new byte[1]);
		plain.addFile("HomeDomain", "b", new byte[1]);
		plain.addFile("MediaDomain", "c", new byte[1]);
		plain.write();
		TestBackup encrypted = new TestBackup(new File(tmp, "b2"), false);
		// The encrypted flag with an empty keybag; the callback count below shows when the loader
		// asks for this backup's password.
		encrypted.manifestPlist.put("IsEncrypted", true);
		encrypted.manifestPlist.put("BackupKeyBag", new NSData(new byte[0]));
		encrypted.write();
		System.setProperty("backup.path", tmp.getPath());
		// A one-element array, so the anonymous callback can count its calls.
		final int[] asked = new int[1];
		// The callback is a static field, so the original is saved here and put back in finally.
		KeybagCallback saved = EncryptionReader.passwordCallback;
		EncryptionReader.passwordCallback = new KeybagCallback() {
			public String getPassword(String message, String hint)
			{
				asked[0]++;
				// Returning null cancels the password prompt.
				return null;
			}
		};
		try
		{
			// Handling encrypted backups, the loader asks once, is cancelled and skips b2; b1's
			// domains are numbered by first appearance and its three files reach sync.
			assertEquals("[b1 {MediaDomain=1, HomeDomain=2} 3]", RecordingFilter.load(true).toString());
			assertEquals(1, asked[0]);
			// With encrypted backups declined, b2 is skipped without asking, so the count stays at
			// 1.
			assertEquals("[b1 {MediaDomain=1, HomeDomain=2} 3]", RecordingFilter.load(false).toString());
			assertEquals(1, asked[0]);
		}
		finally
		{
			EncryptionReader.passwordCallback = saved;
		}
	}

	/** Parses manifests and notes each backup handed to it. */
	static class RecordingFilter implements BackupFileFilter
	{
		/**
		 * The answer given to handleEncryptedBackups.
		 */
		final boolean encrypted;
		final ArrayList<String> seen = new ArrayList<String>();
		/**
		 * File map from the latest sync, read by handleBackupLocation.
		 */
		Map files;

		RecordingFilter(boolean encrypted)
		{
			this.encrypted = encrypted;
		}

		static ArrayList<String> load(boolean encrypted)
		{
			RecordingFilter filter = new RecordingFilter(encrypted);
			BackupLoader.load(filter);
			return filter.seen;
		}

		public boolean handleEncryptedBackups() { return encrypted; }

		public boolean parseBackupMBDB() { return true; }

		public boolean handleFileWithDomain() { return false; }

		public long sync(Map domains, Map files, MBDB mbdb)
		{
			this.files = files;
			// Returned as the backup ID; handleBackupLocation checks that it comes back unchanged.
			return 7;
		}

		public void handleBackupLocation(long backupID, String backupLoc, Map backupDomainID, MBDB mbdb)
		{
			// Each entry is folder name, domain map and file count, e.g. b1 {MediaDomain=1,
			// HomeDomain=2} 3; -1 appears if the ID differs from sync's 7.
			seen.add(new File(backupLoc).getName() + " " + backupDomainID + " " + (backupID == 7 ? files.size() : -1));
		}

		public void handleFile(HashMap fileRecord, String domainname, String relativePath, String filename, byte[] fingerprint, Short mode, Keybag kb, Map backupDomainID) {}
	}
}
