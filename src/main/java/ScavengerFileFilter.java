import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each backup found, with its manifest and keybag, for the backup browser.
 */
public class ScavengerFileFilter implements BackupFileFilter
{

	public boolean handleEncryptedBackups() { throw new UnsupportedOperationException("issue 4"); }

	public boolean parseBackupMBDB() { throw new UnsupportedOperationException("issue 4"); }

	public boolean handleFileWithDomain() { throw new UnsupportedOperationException("issue 4"); }

	public long sync(Map domains, Map files, MBDB mbdb) throws PDBException { throw new UnsupportedOperationException("issue 4"); }

	public void handleBackupLocation(long backupID, String backupLoc, Map backupDomainID, MBDB mbdb) { throw new UnsupportedOperationException("issue 4"); }

	public void handleFile(HashMap fileRecord, String domainname, String relativePath, String filename, byte[] fingerprint, Short mode, Keybag kb, Map backupDomainID) { throw new UnsupportedOperationException("issue 4"); }
}
