/*
 * Builds HTML reports from the browser data in a device backup: recent searches, history from the
 * older plist and from the newer SQLite database, and bookmarks. Each nested summary looks up its
 * record in the manifest in its constructor and sets isEnabled from whether that record's file
 * exists in the backup folder. Its report method later writes a temporary HTML file, deleted on
 * exit, and returns it. The plist summaries receive the parsed plist as an argument, while the
 * database summaries open their record through SqliteJDBC with the key bag. The search, database
 * history and bookmark reports show only a few items in trial mode, but they pass the full count
 * to writeTrialFooter.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class SafariData {
    public static final boolean SAFARI_DEBUG = false;

    public static String SAFARI_OLD_HISTORY = "Old Safari History";
    public static String SAFARI_HISTORY = "Safari History";
    /**
     * This is the app's own domain. The older HomeDomain is tried first for the old history plist
     * and is the only domain searched for bookmarks.
     */
    public static final String SAFARI_DOMAIN = "AppDomain-com.apple.mobilesafari";
    public static final String SAFARI_OLD_DOMAIN = "HomeDomain";

    /**
     * Lists the strings stored under RecentSearches in the search plist, one list item each.
     */
    public static class SafariSearchSummary extends PListScavengerSummary {
        public static String SAFARI_SEARCH_PATH = "Library/Safari/RecentSearches.plist";
        @Override
        public String getTitle() {
            return "Safari Search History";
        }
        @Override
        public String getImageName() {
            return "safari.png";
        }
        @Override
        public String getLoadingMessage() {
            return "Formatting Safari Search History...";
        }
        @Override
        public String getLoadingTitle() {
            return "Formatting";
        }
        @Override
        public String getDefaultSaveName() {
            return "safari_search.html";
        }

        /**
         * The summary is enabled only when the manifest has the search record and its file exists
         * under backupDir. A null manifest leaves it disabled with plistRecord unset.
         */
        public SafariSearchSummary(MBDB manifest, File backupDir) {
            MBDB.Record searchRecord = null;
            if(manifest != null) {
                searchRecord = manifest.findRecord(SAFARI_DOMAIN, SAFARI_SEARCH_PATH);
            }

            if(searchRecord == null || !new File(backupDir,searchRecord.backupLocation()).exists()) {
                this.isEnabled = false;
            } else {
                this.isEnabled = true;
                this.plistRecord = searchRecord;
            }
        }
        @Override
        public File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupDir, String backupUUID, NSObject plist) throws IOException {
            // This is the number of items listed in trial mode; the same value is passed to
            // writeTrialFooter.
            final int RESULT_TRIAL_LIMIT = 3;
            File file = File.createTempFile("saf_srch", ".html");
            file.deleteOnExit();

            BufferedWriter writer = makeWriterAndBootstrapHeader(file, "Phone Archive Viewer Safari Search History");

            // Any root that is not a dictionary, including a null plist, produces an error
            // paragraph instead of a list.
            if(plist == null || !(plist instanceof NSDictionary)) {
                writer.write("<p>Safari search history not found or has an unexpected format. Please let us know!</p>" +
                        "<br/><a href=\"http://support-desk.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
            } else {
                // A missing RecentSearches key gives the message below. A RecentSearches value
                // that is not an array makes the cast throw ClassCastException.
                NSArray itemList = (NSArray) ((NSDictionary) plist).objectForKey("RecentSearches");
                if(itemList == null) {
                    writer.write("<p>Safari search history has an unexpected format. Please let us know!</p>" +
                            "<br/><a href=\"http://support-desk.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
                } else {
                    writer.write("<ul class=\"list-group\">");
                    int total = itemList.count();
                    int shown = total;
                    if(trial) {
                        // Only the first searches are listed in trial mode; the footer still
                        // receives the full count.
                        shown = Math.min(RESULT_TRIAL_LIMIT, total);
                    }
                    // Example: with 10 searches in trial mode, indices 0 to 2 are listed and the
                    // footer is told 10; with 2 searches, both are listed.
                    for(int idx = 0; idx < shown; idx++) {
                        if(trial && idx > RESULT_TRIAL_LIMIT) {
                            break;
                        }
                        NSObject item = itemList.objectAtIndex(idx);

                        // Entries are shown through toString, so entries that are not strings
                        // still render; a null entry gets a fixed label.
                        String searchTitle = null;
                        if(item != null) {
                            searchTitle = item.toString();
                        } else {
                            searchTitle = "Null search";
                        }

                        writer.write("<li class=\"list-group-item\">");
                        // Escaping keeps characters such as < and & in a search shown as text
                        // rather than read as markup.
                        writer.write(StringEscapeUtils.escapeHtml4(searchTitle));
                        writer.write("</li>");
                    }
                    writer.write("</ul>");
                    writeTrialFooter(writer, RESULT_TRIAL_LIMIT, "Safari searches", total, backupUUID, trial);
                }
            }
            closeBootstrapHeadersAndWriter(writer);
            return file;
        }
    }

    /**
     * Lists every visit recorded in the SQLite history database, newest first. It passes
     * SqliteJDBC both the database record and the record of its -wal file, which may be null.
     */
    public static class SafariBrowsingIOS8Summary extends ScavengerHTMLSummary {
        public static final String SAFARI_BROWSING_IOS_8_PATH = "Library/Safari/History.db";
        public static final String SAFARI_BROWSING_IOS_8_PATH_WAL = "Library/Safari/History.db-wal";
        public static final String SAFARI_BROWSING_IOS_8_DOMAIN = "AppDomain-com.apple.mobilesafari";
        private MBDB.Record historyDB, historyDB_wal;

        @Override
        public String getTitle() {
            return "Safari History (iOS8 and Above)";
        }

        @Override
        public String getImageName() {
            return "safari.png";
        }

        @Override
        public String getLoadingMessage() {
            return "Formatting Safari Browsing History...";
        }
        @Override
        public String getLoadingTitle() {
            return "Formatting";
        }

        @Override
        public String getDefaultSaveName() {
            return "safari_history.html";
        }

        /**
         * The -wal record is optional; only the main database record and its file decide
         * isEnabled.
         */
        public SafariBrowsingIOS8Summary(MBDB manifest, File backupDir) {
            if(manifest != null) {
                historyDB = manifest.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH);
                historyDB_wal = manifest.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH_WAL);
            }

            this.isEnabled = historyDB != null && new File(backupDir, historyDB.backupLocation()).exists();
        }

        @Override
        public File getHTMLForSummary(Keybag keybag, boolean trial, File backupDir, String backupUUID) throws IOException {
            final int RESULT_TRIAL_LIMIT = 3;
            BufferedWriter writer = null;
            Connection c = null;
            try {
                File file = File.createTempFile("saf_srch", ".html");
                file.deleteOnExit();

                writer = makeWriterAndBootstrapHeader(file, "Phone Archive Viewer Safari History");

                int total = 0;

                writer.write("</div>");

                // If no connection is made, the page gets no list and the footer is given a total
                // of 0.
                if((c = SqliteJDBC.connectToDB(historyDB, historyDB_wal, backupDir, keybag)) != null) {
                    DateFormat df = getShortDateFormatter();
                    Statement stmt = c.createStatement();
                    // The where condition pairs each visit with its history item, so a page
                    // visited three times yields three rows, ordered by visit_time from newest.
                    ResultSet rs = stmt.executeQuery("select url,  visit_time, title from history_items left outer join history_visits where history_items.id=history_visits.history_item order by visit_time DESC");

                    writer.write("<div class=\"list-group\">");
                    while(rs.next()) {
                        // Every row is counted. In trial mode, rows past the limit are skipped
                        // with continue rather than break, so total still reaches the full row
                        // count for the footer.
                        total++;
                        if(trial && total > RESULT_TRIAL_LIMIT) {
                            continue;
                        }
                        String url = rs.getString(1);
                        // A null URL becomes "#", a link to the page itself.
                        if(url == null) {
                            url = "#";
                        }
                        // getLong truncates any fractional part of visit_time. The value then goes
                        // through PDB.normalizedTimestamp and is scaled by 1000 for Date.
                        long timestamp = rs.getLong(2);
                        String title = rs.getString(3);

                        writer.write("<a href=\"");
                        writer.write(StringEscapeUtils.escapeHtml4(url));
                        writer.write("\" class=\"list-group-item\">");
                        // A titled entry shows the title with the URL beneath it in small text; an
                        // untitled entry shows only the URL.
                        if(title != null && title.length() > 0) {
                            writer.write("<h4>");
                            writer.write(StringEscapeUtils.escapeHtml4(title));
                            writer.write("<br/><small>");
                            writer.write(StringEscapeUtils.escapeHtml4(url));
                            writer.write("</small>");
                            writer.write("</h4>");
                        } else {
                            writer.write("<h4>");
                            writer.write(StringEscapeUtils.escapeHtml4(url));
                            writer.write("</h4>");
                        }
                        writer.write("<p>");
                        writer.write(df.format(new Date(PDB.normalizedTimestamp(timestamp) * 1000L)));
                        writer.write("</p>");

                        writer.write("</a>");
                    }
                    writer.write("</div>");
                    rs.close();
                    stmt.close();
                    c.close();
                }

                writer.write("<div>");
                writeTrialFooter(writer, RESULT_TRIAL_LIMIT, "Safari history items", total, backupUUID, trial);
                closeBootstrapHeadersAndWriter(writer);
                return file;
            } catch (Exception e) {
                IOUtils.closeQuietly(writer);
                try { if (c != null) c.close(); } catch (SQLException ignored) {}
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Renders the older plist history, the WebHistoryDates array, as links with visit counts and
     * last-visit times. Unlike the other reports, it writes its own page header, ignores the trial
     * flag and writes no trial footer.
     */
    public static class SafariBrowsingSummary extends PListScavengerSummary {
        public static final String SAFARI_BROWSING_OLD_PATH = "Library/Safari/History.plist";

        @Override
        public String getTitle() {
            return "Safari Browsing History (iOS7 and Below)";
        }
        @Override
        public String getImageName() {
            return "safari.png";
        }
        @Override
        public String getLoadingMessage() {
            return "Formatting Safari Browsing History...";
        }
        @Override
        public String getLoadingTitle() {
            return "Formatting";
        }
        @Override
        public String getDefaultSaveName() {
            return "safari_history.html";
        }

        /**
         * HomeDomain is searched first, with the app domain as fallback, so a backup holding the
         * file under both uses the HomeDomain copy.
         */
        public SafariBrowsingSummary(MBDB manifest, File backupDir) {
            if(manifest != null) {
                this.plistRecord = manifest.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_OLD_PATH);
                if(this.plistRecord == null) {
                    this.plistRecord = manifest.findRecord(SAFARI_DOMAIN, SAFARI_BROWSING_OLD_PATH);
                }
            }

            this.isEnabled = plistRecord != null && new File(backupDir, plistRecord.backupLocation()).exists();
        }

        @Override
        public File getHTMLForPlistContents(Keybag keybag, boolean trial, File backupDir, String backupUUID, NSObject plist) throws IOException {
            File file = File.createTempFile("saf_history", ".html");
            file.deleteOnExit();

            // The page is written by hand here rather than through makeWriterAndBootstrapHeader;
            // the file is encoded as UTF-8.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
            writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                    "<html>\n" +
                    "    <head>");
            writer.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">");
            writer.write("<title>Phone Archive Viewer Safari Browsing History</title>");
            writer.write("</head><body><div class=\"container\">");

            if(plist == null || !(plist instanceof NSDictionary)) {
                writer.write("<p>There was an error reading your Safari history file! We would love to know about " +
                        "this error. Please click below to contact our customer support.</p>");
                writer.write("<a href=\"http://support-desk.example/support.html\" class=\"btn btn-primary\">" +
                        "Click here to contact support!</a>");
            } else {
                writer.write("<div class=\"list-group\">");
                NSArray webHistoryDates = (NSArray) ((NSDictionary) plist).objectForKey("WebHistoryDates");
                if(webHistoryDates != null){
                    // Each element must be a dictionary; any other element makes the cast throw,
                    // and the whole report fails.
                    NSObject[] keys = webHistoryDates.getArray();
                    for(int key = 0; key < keys.length; key++) {
                        NSDictionary item = (NSDictionary) keys[key];
                        //     <key></key>
                        //     <key>lastVisitedDate</key>
                        //     <string>371414015.7</string>
                        //     <key>title</key>
                        //     <string>Home - Sample Forum</string>
                        //     <key>visitCount</key>
                        //     <integer>2</integer>
                        NSString url = (NSString) item.objectForKey("");
                        NSString lastVisitedDate = (NSString) item.objectForKey("lastVisitedDate");
                        NSString title = (NSString) item.objectForKey("title");
                        NSNumber visitCount = (NSNumber) item.objectForKey("visitCount");
                        Date lastVisitedDateD;
                        // String concatenation turns a missing url or title into the text null
                        // rather than throwing.
                        writer.write("<a href=\"");
                        writer.write(StringEscapeUtils.escapeHtml4(url + ""));
                        writer.write("\" class=\"list-group-item\">");
                        writer.write("<h4 class=\"list-group-item-heading\">" + StringEscapeUtils.escapeHtml4(title + "") + "</h4>");
                        // visitCount is written as it is, so a missing count reads as "Visited
                        // null times".
                        writer.write("<p class=\"list-group-item-text\">(Visited " + visitCount + " times)</p>");
                        if(lastVisitedDate != null) {
                            // lastVisitedDate is a decimal string that is parsed as a double and
                            // truncated, so 371414015.7 becomes 371414015 before it is normalized
                            // and scaled to milliseconds. A string that is not a number throws
                            // NumberFormatException.
                            long roundTimestamp = (long) (new Double(lastVisitedDate.toString()).doubleValue());
                            lastVisitedDateD = new Date(PDB.normalizedTimestamp(roundTimestamp) * 1000L);
                            // This uses Date's fixed toString form in the default time zone, not
                            // the short date formatter used by the database history report.
                            writer.write("<p class=\"list-group-item-text\">Last visit: " + lastVisitedDateD + "</p>");
                        }

                        writer.write("</a>");
                    }
                }
                writer.write("</div>");
            }
            writer.write("</body></html>");
            writer.close();
            return file;
        }
    }

    /**
     * Exports the bookmarks database as a Netscape bookmark file, an HTML format that browsers
     * import. It walks the folder tree down from parent 0.
     */
    public static class SafariBookmarksSummary extends ScavengerHTMLSummary {
        public static final String SAFARI_BOOKMARKS_PATH = "Library/Safari/Bookmarks.db";
        private MBDB.Record bookmarksDB;

        @Override
        public String getTitle() {
            return "Safari Bookmarks";
        }
        @Override
        public String getImageName() {
            return "safari.png";
        }
        @Override
        public String getLoadingMessage() {
            return "Formatting Safari Bookmarks...";
        }
        @Override
        public String getLoadingTitle() {
            return "Formatting";
        }
        @Override
        public String getDefaultSaveName() {
            return "safari_bookmarks.html";
        }

        /**
         * Only HomeDomain is searched for Bookmarks.db, and bookmarksDB is set only when its file
         * exists under backupDir.
         */
        public SafariBookmarksSummary(MBDB manifest, File backupDir) {
            MBDB.Record bookmarksRecord = null;
            if(manifest != null) {
                bookmarksRecord = manifest.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BOOKMARKS_PATH);
            }

            if(bookmarksRecord == null || !new File(backupDir,bookmarksRecord.backupLocation()).exists()) {
                this.isEnabled = false;
            } else {
                this.isEnabled = true;
                this.bookmarksDB = bookmarksRecord;
            }
        }

        @Override
        public File getHTMLForSummary(Keybag keybag, boolean trial, File backupDir, String backupUUID) throws IOException {
                /*
                sqlite> select * from bookmarks limit 20;
                1|-1|-1|0||0|0||0|0|0|0|0|0|||||||||||
                ----- 2|0|0|1||0|0||0|3|0|0|1|||1|1|0|Bookmarks|||##ROOT_UUID##|//|
                ----- ...5|1|2|1||0|0||0|0|1|0|0|0||http://www.apple.com/startpage/ru|1|1|0|Top Sites||macbarsynckey|bookmarkbar|||//|
                6|1|5|1||0|0||2|0|1|0|0|0||http://www.apple.com/startpage/ru|1|1|0|Apple|Apple Earth Day Celebration|macbarsynckey|bookmarkbar||http://www.apple.com/startpage/|0|/./sloth|##LOCATION_UUID##|
                ----- 7|1|5|1||0|0||8|0|1|0|0|0||http://www.apple.com/startpage/ru|1|1|0|Apple Products|Unleash your imagination with Apple|macbarsynckey|bookmarkbar|||//Apple_Products|
                8|1|7|0||0|0||0|0|1|0|0|0||http://www.apple.com/iphone/|1|1|1|iPhone|iPhone - Mobile Music, Web, &amp; Phone - Apple|macbarsynckey|bookmarkbar|||//Apple_Products/iPhone|
                9|0|0|0||0|0||0|0|0|0|0|0|||||||||||

                sqlite> select id, parent, title, url, submenu_order from bookmarks;
                1|-1||0|0
                ----- 2|0||1|0
                5|1|Top Sites|1|2
                6|1|Apple|0|1
                7|1|Apple Products|1|8
                8|7|iPhone|0|1
                9|0||0|0
                */
            final int RESULT_TRIAL_LIMIT = 3;
            // total adds up the counts returned by the recursive writer over all folder levels,
            // and is then given to the footer.
            int total = 0;
            File file = File.createTempFile("saf_bookmark", ".html");
            file.deleteOnExit();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
            writer.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n" +
                    "<HTML>");
            writer.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n" +
                    "<Title>Bookmarks</Title>\n" +
                    "<H1>Bookmarks</H1>\n");

            try {
                Connection c;
                // A failed connection writes an error line but still writes a footer with a total
                // of 0; an SQLException, including one from close, becomes a RuntimeException.
                if((c = SqliteJDBC.connectToDB(bookmarksDB, backupDir, keybag)) != null) {
                    // Starting at parent 0 lists the rows whose parent column is 0, and recurses
                    // into every folder below them.
                    total += SafariBookmarksSummary.writeBookmarksForParent(0, writer, c, trial);
                    c.close();
                } else {
                    writer.write("Error reading bookmarks database.");
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            writer.write("<br/><br/>");
            writeTrialFooter(writer, RESULT_TRIAL_LIMIT, "Safari Bookmarks", total, backupUUID, trial);
            writer.write("</HTML>");
            writer.close();
            return file;
        }
        /**
         * Writes the rows whose parent is the given id, with folders first because type 1 sorts
         * before type 0 in descending order. Each folder's contents are written recursively inside
         * a DL block. It returns this level's row count plus the counts from the recursive calls.
         * Rows of other types, and bookmarks without a URL, are counted but not written.
         */
        private static int writeBookmarksForParent(long parent, BufferedWriter writer, Connection c, boolean trial) throws IOException {
            final int RESULT_TRIAL_LIMIT = 3;
            int total = 0;
            try {
                // A new statement is prepared for each folder; this level's result set stays open
                // while the recursive call runs on the same connection.
                PreparedStatement stmt = c.prepareStatement("select title, url, type, id from bookmarks where parent=? ORDER BY type DESC");
                stmt.setLong(1, parent);

                ResultSet rs = stmt.executeQuery();
                while(rs.next()) {
                    // In trial mode the limit is checked per call against a total that includes
                    // recursive counts. Example: if the first row is a folder holding 5 bookmarks,
                    // total becomes 1. The recursive call writes 3 and returns 5, so total is 6,
                    // and every later row at this level is counted but not written.
                    total++;
                    if(trial && total > RESULT_TRIAL_LIMIT) {
                        continue;
                    }
                    String title = rs.getString(1);
                    String url = rs.getString(2);
                    long type = rs.getLong(3);
                    long id = rs.getLong(4);

                    if(type == 1) {
                        writer.write("<DT><H3 FOLDED>");
                        if(title != null && title.length() > 0) {
                            writer.write(StringEscapeUtils.escapeHtml4(title));
                        } else {
                            writer.write("Untitled Bookmark Folder"); //makes it easier to see it if the folder had no name
                        }
                        writer.write("</H3>\n");

                        writer.write("<DL><p>\n");

                        total += SafariBookmarksSummary.writeBookmarksForParent(id, writer, c, trial);

                        writer.write("</DL><p>\n");
                    } else if(type == 0 && url != null && url.length() != 0) {
                        writer.write("<DT><A HREF=\"");
                        writer.write(StringEscapeUtils.escapeHtml4(url));
                        writer.write("\">");
                        if(title != null && title.length() > 0) {
                            writer.write(StringEscapeUtils.escapeHtml4(title));
                        } else {
                            writer.write("Untitled Bookmark");
                        }
                        writer.write("</A>\n");
                    }
                }
                rs.close();
                stmt.close();

                return total;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
