/*
 * Gathers helpers for the window: resource and file URLs, window placement, backup-file lookup,
 * image and video extension checks, and image metadata. The metadata helpers form a chain:
 * getExifMetadata yields a Metadata or null, then getEXIFThumbnail, getGPS and getGPSURL each
 * return null for a null input. So a missing file or an unreadable image gives null all the way
 * down without throwing.
 */
import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Resource, file, image and window helpers.
 */
public class Util
{
	/**
	 * Entries are lower case and carry no dot; hasExtension adds the dot and lowers the path, so
	 * "IMG_0001.JPG" matches "jpg" but "photo.jpgx" does not.
	 */
	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "heic", "tif", "tiff", "bmp" };
	private static final String[] VIDEO_EXTENSIONS = { "mov", "mp4", "m4v", "3gp" };

	/**
	 * The URL of a resource beside this class, as text.
	 */
	public static String getHTMLResURL(String resource)
	{
		// The name resolves relative to this class's package; a resource that isn't found makes
		// getResource return null, and this line then throws.
		return Util.class.getResource(resource).toString();
	}

	public static void openURLInBrowser(String url, boolean external)
	{
		Program.launch(url);
	}

	/**
	 * A window of the given size centred on the primary monitor, kept inside its client area.
	 */
	public static Rectangle calculateWindowLocation(Shell parent, Display display, int width, int height)
	{
		Monitor monitor = display.getPrimaryMonitor();
		Rectangle area = monitor.getClientArea();
		// Clip to the client area first, then centre what is left; e.g. 1200x1200 on an area of
		// 1920x1040 at (0,0) gives w=1200, h=1040, x=360, y=0.
		int w = Math.min(width, area.width);
		int h = Math.min(height, area.height);
		int x = area.x + (area.width - w) / 2;
		int y = area.y + (area.height - h) / 2;
		return new Rectangle(x, y, w, h);
	}

	public static String getMajorVersionString()
	{
		return "Security 1.0";
	}

	/**
	 * The record's file in the backup folder, or null when it doesn't exist.
	 */
	public static File findRecordInBackup(File backupDir, MBDB.Record rec)
	{
		// backupLocation is the record's path relative to the backup folder.
		File file = new File(backupDir, rec.backupLocation());
		if (file.exists())
			return file;
		return null;
	}

	public static boolean isImage(String path)
	{
		return hasExtension(path, IMAGE_EXTENSIONS);
	}

	public static boolean isVideo(String path)
	{
		return hasExtension(path, VIDEO_EXTENSIONS);
	}

	private static boolean hasExtension(String path, String[] extensions)
	{
		if (path == null)
			return false;
		// Locale.ROOT keeps lowercasing independent of the default locale, so "GIF" still matches
		// "gif" under any locale.
		String lower = path.toLowerCase(Locale.ROOT);
		for (String ext : extensions)
		{
			if (lower.endsWith("." + ext))
				return true;
		}
		return false;
	}

	/**
	 * The image's metadata, read through a decrypting stream; null on failure.
	 */
	public static Metadata getExifMetadata(File file, MBDB.Record rec, Keybag kb)
	{
		if (file == null)
			return null;
		try
		{
			// The stream decrypts while it reads, and the finally block closes it even when
			// parsing fails; any exception from opening or reading becomes null.
			InputStream in = EncryptionReader.openEncryptedFileForRead(file, rec, kb);
			if (in == null)
				return null;
			try
			{
				return ImageMetadataReader.readMetadata(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static byte[] getEXIFThumbnail(Metadata metadata)
	{
		if (metadata == null)
			return null;
		// Only the first thumbnail directory is consulted.
		ExifThumbnailDirectory dir = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
		if (dir == null)
			return null;
		return dir.getThumbnailData();
	}

	public static GeoLocation getGPS(Metadata metadata)
	{
		if (metadata == null)
			return null;
		GpsDirectory dir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
		if (dir == null)
			return null;
		return dir.getGeoLocation();
	}

	public static String getGPSURL(GeoLocation location)
	{
		if (location == null)
			return null;
		// Latitude and longitude use double's default text form, joined by a comma as one query
		// value.
		return "https://maps.google.com/maps?q=" + location.getLatitude() + "," + location.getLongitude();
	}

	public static boolean isMac()
	{
		// A missing os.name property defaults to "", which gives false.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
	}

	public static String imgSrcUrl(String path)
	{
		// Produces a file URI, resolving a relative path against the working directory;
		// internalUrl builds the same form.
		return new File(path).toURI().toString();
	}

	public static String internalUrl(String path)
	{
		return new File(path).toURI().toString();
	}
}
