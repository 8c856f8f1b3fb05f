import com.dd.plist.NSData;

/**
 * The class keys of an encrypted backup, unlocked with its password.
 */
public class Keybag
{
	public Keybag(byte[] data) { throw new UnsupportedOperationException("issue 5"); }

	public boolean unlock(String password) { throw new UnsupportedOperationException("issue 5"); }

	public byte[] unwrapKeyForClass(int protectionClass, byte[] wrappedKey) { throw new UnsupportedOperationException("issue 5"); }

	public boolean dataHasSameHash(NSData other) { throw new UnsupportedOperationException("issue 5"); }
}
