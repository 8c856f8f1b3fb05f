/*
 * Builds three synthetic backups once in a shared temp folder: a plain one holding a photo, a
 * voice memo, a chat database with media, and bookmarks; an encrypted one; and one whose manifest
 * is unreadable. Each test starts the window through runBrowser and then drives it by handing
 * LocationEvents to ui.changing, as a clicked link would. Results are read back by awaiting
 * JavaScript expressions on the page and by reading the files the window writes. answering posts
 * Return key presses so that message boxes close and the action can return. makeBackups changes
 * the global password callback and restore puts it back, along with the backup.path property.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The backup browser started through Splitter.run on synthetic backups, driven through its own
 * location handler and checked on its pages and in the files it writes.
 */
public class BackupBrowserTest
{
	/**
	 * The app domain shared by the chat database, its media file and the profile thumbnail.
	 */
	private static final String WA = "AppDomain-net.whatsapp.WhatsApp";
	private static final String PHOTO = "Media/DCIM/100APPLE/IMG_0001.JPG";
	/**
	 * The memo row in addMemo stores this path behind a /var/mobile/ prefix, so the row points at
	 * the audio file added beside it.
	 */
	private static final String MEMO = "Media/Recordings/memo.m4a";

	@TempDir
	static File tmp;

	private static KeybagCallback savedCallback;
	/**
	 * Kept so tests can compare page image URLs against their backupLocation.
	 */
	private static MBDB.Record photo, profileThumb;
	/** The camera roll gallery's title: its month and year. */
	private static String cameraRoll;

	/**
	 * The window of the current test; runBrowser sets it and the helpers read it.
	 */
	private ScavengerUI ui;

	@BeforeAll
	static void makeBackups() throws Exception
	{
		TestBackup a = new TestBackup(new File(tmp, "backups/a"), true);
		photo = a.addFile("CameraRollDomain", PHOTO, bytes("PHOTO"));
		addMemo(a, "Beach walk", "MEMO");
		// The message's media item 1 has a local path that, prefixed with Library/, is the file
		// added at the next step.
		a.addSqlite(WA, "Documents/ChatStorage.sqlite",
				"CREATE TABLE ZWACHATSESSION (Z_PK INTEGER PRIMARY KEY, ZPARTNERNAME TEXT, ZCONTACTJID TEXT)",
				"INSERT INTO ZWACHATSESSION VALUES (1, 'Alice', '15550001111@s.whatsapp.net')",
				"CREATE TABLE ZWAMESSAGE (Z_PK INTEGER PRIMARY KEY, ZISFROMME INTEGER, ZMESSAGEDATE REAL, ZFROMJID TEXT, ZTOJID TEXT, ZPUSHNAME TEXT, ZTEXT TEXT, ZMEDIAITEM INTEGER, ZGROUPEVENTTYPE INTEGER, ZCHATSESSION INTEGER)",
				"INSERT INTO ZWAMESSAGE VALUES (1, 0, 600000000, '15550001111@s.whatsapp.net', NULL, 'Alice', 'See the beach', 1, 0, 1)",
				"CREATE TABLE ZWAMEDIAITEM (Z_PK INTEGER PRIMARY KEY, ZTITLE TEXT, ZMEDIALOCALPATH TEXT, ZXMPPTHUMBPATH TEXT)",
				"INSERT INTO ZWAMEDIAITEM VALUES (1, 'Beach', 'Media/15550001111@s.whatsapp.net/beach.jpg', NULL)");
		a.addFile(WA, "Library/Media/15550001111@s.whatsapp.net/beach.jpg", bytes("BEACH"));
		// The profile thumbnail shows as the chat's icon in the summary list, as checked in the
		// listing test.
		profileThumb = a.addFile(WA, "Library/Media/Profile/15550001111-1.thumb", bytes("THUMB"));
		// Row 2's parent is row 1, so the "Maps" bookmark sits under "Travel".
		a.addSqlite(SafariData.SAFARI_OLD_DOMAIN, SafariData.SafariBookmarksSummary.SAFARI_BOOKMARKS_PATH,
				"CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent INTEGER, title TEXT, url TEXT, type INTEGER)",
				"INSERT INTO bookmarks VALUES (1, 0, 'Travel', NULL, 1), (2, 1, 'Maps', 'https://maps.example/', 0)");
		a.write();

		// Its password "pw" matches what the callback installed below returns.
		EncryptedTestBackup b = new EncryptedTestBackup(new File(tmp, "backups/b"), true, "pw");
		b.infoPlist.put("Device Name", "Locked iPhone");
		b.addFile("CameraRollDomain", PHOTO, bytes("LOCKED PHOTO"));
		addMemo(b, "Secret", "LOCKED MEMO");
		b.write();

		// A backup whose manifest can't be read.
		TestBackup c = new TestBackup(new File(tmp, "backups/c"), false);
		c.infoPlist.put("Device Name", "Broken");
		// The manifest is overwritten after write, which leaves this backup listed but unreadable.
		FileUtils.writeStringToFile(new File(c.write(), "Manifest.mbdb"), "not a manifest", StandardCharsets.UTF_8);

		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so month index 2 becomes "3/" followed by the year.
		cameraRoll = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.YEAR) + " Camera Roll";

		savedCallback = EncryptionReader.passwordCallback;
		// Answers every password prompt with "pw", so the encrypted backup opens without a dialog.
		EncryptionReader.passwordCallback = new KeybagCallback() {
			public String getPassword(String message, String hint)
			{
				return "pw";
			}
		};
		// Icons are created only when still unset, so they are made at most once per JVM.
		if (Main.icons == null)
			Main.icons = new Image[] { new Image(Display.getDefault(), Main.class.getResourceAsStream("res/icon.png")) };
	}

	@AfterAll
	static void restore()
	{
		EncryptionReader.passwordCallback = savedCallback;
		System.clearProperty("backup.path");
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static void addMemo(TestBackup backup, String label, String audio) throws Exception
	{
		// The label is placed inside an SQL string literal; ZPATH ends in MEMO, tying the row to
		// the audio file added next.
		backup.addSqlite("MediaDomain", "Media/Recordings/Recordings.db",
				"CREATE TABLE ZRECORDING (Z_PK INTEGER PRIMARY KEY, ZCUSTOMLABEL TEXT, ZPATH TEXT, ZDURATION REAL, ZDATE REAL)",
				"INSERT INTO ZRECORDING VALUES (1, '" + label + "', '/var/mobile/" + MEMO + "', 65, 600000000)");
		backup.addFile("MediaDomain", MEMO, bytes(audio));
	}

	/**
	 * Starts the browser as Main does, runs the checks once the backups are listed, then disposes
	 * the window, which ends Splitter.run.
	 */
	private void runBrowser(final Runnable checks) throws Throwable
	{
		// Points the window at the folder that holds all three backups.
		System.setProperty("backup.path", new File(tmp, "backups").getPath());
		ui = new ScavengerUI(Display.getDefault());
		// The window counts as ready once three backup links exist, one for each backup including
		// the broken one.
		WindowTestSupport.runWindow(ui, new ScavengerFileFilter(), "document.querySelectorAll('#backup_list a').length == 3", checks);
	}

	private Object await(String expression)
	{
		return WindowTestSupport.await(ui.myBrowser, expression);
	}

	/**
	 * Runs the action, answering with Return any message box it opens; true when one was open.
	 */
	private boolean answering(Runnable action)
	{
		final Display display = Display.getDefault();
		// state[0] is true while the action runs; state[1] records that a key press was posted.
		// Timers fire only while something pumps events, as an open message box does, so true
		// means the action waited in the event loop.
		final boolean[] state = { true, false };
		display.timerExec(500, new Runnable() {
			public void run()
			{
				if (!state[0])
					return;
				state[1] = true;
				// The pointer moves to the centre of the shell before Return is pressed.
				Rectangle bounds = ui.getShell().getBounds();
				Event event = new Event();
				event.type = SWT.MouseMove;
				event.x = bounds.x + bounds.width / 2;
				event.y = bounds.y + bounds.height / 2;
				display.post(event);
				event = new Event();
				event.type = SWT.KeyDown;
				event.character = SWT.CR;
				event.keyCode = SWT.CR;
				display.post(event);
				// The same event is reused for the key release.
				event.type = SWT.KeyUp;
				display.post(event);
				// Re-arms every 500 ms, so any number of successive boxes get closed.
				display.timerExec(500, this);
			}
		});
		action.run();
		// Once cleared, a pending timer returns without posting anything and does not re-arm.
		state[0] = false;
		return state[1];
	}

	/** Hands a link to the window's location handler, which must consume it; true when it showed a message. */
	private boolean follow(String location)
	{
		// doit starts true as for a normal navigation; the assertion below requires the handler to
		// cancel it.
		final LocationEvent event = new LocationEvent(ui.myBrowser);
		event.location = location;
		event.doit = true;
		boolean shown = answering(new Runnable() {
			public void run()
			{
				ui.changing(event);
			}
		});
		assertFalse(event.doit, location);
		return shown;
	}

	private String links(String list)
	{
		// Each link becomes its text plus the src of its img, or else of itself, or an empty
		// string; entries are joined with '|'.
		return (String)await("[].map.call(document.querySelectorAll('" + list + " a'), function(a) { return a.textContent + ' ' + ((a.querySelector('img') || a).getAttribute('src') || ''); }).join('|')");
	}

	private void choose(String list, String title)
	{
		// Follows the href of the first link whose text begins with the title.
		follow((String)await("[].filter.call(document.querySelectorAll('" + list + " a'), function(a) { return a.textContent.indexOf('" + title + "') == 0; })[0].getAttribute('href')"));
	}

	/** Chooses the backup and waits for its summaries. */
	private void select(String name)
	{
		choose("#backup_list", name);
		// Waits until the header shows the name and at least one summary link exists.
		await("document.querySelector('#summary_header').textContent == '" + name + "' && document.querySelectorAll('#summary_list a').length");
	}

	/** Chooses the summary and waits for its page with the Back and Save links. */
	private void show(String title)
	{
		choose("#summary_list", title);
		// The double negation turns the two lookups into a boolean for await.
		await("!!(document.querySelector('#bb_nav a[href=\"home://\"]') && document.querySelector('#bb_nav a[href=\"save://\"]'))");
	}

	private void back()
	{
		follow("home://");
		await("document.querySelectorAll('#summary_list a').length");
	}

	/** The first gallery thumbnail's image once the page has set it. */
	private String thumbnail()
	{
		// Evaluates to false while the loading image stands, so await keeps waiting until the real
		// src is set.
		return (String)await("document.querySelector('img.genthumb').src.indexOf('loading.png') < 0 && document.querySelector('img.genthumb').src");
	}

	/** The files the window opened since before: temp files "open*" with the suffix. */
	private static List<File> newFiles(HashSet<String> before, String suffix)
	{
		ArrayList<File> found = new ArrayList<File>();
		// A file counts as new only when it was absent from the earlier snapshot, its name starts
		// with "open" and it ends with the suffix.
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
		for (int i = 0; i < files.length; i++)
			if (!before.contains(files[i].getName()) && files[i].getName().startsWith("open") && files[i].getName().endsWith(suffix))
				found.add(files[i]);
		return found;
	}

	private static HashSet<String> tempFiles()
	{
		return new HashSet<String>(Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list()));
	}

	@Test
	void backupsAndTheirEnabledSummariesAreListed() throws Throwable
	{
		runBrowser(new Runnable() {
			public void run()
			{
				// Backups are expected in this order, the broken one included.
				assertEquals("Test iPhone|Locked iPhone|Broken", await("[].map.call(document.querySelectorAll('#backup_list h4'), function(h) { return h.textContent; }).join('|')"));
				select("Test iPhone");
				// The chat appears under the partner's name, with the profile thumbnail given as a
				// file URL.
				assertEquals("Backup Folder Path search.png|Voice Memos voicememos.png|Safari Bookmarks safari.png|Camera Roll Recovery camera_red.png|"
						+ cameraRoll + " photos.png|WhatsApp Media photos.png|All Photos and Videos photos.png|"
						+ "Deleted Message Data recover_48.png|Alice " + Util.imgSrcUrl(new File(tmp, "backups/a/" + profileThumb.backupLocation()).getPath()),
						links("#summary_list"));
				select("Broken");
				assertEquals("Broken", await("document.querySelector('#backup_list a.active h4').textContent"));
				// An unreadable manifest leaves only the folder path summary.
				assertEquals("Backup Folder Path search.png", links("#summary_list"));
			}
		});
	}

	/**
	 * Each kind of summary opens with Back and Save links; Save writes it (its own way, or as a
	 * copy of the page) and says where; Back lists the summaries again.
	 */
	@Test
	void eachSummaryKindShowsSavesAndGoesBack() throws Throwable
	{
		// Columns: the summary title, text expected on its page, the saved file's path under out,
		// and text expected inside that file.
		final String[][] kinds = {
			{ "Backup Folder Path", "The full path is", "backup_loc.html", "The full path is" },
			{ cameraRoll, "GPS coordinates", "gallery/100APPLE_IMG_0001.JPG", "PHOTO" },
			{ "Voice Memos", "Beach walk", "voice_memos/memo.m4a", "MEMO" },
			// A bookmark file shows in the window, and is saved as it was made.
			{ "Safari Bookmarks", "Maps", "safari_bookmarks.html", "<!DOCTYPE NETSCAPE-Bookmark-file-1>" },
			{ "Alice", "See the beach", "Alice WhatsApp/.beach.jpg", "BEACH" },
			{ "Deleted Message Data", "Recovered WhatsApp Message Data", "whatsapp_recovery.html", "Recovered WhatsApp" } };
		final File out = new File(tmp, "saved");
		runBrowser(new Runnable() {
			public void run()
			{
				select("Test iPhone");
				for (int i = 0; i < kinds.length; i++)
				{
					show(kinds[i][0]);
					assertTrue(((String)await("document.body.innerText")).contains(kinds[i][1]), kinds[i][0]);
					assertTrue(answering(new Runnable() {
						public void run()
						{
							try
							{
								ui.save(out.getPath());
							}
							catch (IOException e)
							{
								throw new UncheckedIOException(e);
							}
						}
					}));
					try
					{
						assertTrue(FileUtils.readFileToString(new File(out, kinds[i][2]), StandardCharsets.UTF_8).contains(kinds[i][3]), kinds[i][2]);
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
					// Row 1 is the camera roll gallery.
					if (i == 1)
						// Without an EXIF thumbnail the page asks genThumb for the backup file.
						assertTrue((thumbnail()).endsWith(photo.backupLocation()));
					back();
				}
				// All nine summaries from the listing test are still present after every round
				// trip.
				assertEquals(9, links("#summary_list").split("\\|").length);
			}
		});
	}

	@Test
	void galleryLoadingShowsItsProgress() throws Throwable
	{
		final ArrayList<Object> seen = new ArrayList<Object>();
		runBrowser(new Runnable() {
			public void run()
			{
				// Exposes seen to page scripts; each call appends its first argument to the list.
				new BrowserFunction(ui.myBrowser, "seen") {
					public Object function(Object[] arguments)
					{
						seen.add(arguments[0]);
						return null;
					}
				};
				// Wraps the page's showLoading and setProgress so they report their arguments and
				// then run as before; it is installed again after back.
				String hook = "(function() { var s = showLoading, p = setProgress; showLoading = function(t, m, bar) { seen('bar ' + bar); s(t, m, bar); };"
						+ " setProgress = function(v) { seen(v); p(v); }; return true; })()";
				select("Test iPhone");
				await(hook);
				show("Backup Folder Path");
				// The folder path page shows its loading view without a progress bar.
				assertEquals(Arrays.asList("bar false"), seen);
				back();
				seen.clear();
				await(hook);
				show(cameraRoll);
				// The gallery shows the bar first and ends at 100; the loop starts at 2 to skip
				// the "bar" string and checks that progress never drops.
				assertEquals("bar true", seen.get(0));
				assertEquals(100.0, seen.get(seen.size() - 1));
				for (int i = 2; i < seen.size(); i++)
					assertTrue((Double)seen.get(i - 1) <= (Double)seen.get(i), seen.toString());
			}
		});
	}

	/** In an encrypted backup, a full photo, a voice memo and a thumbnail are decrypted to temp files. */
	@Test
	void photoVoiceMemoAndThumbnailAreDecryptedCopies() throws Throwable
	{
		runBrowser(new Runnable() {
			public void run()
			{
				try
				{
					select("Locked iPhone");
					show(cameraRoll);
					// The snapshot is taken before following the link, so only files the window
					// creates are counted.
					HashSet<String> before = tempFiles();
					follow((String)await("document.querySelector('a.thumbnail').getAttribute('href')"));
					assertEquals("LOCKED PHOTO", FileUtils.readFileToString(newFiles(before, ".JPG").get(0), StandardCharsets.UTF_8));
					String thumb = thumbnail();
					assertTrue(thumb.endsWith(".JPG"), thumb);
					// In the encrypted backup the thumbnail comes from a decrypted temp copy, not
					// from the backup file as in the plain backup.
					assertEquals("LOCKED PHOTO", FileUtils.readFileToString(new File(new URI(thumb)), StandardCharsets.UTF_8));
					back();
					show("Voice Memos");
					before = tempFiles();
					follow((String)await("document.querySelector('a[href^=\"vmemo://\"]').getAttribute('href')"));
					assertEquals("LOCKED MEMO", FileUtils.readFileToString(newFiles(before, ".m4a").get(0), StandardCharsets.UTF_8));
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	void trialLinksTellOfTheLicenceAndWebLinksLeave() throws Throwable
	{
		runBrowser(new Runnable() {
			public void run()
			{
				select("Test iPhone");
				// Trial and upgrade links must show a message; the web link opens without one, yet
				// follow still requires all three to be consumed.
				assertTrue(follow("galry://trial"));
				assertTrue(follow("upgrade://a"));
				assertFalse(follow("https://example.invalid/"));
				LocationEvent page = new LocationEvent(ui.myBrowser);
				// A bundled page's own URL passes through the handler with doit left true.
				page.location = Util.getHTMLResURL("res/browser_html/main.html");
				page.doit = true;
				ui.changing(page);
				assertTrue(page.doit);
			}
		});
	}

	@ParameterizedTest
	@CsvSource(value = { "+1 (555) 123-4567, %1234567", "12-34, %1234", "no digits, null", "a1@example.com, null", "null, null" }, nullValues = "null")
	void phoneSuffixIsTheLastSevenDigits(String number, String suffix)
	{
		assertEquals(suffix, ScavengerUI.getPhoneSuffix(number));
	}
}
