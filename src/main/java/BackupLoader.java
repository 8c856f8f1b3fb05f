import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Finds the backups on this computer and hands each one to a BackupFileFilter.
 */
public class BackupLoader
{
	/**
	 * The folder that holds the backups: system property backup.path, else the desktop sync's
	 * own folder.
	 */
	public static String getBackupPath()
	{
		String path = System.getProperty("backup.path");
		if (path != null)
			return path;

		// A missing os.name counts as not Windows and falls through to the path under user.home.
		if (System.getProperty("os.name", "").startsWith("Windows"))
			return System.getenv("APPDATA") + File.separator + "Apple Computer" + File.separator + "MobileSync" + File.separator + "Backup";

		return System.getProperty("user.home") + "/Library/Application Support/MobileSync/Backup";
	}

	/**
	 * Hands every backup folder (one holding a Manifest.plist) to the filter: its domains and
	 * files when the filter parses the manifest, then its location. A backup that fails is
	 * reported and skipped.
	 */
	public static void load(BackupFileFilter filter)
	{
		File[] dirs = new File(getBackupPath()).listFiles();
		// listFiles gives null when the folder is missing or is not a folder; then nothing is
		// loaded.
		if (dirs == null)
			return;
		// Sorted so that backups are handed over in name order.
		Arrays.sort(dirs);

		for (int i = 0; i < dirs.length; i++)
		{
			File dir = dirs[i];
			if (!new File(dir, "Manifest.plist").exists())
				continue;

			try
			{
				boolean encrypted = EncryptionReader.isBackupEncrypted(dir);
				if (encrypted && !filter.handleEncryptedBackups())
					continue;

				LinkedHashMap<String, Long> domains = new LinkedHashMap<String, Long>();
				HashMap<Long, MBDB.Record> files = new HashMap<Long, MBDB.Record>();
				MBDB mbdb = null;

				if (filter.parseBackupMBDB())
				{
					Keybag keybag = null;
					if (encrypted)
					{
						Pair<Keybag, KeybagCallback> pair = EncryptionReader.getKeybag(dir,
								"The backup in " + dir.getName() + " is encrypted. Enter its password to read it.", null);
						// Cancel skips the backup.
						if (pair.left == null)
							continue;
						keybag = pair.left;
					}

					mbdb = MBDB.readBackupManifest(dir, keybag);
					if (mbdb != null)
					{
						ArrayList<MBDB.Record> records = mbdb.getRecordList();
						for (int j = 0; j < records.size(); j++)
						{
							MBDB.Record rec = records.get(j);
							if (!domains.containsKey(rec.domain))
								domains.put(rec.domain, Long.valueOf(domains.size() + 1));
							// File ids are the record's position plus 1, so they stay unique even
							// for a repeated domain and path.
							files.put(Long.valueOf(j + 1), rec);
						}
					}
				}

				// When the manifest isn't parsed or can't be read, the filter still gets empty
				// maps and a null mbdb.
				long id = filter.sync(domains, files, mbdb);

				// Neither filter asks for its files one at a time, so only the location is handed
				// on.
				if (!filter.handleFileWithDomain())
					filter.handleBackupLocation(id, dir.getPath(), domains, mbdb);
			}
			catch (Exception e)
			{
				// A failure skips only this backup; the loop goes on with the next folder.
				e.printStackTrace();
			}
		}
	}
}
