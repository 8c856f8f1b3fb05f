import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the files of a backup, decrypting them with the backup's keybag where they are encrypted.
 */
public class EncryptionReader
{
	/**
	 * Manifest.plist's IsEncrypted; throws when the manifest can't be read.
	 */
	public static boolean isBackupEncrypted(File dir) throws Exception
	{
		NSDictionary manifest = (NSDictionary) PropertyListParser.parse(new File(dir, "Manifest.plist"));
		return isEncryptedAsBoolean(manifest.objectForKey("IsEncrypted"));
	}

	public static boolean isEncryptedAsBoolean(Object value)
	{
		if (value instanceof NSNumber)
			return ((NSNumber) value).boolValue();
		if (value instanceof NSString)
			return Boolean.parseBoolean(value.toString());
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return false;
	}

	public static Pair<Keybag, KeybagCallback> getKeybag(File dir, String message, String hint)
	{
		return getKeybag(dir, message, hint, true);
	}

	public static Pair<Keybag, KeybagCallback> getKeybag(File dir, String message, String hint, boolean keepAsking) { throw new UnsupportedOperationException("issue 5"); }

	/**
	 * A stream of the file's plain contents, or null when it can't be opened or its key won't
	 * unwrap.
	 */
	public static InputStream openEncryptedFileForRead(File file, MBDB.Record rec, Keybag kb)
	{
		try
		{
			if (rec == null || !rec.hasEncryptionKey())
				return new FileInputStream(file);
		}
		catch (IOException e)
		{
			return null;
		}
		throw new UnsupportedOperationException("issue 5");
	}

	/**
	 * Writes the plain contents of src to dest.
	 */
	public static void decryptFile(File src, MBDB.Record rec, Keybag kb, File dest) throws IOException
	{
		InputStream in = openEncryptedFileForRead(src, rec, kb);
		if (in == null)
			throw new IOException("Cannot read " + src);
		PDB.copyFileStreams(in, new FileOutputStream(dest));
	}

	public static boolean isThisFileEncrypted(MBDB.Record rec, Keybag kb)
	{
		return rec != null && rec.hasEncryptionKey();
	}

	/**
	 * The record's property list, or null when it is missing or unreadable.
	 */
	public static NSObject parsePlist(Keybag kb, File backupDir, MBDB.Record rec)
	{
		if (rec == null)
			return null;
		try
		{
			InputStream in = openEncryptedFileForRead(new File(backupDir, rec.backupLocation()), rec, kb);
			if (in == null)
				return null;
			try
			{
				return PropertyListParser.parse(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
