import com.dd.plist.NSData;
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
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Reads the files of a backup, decrypting them with the backup's keybag where they are encrypted.
 */
public class EncryptionReader
{
	/**
	 * Asks for backup passwords; tests put their own here.
	 */
	static KeybagCallback passwordCallback = new PasswordDialog();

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
		// IsEncrypted may be stored as a number, a string or a boolean. Anything else, a missing
		// key included, counts as not encrypted.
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

	/**
	 * Asks for the password of the backup in dir and unlocks its keybag, asking again after a wrong
	 * password while keepAsking. The pair's keybag is null when the user cancels, the password is
	 * wrong and not asked again, or the backup has no readable keybag.
	 */
	public static Pair<Keybag, KeybagCallback> getKeybag(File dir, String message, String hint, boolean keepAsking)
	{
		// Read once, so the loop and the returned pair use the same callback.
		KeybagCallback callback = passwordCallback;
		Keybag kb;
		try
		{
			NSDictionary manifest = (NSDictionary) PropertyListParser.parse(new File(dir, "Manifest.plist"));
			kb = new Keybag(((NSData) manifest.objectForKey("BackupKeyBag")).bytes());
		}
		catch (Exception e)
		{
			// An unreadable manifest or a missing BackupKeyBag gives a null keybag without asking.
			return new Pair<Keybag, KeybagCallback>(null, callback);
		}
		String prompt = message;
		while (true)
		{
			String password = callback.getPassword(prompt, hint);
			if (password == null)
				return new Pair<Keybag, KeybagCallback>(null, callback);
			if (kb.unlock(password))
				return new Pair<Keybag, KeybagCallback>(kb, callback);
			if (!keepAsking)
				return new Pair<Keybag, KeybagCallback>(null, callback);
			// Built from the original message each time, so the prompt doesn't grow with each
			// retry.
			prompt = "The password was not correct, please try again.\n\n" + message;
		}
	}

	/**
	 * A stream of the file's plain contents, or null when it can't be opened or its key won't
	 * unwrap.
	 */
	public static InputStream openEncryptedFileForRead(File file, MBDB.Record rec, Keybag kb)
	{
		try
		{
			// With no record or no file key the file is read as stored, with no length bound.
			if (rec == null || !rec.hasEncryptionKey())
				return new FileInputStream(file);
			if (kb == null)
				return null;
			byte[] key = kb.unwrapKeyForClass(rec.protectionClass, rec.encryptionKey);
			if (key == null)
				return null;
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// Zero IV. With NoPadding the output keeps the padding, so the stream is cut at
			// rec.length: a 20-byte file stored as 32 bytes reads as 20. rec.length must not be
			// null here.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			InputStream in = new CipherInputStream(new FileInputStream(file), cipher);
			return BoundedInputStream.builder().setInputStream(in).setMaxCount(rec.length.longValue()).get();
		}
		catch (IOException | GeneralSecurityException e)
		{
			return null;
		}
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
				// Closed even when parsing throws; any failure then gives null.
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
