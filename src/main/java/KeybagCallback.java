/**
 * Asks the user for a backup password.
 */
public interface KeybagCallback
{
	/**
	 * Returns the password typed, or null when the user cancels.
	 */
	public String getPassword(String message, String hint);
}
