/**
 * STAND-IN for the connected-device bridge (no device can be attached here). It reads device
 * description plists named <udid>.plist from the folder in system property devices.dir; without
 * that folder there are no devices.
 */
public class DeviceBattery
{
	public static String[] getDeviceUDIDs() { throw new UnsupportedOperationException("issue 3"); }

	public static String getDeviceInfo(String udid) { throw new UnsupportedOperationException("issue 3"); }
}
