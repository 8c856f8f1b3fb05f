import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's settings, kept in ~/.security/preferences.properties. They are read once, when the
 * class is first used (Main uses it at the start), and a saved proxy is applied then.
 */
public class Preferences
{
	private static final Properties _prefs = new Properties();

	/**
	 * Runs once, when the class loads. A missing or unreadable file leaves every setting empty.
	 */
	static
	{
		File file = getPreferencesFile();
		if (file.exists())
		{
			try
			{
				InputStream in = new FileInputStream(file);
				_prefs.load(in);
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Runs even without a file, so an empty host clears any proxy properties the JVM started
		// with.
		applyProxy();
	}

	private static File getPreferencesFile()
	{
		return new File(System.getProperty("user.home"), ".security" + File.separator + "preferences.properties");
	}

	public static String getProxyHost()
	{
		return _prefs.getProperty("proxyHost", "");
	}

	public static String getProxyPort()
	{
		return _prefs.getProperty("proxyPort", "");
	}

	/**
	 * Keeps the proxy and sets it for this JVM; an empty host clears it.
	 */
	public static void setProxy(String host, String port)
	{
		// Held in memory only; savePreferencesInfo writes it to disk.
		_prefs.setProperty("proxyHost", host);
		_prefs.setProperty("proxyPort", port);
		applyProxy();
	}

	private static void applyProxy()
	{
		String host = getProxyHost();
		String[] schemes = { "http", "https" };
		for (int i = 0; i < schemes.length; i++)
		{
			// An empty host clears both the host and the port, even if a port is stored.
			if (host.length() == 0)
			{
				System.clearProperty(schemes[i] + ".proxyHost");
				System.clearProperty(schemes[i] + ".proxyPort");
			}
			else
			{
				System.setProperty(schemes[i] + ".proxyHost", host);
				System.setProperty(schemes[i] + ".proxyPort", getProxyPort());
			}
		}
	}

	public static void savePreferencesInfo()
	{
		File file = getPreferencesFile();
		// Creates the .security folder on the first save.
		file.getParentFile().mkdirs();
		try
		{
			OutputStream out = new FileOutputStream(file);
			_prefs.store(out, "Preferences");
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
