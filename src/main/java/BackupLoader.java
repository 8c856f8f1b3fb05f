import java.io.File;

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

		if (System.getProperty("os.name", "").startsWith("Windows"))
			return System.getenv("APPDATA") + File.separator + "Apple Computer" + File.separator + "MobileSync" + File.separator + "Backup";

		return System.getProperty("user.home") + "/Library/Application Support/MobileSync/Backup";
	}

	public static void load(BackupFileFilter filter) { throw new UnsupportedOperationException("issue 3"); }
}
