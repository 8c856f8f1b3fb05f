import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Timestamp and stream helpers shared by the summaries and the filters.
 */
public class PDB
{
	/** Seconds between 1970-01-01 and 2001-01-01, the start of Apple's absolute time. */
	private static final long APPLE_EPOCH_OFFSET = 978307200L;

	/**
	 * Returns Unix seconds. Values of 1e15 or more are nanoseconds, and values under 1e9 are
	 * seconds since 2001-01-01.
	 */
	public static long normalizedTimestamp(long timestamp)
	{
		// Nanoseconds are cut to seconds first. A result still under 1e9 then gets the 2001 shift
		// too, so 700000000000000000 becomes 700000000 and then 1678307200.
		if (timestamp >= 1000000000000000L)
			timestamp = timestamp / 1000000000L;

		// Example: 700000000 seconds since 2001 becomes 1678307200.
		if (timestamp < 1000000000L)
			timestamp = timestamp + APPLE_EPOCH_OFFSET;

		return timestamp;
	}

	/**
	 * Copies everything from in to out, then closes both.
	 */
	public static void copyFileStreams(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[65536];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
		finally
		{
			// The nested finally closes out even when closing in throws.
			try
			{
				in.close();
			}
			finally
			{
				out.close();
			}
		}
	}
}
