import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the native deleted-data scanner on a synthetic ChatStorage.sqlite in a synthetic backup.
 */
public class WhatsAppRecoverySummaryTest
{
	@TempDir
	File tmp;

	/** The page for a chat store made from the statements after five messages are inserted. */
	private String page(boolean trial, String... sql) throws Exception
	{
		// Two setup statements plus five inserts fill all[0..6]; the caller's statements follow
		// from index 7.
		String[] all = new String[7 + sql.length];
		// With secure_delete off, SQLite leaves the bytes of deleted rows in the page, where the
		// scanner can find them.
		all[0] = "PRAGMA secure_delete=off";
		all[1] = "CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZISFROMME INTEGER, ZFROMJID VARCHAR, ZSTANZAID VARCHAR, ZTEXT VARCHAR)";
		for (int i = 1; i <= 5; i++)
		{
			// jid, stanza id, text; the parser takes the text to start after the stanza id's hyphen
			all[1 + i] = "INSERT INTO ZWAMESSAGE VALUES (" + i + ", 0, '1555123456" + i + "@s.whatsapp.net', '3EB0C43" + i + "-', 'Meeting moved to room " + i + " at noon')";
		}
		System.arraycopy(sql, 0, all, 7, sql.length);
		// The folder name includes trial, so both runs in one test write separate backups.
		TestBackup backup = new TestBackup(new File(tmp, "b" + trial), true);
		backup.addSqlite("AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite", all);
		File dir = backup.write();
		MBDB mbdb = MBDB.readBackupManifest(dir);
		MBDB.Record record = mbdb.findRecord("AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite");
		WhatsAppRecoverySummary summary = new WhatsAppRecoverySummary(mbdb, dir, record);
		return new String(Files.readAllBytes(summary.getHTMLForSummary(null, trial, dir, dir.getName()).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void deletedMessagesAreRecovered() throws Exception
	{
		// rows 1 and 3 become freeblocks, row 5 (the last cell written) joins the unallocated gap
		String delete = "DELETE FROM ZWAMESSAGE WHERE Z_PK IN (1, 3, 5)";
		String trial = page(true, delete);
		assertTrue(trial.contains("15551234561@s.whatsapp.net"));
		assertTrue(trial.contains("15551234563@s.whatsapp.net"));
		assertTrue(trial.contains("15551234565@s.whatsapp.net"));
		// Row 4 was kept, so it must not show as recovered.
		assertFalse(trial.contains("15551234564@s.whatsapp.net"));
		// Trial mode shows only the first five characters of the text.
		assertTrue(trial.contains("Meeti...please register and activate to see this message text!"));
		assertFalse(trial.contains("Meeting moved"));
		String full = page(false, delete);
		assertTrue(full.contains("Meeting moved to room 1 at noon"));
		assertTrue(full.contains("Meeting moved to room 5 at noon"));
		assertFalse(full.contains("please register"));
	}

	@Test
	public void nothingDeletedShowsNoMessage() throws Exception
	{
		assertFalse(page(false).contains("panel-default"));
	}
}
