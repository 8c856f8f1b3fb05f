/*
 * Renders one conversation from a chat SQLite database as a standalone HTML page, using the shared
 * Bootstrap header and footer helpers. The constructor captures the open chat connection, the
 * session key and the backup file index. getHTMLForSummary writes the page to a temp file.
 * doCustomSave picks a non-colliding name in a chosen folder and records it for
 * getCustomSaveOpenLocation. Both paths go through generateHTML, which walks the session's
 * messages in date order and writes event labels or message bubbles; for each media item it
 * resolves a display image and a link target through the two getFileReference overloads,
 * decrypting backup files as needed.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class WhatsAppSummary extends ScavengerHTMLSummary {

	/**
	 * Falls back to contactID when no display name is passed in, so titles and save names are only
	 * null if both are null.
	 */
	private String displayName;
	private String contactID;
	/**
	 * Thumbnail path supplied by the caller and returned as the non-resource image; it may stay
	 * null.
	 */
	private String convoThumb = null;
	/**
	 * Matched against ZCHATSESSION to select only this conversation's messages.
	 */
	private long sessionID;
	private MBDB.Record myContacts;
	/**
	 * Backup file index searched by domain and relative path to find media and thumbnail records.
	 */
	private MBDB myWAFiles;
	/**
	 * Shared chat database connection; only statements opened on it are closed here, never the
	 * connection itself.
	 */
	private Connection myChatConnection;
	
	public String getTitle() {
		return displayName;
	}

	public String getImageName() {
		return "wa_icon128.png";
	}

	public String getNonResourceImage() {
		return convoThumb;
	}

	public String getLoadingMessage() {
		return "Formatting WhatsApp History...";
	}

	public String getLoadingTitle() {
		return "Formatting";
	}

	public String getDefaultSaveName() {
		return displayName + " WhatsApp";
	}

	public WhatsAppSummary(MBDB lmbdb, File backupDir, Connection myChatConnection, MBDB.Record myContacts, MBDB myWAFiles, String displayName, String contactID, long sessionID, String thumbPath) {

		this.myChatConnection = myChatConnection;
		this.myContacts = myContacts;
		this.myWAFiles = myWAFiles;
		this.sessionID = sessionID;
		this.contactID = contactID;
		this.convoThumb = thumbPath;
		if (displayName != null) {
			this.displayName = displayName;
		} else {
			this.displayName = contactID;
		}
		// The summary is enabled only when a chat connection was supplied, since generateHTML
		// queries it for every message.
		this.isEnabled = this.myChatConnection != null;
	}


	// Create HTML file in a temp location (because we have no saving options at this point)
	public File getHTMLForSummary(Keybag keybag, boolean trialMode, File backupDir, String backupID) throws IOException {
		// The temp page is removed at JVM exit; media is linked by absolute path rather than
		// copied beside it.
		File temp = File.createTempFile("whatsapp", ".html");
		temp.deleteOnExit();

		return generateHTML(temp, false, keybag, trialMode, backupDir, backupID);
	}



	/**
		Generates the HTML page for a single chat.
		When saving, media is copied next to the HTML file and linked by file name; otherwise it is linked by absolute path.
		@param output HTML file to be written
		@param save - if set, modifies the generated HTML to work properly in a save dir
	*/

	public File generateHTML(File output, boolean save, Keybag keybag, boolean trialMode, File backupDir, String backupID) throws IOException
	{
		BufferedWriter buff = null;
		PreparedStatement prep = null;
		Statement mediaStmt = null;
		try
		{
			// In trial mode only the first three messages are rendered, but every row is still
			// counted so the footer receives the full total.
			int trialMessageLimit = 3;

			int maxMessages = 0;
			buff = makeWriterAndBootstrapHeader(output, "Decipher WhatsApp Conversation with " + displayName);

			// TODO: Fancy bubble style chat messages
			buff.write("<style>@media print {.alert { padding: 5px; margin-bottom: 5px; } body {line-height:1; font-size:14px; } .h4, h5, .h5, h6, .h6 {margin-top: 5px; margin-bottom: 5px;} .panel-heading {padding: 5px; } .panel-title { font-size: 14px;} .panel-body { padding: 5px;} .img-responsive {max-height:400px;} .panel {page-break-after: always;  page-break-inside: avoid; }</style>");
				// don't split the messages between pages if possible (fits on print-out page). this will leave blank space at the bottom of the page

				if (save) {
					// Saved pages get the same 400px image height cap outside the print media
					// query, so it also applies on screen.
					buff.write("<style>.img-responsive {max-height:400px;}</style>");
				}
			

			buff.write("<h4 class=\"center-block text-center\">Conversation with " + StringEscapeUtils.escapeHtml4(displayName) + "</h4>");
			buff.write("<h5 class=\"center-block text-center\">(" + StringEscapeUtils.escapeHtml4(contactID) + ")</h5>");

			ResultSet rs;
			// Rows come back in ascending ZMESSAGEDATE order; the constant third column keeps the
			// column positions read below, and column 3 itself is never read.
			prep = myChatConnection.prepareStatement("SELECT ZISFROMME, ZMESSAGEDATE, 1, ZFROMJID, ZTOJID, ZPUSHNAME, ZTEXT, ZMEDIAITEM, ZGROUPEVENTTYPE from ZWAMESSAGE WHERE ZCHATSESSION=? ORDER BY ZMESSAGEDATE ");
			prep.setLong(1, sessionID);

			rs = prep.executeQuery();
			DateFormat dateFormat = getShortDateFormatter();


			while (rs.next())
			{	
				// Counted before the trial check, so with a limit of 3 a ten-row chat renders rows
				// 1 to 3 but still ends with maxMessages at 10.
				maxMessages++;
				if (trialMode && maxMessages > trialMessageLimit) {
					continue;
				}

				boolean isSent = rs.getBoolean(1);
				// 1 -> OUT
				// 0 -> IN
				long timestamp = rs.getLong(2);
				String from = SqliteJDBC.getEmojiSafeString(rs, 4);
				String to = SqliteJDBC.getEmojiSafeString(rs, 5);
				String username = SqliteJDBC.getEmojiSafeString(rs, 6);
				String text = SqliteJDBC.getEmojiSafeString(rs, 7);
				long myMediaItem = rs.getLong(8);
				int messageType = rs.getInt(9);
			

				buff.write("<div class=\"row\">");

				// A nonzero ZGROUPEVENTTYPE marks an event rather than a message, so only a
				// centered label is written and the row div is closed here, because the closing
				// tags at the loop's end are skipped by continue.
				if (messageType != 0) {


					buff.write("<p class=\"center-block text-center\"><span class=\"label label-primary\">");
					switch (messageType) {
						case 4:
							buff.write("Group Icon Changed");
						break;
						case 12:
							buff.write("Event Created");
						break;
						default:
							buff.write("Unknown group event");
						break;
					}
					buff.write("</span></p></div>");
					continue;
				} 
				

				// Sent messages are offset three columns to the right of the 12-column grid;
				// received ones start at the left edge.
				if (isSent) {
					buff.write("<div class=\"col-xs-9 col-xs-offset-3\">");
				} else {
					buff.write("<div class=\"col-xs-9\">");
				}

				buff.write("<small>");

				if (username != null) {
					buff.write(StringEscapeUtils.escapeHtml4(username) + " - ");
				}
					
				// The normalized date is treated as seconds, hence the factor of 1000 for the
				// millisecond Date constructor.
				buff.write(dateFormat.format(new Date(PDB.normalizedTimestamp(timestamp)*1000)) + "</small>");
	

				if (text != null)
				{
					if (isSent) {
						buff.write("<div class=\"alert alert-success text-right\">");
					} else {
						buff.write("<div class=\"alert alert-warning text-left\">");
					}
					buff.write("<p>");
					buff.write(StringEscapeUtils.escapeHtml4(text));

					buff.write("</p>");
					buff.write("</div>");
				}

				// A positive value is a ZWAMEDIAITEM primary key; getLong returns 0 for SQL NULL,
				// so rows without media skip this block.
				if (myMediaItem > 0) {
					// Ok, let's see if we can get this sucker
					mediaStmt = myChatConnection.createStatement();
					// If no media row matches the key, nothing is written for the attachment.
					ResultSet mediaRS = mediaStmt.executeQuery("SELECT ZTITLE, ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM WHERE ZWAMEDIAITEM.Z_PK=" + myMediaItem);

					while (mediaRS.next()) {
						String title = SqliteJDBC.getEmojiSafeString(mediaRS, 1);
						String mediaPath = SqliteJDBC.getEmojiSafeString(mediaRS, 2);
						String thumbPath = SqliteJDBC.getEmojiSafeString(mediaRS, 3);

						// TODO: Title can look nice with something like written by X date time
						if (isSent) {
							buff.write("<div class=\"panel panel-success text-right\">");
						} else {
							buff.write("<div class=\"panel panel-warning text-left\">");
						}

						if (title != null) {
							buff.write("<div class=\"panel-heading\"><p class=\"panel-title\">");
							buff.write(StringEscapeUtils.escapeHtml4(title));
							buff.write("</p></div>");
						}


						if (mediaPath != null) {
							buff.write("<div class=\"panel-body\">");
							// Checking if we have a thumbnail
							MBDB.Record fullRes = myWAFiles.findRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + mediaPath);
							MBDB.Record toUse = null;
							if (thumbPath != null) {
								toUse =  myWAFiles.findRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + thumbPath);

							}
							// Without a usable thumbnail record, the full media record doubles as
							// the display source.
							if (toUse == null) {
								toUse = fullRes;
							}

							if (fullRes != null) {
								File displayFilename;
								File actualFilename;
								File resolved = getFileReference(fullRes, backupDir, save, output, keybag);
								// Audio files (.aac, .amr) cannot be shown as images, so a bundled
								// equalizer icon is displayed while the link still points to the
								// audio file.
								if (fullRes.path.endsWith(".aac") || fullRes.path.endsWith(".amr")) {
									actualFilename = resolved;
									displayFilename = getFileReference("res/audio_eq_blue.png", save, output);
								} else {

									if (fullRes == toUse) {
										// no separate thumbnail, show the media itself
										actualFilename = resolved;
										displayFilename = resolved;
									} else {
										// When saving and Util.isImage accepts the resolved name,
										// the copied full media is shown directly, so the
										// thumbnail is never resolved.
										if (save && Util.isImage(resolved.getName())) {
											actualFilename = resolved;
											displayFilename = resolved;
										} else {
											actualFilename = resolved;
											displayFilename = getFileReference(toUse, backupDir, save, output, keybag);
										}
									}
								}
								// We may have created a temp image
								buff.write("<a href=\"");

								// Saved pages link by bare file name because getFileReference
								// wrote the media into the HTML file's folder; unsaved pages use
								// an internal URL to the absolute path.
								if (save) {
									buff.write(actualFilename.getName());
								} else {
									buff.write(Util.internalUrl(actualFilename.getAbsolutePath()));
								}

								
								buff.write("\">");

								buff.write("<img src=\"");
								buff.write(Util.imgSrcUrl(displayFilename.getAbsolutePath()));
								if (isSent) {
									buff.write("\" class=\"img img-responsive pull-right\" ");
								} else {
									buff.write("\" class=\"img img-responsive pull-left\" ");
								}
								if (displayFilename == actualFilename) {
									// The full media is shown, so cap its height (400px)
									buff.write("height=\"400\" ");
								}
								buff.write("/> ");
								buff.write("</a>");



							} else {
								buff.write("<p>Attachment not found</p>");
							}
							buff.write("</div>");
						}

						buff.write("</div>");
					}
					mediaRS.close();
					mediaStmt.close();
				}

				buff.write("</div>");

				buff.write("</div>");

			}
			rs.close();
			prep.close();
			// The footer gets the limit and the total row count, including rows skipped in trial
			// mode.
			writeTrialFooter(buff, trialMessageLimit, "WhatsApp messages", maxMessages, backupID, trialMode);


			closeBootstrapHeadersAndWriter(buff);

		}
		catch (Exception e)
		{
			// The chat connection is shared by every chat's page, so only this page's statements
			// are closed; closing a statement also closes its result set.
			IOUtils.closeQuietly(buff);
			try { if (prep != null) prep.close(); if (mediaStmt != null) mediaStmt.close(); } catch (SQLException ignored) {}
			throw new RuntimeException(e);
		}

		return output;
	}

	/**
	 * Resolves a backup record to a readable file under backupDir. When saving, the file is passed
	 * through EncryptionReader.decryptFile into the output folder, named after the record's file
	 * name with a leading dot. Otherwise, records with an encryption key are decrypted to a new
	 * temp file with the same extension on every call. Records without a key are used in place in
	 * the backup.
	 */
	private File getFileReference(MBDB.Record mbdRecord, File backupDir, boolean doSave, File outputFile, Keybag keybag) throws IOException {
		
		// Let's find this path in the backup
		File backupFile = new File(backupDir, mbdRecord.backupLocation());
		File result;

		if (doSave) {
			result = new File(outputFile.getParent(), "."+FilenameUtils.getName(mbdRecord.path));
			// Let's decrypt it if we can
			EncryptionReader.decryptFile(backupFile, mbdRecord, keybag, result);
		} else {
			

			if(mbdRecord.hasEncryptionKey()) {
				result = File.createTempFile("tmp", "." + FilenameUtils.getExtension(mbdRecord.path));
				result.deleteOnExit();
				EncryptionReader.decryptFile(backupFile, mbdRecord, keybag, result); 
			} else {
				result = backupFile;
			}
		}

		return result;
	}
		// Temp resources

	private final static TreeMap<String,String> _tempedResources = new TreeMap<String,String>();


	/**
	 * Returns a file holding a bundled classpath resource. When saving, the resource is copied
	 * beside the output HTML under its own name, and an existing file of that name is reused.
	 * Otherwise it is extracted once to a temp .png, and later calls return the cached path.
	 */
	private File getFileReference(String resource, boolean doSave, File outputFile) throws IOException {
		File returner;

		if (doSave) {
			returner = new File(outputFile.getParentFile(), FilenameUtils.getName(resource));
			if (!returner.exists()) {
				InputStream is = Util.class.getResourceAsStream(resource);
				FileOutputStream fos = new FileOutputStream(returner);
				PDB.copyFileStreams(is, fos);
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(fos);
			}
			return returner;
		}
		else {
			// Copy to the temp dir and return that path
			String resourcePath = _tempedResources.get(resource);
			if (resourcePath == null) {
				returner = File.createTempFile("default_attch", ".png");
				returner.deleteOnExit();
				resourcePath = returner.getAbsolutePath();
				InputStream is = Util.class.getResourceAsStream(resource);
				FileOutputStream fos = new FileOutputStream(returner);
				PDB.copyFileStreams(is, fos);
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(fos);
				_tempedResources.put(resource, resourcePath);
			}
			return new File(resourcePath);
		}
		
	}


	/**
	 * Absolute path of the last fully generated saved page, or null if the latest save did not
	 * finish; read by getCustomSaveOpenLocation.
	 */
	private String lastSaveIndex;

	// Writes the chat to the save dir; attachments are copied next to the HTML file

	public boolean doCustomSave(String savePathName, Keybag keybag, boolean trialMode, File backupDir, String backupID) {


			try {
		
				// Create folder if does not exist
				File baseFolder = new File(savePathName);

				if (!baseFolder.exists()) {
					baseFolder.mkdirs();
				}

				String saveName = Splitter.sanitizeForFileName(displayName);
				File justChat = new File(baseFolder, saveName + ".html");
				// Increment name in case we get a collision
				int inc = 2;
				// Collisions get a numeric suffix starting at 2, so with Chat.html present the
				// page becomes Chat2.html, then Chat3.html.
				while (justChat.exists()) {
					justChat = new File(baseFolder, saveName + inc + ".html");
					inc++;
				}

				// Cleared before generating, so a failed save cannot leave a previous page's path
				// as the open location.
				lastSaveIndex = null;

				generateHTML(justChat, true, keybag, trialMode, backupDir, backupID);
				lastSaveIndex = justChat.getAbsolutePath();

				return true;
				
			} catch (Exception e) {
			
				throw new RuntimeException(e);

			}

		}

	public String getCustomSaveMessage(String path) {
		return "Conversation and attachments saved to " + path + ". We\u2019ll open your saved messages file for you now.";
	}

	public String getCustomSaveOpenLocation(String path)  {
		// Falls back to the save folder when no page path was recorded.
		if (lastSaveIndex == null) {
			return path;
		}
		return lastSaveIndex;
	}



}
