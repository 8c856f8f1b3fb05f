import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the devices of the backups and their power logs into one database for the battery
 * viewer.
 */
public class PowerlogFileFilter implements BackupFileFilter
{
	public Connection getDBConnection() throws SQLException { throw new UnsupportedOperationException("issue 3"); }

	public boolean handleEncryptedBackups() { throw new UnsupportedOperationException("issue 3"); }

	public boolean parseBackupMBDB() { throw new UnsupportedOperationException("issue 3"); }

	public boolean handleFileWithDomain() { throw new UnsupportedOperationException("issue 3"); }

	public long sync(Map domains, Map files, MBDB mbdb) throws PDBException { throw new UnsupportedOperationException("issue 3"); }

	public void handleBackupLocation(long backupID, String backupLoc, Map backupDomainID, MBDB mbdb) { throw new UnsupportedOperationException("issue 3"); }

	public void handleFile(HashMap fileRecord, String domainname, String relativePath, String filename, byte[] fingerprint, Short mode, Keybag kb, Map backupDomainID) { throw new UnsupportedOperationException("issue 3"); }
}
