import com.dd.plist.NSData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The class keys of an encrypted backup, unlocked with its password.
 */
public class Keybag
{
	private final byte[] data;
	private final HashMap<String, byte[]> header = new HashMap<String, byte[]>();
	private final ArrayList<HashMap<String, byte[]>> classes = new ArrayList<HashMap<String, byte[]>>();
	private HashMap<Integer, byte[]> classKeys;

	/**
	 * Reads the keybag's tag-length-value entries: the header's, then one group per class, each
	 * group starting at a UUID after the header's own.
	 */
	public Keybag(byte[] data)
	{
		this.data = data;
		HashMap<String, byte[]> current = header;
		int pos = 0;
		// Each entry is a 4-byte ASCII tag, a 4-byte big-endian length, then the value. Trailing
		// bytes too few for a tag and length are ignored.
		while (pos + 8 <= data.length)
		{
			String tag = new String(data, pos, 4, StandardCharsets.US_ASCII);
			int length = toInt(Arrays.copyOfRange(data, pos + 4, pos + 8));
			byte[] value = Arrays.copyOfRange(data, pos + 8, pos + 8 + length);
			pos += 8 + length;
			// The first UUID belongs to the header; each later one starts a class group: UUID,
			// SALT, UUID, CLAS, WPKY gives the header {UUID, SALT} and one group {UUID, CLAS,
			// WPKY}.
			if (tag.equals("UUID") && current.containsKey("UUID"))
			{
				current = new HashMap<String, byte[]>();
				classes.add(current);
			}
			current.put(tag, value);
		}
	}

	/**
	 * Derives the passcode key from the password and unwraps every class key wrapped with it;
	 * false when an unwrap fails, that is when the password is wrong.
	 */
	public boolean unlock(String password)
	{
		try
		{
			byte[] key = password.getBytes(StandardCharsets.UTF_8);
			// With DPSL the password first goes through PBKDF2-HMAC-SHA256, and its 32-byte output
			// is the input to the HMAC-SHA1 round.
			if (header.containsKey("DPSL"))
				key = pbkdf2("HmacSHA256", key, header.get("DPSL"), toInt(header.get("DPIC")));
			key = pbkdf2("HmacSHA1", key, header.get("SALT"), toInt(header.get("ITER")));
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(key, "AES"));
			HashMap<Integer, byte[]> unwrapped = new HashMap<Integer, byte[]>();
			for (HashMap<String, byte[]> c : classes)
			{
				byte[] wrap = c.get("WRAP");
				// Only groups with CLAS, WPKY and a WRAP with bit 2 set are unwrapped with the
				// passcode key; the others are skipped.
				if (c.get("CLAS") == null || c.get("WPKY") == null || wrap == null || (toInt(wrap) & 2) == 0)
					continue;
				// AESWrap checks integrity, so a wrong key throws. One failing class rejects the
				// whole password.
				unwrapped.put(toInt(c.get("CLAS")), cipher.unwrap(c.get("WPKY"), "AES", Cipher.SECRET_KEY).getEncoded());
			}
			// Replaced only after every unwrap succeeds, so a wrong password leaves the earlier
			// class keys in place.
			classKeys = unwrapped;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The file key wrapped with the given class's key, or null when the keybag is locked, has no
	 * such class or the key won't unwrap.
	 */
	public byte[] unwrapKeyForClass(int protectionClass, byte[] wrappedKey)
	{
		// classKeys stays null until an unlock succeeds.
		if (classKeys == null || wrappedKey == null)
			return null;
		byte[] classKey = classKeys.get(protectionClass);
		if (classKey == null)
			return null;
		try
		{
			Cipher cipher = Cipher.getInstance("AESWrap");
			cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(classKey, "AES"));
			return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY).getEncoded();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Whether the other keybag blob has the same SHA-1 as this one.
	 */
	public boolean dataHasSameHash(NSData other)
	{
		return Arrays.equals(DigestUtils.sha1(data), DigestUtils.sha1(other.bytes()));
	}

	/**
	 * Big-endian: {0, 0, 1, 4} gives 260. For more than 4 bytes only the last 4 count.
	 */
	private static int toInt(byte[] b)
	{
		int value = 0;
		for (int i = 0; i < b.length; i++)
			value = (value << 8) | (b[i] & 0xFF);
		return value;
	}

	/**
	 * PBKDF2 over raw password bytes (a PBEKeySpec holds characters and would encode the first
	 * step's output as UTF-8), giving a 32-byte key.
	 */
	private static byte[] pbkdf2(String macName, byte[] password, byte[] salt, int iterations) throws Exception
	{
		Mac mac = Mac.getInstance(macName);
		mac.init(new SecretKeySpec(password, macName));
		byte[] out = new byte[32];
		int done = 0;
		// Blocks are numbered from 1 as 4-byte big-endian. With HMAC-SHA1's 20-byte output, two
		// blocks are needed and the second adds 12 bytes.
		for (int block = 1; done < out.length; block++)
		{
			mac.update(salt);
			byte[] u = mac.doFinal(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
			byte[] t = u.clone();
			// An iteration count below 2 gives a single MAC per block.
			for (int i = 1; i < iterations; i++)
			{
				u = mac.doFinal(u);
				for (int j = 0; j < t.length; j++)
					t[j] ^= u[j];
			}
			int n = Math.min(t.length, out.length - done);
			System.arraycopy(t, 0, out, done, n);
			done += n;
		}
		return out;
	}
}
