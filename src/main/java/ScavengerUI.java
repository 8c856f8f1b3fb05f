import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

/**
 * The backup browser window: the backups found, the summaries of the chosen one, and its pages.
 */
public class ScavengerUI extends BrowserUI implements SplitterI
{
	/**
	 * The domain of the chat app's files. It is used to find the chat store and to gather the
	 * app's records.
	 */
	private static final String WHATSAPP_DOMAIN = "AppDomain-net.whatsapp.WhatsApp";
	private static final String BOOKMARK_FILE_DOCTYPE = "<!DOCTYPE NETSCAPE-Bookmark-file-1>";

	/**
	 * Put on every summary page when it has loaded: the way back to the list, and the save.
	 */
	private static final String SUMMARY_NAV_SCRIPT =
			"if (!document.getElementById('bb_nav')) {"
			+ "var nav = document.createElement('div');"
			+ "nav.id = 'bb_nav';"
			+ "nav.style.cssText = 'position:fixed;top:0;left:0;right:0;z-index:1000;padding:8px 15px;background:#f8f8f8;border-bottom:1px solid #e7e7e7;font:14px Helvetica,Arial,sans-serif;';"
			+ "nav.innerHTML = \"<a href='home://' style='display:inline-block;padding:6px 12px;margin-right:6px;border:1px solid #ccc;border-radius:4px;background:#fff;color:#333;text-decoration:none;'>Back</a>"
			+ "<a href='save://' style='display:inline-block;padding:6px 12px;border:1px solid #2e6da4;border-radius:4px;background:#337ab7;color:#fff;text-decoration:none;'>Save</a>\";"
			+ "document.body.insertBefore(nav, document.body.firstChild);"
			+ "document.body.style.paddingTop = '50px';"
			+ "}";

	/**
	 * Set by updateWithDeviceInfo. Every list and every summary lookup reads the backups from it.
	 */
	private ScavengerFileFilter _backupFilter;

	/**
	 * The enabled summaries of each backup chosen so far, by backup id.
	 */
	private final HashMap<Long, ArrayList<ScavengerHTMLSummary>> _summaries = new HashMap<Long, ArrayList<ScavengerHTMLSummary>>();

	private ScavengerFileFilter.Backup _backup;
	private ScavengerHTMLSummary _summary;
	private File _page;

	public ScavengerUI(Display display)
	{
		super(display);

		// Registers genThumb, so gallery pages can ask for image URLs.
		new ThumbFunction(myBrowser, "genThumb");
	}

	public String getInitialURL()
	{
		return Util.getHTMLResURL("res/browser_html/loading.html");
	}

	/**
	 * Only a ScavengerFileFilter is accepted, because the window reads its backups from it.
	 */
	public void updateWithDeviceInfo(BackupFileFilter fileFilter)
	{
		if (fileFilter instanceof ScavengerFileFilter)
			_backupFilter = (ScavengerFileFilter)fileFilter;
		else
			throw new RuntimeException("Scavenger run without file filter");
	}

	public void refreshAllFromPDB() throws Exception
	{
		myBrowser.setUrl(Util.getHTMLResURL("res/browser_html/main.html"));
	}

	public void show()
	{
		if (myShell.isDisposed())
			return;

		// asyncExec lets this be called from any thread. The shell is checked again because it may
		// be disposed before the runnable runs.
		myShell.getDisplay().asyncExec(new Runnable() {
			public void run()
			{
				if (!myShell.isDisposed())
				{
					myShell.open();
				}
				else
				{
					System.out.println("Main window disposed");
				}
			}
		});
	}

	/**
	 * Custom schemes carry the page's commands, and setting doit to false keeps the browser from
	 * loading them.
	 */
	public void changing(LocationEvent event)
	{
		if (event.location == null)
			return;

		try
		{
			if (event.location.startsWith("devslct://"))
			{
				event.doit = false;
				// Text after the scheme that is not a number throws, and the error is rethrown
				// unchecked.
				selectBackup(Long.parseLong(event.location.substring("devslct://".length())));
			}
			else if (event.location.startsWith("sumslct://"))
			{
				event.doit = false;
				showSummary(Integer.parseInt(event.location.substring("sumslct://".length())));
			}
			else if (event.location.startsWith("home://"))
			{
				event.doit = false;
				// Clearing _page stops completed() from adding the nav bar to the next page.
				_summary = null;
				_page = null;
				myBrowser.setUrl(Util.getHTMLResURL("res/browser_html/main.html"));
			}
			else if (event.location.startsWith("save://"))
			{
				event.doit = false;
				DirectoryDialog dialog = new DirectoryDialog(myShell);
				// This relies on _summary being set, as it is while a summary page is shown.
				dialog.setMessage("Choose the folder to save " + _summary.getTitle() + " in.");
				String folder = dialog.open();
				if (folder != null)
					save(folder);
			}
			else if (event.location.startsWith("galry://trial") || event.location.startsWith("upgrade://"))
			{
				event.doit = false;
				showMessage("This trial shows only part of each summary. A licence for this device is needed to see everything.");
			}
			else if (event.location.startsWith("galry://") || event.location.startsWith("vmemo://"))
			{
				event.doit = false;
				// What follows the scheme is the URL-encoded domain, a slash, then the URL-encoded
				// path.
				openRecord(event.location.substring(event.location.indexOf("://") + 3));
			}
			else if (event.location.startsWith("http"))
			{
				// http and https links open in the system browser, not in this window.
				event.doit = false;
				Util.openURLInBrowser(event.location, true);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void changed(LocationEvent event) {}

	/**
	 * The backups are listed once main.html has loaded; a summary page gets its Back and Save
	 * links once it has loaded.
	 */
	public void completed(ProgressEvent event)
	{
		String location = myBrowser.getUrl();

		if (location == null)
			return;

		if (location.endsWith("res/browser_html/main.html"))
			showBackupList();
		else if (_page != null && location.endsWith(_page.getName()))
			mainThreadBrowserExec(SUMMARY_NAV_SCRIPT);
	}

	public void changed(ProgressEvent event) {}

	/**
	 * Saves the summary shown into folder, through its own save or else as a copy of its page,
	 * then says where and opens that. It is apart from the folder dialog so it can run without
	 * one.
	 */
	void save(String folder) throws IOException
	{
		// FileUtils.copyFile overwrites a file of that name already in the folder.
		String path = new File(folder, _summary.getDefaultSaveName()).getPath();

		// The backup folder's name is passed as backupID, as it was when the page was made.
		if (!_summary.doCustomSave(path, _backup.keybag, isTrial(), _backup.folder, _backup.folder.getName()))
			FileUtils.copyFile(_page, new File(path));

		showMessage(_summary.getCustomSaveMessage(path));
		// Opens the saved file, or whatever location the summary names for it.
		Program.launch(_summary.getCustomSaveOpenLocation(path));
	}

	private boolean isTrial()
	{
		// Always true while Registration returns true.
		return Registration.isPerDeviceTrial() || Registration.isTrialForUDID(_backup.udid);
	}

	private void showMessage(String message)
	{
		MessageBox box = new MessageBox(myShell, SWT.ICON_INFORMATION | SWT.OK);
		box.setText(Util.getMajorVersionString());
		box.setMessage(message);
		box.open();
	}

	private static String js(String text)
	{
		return StringEscapeUtils.escapeEcmaScript(text);
	}

	/**
	 * Lists the backups, and the summaries of the chosen one when there is one.
	 */
	private void showBackupList()
	{
		StringBuilder bld = new StringBuilder(5000);
		// The list is emptied first, so a second completion of the page does not list them twice.
		bld.append("$('#backup_list').empty();");

		for (int i = 0; i < _backupFilter.backups.size(); i++)
		{
			ScavengerFileFilter.Backup backup = _backupFilter.backups.get(i);
			String date = backup.date == null ? "" : ScavengerHTMLSummary.getShortDateFormatter().format(backup.date);

			// Names and dates are escaped for a JavaScript string literal before they go into the
			// script.
			bld.append("addBackup(" + backup.id + ", \"" + js(backup.deviceName) + "\", \"" + js(date) + "\");");
		}

		// Keeps the chosen backup's summaries on screen when the list is redrawn.
		if (_backup != null)
			appendSummaryList(bld);

		mainThreadBrowserExec(bld);
	}

	private void selectBackup(long id) throws IOException, SQLException
	{
		for (int i = 0; i < _backupFilter.backups.size(); i++)
			if (_backupFilter.backups.get(i).id == id)
				_backup = _backupFilter.backups.get(i);

		// Summaries are built once per backup and kept. A chat summary keeps its database
		// connection open for as long as it is kept.
		if (_summaries.get(id) == null)
			_summaries.put(id, findSummaries(_backup));

		StringBuilder bld = new StringBuilder(5000);
		appendSummaryList(bld);
		mainThreadBrowserExec(bld);
	}

	private void appendSummaryList(StringBuilder bld)
	{
		ArrayList<ScavengerHTMLSummary> summaries = _summaries.get(_backup.id);

		bld.append("selectBackup(" + _backup.id + ", \"" + js(_backup.deviceName) + "\");");

		for (int i = 0; i < summaries.size(); i++)
		{
			ScavengerHTMLSummary summary = summaries.get(i);
			String icon = summary.getImageName();
			if (summary.getNonResourceImage() != null)
				icon = Util.imgSrcUrl(summary.getNonResourceImage());

			bld.append("addSummary(" + i + ", \"" + js(icon) + "\", \"" + js(summary.getTitle()) + "\");");
		}
	}

	/**
	 * The enabled summaries of a backup. A backup whose manifest could not be read has only its
	 * folder path.
	 */
	private ArrayList<ScavengerHTMLSummary> findSummaries(ScavengerFileFilter.Backup backup) throws IOException, SQLException
	{
		MBDB mbdb = backup.mbdb;
		File dir = backup.folder;
		ArrayList<ScavengerHTMLSummary> all = new ArrayList<ScavengerHTMLSummary>();

		// Added for every backup, even one without a manifest.
		all.add(new BackupPathSummary(mbdb, dir));

		if (mbdb != null)
		{
			all.add(new CallHistorySummary(mbdb, dir));
			all.add(new NotesSummary(mbdb, dir, false));
			// A second notes summary is added only when the backup has a Snapshot folder.
			if (new File(dir, "Snapshot").isDirectory())
				all.add(new NotesSummary(mbdb, dir, true));
			all.add(new VoiceMemoData(mbdb, dir, _backupFilter));
			all.add(new SafariData.SafariSearchSummary(mbdb, dir));
			all.add(new SafariData.SafariBrowsingIOS8Summary(mbdb, dir));
			all.add(new SafariData.SafariBrowsingSummary(mbdb, dir));
			all.add(new SafariData.SafariBookmarksSummary(mbdb, dir));
			all.add(new SnapchatDefaultChatsSummary(mbdb, dir));
			all.add(new SnapchatDefaultChatsSummary(mbdb, dir, 1));
			all.add(new SnapchatDefaultChatsSummary.SnapchatLocationSummary(mbdb, dir));
			all.add(new SnapchatDefaultChatsSummary.SnapchatFriendsSummary(mbdb, dir));
			all.add(new iBooksPDFListSummary(mbdb, dir));
			all.add(new CameraRecoveryGallery(dir));
			all.addAll(NicePhotoGallery.getMultiGalleryByMonth(mbdb, dir, new NicePhotoGallery.CameraRollFilter(), "Camera Roll"));
			all.add(new NicePhotoGallery(mbdb, dir, new NicePhotoGallery.CameraRollThumbnailFilter(), "Camera Roll Thumbnails"));
			all.add(new NicePhotoGallery(mbdb, dir, new NicePhotoGallery.SMSAttachmentFilter(), "Text Message Attachments"));
			all.add(new NicePhotoGallery(mbdb, dir, new NicePhotoGallery.WhatsAppFilter(), "WhatsApp Media"));
			all.add(new NicePhotoGallery(mbdb, dir, new NicePhotoGallery.GenericFilter("MediaDomain", "Media/PhotoStreamsData"), "Photo Stream"));
			all.add(new NicePhotoGallery(mbdb, dir, new NicePhotoGallery.AppGroupFilter("AppDomainGroup-"), "Shared App Media"));
			all.add(new NicePhotoGallery(mbdb, dir, new NicePhotoGallery.WildcardFilter("/Attachments/"), "All Attachments"));
			all.addAll(NicePhotoGallery.getMultiGallery(mbdb, dir, new NicePhotoGallery.AllMediaFilter(), "All Photos and Videos"));

			MBDB.Record chatStorage = mbdb.findRecord(WHATSAPP_DOMAIN, "Documents/ChatStorage.sqlite");
			if (chatStorage != null)
			{
				all.add(new WhatsAppRecoverySummary(mbdb, dir, chatStorage));
				addWhatsAppChats(all, backup, chatStorage);
			}
		}

		ArrayList<ScavengerHTMLSummary> enabled = new ArrayList<ScavengerHTMLSummary>();
		// Only summaries that set isEnabled are kept; the rest are dropped here.
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).isEnabled)
				enabled.add(all.get(i));

		return enabled;
	}

	/**
	 * One summary per chat session of the WhatsApp chat store. The connection stays open for
	 * them.
	 */
	private void addWhatsAppChats(ArrayList<ScavengerHTMLSummary> all, ScavengerFileFilter.Backup backup, MBDB.Record chatStorage) throws IOException, SQLException
	{
		// Null means the store could not be opened, and no chats are listed. The connection is
		// never closed here, because every chat summary reads through it.
		Connection chatDB = SqliteJDBC.connectToDB(chatStorage, backup.folder, backup.keybag);
		if (chatDB == null)
			return;

		// A manifest holding only the chat app's records, shared by every chat summary.
		MBDB waFiles = new MBDB();
		ArrayList<MBDB.Record> records = backup.mbdb.getRecordList();
		for (int i = 0; i < records.size(); i++)
			if (WHATSAPP_DOMAIN.equals(records.get(i).domain))
				waFiles.getRecordList().add(records.get(i));

		MBDB.Record contacts = backup.mbdb.findRecord(WHATSAPP_DOMAIN, "Documents/Contacts.sqlite");

		PreparedStatement ps = chatDB.prepareStatement("SELECT Z_PK, ZPARTNERNAME, ZCONTACTJID FROM ZWACHATSESSION");
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			String jid = SqliteJDBC.getEmojiSafeString(rs, 3);
			String thumb = null;

			if (jid != null)
			{
				// Profile thumbs are named after the part of the JID before '@'. For example, a
				// JID of 123@host gives the prefix Library/Media/Profile/123.
				String thumbPrefix = "Library/Media/Profile/" + jid.split("@")[0];
				// The first matching .thumb that exists in the backup is taken.
				for (int i = 0; i < waFiles.getRecordList().size() && thumb == null; i++)
				{
					MBDB.Record rec = waFiles.getRecordList().get(i);
					if (rec.path != null && rec.path.startsWith(thumbPrefix) && rec.path.endsWith(".thumb") && Util.findRecordInBackup(backup.folder, rec) != null)
						thumb = plainFile(backup, rec).getAbsolutePath();
				}
			}

			all.add(new WhatsAppSummary(backup.mbdb, backup.folder, chatDB, contacts, waFiles, SqliteJDBC.getEmojiSafeString(rs, 2), jid, rs.getLong(1), thumb));
		}
		rs.close();
		ps.close();
	}

	/**
	 * Shows the summary's loading panel and makes its page off the UI thread, then opens it.
	 */
	private void showSummary(int index)
	{
		final ScavengerHTMLSummary summary = _summaries.get(_backup.id).get(index);
		final ScavengerFileFilter.Backup backup = _backup;
		// The backup and trial mode are captured now, so choosing another backup does not change
		// the page being made.
		final boolean trial = isTrial();
		final Display display = myShell.getDisplay();

		_summary = summary;
		_page = null;
		// Reset on every call, so a summary never reports into a bar left from an earlier run.
		summary._pcb = null;
		if (summary.supportsLoadingBar())
			summary._pcb = new LoadingBar();

		mainThreadBrowserExec("showLoading(\"" + js(summary.getLoadingTitle()) + "\", \"" + js(summary.getLoadingMessage()) + "\", " + summary.supportsLoadingBar() + ");");

		// Making a page may be slow, so it runs off the UI thread. The browser is only touched
		// through syncExec or mainThreadBrowserExec.
		new Thread(new Runnable() {
			public void run()
			{
				try
				{
					final File page = summary.getHTMLForSummary(backup.keybag, trial, backup.folder, backup.folder.getName());
					final File shown = shownPage(page);

					display.syncExec(new Runnable() {
						public void run()
						{
							// The window may have closed while the page was being made.
							if (!myBrowser.isDisposed())
							{
								// _page is the unaltered page, which save copies. The browser may
								// show a copy of it instead.
								_page = page;
								myBrowser.setUrl(shown.toURI().toString());
							}
						}
					});
				}
				catch (Exception e)
				{
					// Hides the loading panel before the crash report is shown.
					mainThreadBrowserExec("hideLoading();");
					Main.runCrashReporter(display, e, false);
				}
			}
		}).start();
	}

	/**
	 * The file the browser shows for a page. The browser takes a local file's type from its first
	 * bytes and hands a Netscape bookmark file to a download, so such a page is shown from a copy
	 * without that DOCTYPE, whose name ends with the page's name.
	 */
	private static File shownPage(File page) throws IOException
	{
		String html = FileUtils.readFileToString(page, StandardCharsets.UTF_8);
		// A page without that DOCTYPE is shown as it is.
		if (!html.startsWith(BOOKMARK_FILE_DOCTYPE))
			return page;

		// The name must end with the page's name, or completed() will not add the nav bar.
		File shown = new File(page.getParentFile(), "shown_" + page.getName());
		shown.deleteOnExit();
		FileUtils.writeStringToFile(shown, html.substring(BOOKMARK_FILE_DOCTYPE.length()), StandardCharsets.UTF_8);
		return shown;
	}

	/**
	 * Decrypts the record named by a galry:// or vmemo:// link to a temp file with its extension
	 * and opens that.
	 */
	private void openRecord(String domainAndPath) throws IOException
	{
		int slash = domainAndPath.indexOf('/');
		// Only the first slash splits the domain from the path, so the path may hold more slashes.
		// Decoding after the split keeps an encoded slash inside the domain.
		MBDB.Record rec = findRecord(URLDecoder.decode(domainAndPath.substring(0, slash), "UTF-8"), URLDecoder.decode(domainAndPath.substring(slash + 1), "UTF-8"));

		// Keeps the extension so the system opens the file with the right program.
		File temp = File.createTempFile("open", "." + FilenameUtils.getExtension(rec.path));
		temp.deleteOnExit();
		EncryptionReader.decryptFile(new File(_backup.folder, rec.backupLocation()), rec, _backup.keybag, temp);

		Program.launch(temp.getAbsolutePath());
	}

	/**
	 * The chosen backup's record; files the camera roll recovery found outside the manifest get a
	 * new record of the same layout.
	 */
	private MBDB.Record findRecord(String domain, String path)
	{
		MBDB.Record rec = _backup.mbdb.findRecord(domain, path);
		if (rec == null)
			rec = _backup.mbdb.newRecord(domain, path);
		return rec;
	}

	/**
	 * The record's file as it can be read: the backup file itself, or a decrypted copy in a temp
	 * file with the record's extension when it is encrypted.
	 */
	private static File plainFile(ScavengerFileFilter.Backup backup, MBDB.Record rec) throws IOException
	{
		File file = new File(backup.folder, rec.backupLocation());
		// An unencrypted file is used in place, and no copy is made.
		if (!rec.hasEncryptionKey())
			return file;

		File temp = File.createTempFile("thumb", "." + FilenameUtils.getExtension(rec.path));
		temp.deleteOnExit();
		EncryptionReader.decryptFile(file, rec, backup.keybag, temp);
		return temp;
	}

	/**
	 * Moves the loading panel's progress bar as a summary reports its progress.
	 */
	private class LoadingBar implements ScavengerHTMLSummary.ProgressBarCallback
	{
		/**
		 * While max is 0 or less, the bar shows 0 percent.
		 */
		private int max = 1;
		private int progress = 0;

		public void setMax(int max)
		{
			this.max = max;
			showProgress();
		}

		public void incrementProgress(int amount)
		{
			progress += amount;
			showProgress();
		}

		public void resetProgress()
		{
			progress = 0;
			showProgress();
		}

		private void showProgress()
		{
			int percent = 0;
			if (max > 0)
				percent = Math.min(100, 100 * progress / max);

			mainThreadBrowserExec("setProgress(" + percent + ");");
		}
	}

	/**
	 * genThumb(domain, path) on a gallery page: the file: URL of that image of the chosen backup.
	 */
	private class ThumbFunction extends BrowserFunction
	{
		ThumbFunction(Browser browser, String name)
		{
			super(browser, name);
		}

		public Object function(Object[] arguments)
		{
			try
			{
				// The page passes the domain first, then the path.
				return Util.imgSrcUrl(plainFile(_backup, findRecord((String)arguments[0], (String)arguments[1])).getAbsolutePath());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// The page's script gets null when the file cannot be read.
				return null;
			}
		}
	}

	/**
	 * The last seven digits of a phone number as a LIKE pattern, all its digits when it has
	 * fewer; null when it has none or is an email address.
	 */
	public static String getPhoneSuffix(String number)
	{
		if (number == null || number.indexOf('@') >= 0)
			return null;

		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < number.length(); i++)
			if (Character.isDigit(number.charAt(i)))
				digits.append(number.charAt(i));

		if (digits.length() == 0)
			return null;

		// Example: +1 (555) 123-4567 gives %1234567, and 12-34 gives %1234.
		return "%" + digits.substring(Math.max(0, digits.length() - 7));
	}
}
