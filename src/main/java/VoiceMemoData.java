/*
 * Builds an HTML list of the voice recordings in a device backup, one entry per row of the
 * recordings database, newest first. The constructor looks up the recordings database and its
 * write-ahead log in the backup index. It enables the summary only when the database's backup file
 * exists on disk, and copies every m4a record under the recordings folder into a private index.
 * generateHTML queries the database and matches each row's stored path against that index to
 * choose between a player, a decrypt link and a missing-file note. getHTMLForSummary writes a temp
 * page for display, while doCustomSave writes into a chosen folder and decrypts audio beside the
 * page.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/*
 * Generates Voice Memo information HTML output
 */

public class VoiceMemoData extends ScavengerHTMLSummary {

    /**
     * Backup index record for the recordings database; null when backupDB was null or the record
     * is absent, which leaves the summary disabled.
     */
    private  MBDB.Record voiceMemoDB;
    /**
     * Write-ahead log record handed to SqliteJDBC.connectToDB together with the database record;
     * may be null.
     */
    private  MBDB.Record voiceMemoDB_wal;
    /**
     * Index holding only the m4a recording records, built once in the constructor and searched by
     * generateHTML; stays null when the summary is disabled.
     */
    private  MBDB   voiceMemos;
    private  ScavengerFileFilter fileFilter;

    
	public VoiceMemoData(MBDB backupDB, File backupDir, ScavengerFileFilter filter) {

        if (backupDB != null) {
            voiceMemoDB = backupDB.findRecord("MediaDomain", "Media/Recordings/Recordings.db");
            voiceMemoDB_wal = backupDB.findRecord("MediaDomain", "Media/Recordings/Recordings.db-wal");
        }

        fileFilter = filter;
        // Enabled only if the database record exists and the file at its backupLocation is present
        // in backupDir; a null backupDB leaves voiceMemoDB null and so disables it.
        isEnabled = (voiceMemoDB != null && (new File(backupDir, voiceMemoDB.backupLocation())).exists());
        if (isEnabled) {
            // gather phone recordings into their own MBDB (just m4a recordings)
            voiceMemos = new MBDB();
            ArrayList<MBDB.Record> memos = voiceMemos.getRecordList();
            // Keeps MediaDomain records whose path starts with Media/Recordings/ and ends with
            // m4a, so Media/Recordings/memo1.m4a is kept while Media/Recordings/Recordings.db is
            // not.
            for(MBDB.Record r : backupDB.getRecordList()) {
                
                if(r.domain != null && r.domain.equals("MediaDomain")) {
                    if(r.path != null && r.path.startsWith("Media/Recordings/") && r.path.endsWith("m4a")) {
                        memos.add(r);
                    }
                }
            }
            
        }
	}
	
	@Override
	public String getTitle()
	{
		return "Voice Memos";
	}
	
	@Override
	public String getImageName()
	{
		return "voicememos.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Voice Memos";
	}
	
	@Override
	public String getLoadingMessage() {
		return "Reading voice memos...";
	}
    
    @Override
    public File getHTMLForSummary(Keybag a_keyBag, boolean a_isTrial, File a_backupFolder, String backupID) throws IOException {

    	// The temp page is deleted when the JVM exits, so the returned file lasts only for this
    	// session.
    	File result = File.createTempFile("voice_memos", ".html");
    	result.deleteOnExit();
    	
        // Passing false makes rows link into the backup folder, or to the vmemo handler for
        // encrypted audio, instead of exporting decrypted copies.
        return generateHTML(result, false, a_keyBag, a_isTrial, a_backupFolder, backupID);
        
    }

    /**
     * Writes the memo list to a_output and returns it. With a_exportToFile true, each located
     * recording is decrypted into a_output's folder and the page points at that copy. Any
     * exception, including SQL errors, closes the writer quietly and is rethrown wrapped in
     * RuntimeException.
     */
    public File generateHTML(File a_output, boolean a_exportToFile, Keybag a_keyBag, boolean a_isTrial, File a_backupFolder, String backupID) throws IOException {
        BufferedWriter result = null;
        try {

        	// In trial mode only the first three rows get entries, which are the newest given the
        	// query's ordering.
        	int trialLimit = 3;
        	int reportedVoiceMemoCount = 0;
        	
            // write out an HTML file
            result = makeWriterAndBootstrapHeader(a_output, "Decipher Backup Browser Voice Memos");
        	
            // A null connection skips the list entirely and leaves the count at zero, but the
            // footer and closing markup are still written.
            Connection db = SqliteJDBC.connectToDB(voiceMemoDB, voiceMemoDB_wal, a_backupFolder, a_keyBag);
            if(db != null) {
            	
                DateFormat  dateFormat = getShortDateFormatter();
                
                Statement s = db.createStatement();
                // Column order matters: label, path, duration and date are read back by index 1 to
                // 4 below.
                ResultSet rs = s.executeQuery("SELECT ZCUSTOMLABEL, ZPATH, ZDURATION, ZDATE from ZRECORDING order by ZDATE desc");

                // Ends an enclosing div before the list group; the container div opened after the
                // loop balances it.
                result.write("</div>");
                result.write("<div class=\"list-group\">");
                while(rs.next()) {
                	
                	// Rows past the trial limit are skipped but still counted, so the footer sees
                	// the full number of memos.
                	reportedVoiceMemoCount++;
                	if(a_isTrial && reportedVoiceMemoCount > trialLimit) {
                		continue;
                	}
                	
                	String path = rs.getString(2);
                	
                	// the path stored in the Recordings DB has a different prefix than the backup file, so parse it off
                	// then look for the file in the voiceMemos index we've already created and check to see if it still exists in the backup directory
                	MBDB.Record r = null;
                	// For example a stored path ending in .../Media/Recordings/memo1.m4a is cut to
                	// Media/Recordings/memo1.m4a, the form used in voiceMemos. Without the marker
                	// r stays null and the row reports no audio file.
                	int index = path.indexOf("Media/Recordings/");
                	if(index >= 0) {
                		path = path.substring(index);
                		
            			r = voiceMemos.findRecord("MediaDomain", path);
                		// A record whose backup file is missing on disk is treated as not found.
                		if(r != null && !(new File(a_backupFolder, r.backupLocation())).exists()) {
                			r = null;
                		}                	
                	}                	
                	
                	
                	String label = rs.getString(1);
                	long duration = rs.getLong(3);
                	long recordedDate = rs.getLong(4);
                	
                	// ok, emit the row!
                	result.write("<li class=\"list-group-item\">");
                	// Rows without a custom label get no heading, only date and duration.
                	if(label != null) {
                		result.write("<h4>");
                		result.write(escapeHtml(label));
                		result.write("</h4>");
                	}                
                		result.write("<p>");
                		// The normalized timestamp is treated as seconds and multiplied by 1000
                		// for Date's milliseconds; the 1000L keeps the product in long arithmetic.
                		result.write(dateFormat.format(new Date(PDB.normalizedTimestamp(recordedDate) * 1000L)));
                		result.write("</p>");
                		result.write("<p>");
                		result.write(CallHistorySummary.convertSecondsToWords(duration));
                		result.write("</p>");
                	if(r != null) {
                		  // if this is an encrypted file, we have to use the handler to allow the user to decrypt before playing
                		  if(a_exportToFile == false && EncryptionReader.isThisFileEncrypted(r, a_keyBag)) {
                			  
                              String encDomain = URLEncoder.encode(r.domain);
                              String encPath = URLEncoder.encode(r.path);
                              result.write("<a href=\"vmemo://");
                              result.write(encDomain);
                              result.write("/");
                              result.write(encPath);
                              result.write("\"");
                              result.write(" class=\"btn btn-lg btn-success\">Click here to decrypt and play voice memo.</a>");
                              
                          }else{    // unencrypted, or exporting to file (a_exportToFile = true) so decrypt next to the output and use that as source
                        	  result.write("<audio controls>");
                        	  result.write(" <source src=\"");
                        	  File src = null;
                        	  if(a_exportToFile == false) {
                        		  src = new File(a_backupFolder, r.backupLocation());
                        	  }else {
                                  // The decrypted copy is named after the stripped path's file
                                  // name, e.g. memo1.m4a, and placed in the same folder as the
                                  // HTML output.
                                  src = new File(a_output.getParent(), FilenameUtils.getName(path));
                                  EncryptionReader.decryptFile(new File(a_backupFolder, r.backupLocation()), r, a_keyBag, src);                        		  
                        	  }
                        	  // The same URL feeds both the audio source and the fallback link
                        	  // that browsers without audio support display.
                        	  result.write(Util.imgSrcUrl(src.getAbsolutePath()));
                        	  result.write("\" type=\"audio/mpeg\">");
                        	  result.write("Your browser does not support the audio tag.");
                              result.write("<a href=\"");
                              result.write(Util.imgSrcUrl(src.getAbsolutePath()));
                              result.write("\" class=\"btn btn-lg btn-normal\">Click here to open the voice memo.</a>");
                        	  result.write("</audio>");
                              
                          }
                        
                	}else{ // unable to locate the associated file										
                		result.write("<p>");
                		result.write("No audio file found in backup for this recording.");
                		result.write("</p>");
                	}
                	result.write("</li>");
                	
                }
                result.write("</div>");
                result.write("<div class=\"container\">");
                rs.close();
                s.close();
                db.close();
                
            }

            // Receives the full count gathered in the loop, including rows skipped by the trial
            // limit, not just the rows written.
            writeTrialFooter(result, trialLimit, "voice memos", reportedVoiceMemoCount, backupID, a_isTrial);

            closeBootstrapHeadersAndWriter(result);
            
            return a_output;

        } catch(Exception e) {
            IOUtils.closeQuietly(result);
            throw new RuntimeException(e);
        }
    }	

    /**
     * Replaces the five HTML-special characters with entities, e.g. it's <b> becomes it&#39;s
     * &lt;b&gt;; every other character passes through unchanged.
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

	@Override
	public String getDefaultSaveName() {
		return "voice_memos";
	}

	@Override
	public boolean doCustomSave(String a_outputPath, Keybag keyBag, boolean a_isTrial, File a_backupFolder, String backupID) {

		try {
			File outputFolder = new File(a_outputPath);
			outputFolder.mkdirs();
			File output = new File(outputFolder, "Voice Memo List.html");

            generateHTML(output, true, keyBag, a_isTrial, a_backupFolder, backupID);
            
			return true;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

}
