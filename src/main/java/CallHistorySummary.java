/*
 * Builds an HTML page of a backup's call log and adds, for each call, the matching address book
 * contact's name, organisation and thumbnail. The constructor finds the call history database,
 * trying the newer Core Data store first and then the legacy one. It also finds the address book
 * databases and their write-ahead logs, and enables the summary only when the call history file
 * exists on disk. getHTMLForSummary opens those databases and registers an unformat SQL function
 * so stored numbers can be matched digit for digit. It then streams one HTML card per call, newest
 * first, into a temporary file, using escapeHtml and convertSecondsToWords to format each card's
 * text.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.sqlite.Function;

public class CallHistorySummary extends ScavengerHTMLSummary {

    /**
     * Manifest records for the databases read by getHTMLForSummary; each stays null when
     * findRecord has no entry for it, and each _wal record is passed alongside its main database
     * when connecting.
     */
    private MBDB.Record _callHistoryDB;
    private MBDB.Record _callHistoryDB_wal;
    private MBDB.Record _addressBookDB;
    private MBDB.Record _addressBookPhotosDB;
    private MBDB.Record _addressBookDB_wal;
    private MBDB.Record _addressBookPhotosDB_wal;

    @Override public String getTitle() {
        return "Call History";
    }

    @Override public String getImageName() {
        return "phone.png";
    }
    @Override public String getLoadingTitle() { return "Accessing Call History"; }
    @Override public String getLoadingMessage() { return "Reading Call History and Contacts..."; }
    @Override public String getDefaultSaveName() { return "call_history.html"; }

    public CallHistorySummary(MBDB mbdb, File backupDir) {
        if (mbdb != null) {
            _callHistoryDB = mbdb.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata");
            _callHistoryDB_wal = mbdb.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal");
            // The legacy WirelessDomain path is tried only when the newer HomeDomain store is
            // absent, and its WAL record replaces the one looked up just above.
            if (_callHistoryDB == null) {
                _callHistoryDB = mbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db");
                _callHistoryDB_wal = mbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db-wal");
            }
            _addressBookDB = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
            _addressBookPhotosDB = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
            _addressBookDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
            _addressBookPhotosDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
        }
        // A manifest entry alone is not enough: the summary is enabled only when the mapped file
        // is also present in the backup directory.
        isEnabled = _callHistoryDB != null && new File(backupDir, _callHistoryDB.backupLocation()).exists();
    }

    @Override
    public File getHTMLForSummary(
            Keybag kb, boolean trialMode, File backupDir, String backupName) throws IOException {

        File tmpHTML = null;
        // In trial mode only this many calls are rendered, but every row is still counted so the
        // footer can report the total.
        final int trialModeLimit = 3;
        int count = 0;
        try {

            tmpHTML = File.createTempFile("call_history", ".html");
            // The page lives in a temporary file removed when the JVM exits, so callers must copy
            // or display it before then.
            tmpHTML.deleteOnExit();

            BufferedWriter histOut = makeWriterAndBootstrapHeader(
                    tmpHTML, "Acme Archive Reader Call History");

            // Both address book connections are optional; when the main one is missing, getContact
            // stays null and every call is shown under its raw number.
            Connection abConnection = _addressBookDB != null ?
                    SqliteJDBC.connectToDB(_addressBookDB, _addressBookDB_wal, backupDir, kb) : null;
            Connection abImageConnection = _addressBookPhotosDB != null ?
                    SqliteJDBC.connectToDB(_addressBookPhotosDB, _addressBookPhotosDB_wal, backupDir, kb) : null;
            PreparedStatement getContact = null;
            if (abConnection != null) {

                // Registers unformat(value) on the address book connection, which keeps only the
                // digits of a stored number. For example, "+1 (555) 010-2030" becomes
                // "15550102030", a value containing '@' is returned whole, and a SQL NULL gives
                // NULL. It must be registered before getContact is prepared, because that query
                // calls it.
                Function.create(abConnection, "unformat", new Function() {
                    @Override
                    protected void xFunc() {
                        try {
                            String phoneNum = value_text(0);
                            if (phoneNum == null) {
                                result((String) null);
                                return;
                            }
                            StringBuilder result = new StringBuilder(phoneNum.length());
                            for (char ch : phoneNum.toCharArray()) {
                                // The '@' test runs inside the loop, so any digits gathered before
                                // the '@' are discarded and the full address is returned instead.
                                if (ch == '@') {
                                    // Just an email address, return the whole thing
                                    result(phoneNum);
                                    return;
                                } else if (Character.isDigit(ch)) {
                                    result.append(ch);
                                }
                            }
                            result(result.toString());
                        }
                        catch (Exception e){
                            throw new RuntimeException(e);
                        }
                    }
                });

                try {
                    // If preparing this statement fails, getContact stays null and contact lookup
                    // is skipped for every call.
                    getContact = abConnection.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
                }
                catch (SQLException e) {
                    // Contact lookup stays disabled
                }
            }



            // Unlike the address book, the call history database is opened without a null check on
            // its record.
            Connection chConnection = SqliteJDBC.connectToDB(_callHistoryDB, _callHistoryDB_wal, backupDir, kb);
            ResultSet callHist = null;
            // Records which query succeeded, and so how columns 4 to 6 are read and how the date
            // is converted.
            boolean modernSchema = true;
            PreparedStatement getHist = null;
            try {
                // Core Data call record columns
                getHist = chConnection.prepareStatement(
                        "SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZFACE_TIME_DATA FROM ZCALLRECORD ORDER BY ZDATE DESC");
            } catch (Exception e) {
                // A failure to prepare the Core Data query is taken to mean a legacy database, so
                // the older call table is tried next.
                try {
                    modernSchema = false;
                    // Legacy call table columns
                    getHist = chConnection.prepareStatement(
                            "SELECT address, date, duration, flags FROM call ORDER BY date DESC");
                } catch (Exception ee) {
                    // Neither schema could be read
                    histOut.write("<p>Error reading Call History data file. This may be from a very old call history database, or a corrupt call history file. Please contact us if you think you're seeing this message in error. Let us know what version of iOS made the backup (approximate) if you know.</p>");
                    histOut.write("<a href=\"http://acme.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
                    // With no query available, the error text is the page's only content and no
                    // trial footer is written.
                    getHist = null;
                }
            }

            if (getHist != null) {

                callHist = getHist.executeQuery();
                DateFormat shortDateFormatter = getShortDateFormatter();

                while (callHist != null && callHist.next()) {
                    ++count;
                    // Rows past the limit are counted but skipped, so count ends as the total
                    // number of calls.
                    if (trialMode && count > trialModeLimit) {
                        continue;
                    }

                    final String phoneNum = callHist.getString(1);
                    final long date = callHist.getLong(2);
                    String phoneName = phoneNum;
                    long duration = callHist.getLong(3);
                    String phoneOrg = null;
                    byte[] phoneImg = null;
                    // When no suffix can be derived from the number, no lookup happens and the raw
                    // number is used as the display name.
                    String strippedNum = ScavengerUI.getPhoneSuffix(phoneNum);
                    if (strippedNum != null && getContact != null) {
                        getContact.setString(1, strippedNum);
                        ResultSet searchRes = getContact.executeQuery();
                        // Only the first matching address book row is used, even when several
                        // contacts share the number.
                        if (searchRes.next()) {
                            Map<String, Object> contactInfo =
                                    AddressBookData.getContactInfoForNum(abConnection, abImageConnection, searchRes.getLong(1));
                            String first = (String)contactInfo.get("first");
                            String last = (String)contactInfo.get("last");
                            phoneOrg = (String)contactInfo.get("org");
                            phoneImg = (byte[])contactInfo.get("thumb");
                            phoneName = AddressBookData.formatDisplayName(first, last, null, phoneNum);
                        }
                        // Closed on every row because getContact is executed again for each call.
                        searchRes.close();
                    }
                    String callStatus = "No Answer";
                    if (modernSchema) {
                        boolean answered = callHist.getBoolean(4);
                        boolean outOrInc = callHist.getBoolean(5);
                        // ZORIGINATED marks outgoing calls, and ZANSWERED decides between
                        // "Outgoing" and "No Answer". For incoming calls, a non-zero duration
                        // means "Incoming", otherwise "Missed".
                        if (outOrInc) {
                            callStatus = answered ? "Outgoing" : "No Answer";
                        } else {
                            callStatus = duration > 0 ? "Incoming" : "Missed";
                        }
                        // JDBC getLong reads a NULL ZFACE_TIME_DATA as 0, so only calls with
                        // FaceTime data get the suffix.
                        long faceTime = callHist.getLong(6);
                        if (faceTime != 0) {
                            callStatus += " Facetime";
                        }
                    }
                    else {
                        // Legacy flags column
                        long flags = callHist.getLong(4);
                        // In the legacy flags, bit 0 means outgoing and bit 0x10 means FaceTime,
                        // and duration decides between answered and unanswered. For example, flags
                        // 0x11 with duration 42 gives "Outgoing Facetime", while flags 0 with
                        // duration 0 gives "Missed".
                        if ((flags & 1) > 0) {
                            callStatus = duration > 0 ? "Outgoing" : "No Answer";

                        } else {
                            callStatus = duration > 0 ? "Incoming" : "Missed";

                        }
                        if ((flags & 0x10) > 0) {
                            callStatus += " Facetime";
                        }

                    }
                    try {
                        histOut.write("<div class=\"growing\">");
                        histOut.write("<table>");
                        histOut.write("<tr>");
                        histOut.write("<td style=\"padding-right:15px; margin-right:15px\">");
                        // The avatar is inlined as a base64 data URI so the HTML file needs no
                        // separate image files.
                        histOut.write("<img width=\"50\" class=\"img img-responsive img-circle\" src=\"data:image;base64,");
                        if (phoneImg != null) {
                            histOut.write(Base64.encodeBase64String(phoneImg));
                        } else {
                            // A fixed embedded image is used when the matched contact has no
                            // thumbnail or no contact matched.
                            histOut.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAABJRU5ErkJggg==");
                        }
                        histOut.write("\" />");
                        histOut.write("</td><td>");
                        histOut.write("<h4>" + escapeHtml(phoneName) + "</h4>");
                        if (phoneOrg != null) {
                            histOut.write("<div style=\"color:#BBB\">" + escapeHtml(phoneOrg) + "</div>");
                        }
                        histOut.write("</td></tr>");
                        // The raw number gets its own row only when the heading shows something
                        // else, typically a contact's name.
                        if (phoneNum != null && !phoneName.equals(phoneNum)) {
                            histOut.write("<tr><td></td><td>");
                            histOut.write(escapeHtml(phoneNum));
                            histOut.write("</td></tr>");
                        }

                        String formattedDate = null;
                        if (modernSchema) {
                            // Core Data dates pass through PDB.normalizedTimestamp first, while
                            // legacy dates are used directly. Both results are treated as seconds
                            // and scaled to milliseconds for Date.
                            formattedDate = shortDateFormatter.format(new Date(PDB.normalizedTimestamp(date) * 1000));
                        } else {
                            formattedDate = shortDateFormatter.format(new Date(date * 1000));
                        }
                        histOut.write("<tr><td></td><td>" + formattedDate + "</td></tr>");
                        histOut.write("<tr><td></td><td>" + callStatus + "</td></tr>");
                        // Zero-length calls show no duration row.
                        if (duration > 0) {
                            histOut.write("<tr><td></td><td> " + convertSecondsToWords(duration) + "</td></tr>");
                        }
                        histOut.write("</table>"
                                + "</div>"
                                + "<hr/>");
                    }
                    catch (IOException e) {
                        // Wrapped so a write failure stops the loop; the outer catch then rethrows
                        // it as a RuntimeException.
                        throw new RuntimeException(e);
                    }
                }

                // count is the total number of calls read, not the number rendered.
                writeTrialFooter(histOut, trialModeLimit, "contacts", count, backupName, trialMode);
            }

            // The writer is closed before the file is returned, so the page is complete on disk.
            closeBootstrapHeadersAndWriter(histOut);
            if (chConnection != null) { chConnection.close(); }
            if (getContact != null) { getContact.close(); }
            if (abImageConnection != null) { abImageConnection.close(); }
            if (abConnection != null) {
                try {
                    // The function is removed before its connection closes; any failure is only
                    // printed, so abConnection.close still runs.
                    Function.destroy(abConnection, "unformat");
                }
                catch (Throwable ex) {
                    System.out.println(ex);
                    ex.printStackTrace();
                }
                abConnection.close();
            }
        } catch (Exception e) {
            // Every checked failure, including SQL errors, leaves the method as a
            // RuntimeException.
            throw new RuntimeException(e);
        }

        return tmpHTML;
    }

    /**
     * Replaces the five HTML-special characters with entities so names and numbers from the
     * databases cannot alter the markup; a null input returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Formats a duration in seconds without singular forms. For example, 59 gives "59 seconds" and
     * 125 gives "2 minutes, 5 seconds".
     */
    public static String convertSecondsToWords (long duration) {
        if (duration < 60) {
            return duration + " seconds";
        } else if (duration < 3600) {
            return (duration / 60) + " minutes, " + (duration % 60) + " seconds";
        } else {
            // For 3725 seconds, hours is 1 and rest is 125, giving "1 hours, 2 minutes, 5
            // seconds". Since 3600 is a multiple of 60, duration % 60 equals rest % 60.
            long hours = duration / 3600;
            long rest = duration - (hours * 3600);
            return hours + " hours, " + (rest / 60) + " minutes, " + (duration % 60) + " seconds";
        }
    }
}
