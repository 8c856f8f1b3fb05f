/*
 * Builds an HTML page of the notes in a backup from its Notes SQLite store. The constructor finds
 * the database and its write-ahead log records, enables the summary only if the database file
 * exists on disk, and gathers every attachment record into a private MBDB. getHTMLForSummary then
 * reads note bodies newest first and writes each one as a div. Embedded attachment object tags are
 * swapped for image files copied out of the backup when the store UUID and attachment row lead to
 * a backup record; otherwise the tag is kept as it is.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class NotesSummary extends ScavengerHTMLSummary
{
  /**
   * Records for the database and its WAL, both passed to SqliteJDBC.connectToDB so the connection
   * sees the store's contents.
   */
  private MBDB.Record notesDB = null;
  private MBDB.Record notesDB_wal = null;
  /**
   * Holds only HomeDomain records under Library/Notes/attachments, so findRecord during rendering
   * searches this subset.
   */
  private MBDB notesAttachments = null;
  
  /**
   * When set, backup files are looked up under a Snapshot subfolder of the backup directory.
   */
  protected boolean fromSnapshot;
  
  public NotesSummary(MBDB mbdb, File realBackup, boolean fromSnap)
  {
    fromSnapshot = fromSnap;
    
    isEnabled = false;
    
    if (mbdb != null)
      notesDB = mbdb.findRecord("HomeDomain", "Library/Notes/notes.sqlite");
    
    if (mbdb != null)
      notesDB_wal = mbdb.findRecord("HomeDomain", "Library/Notes/notes.sqlite-wal");
      
    if (notesDB != null)
    {
      // With fromSnap the path becomes realBackup/Snapshot/<backupLocation>, otherwise
      // realBackup/<backupLocation>.
      File dbSHA1 = new File(realBackup, (fromSnap ? ("Snapshot" + File.separator) : "") + 
                             notesDB.backupLocation());
      
      if (dbSHA1.exists())
        isEnabled = true;
    }
    
    if (isEnabled)
    {
      notesAttachments = new MBDB();
      ArrayList<MBDB.Record> recordList = notesAttachments.getRecordList();
      
      // mbdb is non-null here, because isEnabled needs notesDB, which is only found through mbdb.
      for (MBDB.Record rec: mbdb.getRecordList())
      {
        if ((rec.domain!=null) && rec.domain.equals("HomeDomain") &&
            (rec.path!=null) && rec.path.startsWith("Library/Notes/attachments"))
        recordList.add(rec);
      }
    }
  }
  
  public String getTitle()
  {
    return fromSnapshot ? "Notes (incomplete backup)" : "Notes";
  }
  public String getImageName()
  {
    return "notes.png";
  }
  public String getLoadingTitle()
  {
    return "Accessing Notes";
  }
  public String getLoadingMessage()
  {
    return "Reading Notes...";
  }
  public String getDefaultSaveName()
  {
    return "notes.html";
  }
 
  /**
   * LEFT JOIN keeps a body even when it has no owning note row; the newest modification comes
   * first.
   */
  protected String notesSelect = "SELECT ZCONTENT, "+ 
        "ZMODIFICATIONDATE "+
        "from ZNOTEBODY LEFT JOIN ZNOTE ON (ZNOTE.Z_PK = ZNOTEBODY.ZOWNER) ORDER BY ZMODIFICATIONDATE DESC";
      
  public File getHTMLForSummary(Keybag kb, boolean trial, File realBackup, String backupID) throws IOException
  {
    BufferedWriter writer = null;
    Connection notedb = null;
    try
    {
    final int freeNotes = 3;
    int noteCounter = 0;
    
    File output = File.createTempFile("notes", ".html");
    output.deleteOnExit();

    writer = makeWriterAndBootstrapHeader(output, "Acme Vault Viewer Notes");
    
    writer.write("<br/><br/>");

    File treeRoot = fromSnapshot ? new File(realBackup, "Snapshot") : realBackup;
    notedb = SqliteJDBC.connectToDB(notesDB, notesDB_wal, treeRoot, kb);

    if (notedb != null)
    {
      PreparedStatement stmt = notedb.prepareStatement(notesSelect);
      
      /* the store UUID is part of the attachment paths */
      String imageUUID = null;
      // Z_METADATA's first row supplies the UUID used in attachment paths; if there is no row,
      // imageUUID stays null.
      PreparedStatement uuidStmt = notedb.prepareStatement("SELECT Z_UUID FROM Z_METADATA");
      if (uuidStmt != null)
      {
        ResultSet rs = uuidStmt.executeQuery();
        if (rs != null && rs.next())
          imageUUID = rs.getString(1);
        rs.close();
        uuidStmt.close();
      }
     
      /* prepare statement to figure out which files to pull from the backup data */
      PreparedStatement filenameStmt = null;
      try 
      {
        if (imageUUID != null)
        {
          filenameStmt = notedb.prepareStatement("SELECT Z_PK, ZFILENAME FROM ZNOTEATTACHMENT WHERE ZCONTENTID=?");
        }
      }
      catch (Exception e)
      {}
      
      ResultSet results = stmt.executeQuery();
      
      while (results.next())
      {
        noteCounter++;
        // The counter still counts skipped notes, so the trial footer gets the real total while
        // only three are written.
        if (trial && noteCounter > freeNotes)
          continue;

        String noteTxt = SqliteJDBC.getEmojiSafeString(results, 1);
        results.getLong(2);
          
        writer.write("<div>");

        if (noteTxt != null)
        {
          // Right single quotes are written as the HTML &apos; entity.
          noteTxt = noteTxt.replace("\u2019", "&apos;");
          
          int pos = 0;
          while (pos < noteTxt.length())
          {
            int objStart = noteTxt.indexOf("<object type=\"application/x-apple-msg-attachment\" data=\"cid:", pos);
            
            if (objStart < 0)
            {
              writer.write(noteTxt.substring(pos));
              break;
            }
            
            int objEnd  = noteTxt.indexOf(">", objStart);
            if (objEnd < 0)
            {
              writer.write(noteTxt.substring(pos));
              break;
            }
            
            // 60 is the length of the searched prefix up to and including "cid:", and objEnd-1
            // drops the closing quote. For example, cid:ABC"> gives ABC.
            String cidString = noteTxt.substring(objStart+60, objEnd-1);
            System.out.println("cidString: " + cidString);
            
            // Without a UUID no attachment path can be built, so the rest of the note is written
            // raw.
            if (imageUUID == null)
            {
              // if we don't have an image UUID, just give up
              writer.write(noteTxt.substring(pos));
              break;
            }

            boolean didWrite = false;

            writer.write(noteTxt.substring(pos, objStart));

            filenameStmt.setString(1, cidString);
            ResultSet rs = filenameStmt.executeQuery();

            if (rs.next())
            {
              long pk = rs.getLong(1);
              String filename = rs.getString(2);
              
              // domain and path for finding in backup
              String domain = "HomeDomain";
              // Rebuilds the percent-encoded attachment path. For UUID U, pk 7 and file a.jpg it
              // gives Library/Notes/attachments/x-coredata:%2F%2FU%2FNoteAttachment%2Fp7/a.jpg.
              String path = "Library/Notes/attachments/x-coredata:%2F%2F" +
                            imageUUID + "%2FNoteAttachment%2Fp"+pk +
                            "/" + filename;

              MBDB.Record rec = notesAttachments.findRecord(domain, path);

              if (rec != null)
              {
                try
                {
                  File backupLoc = Util.findRecordInBackup(realBackup, rec);
                  
                  // copy the attachment out and display it
                  File outImg = File.createTempFile(filename, "", output.getParentFile());

                  PDB.copyFileStreams(EncryptionReader.openEncryptedFileForRead(backupLoc, rec, kb),
                                      new FileOutputStream(outImg));
                  
                  writer.write("<img src=\"");
                  String url = outImg.getAbsolutePath();
                  
                  writer.write(Util.imgSrcUrl(url));
                  writer.write("\">");
                  
                  didWrite = true;
                }
                catch (Throwable e)
                {
                  // Any failure while copying falls back to writing the original object tag.
                  didWrite = false;
                }
              }
            } // if filenameStmt has result
            rs.close();

            // An unresolved attachment keeps its object tag from objStart through the closing '>'.
            if (!didWrite)
              writer.write(noteTxt.substring(objStart, objEnd+1));
            
            // Scanning resumes after the tag, so a note with several attachments is handled one
            // tag per pass.
            pos = objEnd+1;
          }
        }
        else
          writer.write("empty note");
        writer.write("</div>");
        writer.write("<hr style=\"border-style:solid; border-color:darkgray\"/>");
      }

      results.close();
      stmt.close();
      if (filenameStmt != null)
        filenameStmt.close();
      notedb.close();
    }
    
    writeTrialFooter(writer, freeNotes, "notes", noteCounter, backupID, trial);

    closeBootstrapHeadersAndWriter(writer);

    return output;
    }
    catch (Exception e)
    {
      IOUtils.closeQuietly(writer);
      // On failure the writer and connection are closed before the exception is rethrown
      // unchecked.
      try { if (notedb != null) notedb.close(); } catch (SQLException ignored) {}
      throw new RuntimeException(e);
    }
  }
  
}
