import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;

import java.io.File;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Resource, file, image and window helpers.
 */
public class Util
{
	public static String getHTMLResURL(String resource) { throw new UnsupportedOperationException("issue 2"); }

	public static void openURLInBrowser(String url, boolean external) { throw new UnsupportedOperationException("issue 2"); }

	public static Rectangle calculateWindowLocation(Shell parent, Display display, int width, int height) { throw new UnsupportedOperationException("issue 2"); }

	public static String getMajorVersionString() { throw new UnsupportedOperationException("issue 2"); }

	public static File findRecordInBackup(File backupDir, MBDB.Record rec) { throw new UnsupportedOperationException("issue 2"); }

	public static boolean isImage(String path) { throw new UnsupportedOperationException("issue 2"); }

	public static boolean isVideo(String path) { throw new UnsupportedOperationException("issue 2"); }

	public static Metadata getExifMetadata(File file, MBDB.Record rec, Keybag kb) { throw new UnsupportedOperationException("issue 2"); }

	public static byte[] getEXIFThumbnail(Metadata metadata) { throw new UnsupportedOperationException("issue 2"); }

	public static GeoLocation getGPS(Metadata metadata) { throw new UnsupportedOperationException("issue 2"); }

	public static String getGPSURL(GeoLocation location) { throw new UnsupportedOperationException("issue 2"); }

	public static boolean isMac() { throw new UnsupportedOperationException("issue 2"); }

	public static String imgSrcUrl(String path) { throw new UnsupportedOperationException("issue 2"); }

	public static String internalUrl(String path) { throw new UnsupportedOperationException("issue 2"); }
}
