/**
 * The user's settings, kept in ~/.security/preferences.properties.
 */
public class Preferences
{
	public static void savePreferencesInfo() { throw new UnsupportedOperationException("issue 3"); }
}
