/*
 * Builds a JavaScript snippet that draws a CanvasJS column chart of summed foreground or
 * background app time per timestamp for one device, with a tooltip per column listing each app's
 * time. The outer query yields one total per timestamp in time order. For each of those rows, a
 * second prepared statement fetches the apps at that timestamp, largest first; its device is bound
 * once and its timestamp is rebound on each row. Both statements stay open through the loop and
 * are closed after it.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class AppUsageViewCanvas {
    public static StringBuilder generate(Connection sourceDB, long deviceID, boolean isForeground) throws SQLException {
        DateFormat dateFormatter = ScavengerHTMLSummary.getShortDateFormatter();


        StringBuilder result = new StringBuilder();

        PreparedStatement statement;
        ResultSet rs;

        result.append("$('#mainContent').html(\"");
        result.append("<h3>Device usage over time</h3>");
        result.append("<p class='lead'>Hover over an hour segment to see what apps were on the screen during that hour.</p>");
        result.append("<div id='chartContainer' style='height: 300px; width: 100%;'></div>");
        result.append("\");");

        //Lets plot hourscreenontime
        if(isForeground)
            statement = sourceDB.prepareStatement("select timestamp, sum(ScreenOnTime) from PLAppTimeService_Aggregate_AppRunTime where dmDevice=? group by timestamp order by timestamp");
        else
            statement = sourceDB.prepareStatement("select timestamp, sum(BackgroundTime) from PLAppTimeService_Aggregate_AppRunTime where dmDevice=? group by timestamp order by timestamp");

        statement.setLong(1, deviceID);
        rs = statement.executeQuery();

        result.append("var chart= new CanvasJS.Chart('chartContainer', {");
        result.append("animationEnabled: true, zoomEnabled:true,");
        result.append(isForeground ? "title:{ text: 'Foreground App Usage' }," : "title:{ text: 'Background App Usage' },");
        result.append("data: [ { type: 'column', markerSize: 0, color:'blue',");
            result.append("dataPoints: [");

            final PreparedStatement statement2;
            if(isForeground)
                statement2 = sourceDB.prepareStatement("select ScreenOnTime, BundleID, AppName from PLAppTimeService_Aggregate_AppRunTime "
            + "left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId)"
                        + " where dmDevice=? and timestamp=? and ScreenOnTime > 0 ORDER BY ScreenOnTime DESC;");
            else
                statement2 = sourceDB.prepareStatement("select BackgroundTime, BundleID, AppName from PLAppTimeService_Aggregate_AppRunTime "
                    + "left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId)"
                                + " where dmDevice=? and timestamp=? and BackgroundTime > 0 ORDER BY BackgroundTime DESC;");
            // Parameter 1 is bound once here; only the timestamp in parameter 2 changes from one
            // outer row to the next.
            statement2.setLong(1, deviceID);




        while(rs.next())
        {
            long timestamp  = rs.getLong(1);
            float totalTime = rs.getFloat(2);


            result.append("{x: new Date(");
            // Seconds become milliseconds for the JavaScript Date.
            result.append(timestamp * 1000);

            result.append("), y:");
            // y is in minutes, e.g. a 150-second total plots as 2.5.
            result.append(totalTime / 60.0);


            Date d = new Date(timestamp * 1000);

            // The whole tooltip is one single-quoted JavaScript string of HTML, so the date and
            // app names are escaped before they go in.
            result.append(", toolTipContent:'");
            result.append("<p><strong>");
            result.append(StringEscapeUtils.escapeEcmaScript(dateFormatter.format(d)));
            result.append(": ");
            translateSeconds(totalTime, result);
            result.append("</strong></p>");

            statement2.setLong(2, timestamp);
            ResultSet rs2 = statement2.executeQuery();



            while(rs2.next())
            {
                // Uses AppName when the join found one and the bundle ID otherwise;
                // escapeEcmaScript returns null for null, which lets the null check work.
                String appName = StringEscapeUtils.escapeEcmaScript(SqliteJDBC.getEmojiSafeString(rs2, 3));
                if(appName == null)
                    appName = StringEscapeUtils.escapeEcmaScript(SqliteJDBC.getEmojiSafeString(rs2, 2));

                float subInterval = rs2.getFloat(1);
                result.append("<p>");
                result.append(appName);
                result.append(": ");
                translateSeconds(subInterval, result);
                result.append("<p>");
            }
            rs2.close();

            result.append("'},");

        }

        // statement2 is closed only after the outer loop, since every timestamp reuses it.
        statement2.close();

        rs.close();
        statement.close();

        result.append("] } ] }); chart.render();");
        return result;
    }

    /**
     * Wraps the short-formatted date and the duration text in single quotes for use as a
     * JavaScript string literal.
     */
    private static String translateSeconds(int seconds, Date d) {

        DateFormat dateFormatter = ScavengerHTMLSummary.getShortDateFormatter();
        StringBuilder timeStr = new StringBuilder(1000);

        timeStr.append("'");
        timeStr.append(dateFormatter.format(d));
        timeStr.append(" ");

        translateSeconds(seconds, timeStr);

        timeStr.append("'");

        return timeStr.toString();
    }

    /**
     * Hours 6 through 20 inclusive, in the default time zone, give gray and all other hours red.
     */
    private static String translateColor(Date d)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        return (hour <= 20) && (hour >= 6) ? "'gray'" : "'red'";
    }

    /**
     * Rounds to the nearest whole second before formatting, e.g. 89.6 becomes 90 and prints as '1
     * minutes 30 seconds'.
     */
    public static void translateSeconds(float seconds, StringBuilder timeStr)
    {
        translateSeconds(Math.round(seconds), timeStr);
    }


    /**
     * Each unit is written only when the remaining seconds exceed it; e.g. 3725 gives '1 hours 2
     * minutes 5 seconds', and 0 appends nothing.
     */
    private static void translateSeconds(long seconds, StringBuilder timeStr) {

        if (seconds > (60 * 60)){
            timeStr.append(seconds / (60 * 60));
            timeStr.append(" hours");
            seconds %= (60 * 60);
            if (seconds > 0) timeStr.append(" ");
        }
        if (seconds > 60) {
            timeStr.append(seconds / 60);
            timeStr.append(" minutes");
            seconds %= 60;
            if (seconds > 0) timeStr.append(" ");
        }
        if (seconds > 0) {
            timeStr.append(seconds);
            timeStr.append(" seconds");
        }
    }
}
