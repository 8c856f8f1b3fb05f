import java.util.HashMap;
import java.util.Map;

/**
 * A method of choosing which files to include in a backup.
 */
public interface BackupFileFilter {

    /**
     * Whether or not encrypted backups are handled.
     */
    public abstract boolean handleEncryptedBackups();

    /**
     * Whether or not to parse the MBDB file to find domain info.
     */
    public abstract boolean parseBackupMBDB();

    /**
     * If true, automatically execute handleFile when syncing. If false,
     * will call handleBackupLocation when syncing, which can decide itself
     * what you do.
     */
    public boolean handleFileWithDomain();

    /**
     * Loads all the iPhone backup domains for this backup.
     *
     * @return The ID of the backup in the database
     */
    public abstract long sync(Map domains, Map files, MBDB mbdb) throws PDBException;


    /**
     * Called during sync when handleFileWithDomain returns false, so the implementation decides
     * what to do with the backup location.
     */
    public abstract void handleBackupLocation(long backupID, String backupLoc, Map backupDomainID, MBDB mbdb);

    /**
     * Called once per backup file during sync when handleFileWithDomain returns true.
     */
    public abstract void handleFile(HashMap fileRecord, String domainname, String relativePath, String filename, byte[] fingerprint, Short mode, Keybag kb, Map backupDomainID);
}
