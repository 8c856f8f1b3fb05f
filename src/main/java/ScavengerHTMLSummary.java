import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * One summary of a backup that the backup browser lists and shows as an HTML page.
 */
public abstract class ScavengerHTMLSummary
{
	/**
	 * Fed by the backup browser's progress bar when supportsLoadingBar() is true.
	 */
	public static interface ProgressBarCallback
	{
		public void setMax(int max);

		public void incrementProgress(int amount);

		public void resetProgress();
	}

	/**
	 * The browser lists only summaries that have this set.
	 */
	protected boolean isEnabled;
	/**
	 * Set before each page is made: a progress callback when supportsLoadingBar() is true,
	 * otherwise null.
	 */
	protected ProgressBarCallback _pcb;

	public abstract String getTitle();

	public abstract String getImageName();

	public abstract String getLoadingTitle();

	public abstract String getLoadingMessage();

	public abstract String getDefaultSaveName();

	public abstract File getHTMLForSummary(Keybag keybag, boolean trial, File backupDir, String backupID) throws IOException;

	/**
	 * When true, the browser shows a progress bar and gives _pcb a callback that drives it.
	 */
	public boolean supportsLoadingBar()
	{
		return false;
	}

	/**
	 * A path to an image outside the program's resources, or null to use getImageName().
	 */
	public String getNonResourceImage()
	{
		return null;
	}

	/**
	 * Returns false when the summary has no save of its own and its page is copied instead.
	 */
	public boolean doCustomSave(String path, Keybag keybag, boolean trial, File backupDir, String backupID)
	{
		// Returning true skips the page copy. path is the chosen folder joined with
		// getDefaultSaveName().
		return false;
	}

	public String getCustomSaveMessage(String path)
	{
		return "Saved to " + path;
	}

	public String getCustomSaveOpenLocation(String path)
	{
		return path;
	}

	public static DateFormat getShortDateFormatter()
	{
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	/**
	 * Opens a UTF-8 writer on output and writes the page head and the opening of its container.
	 */
	public BufferedWriter makeWriterAndBootstrapHeader(File output, String title) throws IOException
	{
		// The caller owns the writer and ends it with closeBootstrapHeadersAndWriter, which also
		// closes the container.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8));
		writer.write("<!DOCTYPE html>\n<html>\n<head>");
		writer.write("<meta charset=\"utf-8\">");
		writer.write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
		writer.write("<title>" + StringEscapeUtils.escapeHtml4(title) + "</title>");
		// The stylesheet is loaded over the network, so pages open without network access show
		// unstyled.
		writer.write("<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/css/bootstrap.min.css\">");
		writer.write("</head>\n<body><div class=\"container\">");
		return writer;
	}

	public void closeBootstrapHeadersAndWriter(BufferedWriter writer) throws IOException
	{
		writer.write("</div></body></html>");
		writer.close();
	}

	/**
	 * In trial mode, when more items exist than are shown, says how many there are and links to
	 * the upgrade.
	 */
	public void writeTrialFooter(BufferedWriter writer, int numAccessible, String what, int actualNum, String backupID, boolean isTrial) throws IOException
	{
		// Nothing is written outside trial mode or when all items are shown; for example, 20 of 20
		// writes nothing.
		if (!isTrial || actualNum <= numAccessible)
			return;

		writer.write("<div class=\"alert alert-info\">");
		writer.write("This trial is showing " + numAccessible + " of " + actualNum + " " + StringEscapeUtils.escapeHtml4(what) + ".");
		writer.write(" <a class=\"btn btn-primary\" href=\"upgrade://" + StringEscapeUtils.escapeHtml4(backupID) + "\">Activate this device to see them all</a>");
		writer.write("</div>");
	}
}
