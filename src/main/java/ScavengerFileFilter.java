import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each backup found, with its manifest and keybag, for the backup browser.
 */
public class ScavengerFileFilter implements BackupFileFilter
{
	/**
	 * One backup: its folder, manifest and keybag, and what its Info.plist says.
	 */
	static class Backup
	{
		long id;
		File folder;
		MBDB mbdb;
		Keybag keybag;
		String deviceName;
		String udid;
		Date date;
	}

	/**
	 * The backups in the order they were found.
	 */
	final ArrayList<Backup> backups = new ArrayList<Backup>();

	/**
	 * Ids start at 1 and rise by one with each call to sync.
	 */
	private long nextID = 1;

	public boolean handleEncryptedBackups()
	{
		return true;
	}

	public boolean parseBackupMBDB()
	{
		return true;
	}

	public boolean handleFileWithDomain()
	{
		return false;
	}

	public long sync(Map domains, Map files, MBDB mbdb) throws PDBException
	{
		return nextID++;
	}

	/**
	 * Keeps the backup with its manifest and keybag. An unreadable Info.plist leaves the name,
	 * UDID and date unknown.
	 */
	public void handleBackupLocation(long backupID, String backupLoc, Map backupDomainID, MBDB mbdb)
	{
		Backup backup = new Backup();
		backup.id = backupID;
		backup.folder = new File(backupLoc);
		backup.mbdb = mbdb;
		// A null manifest leaves the keybag null as well.
		if (mbdb != null)
			backup.keybag = mbdb.keybag;

		NSDictionary info = null;
		try
		{
			info = (NSDictionary) PropertyListParser.parse(new File(backupLoc, "Info.plist"));
		}
		catch (Exception e)
		{
			// The error is printed and ignored. The name then falls back to
			// BrowserUI.UNKNOWN_NAME, and the UDID and date stay null.
			e.printStackTrace();
		}

		backup.deviceName = BrowserUI.getStringOrDefault(info, "Device Name", BrowserUI.UNKNOWN_NAME);
		backup.udid = BrowserUI.getStringOrDefault(info, "Unique Identifier", null);
		if (info != null)
		{
			// Only an NSDate is taken; any other type leaves the date null.
			NSObject date = info.get("Last Backup Date");
			if (date instanceof NSDate)
				backup.date = ((NSDate) date).getDate();
		}

		// Added even when Info.plist failed, so every backup found is listed.
		backups.add(backup);
	}

	public void handleFile(HashMap fileRecord, String domainname, String relativePath, String filename, byte[] fingerprint, Short mode, Keybag kb, Map backupDomainID)
	{
	}
}
