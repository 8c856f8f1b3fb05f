/*
 * Builds a temporary SQLite database of per-device power-log data. sync hands out increasing
 * backup ids and ignores its maps. handleBackupLocation then reads the backup's Info.plist, finds
 * or adds the device row by UDID, deletes that device's earlier app-runtime and battery rows, and
 * imports each .PLSQL or .PLSQL.gz log in a folder named after the device. Each log is attached to
 * the same connection, copied table by table with the device's did, and detached. Readers open
 * their own connections through getDBConnection.
 */
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Collects the devices of the backups and their power logs into one database for the battery
 * viewer.
 */
public class PowerlogFileFilter implements BackupFileFilter
{
	/**
	 * Temp SQLite file, deleted when the JVM exits, so the data lasts only for this run.
	 */
	private final File _dbFile;
	/**
	 * Counter behind sync's ids; the first sync returns 1, the next 2, and so on.
	 */
	private long _lastBackupID = 0;

	/**
	 * Creates the temp database with its empty tables.
	 */
	public PowerlogFileFilter() throws SQLException, IOException
	{
		_dbFile = File.createTempFile("powerlog", ".sqlite");
		_dbFile.deleteOnExit();

		Connection cn = getDBConnection();
		Statement st = cn.createStatement();
		// udid is unique, which updateDevice relies on when it looks a device up; did is assigned
		// by SQLite.
		st.executeUpdate("create table devices (did integer primary key autoincrement, name text, udid text unique, modified integer)");
		// dmDevice holds the devices.did the rows belong to; the columns mirror those importLog
		// selects from each log.
		st.executeUpdate("create table PLAppTimeService_Aggregate_AppRunTime (dmDevice integer, timestamp real, BundleID text, ScreenOnTime real, BackgroundTime real)");
		st.executeUpdate("create table PLBatteryAgent_EventBackward_Battery (dmDevice integer, timestamp real, RawLevel real, Temperature real, FullAvailableCapacity real, MaxCapacity real, DesignCapacity real, NominalChargeCapacity real, CycleCount real)");
		// One name per bundle, so the views' joins never count an app twice.
		st.executeUpdate("create table BundleIDAppName (AppBundleId text primary key, AppName text)");
		st.close();
		cn.close();
	}

	/**
	 * A new connection to the database; the caller closes it.
	 */
	public Connection getDBConnection() throws SQLException
	{
		return SqliteJDBC.connectToDB(_dbFile.getPath());
	}

	/**
	 * Only Info.plist is read, which is never encrypted.
	 */
	public boolean handleEncryptedBackups()
	{
		return true;
	}

	public boolean parseBackupMBDB()
	{
		return false;
	}

	public boolean handleFileWithDomain()
	{
		return false;
	}

	public long sync(Map domains, Map files, MBDB mbdb) throws PDBException
	{
		// Ids count up per filter instance, so three backups get 1, 2 and 3.
		_lastBackupID++;
		return _lastBackupID;
	}

	/**
	 * Adds or updates the backup's device, then replaces that device's rows with those of the
	 * power logs kept for it.
	 */
	public void handleBackupLocation(long backupID, String backupLoc, Map backupDomainID, MBDB mbdb)
	{
		try
		{
			NSDictionary info = (NSDictionary)PropertyListParser.parse(new File(backupLoc, "Info.plist"));
			String name = info.objectForKey("Device Name").toString();
			String udid = info.objectForKey("Unique Identifier").toString();
			// The NSDate's milliseconds divided by 1000 give Unix seconds.
			long modified = ((NSDate)info.objectForKey("Last Backup Date")).getDate().getTime() / 1000;

			Connection cn = getDBConnection();
			long did = updateDevice(cn, name, udid, modified);

			// Deleting the device's old rows first means syncing the same device again replaces
			// its data rather than doubling it; rows of other devices stay.
			String[] tables = { "PLAppTimeService_Aggregate_AppRunTime", "PLBatteryAgent_EventBackward_Battery" };
			for (int i = 0; i < tables.length; i++)
			{
				// A table name cannot be bound as a parameter, so it is concatenated and only the
				// did is bound.
				PreparedStatement del = cn.prepareStatement("delete from " + tables[i] + " where dmDevice=?");
				del.setLong(1, did);
				del.executeUpdate();
				del.close();
			}

			// Logs are found by device name, not UDID; listFiles returns null when the folder is
			// missing, which skips the import.
			File[] logs = new File(getLogsPath(), name).listFiles();
			if (logs != null)
			{
				// Name order fixes the import order, so with insert or replace the last file's
				// name for a bundle wins.
				Arrays.sort(logs);
				for (int i = 0; i < logs.length; i++)
				{
					String fileName = logs[i].getName();
					if (fileName.endsWith(".PLSQL"))
						importLog(cn, did, logs[i]);
					else if (fileName.endsWith(".PLSQL.gz"))
					{
						// A gzipped log is unpacked to a plain temp file first, since only a
						// database file can be attached; the temp file is removed after import.
						File temp = File.createTempFile("powerlog", ".PLSQL");
						InputStream in = new GZIPInputStream(new FileInputStream(logs[i]));
						Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
						in.close();
						importLog(cn, did, temp);
						temp.delete();
					}
				}
			}

			cn.close();
		}
		catch (Exception e)
		{
			// Any failure, such as a missing Info.plist key or a bad log table, reaches the caller
			// as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	public void handleFile(HashMap fileRecord, String domainname, String relativePath, String filename, byte[] fingerprint, Short mode, Keybag kb, Map backupDomainID)
	{
	}

	/**
	 * System property logs.path, else where the desktop sync keeps the devices' logs.
	 */
	private static String getLogsPath()
	{
		// The logs.path system property takes precedence over both platform defaults.
		String path = System.getProperty("logs.path");
		if (path != null)
			return path;

		if (System.getProperty("os.name", "").startsWith("Windows"))
			return System.getenv("APPDATA") + File.separator + "Apple Computer" + File.separator + "Logs" + File.separator + "CrashReporter" + File.separator + "MobileDevice";

		return System.getProperty("user.home") + "/Library/Logs/CrashReporter/MobileDevice";
	}

	/**
	 * The device's did, adding it when its UDID is new, else updating its name and date.
	 */
	private static long updateDevice(Connection cn, String name, String udid, long modified) throws SQLException
	{
		PreparedStatement find = cn.prepareStatement("select did from devices where udid=?");
		find.setString(1, udid);
		ResultSet rs = find.executeQuery();
		// Long rather than long, so null can mark a UDID with no row yet.
		Long did = rs.next() ? Long.valueOf(rs.getLong(1)) : null;
		rs.close();
		find.close();

		if (did != null)
		{
			PreparedStatement update = cn.prepareStatement("update devices set name=?, modified=? where did=?");
			update.setString(1, name);
			update.setLong(2, modified);
			update.setLong(3, did.longValue());
			update.executeUpdate();
			update.close();
			return did.longValue();
		}

		PreparedStatement insert = cn.prepareStatement("insert into devices (name, udid, modified) values (?, ?, ?)");
		insert.setString(1, name);
		insert.setString(2, udid);
		insert.setLong(3, modified);
		insert.executeUpdate();
		insert.close();

		Statement st = cn.createStatement();
		// last_insert_rowid() is per connection, so it returns the did of the insert just made on
		// cn.
		rs = st.executeQuery("select last_insert_rowid()");
		rs.next();
		long newID = rs.getLong(1);
		rs.close();
		st.close();
		return newID;
	}

	/**
	 * Copies the log's rows of the two tables (with the device's did) and its app names; a table
	 * the log lacks is skipped.
	 */
	private static void importLog(Connection cn, long did, File log) throws SQLException
	{
		// Attaching under the schema name log lets each insert-select read the log and write the
		// main database in one statement; it must be detached before the next log takes the same
		// name.
		PreparedStatement attach = cn.prepareStatement("attach database ? as log");
		attach.setString(1, log.getPath());
		attach.execute();
		attach.close();

		if (logHasTable(cn, "PLAppTimeService_Aggregate_AppRunTime"))
		{
			// The bound did fills dmDevice for every copied row; a log table lacking a named
			// column makes the statement fail.
			PreparedStatement ps = cn.prepareStatement("insert into PLAppTimeService_Aggregate_AppRunTime select ?, timestamp, BundleID, ScreenOnTime, BackgroundTime from log.PLAppTimeService_Aggregate_AppRunTime");
			ps.setLong(1, did);
			ps.executeUpdate();
			ps.close();
		}
		if (logHasTable(cn, "PLBatteryAgent_EventBackward_Battery"))
		{
			PreparedStatement ps = cn.prepareStatement("insert into PLBatteryAgent_EventBackward_Battery select ?, timestamp, RawLevel, Temperature, FullAvailableCapacity, MaxCapacity, DesignCapacity, NominalChargeCapacity, CycleCount from log.PLBatteryAgent_EventBackward_Battery");
			ps.setLong(1, did);
			ps.executeUpdate();
			ps.close();
		}
		if (logHasTable(cn, "PLApplicationAgent_EventNone_AllApps"))
		{
			Statement st = cn.createStatement();
			// insert or replace on the AppBundleId primary key keeps one name per bundle; rows
			// with no bundle id are skipped.
			st.executeUpdate("insert or replace into BundleIDAppName select AppBundleId, AppName from log.PLApplicationAgent_EventNone_AllApps where AppBundleId is not null");
			st.close();
		}

		Statement detach = cn.createStatement();
		detach.execute("detach database log");
		detach.close();
	}

	private static boolean logHasTable(Connection cn, String table) throws SQLException
	{
		// Reads log.sqlite_master, so only tables of the attached log count, not those of the main
		// database.
		PreparedStatement ps = cn.prepareStatement("select count(*) from log.sqlite_master where type='table' and name=?");
		ps.setString(1, table);
		ResultSet rs = ps.executeQuery();
		boolean found = rs.next() && rs.getInt(1) > 0;
		rs.close();
		ps.close();
		return found;
	}
}
