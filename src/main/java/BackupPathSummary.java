/*
 * Produces a temporary HTML page that shows the backup folder's name and its absolute path. The
 * body is written between the inherited header and closing helpers, and the finished file is
 * returned to the caller.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Displays the location of the backup files.
 *
 */
public class BackupPathSummary extends ScavengerHTMLSummary {

    /**
     * The arguments are not stored; the constructor only switches the summary on.
     */
    public BackupPathSummary(MBDB db, File backupLoc)
    {
        this.isEnabled = true;
    }

    public String getTitle()
    {
        return "Backup Folder Path";
    }

    public String getImageName()
    {
        return "search.png";
    }

    public String getLoadingTitle()
    {
        return "Looking up Backup Location";
    }

    public String getLoadingMessage()
    {
        return "Please Wait...";
    }


    public String getDefaultSaveName()
    {
        return "backup_loc.html";
    }

    /**
     * Returns a HTML file with the data.
     */
    public File getHTMLForSummary(Keybag unlockBag, boolean trial, File backupLoc, String backupID) throws IOException {
        BufferedWriter output = null;
        try {
            // The temporary file is removed when the JVM exits, so the caller must use it before
            // then.
            File result =  File.createTempFile("backup_loc", ".html");
            result.deleteOnExit();

            // The header helper opens the writer, and closeBootstrapHeadersAndWriter is called
            // after the body to finish the page.
            output = makeWriterAndBootstrapHeader(result, "Decipher Backup Browser Backup Location");

            //And write the HTML.
            output.write("<br/><br/>");
            output.write("This backup is the following folder name:<br/>");
            output.write(StringEscapeUtils.escapeEcmaScript(backupLoc.getName()));

            output.write("<br/><br/>The full path is:<br/>");
            output.write(backupLoc.getAbsolutePath());
            closeBootstrapHeadersAndWriter(output);


            return result;
        }catch(Exception e){
            IOUtils.closeQuietly(output);
            throw new RuntimeException(e);
        }
    }


}
