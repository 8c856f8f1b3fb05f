/*
 * Turns one property-list record of a backup into an HTML summary: the record is parsed through
 * the keybag, and subclasses render the parsed tree.
 */
import com.dd.plist.NSObject;

import java.io.File;
import java.io.IOException;

/**
 * A summary made from one property list in the backup.
 */
public abstract class PListScavengerSummary extends ScavengerHTMLSummary
{
	protected MBDB.Record plistRecord;

	public abstract File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupDir, String backupID, NSObject plist) throws IOException;

	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupDir, String backupID) throws IOException
	{
		// Parses plistRecord again on every call; no parsed tree is kept between calls.
		return getHTMLForPlistContents(keybag, trial, backupDir, backupID, EncryptionReader.parsePlist(keybag, backupDir, plistRecord));
	}
}
