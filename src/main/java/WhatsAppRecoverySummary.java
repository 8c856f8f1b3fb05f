/*
 * Builds an HTML page of message fragments recovered from a chat database file in a backup by
 * scanning its raw bytes. generateHTML writes the header and decrypts the database to a temp file
 * when its record carries an encryption key. It then calls the native recoverWAFromFile, which
 * calls lostWAMessageCB back with raw byte blocks. Each callback looks for at-signs followed by a
 * group or user suffix, recovers the id before the at-sign, and decodes either the text after a
 * stanza id that follows the id or the text before the id. It writes one panel per fragment that
 * shouldRejectMessage lets through. The writer and trial flag are held in fields only while the
 * native scan runs.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import org.apache.commons.io.IOUtils;

/*
 * Presents WhatsApp Recovered Message Data to UI in summary format
 */

public class WhatsAppRecoverySummary extends ScavengerHTMLSummary {
	
    /**
     * Record of the chat database; stays null when none was given to the constructor, which also
     * leaves the summary disabled.
     */
    private MBDB.Record myChatStorage;
	
	@Override
	public String getTitle()
	{
		return "Deleted Message Data";
	}
	
	@Override
	public String getImageName()
	{
		return "recover_48.png";
	}
	
	@Override
	public String getLoadingMessage() {
		return "Formatting WhatsApp History...";
	}

	@Override
	public String getLoadingTitle() {
		return "Formatting";
	}	

	@Override
	public String getDefaultSaveName() {
		return "whatsapp_recovery.html";
	}
	

	/*
	 * Constructor, hand it:
	 * -The mbdb of your backup
	 * -the folder the backup files are stored in
	 * -the WhatsApp chat storage record
	 */
	public WhatsAppRecoverySummary(MBDB backupDB, File backupFolder, MBDB.Record whatsApp) {
		
		if(whatsApp != null) {
			myChatStorage = whatsApp;
			File messageStore = new File(backupFolder, whatsApp.backupLocation());
			// Enabled only when a record was given and its backup file exists in backupFolder.
			isEnabled = (whatsApp != null && messageStore.exists());
		}else {
			isEnabled = false;
		}
	}
		
    @Override
    public File getHTMLForSummary(Keybag a_keyBag, boolean a_isTrial, File a_backupFolder, String backupID) throws IOException {

    	File result = File.createTempFile("whatsapp", ".html");
    	result.deleteOnExit();
    	
        return generateHTML(result, false, a_keyBag, a_isTrial, a_backupFolder, backupID);
    }
    
    public File generateHTML(File output, boolean a_exportToFile, Keybag a_keyBag, boolean a_isTrial, File a_backupFolder, String backupID) throws IOException {
        BufferedWriter buffy = null;
        try {

        	int trialLimit = 3;
        	int reportedMessageCount = 0;
        	
            // write out an HTML file
            buffy = makeWriterAndBootstrapHeader(output, "Decipher Backup Browser WhatsApp Recovered Messages");

            buffy.write("<style> info { color: blue }</style>");			
				
			buffy.write("<br/><h3>Recovered WhatsApp Message Data</h3><br/>");
			buffy.write("<p class=\"lead text-info\"><b>Below is the recovered data found in the WhatsApp message database. Sometimes the messages include the sender's name when it's an incoming message.</b></p>");
			
            // Trial mode adds an upgrade link carrying backupID, and writeRecoveredAsHTML later
            // cuts each message to five characters.
            if(a_isTrial) {
	            buffy.write("<a class=\"btn btn-primary\" href=\"upgrade://");
	            buffy.write(backupID);
	            buffy.write("\" style=\"white-space: normal;\">");
	            buffy.write("This free trial enables you to see the beginning of each recovered message. Click here to activate this device to view the entire recovered message text.</a>");
			}
            
			File src = new File(a_backupFolder, myChatStorage.backupLocation());
			// The native scanner takes a file path, so an encrypted store is first decrypted to a
			// temp file. The copy is deleted right after scanning and is also marked for deletion
			// at exit in case an exception skips that step.
			if(myChatStorage.hasEncryptionKey()) {
				File tmp = File.createTempFile("tmp", "sqlite");
				tmp.deleteOnExit();
				EncryptionReader.decryptFile(src, myChatStorage, a_keyBag, tmp);
				src = tmp;
			}			
			
			writeRecoveredWhatsApp(src.getAbsolutePath(), buffy, a_isTrial);
			if(myChatStorage.hasEncryptionKey()) {
				src.delete();
			}
            
            closeBootstrapHeadersAndWriter(buffy);
            
            return output;

        } catch(Exception e) {
            IOUtils.closeQuietly(buffy);
            throw new RuntimeException(e);
        }
    }

	
	@Override
	public boolean doCustomSave(String a_outputPath, Keybag keyBag, boolean a_isTrial, File a_backupFolder, String backupID) {

		// Saving to a folder is not supported; returns false without writing anything.
		return false;
	}

    /**
     * _htmlWriter and _isTrial are set by writeRecoveredWhatsApp for the length of one native scan
     * and read by writeRecoveredAsHTML during the callbacks; a null writer turns any late callback
     * into a no-op.
     */
    private BufferedWriter _htmlWriter;
    private boolean _isTrial = true;
    
    /**
     * Order matters: the fields must be set before recoverWAFromFile runs, because callbacks
     * arrive during that call, and the writer is cleared once it returns.
     */
    private void writeRecoveredWhatsApp(String whatsAppDBPath, BufferedWriter dstHTOutputWriter, boolean a_trialMode) {
    	_isTrial = a_trialMode;
    	_htmlWriter = dstHTOutputWriter;
    	// the native scanner calls back into lostWAMessageCB with the raw data it finds
    	recoverWAFromFile(whatsAppDBPath);
    	_htmlWriter = null;
    }
    
    // the scanner is C (src/main/c/warecovery.c), built into libwarecovery
    static { System.loadLibrary("warecovery"); }
    /**
     * The library is loaded when the class is initialized; if it cannot be found, class loading
     * fails with UnsatisfiedLinkError before this method is ever reachable.
     */
    private native void recoverWAFromFile(String wadbPath);
    
    /**
     * Writes one panel whose heading depends on the id. Ids containing g.us are labelled as group
     * data; for other ids the incoming flag picks between the incoming and outgoing wording. Write
     * errors are printed and swallowed, so one bad fragment does not propagate back into the
     * native scan.
     */
    private void writeRecoveredAsHTML(String jid, String possibleMessage, boolean incoming) {
    	try {
    		System.out.println("WRITING: " + possibleMessage);
    		 if(_htmlWriter == null) { // no output in progress
    			 return;
    		 }
    		 _htmlWriter.write("<div class=\"panel panel-default\">");
    		 
    		 if(jid.indexOf("g.us") >= 0) {
    			 _htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible group message data with: ");
    			 _htmlWriter.write(escapeHtml(jid));
    			 _htmlWriter.write("</h4></div>");
    		 }else {
    			 if(incoming) {
    				 _htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible incoming message data from: ");
    				 _htmlWriter.write(escapeHtml(jid));
    				 _htmlWriter.write("</h4></div>");
    			 }else {
    				 _htmlWriter.write("<div class=\"panel-heading\"><h4 class=\"panel-title\">Possible outgoing message data to: ");
    				 _htmlWriter.write(escapeHtml(jid));
    				 _htmlWriter.write("</h4></div>");
    			 }
    		 }
    		 _htmlWriter.write("<div class=\"panel-body\">");
    		 
    		 if(_isTrial) {
    			 // Trial shows at most the first five characters, e.g. Hello there becomes Hello
    			 // followed by the notice; Math.min keeps shorter text from overrunning.
    			 _htmlWriter.write(escapeHtml(possibleMessage.substring(0, Math.min(possibleMessage.length(), 5))));
    			 _htmlWriter.write("...please register and activate to see this message text!");
    		 }else {
    			 _htmlWriter.write(escapeHtml(possibleMessage));
    		 }
    		 _htmlWriter.write("</div>");
    		 _htmlWriter.write("</div>");    			 
    	 }catch(Exception e) {
    		e.printStackTrace();
    	 }
    }
    
    /**
     * Same five-entity escaping, applied to ids and recovered text because both come from
     * arbitrary decoded bytes.
     */
    private static String escapeHtml(String s) {
    	StringBuilder sb = new StringBuilder(s.length());
    	for(int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch(c) {
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Walks the block byte by byte and hands each at-sign to scanFromAtSign, which returns where
     * scanning should resume.
     */
    public void lostWAMessageCB(byte[] databytes) {

    	 // Starting at 0 lets the first backward search reach the start of the block.
    	 int lastAtLoc = 0;
    	 for(int k = 0; k < databytes.length; k++) {
    		 if(databytes[k] == '@') {
    			 lastAtLoc = scanFromAtSign(databytes, k, lastAtLoc);
    			 // Scanning resumes at the position the scan returns, or at the next byte when it
    			 // returns this at-sign; a position beyond the array simply ends the loop.
    			 // lastAtLoc also bounds how far the next backward search may go.
    			 k = Math.max(k, lastAtLoc - 1);
    		 }
    	 }
    }
    
       
	/**
	 * Returns the resume index for the caller. That is ourAtLoc + 1 when no suffix follows the
	 * at-sign, the decoder's stop position in the forward case, the id's last index in the
	 * backward case, or ourAtLoc when nothing was recovered. earliestAllowedIndex is the previous
	 * result, so a backward search stays behind bytes an earlier fragment used.
	 */
	private int scanFromAtSign(byte[] data, int ourAtLoc, int earliestAllowedIndex) {
		
		// we might be able to recover the sender's jid
		int[] jidLocs = new int[2];
		if(fillInStartEndJabberID(data, ourAtLoc, jidLocs) == false) {
			return (ourAtLoc + 1);
		}

		String jid = new String(data, jidLocs[0], jidLocs[1] - jidLocs[0] + 1, Charset.forName("US-ASCII"));
		
		// see whether we can extract an actual possible stanza id within the next 50 bytes
		int start = jidLocs[1] + 1;
		// A new decoder per call, since a CharsetDecoder keeps state between decode calls; the
		// forward branch relies on these REPORT settings.
		CharsetDecoder utf8Decoder = SqliteJDBC.UTF8_CHARSET.newDecoder();
		utf8Decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		utf8Decoder.onMalformedInput(CodingErrorAction.REPORT);
		boolean foundStanzaId = false;
		int prevHits = 0;
		int index = start;
		// A stanza id ends at a hyphen or after a run of 19 digits or uppercase A to F. For
		// example 0123456789ABCDEF012 ends the search with index just past it; any other byte
		// resets the run.
		for(int k = start; (k < start + 50) && (k < data.length); k++ ) {
	
			byte val = data[k];
			System.out.println("analyzing for stanza id? " + (char)val);
			
			if(val == '-') {
				// got a hyphen, call that good
				index = k + 1;
				foundStanzaId = true;
				break;
			}else if((Character.isDigit((char)val) == false) && ((val != 'A' && val != 'B' && val != 'C' && val != 'D' && val != 'E' && val != 'F'))) {
				prevHits = 0;
			}else if(++prevHits >= 19) {
				foundStanzaId = true;
				index = k + 1;
				break;
			}
		}

		if(foundStanzaId) {
			// The buffer has len + 1 chars because UTF-8 gives at most one char per byte, and one
			// extra slot holds the appended NUL.
			int len = data.length - index;
			CharBuffer cbOut = CharBuffer.allocate(len + 1);
			ByteBuffer bb = ByteBuffer.wrap(data, index, len);
			utf8Decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
			utf8Decoder.onMalformedInput(CodingErrorAction.REPORT);
			// With REPORT actions, decode returns at the first malformed or unmappable byte
			// instead of throwing. Text after that point is dropped, and bb's position marks where
			// decoding stopped.
			utf8Decoder.decode(bb, cbOut, true);
			
			cbOut.append('\0');
			
			// sub terribad nulls for spaces
			cbOut.limit(cbOut.position());
			cbOut.rewind();
			for(int k = 0; k < (cbOut.limit() - 1); k++) {
				if(cbOut.get(k) == '\0') {
					cbOut.put(k, ' ');
				}
			}
						
			String strValue = cbOut.toString();
			System.out.println("from someone else or chat [" + bb.position() + "]: " + strValue);
			
			if(shouldRejectMessage(strValue) == false) {
				writeRecoveredAsHTML(jid, strValue, true);
			}
			return bb.position();
			
		}else {
			// no stanza id after the jid, so look backwards for the message data before it
			System.out.println("not a first...." + jid);
			int startOfDataLoc = -1;
			int hits = 0;
			// Searches backwards from the id's first byte, no lower than earliestAllowedIndex,
			// with the same hyphen or 19-character rule. A run occupying indexes 100 to 118
			// completes at k = 100, so the text starts at 119, just past the run.
			for(int k = jidLocs[0]; k >= earliestAllowedIndex; k--) {
				byte b = data[k];
				if(b == '-') {
				  startOfDataLoc = k + 1;
				  break;
				}else if((Character.isDigit((char)b) == false) && ((b != 'A' && b != 'B' && b != 'C' && b != 'D' && b != 'E' && b != 'F'))) {
					hits = 0;
				}else if(++hits >= 19) {
					// fallback, assume stanza ID if all else fails (because is at least 19 digits ID)
					startOfDataLoc = k + 19;
					break;
				}
			}
			
			// Text is taken only when it starts before the id; otherwise nothing is written and
			// the caller moves on past this at-sign.
			if(startOfDataLoc >= 0 && startOfDataLoc < jidLocs[0]) {
				int len = jidLocs[0] - startOfDataLoc;
				CharBuffer cbOut = CharBuffer.allocate(len + 1);
				
				if(startOfDataLoc >= data.length || startOfDataLoc < 0 )
					return ourAtLoc;
				if(len > (data.length - startOfDataLoc) || len < 0)
					return ourAtLoc;
				ByteBuffer in = ByteBuffer.wrap(data, startOfDataLoc, len);
				// Switched to IGNORE so bad bytes are skipped and decoding runs all the way up to
				// the id.
				utf8Decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
				utf8Decoder.onMalformedInput(CodingErrorAction.IGNORE);
				utf8Decoder.decode(in, cbOut, true);
				
				cbOut.append('\0');
				
				// sub terribad nulls for spaces
				cbOut.limit(cbOut.position());
				cbOut.rewind();
				for(int k = 0; k < (cbOut.limit() - 1); k++) {
					if(cbOut.get(k) == '\0') {
						cbOut.put(k, ' ');
					}
				}
				
				
				
				String strOut = cbOut.toString();
				
				if(shouldRejectMessage(strOut) == false) {
					// Passes false, so for a non-group id the heading calls this outgoing data.
					writeRecoveredAsHTML(jid, strOut, false);
				}
				// The id's last index becomes the caller's next lower bound, so later backward
				// searches stop before this fragment.
				return jidLocs[1];
				
			}else{
				return ourAtLoc;
			}
			
		}
	}

	/**
	 * Rejects fragments that look like stored metadata rather than message text. trim also strips
	 * the trailing NUL added during decoding, so a fragment ending in Media/ followed by that NUL
	 * is still caught.
	 */
	private boolean shouldRejectMessage(String strOut) {
		
		// if ends with 'Media/' it's internal metadata check
		if(strOut.trim().endsWith("Media/")) {
			return true;
		}
		
		// if it contains 'bplist' then definitely no good
		if(strOut.contains("bplist")) {
			return true;
		}
		
		if(strOut.contains("keysZNS.objects")) {
			return true;
		}
		
		
		return false;
	}

	/**
	 * Start is the first byte of the digit and hyphen run just before the at-sign. It stays 0 if
	 * the run reaches the block start, and is the at-sign itself if no digit precedes it.
	 * jidLocs[0] is written even when false is returned.
	 */
	private boolean fillInStartEndJabberID(byte[] data, int ourAtLoc, int[] jidLocs) {
		if(jidLocs.length != 2 ) return false;
		
		jidLocs[0] = 0;
		// search backwards from @ to find the actual JabberID start
		for(int k = ourAtLoc-1; k >= 0; k-- ) {
			byte val = data[k];
			
			if((Character.isDigit((char)val) == false) && ((char)val != '-')) {
				jidLocs[0] = k + 1;
				break;
			}
		}
		
		// Group suffix is tried first. The end index ourAtLoc + length is the suffix's last byte,
		// e.g. 4 past the at-sign for g.us.
		char[] groupSuffix = {'g', '.', 'u', 's'};
		char[] userSuffix = {'s', '.', 'w', 'h', 'a', 't', 's', 'a', 'p', 'p', '.', 'n','e','t' };
		char[][] jidChars = {groupSuffix, userSuffix};
		
		for(int k = 0; k < jidChars.length; k++) {
			char[] elems = jidChars[k];
			if(hasSuffix(elems, data, ourAtLoc)) {
				jidLocs[1] = ourAtLoc + elems.length;
				return true;
			}
		}
		
		return false;
	}

	/**
	 * The loop stops at the end of data, so a suffix cut off by the block end falls short of
	 * elems.length matches and fails. Bytes are cast to char without decoding, so only ASCII bytes
	 * can match.
	 */
	private boolean hasSuffix(char[] elems, byte[] data, int ourAtLoc) {
		int matches = 0;
		for(int k = 0; (k < elems.length) && (k + ourAtLoc + 1) < data.length; k++ ) {
			if(elems[k] == (char)data[ourAtLoc + 1 + k]) {
				matches++;
			}
		}
		return (matches == elems.length);
	}
}
