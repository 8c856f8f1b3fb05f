/*
 * Builds encrypted backups for tests by extending TestBackup. The constructor makes four random
 * class keys, wraps them into a keybag under a password-derived key, and stores that keybag, the
 * wrapped ManifestKey and a Lockdown device id in the manifest plist. TestBackup then calls
 * fileContents for each added file and manifestDbContents when writing Manifest.db; both encrypt
 * with AES-CBC and a zero IV. Keys are wrapped with AESWrap, and the keybag is a run of tag,
 * length and value entries.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A TestBackup encrypted with a keybag made from a known password: each file under a fresh key
 * wrapped with class 3's key, and Manifest.db under the ManifestKey (unless a test removes it).
 */
public class EncryptedTestBackup extends TestBackup
{
	/**
	 * Written into the ITER and DPIC entries and also used by passcodeKey, so unlocking has to
	 * repeat exactly this many rounds.
	 */
	static final int ITERATIONS = 10;
	static final int PROTECTION_CLASS = 3;
	private static final SecureRandom RANDOM = new SecureRandom();

	public final byte[] keybag;
	/**
	 * Index 0 stays null; classes 1 to 4 fill indexes 1 to 4.
	 */
	private final byte[][] classKeys = new byte[5][];
	/**
	 * A fresh 32-byte key for each backup; Manifest.db is encrypted under it.
	 */
	private final byte[] manifestKey = random(32);
	/** When set, files added next get a key wrapped with a class key this keybag doesn't hold. */
	public boolean brokenKeys;

	public EncryptedTestBackup(File dir, boolean manifestDb, String password) throws Exception
	{
		super(dir, manifestDb);
		for (int c = 1; c <= 4; c++)
			classKeys[c] = random(32);
		keybag = keybagBlob(password, true, classKeys);
		byte[] wrapped = wrap(classKeys[PROTECTION_CLASS], manifestKey);
		// A four-byte class field followed by the wrapped key; AESWrap adds 8 bytes, so a 32-byte
		// key wraps to 40 and this array is 44 long, with 3 in its first byte.
		byte[] classAndKey = new byte[4 + wrapped.length];
		classAndKey[0] = PROTECTION_CLASS;
		System.arraycopy(wrapped, 0, classAndKey, 4, wrapped.length);
		NSDictionary lockdown = new NSDictionary();
		// The device id is copied from Info.plist's Unique Identifier; tests overwrite it to make
		// a backup belong to another device.
		lockdown.put("UniqueDeviceID", infoPlist.objectForKey("Unique Identifier"));
		manifestPlist.put("IsEncrypted", true);
		manifestPlist.put("BackupKeyBag", new NSData(keybag));
		manifestPlist.put("ManifestKey", new NSData(classAndKey));
		manifestPlist.put("Lockdown", lockdown);
	}

	/**
	 * A backup keybag (header, then classes 1 to 4 with WRAP 2) whose class keys are wrapped with
	 * the passcode key of password; with or without the DPSL/DPIC first step.
	 */
	static byte[] keybagBlob(String password, boolean withDpsl, byte[][] classKeys) throws Exception
	{
		// Salt and DPSL are random for each keybag, so two keybags made with the same password
		// still differ.
		byte[] salt = random(20);
		byte[] dpsl = withDpsl ? random(20) : null;
		byte[] passcodeKey = passcodeKey(password, dpsl, salt);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, "VERS", intBytes(3));
		tlv(out, "TYPE", intBytes(1));
		tlv(out, "UUID", random(16));
		tlv(out, "HMCK", random(40));
		// The header carries WRAP 0, while each class below carries WRAP 2 and a WPKY wrapped with
		// the passcode key.
		tlv(out, "WRAP", intBytes(0));
		tlv(out, "SALT", salt);
		tlv(out, "ITER", intBytes(ITERATIONS));
		if (withDpsl)
		{
			tlv(out, "DPWT", intBytes(1));
			tlv(out, "DPIC", intBytes(ITERATIONS));
			tlv(out, "DPSL", dpsl);
		}
		for (int c = 1; c <= 4; c++)
		{
			tlv(out, "UUID", random(16));
			tlv(out, "CLAS", intBytes(c));
			tlv(out, "WRAP", intBytes(2));
			tlv(out, "KTYP", intBytes(0));
			tlv(out, "WPKY", wrap(passcodeKey, classKeys[c]));
		}
		return out.toByteArray();
	}

	protected byte[] fileContents(MBDB.Record rec, byte[] plain) throws Exception
	{
		byte[] fileKey = random(32);
		rec.protectionClass = PROTECTION_CLASS;
		// With brokenKeys set, a random key wraps the file key, so class 3's key cannot unwrap it
		// even though the class and the encrypted bytes look normal.
		rec.encryptionKey = wrap(brokenKeys ? random(32) : classKeys[PROTECTION_CLASS], fileKey);
		return encrypt(fileKey, plain);
	}

	protected byte[] manifestDbContents(byte[] plain) throws Exception
	{
		// Once a test removes ManifestKey from the plist, Manifest.db is written unencrypted.
		if (manifestPlist.objectForKey("ManifestKey") == null)
			return plain;
		return encrypt(manifestKey, plain);
	}

	/**
	 * The SHA-256 step through SecretKeyFactory (the password is text), the SHA-1 step over its
	 * raw output written out here.
	 */
	private static byte[] passcodeKey(String password, byte[] dpsl, byte[] salt) throws Exception
	{
		if (dpsl == null)
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
		// The first step runs PBKDF2-HMAC-SHA256 over the password with DPSL as salt; its 32 bytes
		// become the HMAC-SHA1 key below.
		byte[] first = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), dpsl, ITERATIONS, 256)).getEncoded();
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(first, "HmacSHA1"));
		byte[] out = new byte[40];
		// PBKDF2 with HMAC-SHA1, computed by hand: each 20-byte block XORs ITERATIONS successive
		// HMAC outputs, starting from salt plus the big-endian block number; two blocks give 40
		// bytes, cut to 32.
		for (int block = 1; block <= 2; block++)
		{
			byte[] u = mac.doFinal(concat(salt, intBytes(block)));
			for (int i = 0; i < ITERATIONS; i++)
			{
				for (int j = 0; j < 20; j++)
					out[(block - 1) * 20 + j] ^= u[j];
				u = mac.doFinal(u);
			}
		}
		return Arrays.copyOf(out, 32);
	}

	private static byte[] encrypt(byte[] key, byte[] plain) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// PKCS5 padding rounds up to 16-byte blocks, so 5 plain bytes become 16.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(plain);
	}

	private static byte[] wrap(byte[] kek, byte[] key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AESWrap");
		cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return cipher.wrap(new SecretKeySpec(key, "AES"));
	}

	private static void tlv(ByteArrayOutputStream out, String tag, byte[] value)
	{
		// Each entry is four ASCII tag bytes, a four-byte big-endian length, then the value; the
		// tag must be at least four characters long.
		out.write(tag.getBytes(StandardCharsets.US_ASCII), 0, 4);
		out.write(intBytes(value.length), 0, 4);
		out.write(value, 0, value.length);
	}

	private static byte[] intBytes(int v)
	{
		// Big-endian, so 10 becomes 00 00 00 0A.
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static byte[] random(int n)
	{
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
