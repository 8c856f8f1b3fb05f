/*
 * STAND-IN for the connected-device bridge (no device can be attached here). It reads device
 * description plists named <udid>.plist from the folder in system property devices.dir; without
 * that folder there are no devices.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The devices described in the devices.dir folder.
 */
public class DeviceBattery
{
	public static String[] getDeviceUDIDs()
	{
		String dir = System.getProperty("devices.dir");
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files == null)
			return new String[0];
		Arrays.sort(files);

		ArrayList<String> udids = new ArrayList<String>();
		for (int i = 0; i < files.length; i++)
		{
			String name = files[i].getName();
			if (name.endsWith(".plist"))
				udids.add(name.substring(0, name.length() - ".plist".length()));
		}
		return udids.toArray(new String[0]);
	}

	/**
	 * The text of <udid>.plist in the devices.dir folder.
	 */
	public static String getDeviceInfo(String udid)
	{
		try
		{
			return new String(Files.readAllBytes(new File(System.getProperty("devices.dir"), udid + ".plist").toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
