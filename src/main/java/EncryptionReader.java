import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the files of a backup, decrypting them with the backup's keybag where they are encrypted.
 */
public class EncryptionReader
{
	public static boolean isBackupEncrypted(File dir) throws Exception { throw new UnsupportedOperationException("issue 2"); }

	public static boolean isEncryptedAsBoolean(Object value) { throw new UnsupportedOperationException("issue 2"); }

	public static Pair<Keybag, KeybagCallback> getKeybag(File dir, String message, String hint) { throw new UnsupportedOperationException("issue 5"); }

	public static Pair<Keybag, KeybagCallback> getKeybag(File dir, String message, String hint, boolean keepAsking) { throw new UnsupportedOperationException("issue 5"); }

	public static InputStream openEncryptedFileForRead(File file, MBDB.Record rec, Keybag kb) { throw new UnsupportedOperationException("issue 2"); }

	public static void decryptFile(File src, MBDB.Record rec, Keybag kb, File dest) throws IOException { throw new UnsupportedOperationException("issue 2"); }

	public static boolean isThisFileEncrypted(MBDB.Record rec, Keybag kb) { throw new UnsupportedOperationException("issue 2"); }

	public static NSObject parsePlist(Keybag kb, File backupDir, MBDB.Record rec) { throw new UnsupportedOperationException("issue 2"); }
}
