/*
 * Lists the titles and authors of PDF entries from the book library database in the backup as an
 * HTML page. The constructor looks up a fixed database record and enables the summary only when
 * its backing file exists in the backup folder. getHTMLForSummary opens the database through
 * SqliteJDBC, queries the PDF collection and writes an unordered list to a temp file.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class iBooksPDFListSummary extends ScavengerHTMLSummary {


	public iBooksPDFListSummary(MBDB lmbdb, File backupDir) {
		// The record is found by app domain and a fixed database file name, and is null when
		// absent.
		libraryDB = lmbdb.findRecord("AppDomain-com.apple.iBooks", "Documents/BKLibrary/BKLibrary-1-091020131601.sqlite");

		isEnabled =  (libraryDB != null && (new File(backupDir, libraryDB.backupLocation()).exists()));
		

	}

	private MBDB.Record libraryDB;
	
	public String getTitle() {
		return "iBooks PDF List";
	}

	public String getImageName() {
		return "gear32.png";
	}

	public String getLoadingTitle() {
		return "Accessing PDF List";
	}

	public String getLoadingMessage() {
		return "Reading iBooks Collection List...";
	}

	public String getDefaultSaveName() {
		return "ibook_pdf_list.html";
	}

	public File getHTMLForSummary(Keybag keybag, boolean trialMode, File backupDir, String backupID) throws IOException {
			
			
		BufferedWriter buff = null;
		Connection libraryConnection = null;
		try {

			File temp = File.createTempFile("ibookpdf", ".html");
			temp.deleteOnExit();

			buff = makeWriterAndBootstrapHeader(temp, "iBooks PDF List");

			buff.write("<br/><br/>");

			// If no connection is returned, the page is still written with only the header and
			// spacing.
			libraryConnection = SqliteJDBC.connectToDB(libraryDB, null, backupDir, keybag);

			if (libraryConnection != null) {

				buff.write("<div><p class='lead'>PDFs from iBooks are not stored in the backup, but here is a list of the pdf filenames, which may help reconstruct your library!</p></div>");

				// Get the collection listing the PDFs
				PreparedStatement prep = libraryConnection.prepareStatement("select ZTITLE, ZAUTHOR from ZBKLIBRARYASSET WHERE ZCOLLECTIONID=\"Pdfs_Collection_ID\"");
				ResultSet rs = prep.executeQuery();

				buff.write("<ul>");
				while (rs.next()) {
					String title = SqliteJDBC.getEmojiSafeString(rs, 1);
					String author = SqliteJDBC.getEmojiSafeString(rs, 2);

					
					// Rows without a title are skipped; the author is optional and shown in
					// smaller text after the title.
					if (title != null) {
						buff.write("<li>");

						buff.write(StringEscapeUtils.escapeHtml4(title));
						
						if (author != null) {
							buff.write(" <small>");
							buff.write(StringEscapeUtils.escapeHtml4(author));
							buff.write("</small>");
						}
						
						buff.write("</li>");
					}
				}
				buff.write("</ul>");

				rs.close();
				prep.close();

				libraryConnection.close();
			}


			closeBootstrapHeadersAndWriter(buff);

			return temp;

		} catch (Exception e) {
			IOUtils.closeQuietly(buff);
			// On failure the writer and connection are closed before the error is rethrown
			// unchecked.
			try { if (libraryConnection != null) libraryConnection.close(); } catch (SQLException ignored) {}
			throw new RuntimeException(e);
		}
		

	}

}
