/*
 * Turns an app's plist files from a device backup into temporary HTML pages, with one summary
 * class for each source file. Each constructor looks up its file in the backup database by domain
 * and relative path. It enables itself only when the backed-up copy exists under the backup root.
 * The caller then passes the parsed plist to getHTMLForPlistContents. The outer class walks a
 * keyed archive of conversations, the location summary searches nested dictionaries for
 * coordinates, and the friends summary scans an archive's flat $objects array. The static helpers
 * split tilde-separated strings into one shared HashMap under fixed keys, and keep a ten-item
 * window of recently seen objects for context.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class SnapchatDefaultChatsSummary extends PListScavengerSummary{
    
	public static final String SNAPCHAT_DOMAIN = "AppDomain-com.toyopagroup.picaboo";
	public static final String SNAPCHAT_PREFERENCES_PATH = "Library/Preferences/com.toyopagroup.picaboo.plist";
	
	/**
	 * Preferences plist record, looked up by both constructors; addUsername reads it and returns
	 * early when parsing yields null.
	 */
	private MBDB.Record prefFile;

	@Override
	public String getTitle() {
		// The two-argument constructor loads user.plist and the three-argument one loads
		// defaultChats.plist, so this comparison tells which source the title describes.
		if(plistRecord.path.equals(SnapchatDefaultChatsSummary.SNAPCHAT_USER_PATH)){
			return "Snapchat History Data (Old versions)";
		}
		return "Snapchat History Data (Beta)";
	}

	@Override
	public String getImageName() {
		return "snapchat.png";
	}

	@Override
	public String getLoadingMessage() {
		return "Formatting Snapchat History...";
	}

	@Override
	public String getLoadingTitle() {
		return "Formatting";
	}

	@Override
	public String getDefaultSaveName() {
		return "snapchat.html";

	}
	public static final String SNAPCHAT_USER_PATH = "Documents/user.plist";
	public static final String SNAPCHAT_DEFAULT_CHATS_PATH = "Documents/defaultChats.plist";

	/**
	 * Both lookups are skipped when the database is null; isEnabled needs a record and also its
	 * backup file present under backupRoot.
	 */
	public SnapchatDefaultChatsSummary(MBDB lmbdb, File backupRoot) {
		if(lmbdb != null) {
			plistRecord = lmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_USER_PATH);
			this.prefFile = lmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_PREFERENCES_PATH);
		}
		isEnabled = plistRecord != null && new File(backupRoot,plistRecord.backupLocation()).exists();
	}
	/**
	 * The int parameter is never read; it only selects this overload, which loads
	 * defaultChats.plist instead of user.plist.
	 */
	public SnapchatDefaultChatsSummary(MBDB lmbdb, File backupRoot,int nu) {
		if(lmbdb != null) {
			plistRecord = lmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_DEFAULT_CHATS_PATH);
			this.prefFile = lmbdb.findRecord(SNAPCHAT_DOMAIN, SNAPCHAT_PREFERENCES_PATH);
		}
		isEnabled = plistRecord != null && new File(backupRoot,plistRecord.backupLocation()).exists();
	}

	@Override
	public File getHTMLForPlistContents(Keybag kb, boolean trial, File backupRoot, String backupID,
			NSObject nso) throws IOException
	{
		// The temp file is deleted at JVM exit, so callers must use or copy the page before then.
		File temp = File.createTempFile("snapchat", ".html");
		temp.deleteOnExit();

		BufferedWriter bw = makeWriterAndBootstrapHeader(temp, "Example Archive Reader Snapchat Data");
		if (nso != null && nso instanceof NSDictionary)
		{
			try
			{
				// The root must decode to an ArchivedObject whose NS.objects holds one entry per
				// conversation; any cast failure or missing key lands in the catch below.
				KeyedArchiveReader.ArchivedObject ao = (KeyedArchiveReader.ArchivedObject) KeyedArchiveReader.readArchive((NSDictionary) nso);
				DateFormat df = this.getShortDateFormatter();
				bw.write("<br/><br/><div class=\"alert alert-info\"><b>Note:</b>This contains Snapchat conversation data," + 
						" but no actual images. We're working on image recovery, but it is unfortunately not possible right now!</div>");
				// If NS.objects is absent the loop throws, and the catch turns that into a
				// RuntimeException instead of a partial page.
				Object[] children = (Object[]) ao.objectForKey("NS.objects");
				bw.write("<h2>Snapchat History</h2>");
				for (Object child : children) {
					KeyedArchiveReader.ArchivedObject o = (KeyedArchiveReader.ArchivedObject) child;
					bw.write("<div>");
					bw.write("<h4 class='text-info'>History between ");
					// Each conversation must carry sender and recipient strings, since escapeHtml4
					// passes null through and write rejects a null String; the per-snap fields
					// below are null-checked instead.
					bw.write(StringEscapeUtils.escapeHtml4(o.stringForKey("sender")));
					bw.write(" and ");
					bw.write(StringEscapeUtils.escapeHtml4(o.stringForKey("recipient")));
					bw.write("</h4>");
					// all_snaps is optional, and the Snaps heading and list appear only when its
					// NS.objects array has at least one element.
					KeyedArchiveReader.ArchivedObject snapArr = (KeyedArchiveReader.ArchivedObject) o.objectForKey("all_snaps");
					if(snapArr != null) {
					
						Object[] snaps = (Object[]) snapArr.objectForKey("NS.objects");
						if(snaps != null && snaps.length > 0) {
							bw.write("<h5>Snaps</h5>");
							bw.write("<ul class='list-group'>");
							for(Object snapObj : snaps) {
								KeyedArchiveReader.ArchivedObject snap = (KeyedArchiveReader.ArchivedObject) snapObj;
								
								
								bw.write("<li class='list-group-item'>");
		
								
								String sender = snap.stringForKey("sender");
								if(sender != null) {
									bw.write("<b>Sender: </b>");
									bw.write(StringEscapeUtils.escapeHtml4(sender));
									bw.write("<br/>");
								}
								String recipient = snap.stringForKey("recipient");
								if(recipient != null) {
									bw.write("<b>Recipient: </b>");
									bw.write(StringEscapeUtils.escapeHtml4(recipient));
									bw.write("<br/>");
								}
								// The timestamp is shown only when nsdateForKey yields a Date,
								// formatted with the same short formatter used for texts.
								Date tEntry = snap.nsdateForKey("timestamp");
								if(tEntry != null) {
									bw.write("<b>Snap sent:</b> ");
									bw.write(StringEscapeUtils.escapeHtml4(df.format(tEntry)));
								}
								bw.write("</li>");
							}
							bw.write("</ul>");
						}
					}
					KeyedArchiveReader.ArchivedObject textArr = (KeyedArchiveReader.ArchivedObject) o.objectForKey("texts");
					if(textArr != null) {
						
						Object[] texts = (Object[]) textArr.objectForKey("NS.objects");
						if(texts != null && texts.length > 0) {
							bw.write("<h5>Snapchat Messages</h5>");
							bw.write("<ul class='list-group'>");
							for(Object textObj : texts) {
								KeyedArchiveReader.ArchivedObject text = (KeyedArchiveReader.ArchivedObject) textObj;
								// Items with no class name or another class name write nothing,
								// though the surrounding list was already opened because the array
								// was non-empty.
								String cname = text.getClassname();
								if(cname != null) {
									if(cname.equals("SCText") || cname.equals("SCChatMediaMessage")) {
										bw.write("<li class='list-group-item'>");
										Date tEntry = text.nsdateForKey("timestamp");
										if(tEntry != null) {
											bw.write("<p class='list-group-item-heading'>");
											bw.write(StringEscapeUtils.escapeHtml4(df.format(tEntry)));
											bw.write("</p>");
										}
										
										bw.write(StringEscapeUtils.escapeHtml4(text.nonNullStringForKey("sender")));
										bw.write(" to ");
										bw.write(StringEscapeUtils.escapeHtml4(text.nonNullStringForKey("recipient")));
										bw.write(": ");
										// Only SCText items show message content;
										// SCChatMediaMessage items get a fixed placeholder because
										// no media is read here.
										if(cname.equals("SCText")) {
											bw.write(StringEscapeUtils.escapeHtml4(text.nonNullStringForKey("text")));
										} else if (cname.equals("SCChatMediaMessage")) {
											bw.write("Picture/Media Message");
										}
										
										bw.write("</li>");
									}
								}
							}
							bw.write("</ul>");
						}
					}
					
					
					bw.write("</div>");
				}
				
			}
			catch(Exception ex)
			{
				// The writer is closed before rethrowing so the temp file handle is released; no
				// partial page is returned.
				IOUtils.closeQuietly(bw);
				throw new RuntimeException(ex);
			}
		}
		else
		{
			// A null or non-dictionary plist yields an explanatory paragraph and support button
			// rather than an exception.
			bw.write("<p>Error reading Snapchat data file. This file may be from a very old version of Snapchat," + 
					" or the file is missing from the backup. If it is not from an older version (circa 2012), please" + 
					" try making a new backup, or contact us.</p>");
			bw.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			
		}
		
		// Runs on both branches and writes the closing markup the header helper opened.
		closeBootstrapHeadersAndWriter(bw);

		return temp;
	}

	
	/**
	 * Parses the preferences plist through EncryptionReader using the keybag, then checks
	 * top-level keys that begin with crittercism and are longer than its 11 characters, so the
	 * bare prefix is ignored. Each matching dictionary with a user_metadata dictionary holding
	 * username writes one heading. Any error is printed and swallowed, which leaves the page
	 * without a heading.
	 */
	private void addUsername(Keybag kb,File backupRoot, Writer bw)
	{
		try
		{
			NSDictionary prefs = (NSDictionary) EncryptionReader.parsePlist(kb, backupRoot, prefFile);
			if (prefs == null)
				return;
			String[] keys = prefs.allKeys();
			for (String key : keys)
			{
				if (key.indexOf("crittercism") == 0 && key.length() > 11)
				{
					NSObject valObj = prefs.objectForKey(key);
					if (valObj != null && valObj instanceof NSDictionary)
					{
						NSObject nso = ((NSDictionary) valObj).objectForKey("user_metadata");
						if (nso != null)
						{
							// A username that is not an NSString throws ClassCastException here,
							// which the Throwable catch absorbs.
							nso = (NSString) ((NSDictionary) nso).objectForKey("username");
							if (nso != null)
							{
								bw.write("<h3> Snapchat user name: ");
								bw.write(StringEscapeUtils.escapeHtml4(nso.toString()));
								bw.write("</h3><br/><br/>");
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first walk in which arrays and dictionaries recurse without entering the window, while
	 * UIDs, strings and other leaves are appended to it. Each string is offered in turn to the
	 * record and outbound parsers, both of which always run with results ORed, then to the
	 * quoted-text pattern, and finally to the outgoing-text heuristics, all filling map under the
	 * static keys.
	 */
	private static void descendAndCollect(NSObject data, HashMap map, LinkedList stack) throws Exception
	{
		if (data == null)
			return;
		boolean used = false;
		
		if (data instanceof NSArray)
		{		
			NSArray arr = (NSArray) data;
			int num = arr.count();
			for (int x = 0; x < num; x++)
			{
				descendAndCollect(arr.objectAtIndex(x), map, stack);
			}
		}
		else if (data instanceof NSDictionary)
		{
			NSDictionary dict = (NSDictionary) data;
			String[] keys = dict.allKeys();
			for (String key : keys)
			{
				NSObject nso = dict.objectForKey(key);
				descendAndCollect(nso, map, stack);
			}
		}
		else if (data instanceof UID)
		{
			addToBefore(data, stack);
		}
		else if(data instanceof NSString)
		{
			NSString str=(NSString)data;
			
			used |= parseSnapchatRecord(str.toString(),map);
			used |= parseSnapchatOutbound(str.toString(),map);
			
			// strings shaped like {"..."} are incoming texts, stored with the object three entries back
			if (stack.size() >= 3)
			{
				String textIn = null;
				String to = null;
				String from = null;
				String test = str.toString().trim();
				// Example: for {"hello","bob"}, lpr is 7 and textIn is hello; nextQu is 9 and
				// realNextQu is 13, giving to as bob. Without the second quoted value, to stays
				// null.
				if (test.length() > 5 && test.charAt(0) == '{' && test.charAt(test.length() - 1) == '}')
				{
					if (test.charAt(1) == '"')
					{
						int lpr = test.indexOf("\"", 3);
						if (lpr > 0)
						{
							textIn = test.substring(2, lpr);
							if (test.length() > lpr + 2)
							{
								int nextQu = test.indexOf("\"", lpr + 1);
								if (nextQu > 0 && test.length() > nextQu + 2)
								{
									int realNextQu = test.indexOf("\"", nextQu + 1);
									if (realNextQu > 0)
									{
										to = test.substring(nextQu + 1, realNextQu);									
									}
								}
							}
						}
						
					}
				}
						
				if (textIn != null)
				{
					String[] dataEntry = null;
					// The two layouts differ: a lone text stores [text, object three back], while
					// a text with a second value stores [that value, object three back, text].
					// Readers must branch on the array length.
					if (to == null)
					{
						dataEntry = new String[2];
						dataEntry[0] = textIn;
						to = stack.get(stack.size() - 3).toString();
						dataEntry[1] = to;
					}
					else
					{
						dataEntry = new String[3];
						from = stack.get(stack.size() - 3).toString();
						dataEntry[0] = to;
						dataEntry[1] = from;
						dataEntry[2] = textIn;
					}
					ArrayList entry = (ArrayList) map.get(snapchatTextInKey);
					if (entry == null)
					{
						entry = new ArrayList();
						map.put(snapchatTextInKey, entry);
					}
					entry.add(dataEntry);
					used = true;
				}
			}
			
			
			// A string no parser claimed is kept as a possible outgoing text unless it matches a
			// rejected shape. These are the two URL prefixes, digits followed by a final r or s
			// (for example 12345s), 44 characters ending in = or 24 ending in ==, or 36 or more
			// characters with hyphens at 9, 14, 19 and 24.
			if (!used && str != null)
			{
				String dat = str.toString();
				
					boolean mightBeOut = true;
					if (dat.startsWith("https://feelinsonice") || dat.startsWith("https://master"))
					{
						mightBeOut = false;
					}
					if (dat.endsWith("r") || dat.endsWith("s"))
					{
						boolean num = true;
						for (int x = 0; x < dat.length() - 1; x++)
						{
							if (!Character.isDigit(dat.charAt(x)))
								num = false;
						}
						// A word such as yes ends in s but has non-digits, so num is false and the
						// string stays a candidate unless a URL prefix already ruled it out.
						if (mightBeOut && !num)
							mightBeOut = true;
						else
							mightBeOut = false;
					}
					if (dat.length() == 44 && dat.endsWith("="))
						mightBeOut = false;
					if (dat.length() == 24 && dat.endsWith("=="))
						mightBeOut = false;					
					if(mightBeOut)
					{
						if (dat.length() >= 36 && dat.charAt(9) == '-' && dat.charAt(14) == '-' && dat.charAt(19) == '-' && dat.charAt(24) == '-')
							mightBeOut = false;
					}
					if(mightBeOut)
					{
						// A HashSet, so a text seen many times in the tree is stored once and in
						// no particular order.
						HashSet out = (HashSet) map.get(snapchatTextOutKey);
						if (out == null)
						{
							out = new HashSet();
							map.put(snapchatTextOutKey, out);
						}						
						out.add(str.toString());
						
					}
					
				
			}
			addToBefore(data, stack);
		}
		else
		{
			addToBefore(data, stack);
		}
	}

	/**
	 * Map keys: records hold lists of [Date, from, to]; outbounds map a 36-character id to from
	 * plus a recipient set; text out is a string set; text in holds the arrays built above;
	 * stories hold [Date, user].
	 */
	private static String snapchatRecordsKey = "SC_RECORDS";
	private static String snapchatMessagesKey = "SC_OUTBOUNDS";
	private static String snapchatTextOutKey = "SC_TEXT_OUT";
	private static String snapchatTextInKey = "SC_TEXT_IN";
	private static String snapchatStoriesKey="SC_STORIES";

	/**
	 * Parses user~millis, for example alice~1400000000000 becomes [Date(1400000000000), alice]. A
	 * non-numeric tail, including an empty one, is caught and returns false without storing
	 * anything.
	 */
	private static boolean parseSnapchatStory(String rec, HashMap map)
	{		
		if(rec==null)
			return false;
		int ti=rec.indexOf("~");
		if(ti<0)
			return false;
		try{
			String user=rec.substring(0,ti);
			long num=Long.parseLong(rec.substring(ti+1));
			Date d=new Date(num);
			Comparable[] dout = new Comparable[2];
			dout[0] = d;
			dout[1] = user;
			ArrayList records = (ArrayList) map.get(snapchatStoriesKey);
			if (records == null)
			{
				records = new ArrayList();
				map.put(snapchatStoriesKey, records);
			}
			records.add(dout);
		}
		catch(Throwable e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Expects millis~to~from~rest, with text after the third tilde ignored. Example:
	 * 1400000000000~bob~alice~x stores [Date(1400000000000), alice, bob], since from is the third
	 * field and to the second. A single tilde goes to story parsing instead, and a non-numeric
	 * first field returns false.
	 */
	private static boolean parseSnapchatRecord(String rec,HashMap map)
	{		
		if(rec==null)
			return false;
		int ti=rec.indexOf("~");
		if(ti<0)
			return false;
		// A tilde as the final character is rejected before searching for a second one.
		if(ti+1>=rec.length()) {
			return false;
		}
		int ti2=rec.indexOf("~",ti+1);
		if(ti2<0) {
			return parseSnapchatStory(rec,map);
		}
		if(ti2+1>=rec.length()) {
			return false;
		}
		int ti3=rec.indexOf("~",ti2+1);
		if(ti3<0) {
			return false;
		}
		try{
			long num=Long.parseLong(rec.substring(0,ti));
			Date d=new Date(num);
			String from=rec.substring(ti2+1,ti3);
			String to=rec.substring(ti+1,ti2);
			Comparable[] dout = new Comparable[3];		
			dout[0] = d;
			dout[1] = from;
			dout[2] = to;
			ArrayList records = (ArrayList) map.get(snapchatRecordsKey);
			if (records == null)
			{
				records = new ArrayList();
				map.put(snapchatRecordsKey, records);
			}
			records.add(dout);
		}
		catch(NumberFormatException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Keeps only the ten most recent objects; the eleventh append drops the oldest.
	 */
	private static void addToBefore(NSObject data, LinkedList before)
	{
		before.addLast(data);
		if (before.size() > 10)
		{
			before.removeFirst();
		}
	}
	/**
	 * Reads from~, then exactly 36 characters taken as an id, then the recipient, which must be at
	 * least one character because of the length check. Example: bob~ followed by a 36-character id
	 * and alice stores alice under that id. Strings with the same id merge their recipients into
	 * one set, keeping the from of the first string seen.
	 */
	private static boolean parseSnapchatOutbound(String rec,HashMap outMap)
	{
		if(rec==null)
			return false;
		int ti=rec.indexOf("~");
		if(ti<0)
			return false;
		if(ti+1>=rec.length()) {
			return false;
		}
		if(ti+1+36>=rec.length()) {
			return false;
		}
		
		String from=rec.substring(0, ti);
		
		String uuid = rec.substring(ti + 1, ti+1 + 36);
		
		String reci = rec.substring(ti + 1 + 36);
		
		HashMap fromMap = (HashMap) outMap.get(snapchatMessagesKey);
		if (fromMap == null)
		{
			fromMap = new HashMap();
			outMap.put(snapchatMessagesKey, fromMap);
		}
		HashMap dataOut = (HashMap) fromMap.get(uuid);
		if (dataOut == null)
		{
			dataOut = new HashMap();
			dataOut.put("from", from);
			dataOut.put("to", new HashSet());
			fromMap.put(uuid, dataOut);
		}
		
		Set toSet = (Set) dataOut.get("to");
		if (reci.length() > 0)
			toSet.add(reci);
		
		return true;
		
	}

	private static byte[] base64Decode(String str)
	{
		return Base64.decodeBase64(str);
	}

	
	/**
	 * Decrypts src into dest with AES-CBC and PKCS5 padding; the key length picks the AES variant,
	 * and the IV must be 16 bytes. Any failure closes the output stream and rethrows as
	 * RuntimeException, and dest may then hold partial data.
	 */
	public static void AESDecrypt(byte[] key, byte[] iv, File src, File dest)
	{
		FileOutputStream fos = null;
		try
		{
			SecretKeySpec sks = new SecretKeySpec(key, 0, key.length, "AES");
			Cipher cipher;


			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");


			cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(iv));

			fos = FileUtils.openOutputStream(dest);

			FileInputStream fis = FileUtils.openInputStream(src);
			final CipherInputStream cis = new CipherInputStream(fis, cipher);

			PDB.copyFileStreams(cis, fos);

			fis.close();
			cis.close();
			fos.close();
		}
		catch (Exception e)
		{
			IOUtils.closeQuietly(fos);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Reads the location data store plist and lists every coordinate entry it finds, each as a map
	 * search link.
	 */
	public static class SnapchatLocationSummary extends PListScavengerSummary
	{
		public static final String SNAPCHAT_LOCATION_DS  = "Documents/locationServicesDataStore.plist";
				
		
		@Override
		public String getTitle() {
			return "Location History from Snapchat";
		}

		@Override
		public String getImageName() {
			return "snapchat.png";
		}

		@Override
		public String getLoadingMessage() {
			return "Formatting Snapchat History...";
		}

		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "sc_loc.html";
	
		}

		/**
		 * Enabled only when the location record exists and its backup file is present under
		 * backupRoot.
		 */
		public SnapchatLocationSummary(MBDB lmbdb, File backupRoot) {
			plistRecord = lmbdb.findRecord(SnapchatDefaultChatsSummary.SNAPCHAT_DOMAIN, SNAPCHAT_LOCATION_DS);			
			isEnabled = plistRecord != null && new File(backupRoot,plistRecord.backupLocation()).exists();
		}

		@Override
		public File getHTMLForPlistContents(Keybag kb, boolean trial, File backupRoot, String backupID,
				NSObject nso) throws IOException
		{
			File temp = File.createTempFile("snapchat", ".html");
			temp.deleteOnExit();

			BufferedWriter bw = makeWriterAndBootstrapHeader(temp, "Example Archive Reader Snapchat Data");
			DateFormat df = this.getShortDateFormatter();
			if (nso != null && nso instanceof NSDictionary)
			{
				try
				{
					descendAndGPS(nso, bw, df);
				}
				catch (Exception ex)
				{
					IOUtils.closeQuietly(bw);
					throw new RuntimeException(ex);
				}
			}
			else
			{
				bw.write("<p>Error reading Snapchat data file. This file may be from a very old version of Snapchat," + 
						" or the file is missing from the backup. If it is not from an older version (circa 2015), please" + 
						" try making a new backup, or contact us.</p>");
				bw.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");

			}

			closeBootstrapHeadersAndWriter(bw);

			return temp;
		}

		/**
		 * Every dictionary is tested for the latitude, longitude and integrity keys, and an entry
		 * is written only when integrity is an NSNumber above zero. Its children are still
		 * searched, so nested entries print too, in key order. Leaf values are ignored.
		 */
		private void descendAndGPS(NSObject nso, BufferedWriter bw, DateFormat df) throws IOException

		{
			if(nso==null)
				return;
			
			if(nso instanceof NSDictionary)
			{				
				NSDictionary dict=(NSDictionary)nso;
				NSObject longitudeObj = dict.objectForKey("kCLLocationCodingKeyCoordinateLongitude");
				NSObject latitudeObj = dict.objectForKey("kCLLocationCodingKeyCoordinateLatitude");
				NSObject integrityObj = dict.objectForKey("kCLLocationCodingKeyIntegrity");
				if(integrityObj != null && longitudeObj != null && latitudeObj != null && integrityObj instanceof NSNumber && ((NSNumber)integrityObj).intValue() > 0)
				{
					bw.write("<p>");
					// Coordinates are written through their toString forms, escaped once and
					// reused in both the link and its label.
					String latitude = StringEscapeUtils.escapeHtml4(latitudeObj.toString());
					String longitude = StringEscapeUtils.escapeHtml4(longitudeObj.toString());
					bw.write("<a href=\"https://maps.google.com/maps?q=");
					bw.write(latitude);
					bw.write(",");
					bw.write(longitude);
					bw.write("\">");
					bw.write("GPS Entry (" + latitude + "," + longitude + ")</a></p>");
				}
				String[] keys = dict.allKeys();
				for (String key : keys)
				{
					descendAndGPS(dict.objectForKey(key), bw, df);
				}
			}
			else if(nso instanceof NSArray) 
			{
				NSArray arr=(NSArray)nso;
				int num = arr.count();	
				for (int x = 0; x < num; x++)
				{
					descendAndGPS(arr.objectAtIndex(x), bw, df);
				}
			}
			
		}
		
	}

	/**
	 * Builds a friend list from user.plist, the same file the outer two-argument constructor
	 * reads, by scanning the archive's flat object table.
	 */
	public static class SnapchatFriendsSummary extends PListScavengerSummary
	{
		public static final String SNAPCHAT_USER = "Documents/user.plist";
		
		@Override
		public String getTitle() {
			return "Snapchat Friend List";
		}
		
		@Override
		public String getImageName() {
			return "snapchat.png";
		}
		
		@Override
		public String getLoadingMessage() {
			return "Formatting Snapchat Friends...";
		}
		
		@Override
		public String getLoadingTitle() {
			return "Formatting";
		}

		@Override
		public String getDefaultSaveName() {
			return "sc_friends.html";
	
		}
		
		
		public SnapchatFriendsSummary(MBDB lmbdb, File backupRoot) {
			plistRecord = lmbdb.findRecord(SnapchatDefaultChatsSummary.SNAPCHAT_DOMAIN, SNAPCHAT_USER);			
			isEnabled = plistRecord != null && new File(backupRoot,plistRecord.backupLocation()).exists();
		
		}
		
		
		/**
		 * Checks only the 36-character length and hyphens at 8, 13, 18 and 23, the 8-4-4-4-12
		 * layout; the other characters are not checked to be hex.
		 */
		private boolean isUUID(NSString ns)
		{
			String str=ns.toString();
			if (str != null && str.length() == 36 &&
			str.charAt(8) == '-' && str.charAt(13) == '-' && str.charAt(18) == '-'
					&& str.charAt(23) == '-')
				return true;
			return false;
		}
		
		
		/**
		 * Case-sensitive exact match against a fixed set of nine labels; null returns false.
		 */
		private boolean isEmojiLabel(String v)
		{
			if(v==null)return false;
			if(v.equals("you_are_one_of_there_bf_but_they_are_not_your"))
				return true;
			if(v.equals("on_fire"))return true;
			if(v.equals("new_friend"))return true;
			if(v.equals("number_one_bf_for_two_months"))return true;
			if(v.equals("your_number_one_bf_is_their_number_one_bf"))return true;
			if(v.equals("number_one_bf"))return true;
			
			if(v.equals("number_one_bf_for_two_weeks"))return true;
			if(v.equals("one_of_your_bf"))return true;
			
			if(v.equals("you_share_BF"))return true;
			
			return false;
		}
		
		@Override
		public File getHTMLForPlistContents(Keybag kb, boolean trial, File backupRoot, String backupID,
				NSObject nso) throws IOException
		{
			File temp = File.createTempFile("snapchat", ".html");
			temp.deleteOnExit();
			BufferedWriter bw = makeWriterAndBootstrapHeader(temp, "Example Archive Reader Snapchat Data");
			DateFormat df = this.getShortDateFormatter();
			boolean found=false;
			if (nso != null && nso instanceof NSDictionary)
			{
				try
				{
					NSDictionary dict=(NSDictionary)nso;
					// A non-array $objects throws ClassCastException, which the catch below turns
					// into a RuntimeException.
					NSArray arr=(NSArray)dict.objectForKey("$objects");
					if(arr!=null) {
						
						String lastLabel=null;
						ArrayList<String> pendingF;
						int num=arr.count();
						outer:
						for(int x=0;x<num;x++) {
							NSObject ob=arr.objectAtIndex(x);
							if(!(ob instanceof NSString)) {
								// Any non-string clears the label, so a UUID only starts an entry
								// when a string sits directly before it.
								lastLabel=null;
								continue;
							}
							NSString str=(NSString)ob;
							// a UUID after a label starts an entry: the following strings, then a dictionary and emoji labels
							if(isUUID(str) && lastLabel!=null) {
								pendingF=new ArrayList<String>();
								int y=x+1;
								// Collects every following string up to the first non-string. If
								// that is a dictionary, the emoji labels after it are gathered and
								// the entry is written. Otherwise nothing is written and scanning
								// resumes at x+1. Example: Alice, uuid, alice99, {dict}, on_fire,
								// 5 prints Alice, alice99 and on_fire, but not the UUID.
								while(y<num) {
									NSObject ob2=arr.objectAtIndex(y);
									if(ob2 instanceof NSString) {
										pendingF.add(ob2.toString());
										y++;
										continue;
									}
									if((y<num)&&(arr.objectAtIndex(y) instanceof NSDictionary)) {
										ArrayList<String> pendingEmoji=new ArrayList<String>(5);
										y++;
										for(;y<num;y++) {
											NSObject emo=arr.objectAtIndex(y);
											if(!(emo instanceof NSString)) {
												break;
											}
											String emov=emo.toString();
											if(!isEmojiLabel(emov)) {
												break;
											}
											pendingEmoji.add(emov);
										}
										
										found=true;
										bw.write("NEW!<br/>");
										if(lastLabel!=null) {
											bw.write("<br/>");
											bw.write(StringEscapeUtils.escapeHtml4(lastLabel));
										}
										for(String s: pendingF) {
											bw.write("<br/>");
											bw.write(StringEscapeUtils.escapeHtml4(s));
										}
										for(String em : pendingEmoji) {
										bw.write("<br/>");
										bw.write(StringEscapeUtils.escapeHtml4(em));
										}
										bw.write("<hr/>");
										lastLabel=null;
										// The loop's x++ then lands on the first element the entry
										// did not consume.
										x=y-1;
									}
									continue outer;
								}
							}
							lastLabel=str.toString();
							
						 }
						// Prints the whole plist tree to standard output with tab indentation;
						// nothing from this call reaches the page.
						descendAndFriends(nso, bw, df,"");
					}
					
				}
				catch (Exception ex)
				{
					IOUtils.closeQuietly(bw);
					throw new RuntimeException(ex);
				}
			}
			
			// The error message appears both when the plist could not be read and when it was read
			// but held no friend entry.
			if(!found)
			{
				bw.write("<p>Error reading Snapchat data file. This file may be from a very old version of Snapchat," + 
					" or the file is missing from the backup. If it is not from an older version (circa 2015), please" + 
					" try making a new backup, or contact us.</p>");
			    bw.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");

			}
			closeBootstrapHeadersAndWriter(bw);
			return temp;
		}
		
		/**
		 * Dictionary keys are printed with the current indent and recursed one tab deeper, UIDs
		 * print by name, and other leaves print through toString.
		 */
		private void descendAndFriends(NSObject nso, BufferedWriter bw, DateFormat df,String ind) throws IOException

		{
			if(nso==null)
				return;
			
			if(nso instanceof NSDictionary)
			{				
				NSDictionary dict=(NSDictionary)nso;
				
				System.out.println(" dict....");
				
				String[] keys = dict.allKeys();
				for (String key : keys)
				{
					System.out.print(ind +"\t"+ key+":");
					descendAndFriends(dict.objectForKey(key), bw, df,ind+"\t");
				}
			}
			else if(nso instanceof NSArray) 
			{
				System.out.println("array");
				NSArray arr=(NSArray)nso;
				int num = arr.count();	
				for (int x = 0; x < num; x++)
				{
					
					descendAndFriends(arr.objectAtIndex(x), bw, df,ind+"\t");
				}
			}
			
			else if (nso instanceof UID)
			{
				 UID uid = (UID) nso;
				System.out.println(ind+"UID " + uid.getName());
			}
			else
			{
				System.out.println(ind + nso);
			}
		}
		
		
	}

    
}
