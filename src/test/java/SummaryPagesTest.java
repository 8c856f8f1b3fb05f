/*
 * Renders each ScavengerHTMLSummary page from a small TestBackup whose SQLite databases, plists
 * and files the helpers write. It asserts on fragments of the HTML: content, escaping, order,
 * dates and trial footers. page checks that the summary enabled itself and reads the file
 * getHTMLForSummary wrote, while date formats stored times the way the summaries do. Archive
 * assembles keyed-archiver plists for the SnapchatDefaultChatsSummary test. Several tests also
 * call doCustomSave and check the copied files and their links.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each summary's page, built from a small synthetic backup through its own constructor.
 */
public class SummaryPagesTest
{
	static final String WA = "AppDomain-net.whatsapp.WhatsApp";
	static final String SNAP = SnapchatDefaultChatsSummary.SNAPCHAT_DOMAIN;
	/**
	 * Compared byte for byte after saving, so its contents need only be recognisable.
	 */
	static final byte[] AUDIO = "not really m4a".getBytes(StandardCharsets.UTF_8);

	@TempDir
	File tmp;

	// ---- shared helpers ----

	static String read(File f) throws Exception
	{
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/** The summary's page, asserting first that the backup enabled it. */
	static String page(ScavengerHTMLSummary s, File dir, boolean trial) throws Exception
	{
		// The class name is the failure message, so a disabled summary is named in the report.
		assertTrue(s.isEnabled, s.getClass().getName());
		// getHTMLForSummary returns the page file; BID is the backup ID that reappears in trial
		// upgrade links.
		return read(s.getHTMLForSummary(null, trial, dir, "BID"));
	}

	/** Page text of a date the way the summaries format it (Core Data seconds or Unix seconds). */
	static String date(long stored)
	{
		return ScavengerHTMLSummary.getShortDateFormatter().format(new Date(PDB.normalizedTimestamp(stored) * 1000L));
	}

	/** A CREATE TABLE followed by one INSERT per row of values. */
	static String[] table(String create, String... rows)
	{
		String[] sql = new String[rows.length + 1];
		sql[0] = "CREATE TABLE " + create;
		// The table name is the text before the first space, e.g. call from "call (ROWID ...";
		// each row is a raw SQL value list.
		String name = create.substring(0, create.indexOf(' '));
		for (int i = 0; i < rows.length; i++)
			sql[i + 1] = "INSERT INTO " + name + " VALUES (" + rows[i] + ")";
		return sql;
	}

	static String[] concat(String[]... parts)
	{
		// Flattens in order, so several tables' statements go into one database file.
		ArrayList<String> all = new ArrayList<String>();
		for (String[] p : parts)
			for (String s : p)
				all.add(s);
		return all.toArray(new String[0]);
	}

	static MBDB.Record legacyCalls(TestBackup tb, String... rows) throws Exception
	{
		// Columns: row id, number, Unix date, duration in seconds, flag bits.
		return tb.addSqlite("WirelessDomain", "Library/CallHistory/call_history.db",
				table("call (ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, duration INTEGER, flags INTEGER)", rows));
	}

	/** n memos "Memo i", newest last, their audio at Media/Recordings/memo i.m4a. */
	static MBDB.Record memos(TestBackup tb, int n) throws Exception
	{
		String[] rows = new String[n];
		// For i = 2: id 2, label Memo 2, path memo 2.m4a, duration 62 s (shown as 1 minutes, 2
		// seconds), date 600002000; later memos are newer. The audio file itself is added
		// separately.
		for (int i = 1; i <= n; i++)
			rows[i - 1] = i + ", 'Memo " + i + "', '/var/mobile/Media/Recordings/memo " + i + ".m4a', " + (60 + i) + ", " + (600000000 + i * 1000);
		return tb.addSqlite("MediaDomain", "Media/Recordings/Recordings.db",
				table("ZRECORDING (Z_PK INTEGER PRIMARY KEY, ZCUSTOMLABEL TEXT, ZPATH TEXT, ZDURATION FLOAT, ZDATE TIMESTAMP)", rows));
	}

	static MBDB.Record searches(TestBackup tb, String... items) throws Exception
	{
		NSDictionary d = new NSDictionary();
		// fromJavaObject turns the String array into an NSArray of strings under RecentSearches.
		d.put("RecentSearches", NSObject.fromJavaObject(items));
		return tb.addPlist(SafariData.SAFARI_DOMAIN, SafariData.SafariSearchSummary.SAFARI_SEARCH_PATH, d);
	}

	/** Builds an NSKeyedArchiver plist; strings become their own objects, as the archiver writes them. */
	static class Archive
	{
		final ArrayList<NSObject> objects = new ArrayList<NSObject>();

		Archive()
		{
			// Index 0 is the $null placeholder, so real objects start at 1.
			objects.add(new NSString("$null"));
		}

		UID add(NSObject o)
		{
			objects.add(o);
			// The UID is the object's index in $objects as a single byte, so indices past 255
			// would wrap.
			return new UID("u", new byte[] { (byte) (objects.size() - 1) });
		}

		UID obj(String cls, Object... keysAndValues)
		{
			NSDictionary d = new NSDictionary();
			for (int i = 0; i < keysAndValues.length; i += 2)
			{
				Object v = keysAndValues[i + 1];
				// String values become separate NSString objects referenced by UID; other values,
				// such as UIDs, arrays or numbers, are stored inline.
				d.put((String) keysAndValues[i], v instanceof String ? add(new NSString((String) v)) : v);
			}
			NSDictionary c = new NSDictionary();
			c.put("$classname", cls);
			c.put("$classes", new NSArray(new NSString(cls), new NSString("NSObject")));
			// Each object gets its own class dictionary, added after its string values, and the
			// object itself is added last; its UID is returned.
			d.put("$class", add(c));
			return add(d);
		}

		UID array(UID... items)
		{
			// An archived NSArray is an object whose NS.objects holds the item UIDs.
			return obj("NSArray", "NS.objects", new NSArray(items));
		}

		NSDictionary root(UID root)
		{
			NSDictionary top = new NSDictionary();
			top.put("root", root);
			NSDictionary a = new NSDictionary();
			a.put("$version", 100000);
			a.put("$archiver", "NSKeyedArchiver");
			a.put("$top", top);
			// $objects keeps insertion order, so every UID handed out matches its position.
			a.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
			return a;
		}
	}

	// ---- one test per summary ----

	@Test
	void backupPath() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "backup-1"), false);
		MBDB mbdb = MBDB.readBackupManifest(tb.write());
		String html = page(new BackupPathSummary(mbdb, tb.dir), tb.dir, false);
		// The page names the backup folder and shows its absolute path.
		assertTrue(html.contains("folder name:<br/>backup-1"));
		assertTrue(html.contains(tb.dir.getAbsolutePath()));
	}

	@Test
	void callHistoryModernWithContactAndLegacy() throws Exception
	{
		// Core Data store (Manifest.db) with the address book naming the first caller.
		TestBackup modern = new TestBackup(new File(tmp, "modern"), true);
		// ZDATE is Core Data seconds; row 1 is an answered outgoing call of 125 s, row 2 an
		// unanswered, not originated Facetime call.
		modern.addSqlite("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", table(
				"ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZADDRESS TEXT, ZDATE TIMESTAMP, ZDURATION FLOAT, ZANSWERED INTEGER, ZORIGINATED INTEGER, ZFACE_TIME_DATA INTEGER)",
				"1, '+1 (555) 123-4567', 600000000, 125, 1, 1, 0", "2, '5559876', 599000000, 0, 0, 0, 1"));
		// The contact's number is stored as 555-123-4567 while the call shows +1 (555) 123-4567,
		// yet the page names Jane Doe, so matching survives this formatting.
		modern.addSqlite("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", concat(
				table("ABPerson (ROWID INTEGER PRIMARY KEY, First TEXT, Last TEXT, Organization TEXT)", "7, 'Jane', 'Doe', 'Acme <Corp>'"),
				table("ABMultiValue (UID INTEGER PRIMARY KEY, record_id INTEGER, property INTEGER, value TEXT)", "1, 7, 3, '555-123-4567'")));
		// Thumbnail for record 7, which the page shows inline as base64.
		modern.addSqlite("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb",
				table("ABThumbnailImage (record_id INTEGER, format INTEGER, data BLOB)", "7, 0, X'CAFEBABE'"));
		String html = page(new CallHistorySummary(MBDB.readBackupManifest(modern.write()), modern.dir), modern.dir, false);
		// The organization is HTML-escaped.
		assertTrue(html.contains("<h4>Jane Doe</h4><div style=\"color:#BBB\">Acme &lt;Corp&gt;</div>"));
		assertTrue(html.contains("base64,yv66vg==\""));
		assertTrue(html.contains("<td>+1 (555) 123-4567</td>"));
		assertTrue(html.contains(date(600000000) + "</td></tr><tr><td></td><td>Outgoing</td>"));
		// 125 s renders as 2 minutes, 5 seconds.
		assertTrue(html.contains("2 minutes, 5 seconds"));
		assertTrue(html.contains("<h4>5559876</h4>"));
		assertTrue(html.contains(date(599000000) + "</td></tr><tr><td></td><td>Missed Facetime</td>"));
		// Jane's call, both newer and lower-numbered, comes before 5559876's.
		assertTrue(html.indexOf("Jane Doe") < html.indexOf("5559876"));

		// Legacy call table (Manifest.mbdb), no address book: Unix dates and flag bits.
		TestBackup legacy = new TestBackup(new File(tmp, "legacy"), false);
		// Flag 0 reads as Incoming and flag 17 as No Answer Facetime; 3725 s renders as 1 hours, 2
		// minutes, 5 seconds.
		legacyCalls(legacy, "1, '5551112222', 1300000000, 3725, 0", "2, '5553334444', 1299000000, 0, 17");
		html = page(new CallHistorySummary(MBDB.readBackupManifest(legacy.write()), legacy.dir), legacy.dir, false);
		assertTrue(html.contains("<h4>5551112222</h4>"));
		assertTrue(html.contains(date(1300000000) + "</td></tr><tr><td></td><td>Incoming</td>"));
		assertTrue(html.contains("1 hours, 2 minutes, 5 seconds"));
		assertTrue(html.contains(date(1299000000) + "</td></tr><tr><td></td><td>No Answer Facetime</td>"));
	}

	@Test
	void notesWithAttachmentImage() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), true);
		// Note 1's body embeds an attachment by content id; ZNOTEATTACHMENT row 7 maps that id to
		// photo.jpg, and Z_METADATA supplies the store UUID.
		tb.addSqlite("HomeDomain", "Library/Notes/notes.sqlite", concat(
				table("ZNOTE (Z_PK INTEGER PRIMARY KEY, ZMODIFICATIONDATE TIMESTAMP)", "1, 600000000", "2, 500000000"),
				table("ZNOTEBODY (Z_PK INTEGER PRIMARY KEY, ZOWNER INTEGER, ZCONTENT TEXT)",
						"1, 1, '<div>Shopping list</div><object type=\"application/x-apple-msg-attachment\" data=\"cid:IMG-1@example\"></object>'",
						"2, 2, '<div>Second note</div>'"),
				table("Z_METADATA (Z_VERSION INTEGER PRIMARY KEY, Z_UUID TEXT, Z_PLIST BLOB)", "1, 'STORE-UUID', NULL"),
				table("ZNOTEATTACHMENT (Z_PK INTEGER PRIMARY KEY, ZCONTENTID TEXT, ZFILENAME TEXT)", "7, 'IMG-1@example', 'photo.jpg'")));
		byte[] img = { 1, 2, 3, 4 };
		// The attachment's backup path combines the store UUID and p7, from Z_PK 7, with the file
		// name.
		tb.addFile("HomeDomain", "Library/Notes/attachments/x-coredata:%2F%2FSTORE-UUID%2FNoteAttachment%2Fp7/photo.jpg", img);
		String html = page(new NotesSummary(MBDB.readBackupManifest(tb.write()), tb.dir, false), tb.dir, false);

		// The object tag is replaced by an img with a file: URL, and note 1, modified later,
		// precedes note 2.
		assertTrue(html.indexOf("<div>Shopping list</div><img src=\"file:") < html.indexOf("<div>Second note</div>"));
		assertFalse(html.contains("<object"));
		Matcher m = Pattern.compile("<img src=\"([^\"]+)\">").matcher(html);
		assertTrue(m.find());
		// Resolving the img URL must reach a file holding the attachment's bytes.
		assertArrayEquals(img, FileUtils.readFileToByteArray(new File(URI.create(m.group(1)))));
	}

	@Test
	void voiceMemosAndSavedList() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), false);
		memos(tb, 2);
		// Only memo 2 has audio in the backup.
		MBDB.Record audio = tb.addFile("MediaDomain", "Media/Recordings/memo 2.m4a", AUDIO);
		VoiceMemoData vm = new VoiceMemoData(MBDB.readBackupManifest(tb.write()), tb.dir, null);
		String html = page(vm, tb.dir, false);

		// Memo 2, the newer, precedes memo 1, which reports its audio missing.
		int second = html.indexOf("<h4>Memo 2</h4><p>" + date(600002000) + "</p><p>1 minutes, 2 seconds</p>");
		int first = html.indexOf("<h4>Memo 1</h4><p>" + date(600001000) + "</p><p>1 minutes, 1 seconds</p><p>No audio file found");
		assertTrue(second >= 0 && first > second);
		assertTrue(html.contains("<source src=\"" + Util.imgSrcUrl(new File(tb.dir, audio.backupLocation()).getAbsolutePath()) + "\""));

		File saveDir = new File(tmp, "save/voice_memos");
		// Saving copies memo 2's audio under its own name and writes a list page that links the
		// copy rather than the backup file.
		assertTrue(vm.doCustomSave(saveDir.getPath(), null, false, tb.dir, "BID"));
		File copy = new File(saveDir, "memo 2.m4a");
		assertArrayEquals(AUDIO, FileUtils.readFileToByteArray(copy));
		String list = read(new File(saveDir, "Voice Memo List.html"));
		assertTrue(list.contains("<h4>Memo 1</h4>"));
		assertTrue(list.contains("<source src=\"" + Util.imgSrcUrl(copy.getAbsolutePath()) + "\""));
	}

	@Test
	void safariSearchesHistoryAndBookmarks() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), true);
		// Both searches appear HTML-escaped on the page.
		searches(tb, "weather tomorrow", "java <generics>");
		// visit_time is Core Data seconds; item 2 has an empty title and the later visit.
		tb.addSqlite(SafariData.SAFARI_DOMAIN, "Library/Safari/History.db", concat(
				table("history_items (id INTEGER PRIMARY KEY, url TEXT, title TEXT)", "1, 'https://example.com/a?x=1&y=2', 'Example A'", "2, 'https://example.org/b', ''"),
				table("history_visits (id INTEGER PRIMARY KEY, history_item INTEGER, visit_time REAL)", "1, 1, 600000000", "2, 2, 600050000")));
		NSDictionary visit = new NSDictionary();
		// The URL sits under the empty key; lastVisitedDate is a string of Core Data seconds.
		visit.put("", "https://old.example/");
		visit.put("title", "Old Page");
		visit.put("lastVisitedDate", "371414015.7");
		visit.put("visitCount", 2);
		NSDictionary history = new NSDictionary();
		history.put("WebHistoryDates", new NSArray(visit));
		tb.addPlist(SafariData.SAFARI_OLD_DOMAIN, "Library/Safari/History.plist", history);
		// Type 1 rows are folders and parent 0 is top level, so Maps nests under Travel.
		tb.addSqlite(SafariData.SAFARI_OLD_DOMAIN, "Library/Safari/Bookmarks.db", table(
				"bookmarks (id INTEGER PRIMARY KEY, parent INTEGER, title TEXT, url TEXT, type INTEGER)",
				"1, 0, 'Travel', NULL, 1", "2, 1, 'Maps', 'https://maps.example/', 0", "3, 0, 'News', 'https://news.example/', 0"));
		MBDB mbdb = MBDB.readBackupManifest(tb.write());

		String html = page(new SafariData.SafariSearchSummary(mbdb, tb.dir), tb.dir, false);
		assertTrue(html.contains("<li class=\"list-group-item\">weather tomorrow</li><li class=\"list-group-item\">java &lt;generics&gt;</li>"));

		html = page(new SafariData.SafariBrowsingIOS8Summary(mbdb, tb.dir), tb.dir, false);
		// The untitled, newer visit comes first, headed by its URL alone; a titled one adds the
		// URL, with & escaped, as a small line.
		int b = html.indexOf("<h4>https://example.org/b</h4><p>" + date(600050000) + "</p>");
		int a = html.indexOf("<h4>Example A<br/><small>https://example.com/a?x=1&amp;y=2</small></h4><p>" + date(600000000) + "</p>");
		assertTrue(b >= 0 && a > b);

		html = page(new SafariData.SafariBrowsingSummary(mbdb, tb.dir), tb.dir, false);
		assertTrue(html.contains("<a href=\"https://old.example/\" class=\"list-group-item\"><h4 class=\"list-group-item-heading\">Old Page</h4>"));
		assertTrue(html.contains("(Visited 2 times)"));
		// The fractional second is dropped and 978307200, the seconds from 1970 to 2001, converts
		// to Unix time; the date appears in Date.toString form.
		assertTrue(html.contains("Last visit: " + new Date((371414015L + 978307200L) * 1000L)));

		html = page(new SafariData.SafariBookmarksSummary(mbdb, tb.dir), tb.dir, false);
		// Bookmarks render as a nested DT/DL list with the folder marked FOLDED.
		assertTrue(html.contains("<DT><H3 FOLDED>Travel</H3>\n<DL><p>\n<DT><A HREF=\"https://maps.example/\">Maps</A>\n</DL><p>\n"));
		assertTrue(html.contains("<DT><A HREF=\"https://news.example/\">News</A>"));
	}

	@Test
	void snapchatChatsLocationsAndFriends() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), false);
		Archive ar = new Archive();
		// NS.time is Core Data seconds, shared by the snap and the text.
		UID time = ar.obj("NSDate", "NS.time", 600000000.0);
		UID snap = ar.obj("SCSnap", "sender", "alice", "recipient", "bob", "timestamp", time);
		UID text = ar.obj("SCText", "sender", "bob", "recipient", "alice", "text", "see you <at> 5", "timestamp", time);
		// A message without text, shown as Picture/Media Message.
		UID media = ar.obj("SCChatMediaMessage", "sender", "alice", "recipient", "bob");
		// One chat holding a snap list and a text list; the root is an array of chats.
		UID chat = ar.obj("SCChat", "sender", "alice", "recipient", "bob", "all_snaps", ar.array(snap), "texts", ar.array(text, media));
		tb.addPlist(SNAP, SnapchatDefaultChatsSummary.SNAPCHAT_DEFAULT_CHATS_PATH, ar.root(ar.array(chat)));

		NSDictionary seen = new NSDictionary();
		seen.put("kCLLocationCodingKeyCoordinateLatitude", 37.5);
		seen.put("kCLLocationCodingKeyCoordinateLongitude", -122.25);
		seen.put("kCLLocationCodingKeyIntegrity", 1);
		// A copy with another latitude and integrity 0; only the integrity-1 entry reaches the
		// page.
		NSDictionary unsure = (NSDictionary) seen.clone();
		unsure.put("kCLLocationCodingKeyCoordinateLatitude", 10.75);
		unsure.put("kCLLocationCodingKeyIntegrity", 0);
		NSDictionary locations = new NSDictionary();
		locations.put("locations", new NSArray(seen, unsure));
		tb.addPlist(SNAP, SnapchatDefaultChatsSummary.SnapchatLocationSummary.SNAPCHAT_LOCATION_DS, locations);

		// A friend entry: a label, a UUID, the friend's strings, a dictionary, then emoji labels.
		NSDictionary user = new NSDictionary();
		user.put("$objects", NSObject.fromJavaObject(new Object[] { "$null", "carol_snaps", "123e4567-e89b-12d3-a456-426614174000",
				"Carol Smith", "carol.s", new NSDictionary(), "on_fire", "new_friend", 5 }));
		tb.addPlist(SNAP, SnapchatDefaultChatsSummary.SnapchatFriendsSummary.SNAPCHAT_USER, user);
		MBDB mbdb = MBDB.readBackupManifest(tb.write());

		String html = page(new SnapchatDefaultChatsSummary(mbdb, tb.dir, 0), tb.dir, false);
		// Same conversion as the old history dates: Core Data seconds plus 978307200.
		String when = ScavengerHTMLSummary.getShortDateFormatter().format(new Date((600000000L + 978307200L) * 1000L));
		assertTrue(html.contains("History between alice and bob"));
		assertTrue(html.contains("<b>Sender: </b>alice<br/><b>Recipient: </b>bob<br/><b>Snap sent:</b> " + when));
		// Texts name sender then recipient, with the text HTML-escaped.
		assertTrue(html.contains(when + "</p>bob to alice: see you &lt;at&gt; 5</li>"));
		assertTrue(html.contains("alice to bob: Picture/Media Message"));

		html = page(new SnapchatDefaultChatsSummary.SnapchatLocationSummary(mbdb, tb.dir), tb.dir, false);
		assertTrue(html.contains("<a href=\"https://maps.google.com/maps?q=37.5,-122.25\">GPS Entry (37.5,-122.25)</a>"));
		assertFalse(html.contains("10.75"));

		html = page(new SnapchatDefaultChatsSummary.SnapchatFriendsSummary(mbdb, tb.dir), tb.dir, false);
		// The output keeps the strings in order and leaves out the UUID and the dictionary.
		assertTrue(html.contains("NEW!<br/><br/>carol_snaps<br/>Carol Smith<br/>carol.s<br/>on_fire<br/>new_friend<hr/>"));
		assertFalse(html.contains("Error reading"));
	}

	@Test
	void iBooksPdfList() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), true);
		// Only rows in Pdfs_Collection_ID are listed; A Novel belongs to another collection.
		tb.addSqlite("AppDomain-com.apple.iBooks", "Documents/BKLibrary/BKLibrary-1-091020131601.sqlite", table(
				"ZBKLIBRARYASSET (Z_PK INTEGER PRIMARY KEY, ZTITLE TEXT, ZAUTHOR TEXT, ZCOLLECTIONID TEXT)",
				"1, 'Tax Return.pdf', 'Jo & Co', 'Pdfs_Collection_ID'", "2, 'Manual.pdf', NULL, 'Pdfs_Collection_ID'",
				"3, 'A Novel', 'Some Author', 'Books_Collection_ID'"));
		String html = page(new iBooksPDFListSummary(MBDB.readBackupManifest(tb.write()), tb.dir), tb.dir, false);
		// A null author drops the small tag; the & in the author is escaped.
		assertTrue(html.contains("<li>Tax Return.pdf <small>Jo &amp; Co</small></li><li>Manual.pdf</li>"));
		assertFalse(html.contains("A Novel"));
	}

	@Test
	void whatsAppChatWithMediaAndSave() throws Exception
	{
		String jid = "15550001111@s.whatsapp.net";
		TestBackup tb = new TestBackup(new File(tmp, "b"), false);
		// Messages 1 to 3 belong to chat 1, the third carrying media item 1; message 4 is in chat
		// 2 and must stay off the page.
		MBDB.Record chatDb = tb.addSqlite(WA, "Documents/ChatStorage.sqlite", concat(
				table("ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZPARTNERNAME TEXT, ZCONTACTJID TEXT)", "1, 'Ann', '" + jid + "'"),
				table("ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZCHATSESSION INTEGER, ZISFROMME INTEGER, ZMESSAGEDATE TIMESTAMP, ZFROMJID TEXT, "
						+ "ZTOJID TEXT, ZPUSHNAME TEXT, ZTEXT TEXT, ZMEDIAITEM INTEGER, ZGROUPEVENTTYPE INTEGER)",
						"1, 1, 0, 600000000, '" + jid + "', NULL, 'Ann', 'Hello there', NULL, 0",
						"2, 1, 1, 600000100, NULL, '" + jid + "', NULL, 'Hi Ann & co', NULL, 0",
						"3, 1, 1, 600000200, NULL, '" + jid + "', NULL, NULL, 1, 0",
						"4, 2, 0, 600000300, 'x@s.whatsapp.net', NULL, NULL, 'Other chat', NULL, 0"),
				table("ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZTITLE TEXT, ZMEDIALOCALPATH TEXT, ZXMPPTHUMBPATH TEXT)",
						"1, 'Beach day', 'Media/" + jid + "/beach.jpg', NULL")));
		byte[] photo = { 9, 8, 7 };
		// The media's local path Media/<jid>/beach.jpg is found in the backup under Library/.
		MBDB.Record media = tb.addFile(WA, "Library/Media/" + jid + "/beach.jpg", photo);
		MBDB mbdb = MBDB.readBackupManifest(tb.write());
		// Only WA-domain records go into the file list given to the summary.
		MBDB waFiles = new MBDB();
		for (MBDB.Record r : mbdb.getRecordList())
			if (WA.equals(r.domain))
				waFiles.getRecordList().add(r);
		// The last arguments name the partner, the JID and chat session 1, whose messages the page
		// shows.
		WhatsAppSummary wa = new WhatsAppSummary(mbdb, tb.dir, SqliteJDBC.connectToDB(mbdb.findRecord(WA, chatDb.path), tb.dir, null),
				mbdb.findRecord(WA, "Documents/Contacts.sqlite"), waFiles, "Ann", jid, 1, null);

		String html = page(wa, tb.dir, false);
		assertTrue(html.contains("Conversation with Ann</h4><h5 class=\"center-block text-center\">(" + jid + ")</h5>"));
		assertTrue(html.contains("<small>Ann - " + date(600000000) + "</small><div class=\"alert alert-warning text-left\"><p>Hello there</p>"));
		assertTrue(html.contains("<div class=\"alert alert-success text-right\"><p>Hi Ann &amp; co</p>"));
		String url = Util.imgSrcUrl(new File(tb.dir, media.backupLocation()).getAbsolutePath());
		assertTrue(html.contains("<p class=\"panel-title\">Beach day</p></div><div class=\"panel-body\"><a href=\"" + url + "\"><img src=\"" + url + "\""));
		assertFalse(html.contains("Other chat"));

		File saveDir = new File(tmp, "save/Ann WhatsApp");
		assertTrue(wa.doCustomSave(saveDir.getPath(), null, false, tb.dir, "BID"));
		File saved = new File(saveDir, "Ann.html");
		// The location to open after saving is the chat page Ann.html.
		assertEquals(saved.getAbsolutePath(), wa.getCustomSaveOpenLocation(saveDir.getPath()));
		// The saved page links the photo by the relative name .beach.jpg, and that file beside it
		// holds the photo's bytes.
		assertTrue(read(saved).contains("<a href=\".beach.jpg\">"));
		assertTrue(read(saved).contains("Hello there"));
		assertArrayEquals(photo, FileUtils.readFileToByteArray(new File(saveDir, ".beach.jpg")));
	}

	@Test
	void trialShowsThreeRowsAndCountsAll() throws Exception
	{
		TestBackup tb = new TestBackup(new File(tmp, "b"), true);
		// Five calls with descending dates, so 5550000001 is the newest.
		legacyCalls(tb, "1, '5550000001', 1300000005, 10, 1", "2, '5550000002', 1300000004, 10, 1", "3, '5550000003', 1300000003, 10, 1",
				"4, '5550000004', 1300000002, 10, 1", "5, '5550000005', 1300000001, 10, 1");
		searches(tb, "query 1", "query 2", "query 3", "query 4", "query 5");
		memos(tb, 5);
		MBDB mbdb = MBDB.readBackupManifest(tb.write());

		// In trial mode only the first three rows show, while the footer counts all five and links
		// to upgrade with the backup ID.
		String html = page(new CallHistorySummary(mbdb, tb.dir), tb.dir, true);
		assertTrue(html.contains("5550000001") && html.contains("5550000002") && html.contains("5550000003"));
		assertFalse(html.contains("5550000004") || html.contains("5550000005"));
		assertTrue(html.contains("This trial is showing 3 of 5 contacts."));
		assertTrue(html.contains("href=\"upgrade://BID\""));

		// These two footers once counted only what they showed.
		html = page(new SafariData.SafariSearchSummary(mbdb, tb.dir), tb.dir, true);
		assertTrue(html.contains("query 3</li></ul>"));
		assertFalse(html.contains("query 4"));
		assertTrue(html.contains("This trial is showing 3 of 5 Safari searches."));

		html = page(new VoiceMemoData(mbdb, tb.dir, null), tb.dir, true);
		// The three newest memos show.
		assertTrue(html.contains("Memo 5") && html.contains("Memo 4") && html.contains("Memo 3"));
		assertFalse(html.contains("Memo 2") || html.contains("Memo 1"));
		assertTrue(html.contains("This trial is showing 3 of 5 voice memos."));
	}
}
