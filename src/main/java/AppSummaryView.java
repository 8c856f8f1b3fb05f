/*
 * Builds a JavaScript snippet that fills #mainContent with a heading and a sized container, then
 * draws a CanvasJS horizontal bar chart of screen-on time per app for one device over the last
 * intervalSec seconds. A first query counts the distinct apps with screen-on time, and that count
 * sets the container height. A second query sums each app's screen-on time to make the bars. Both
 * queries use the same device and cutoff, so the number of bars matches the height computed for
 * them.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringEscapeUtils;

public class AppSummaryView {
    public static StringBuilder generate(Connection sourceDB, long deviceID, long intervalSec) throws SQLException {
        StringBuilder result = new StringBuilder();

        //First, try to guess how big to make this chart; 35px per bar plus 50px
        long cutoff = System.currentTimeMillis() / 1000 - intervalSec; //only show the requested interval
        PreparedStatement statement = sourceDB.prepareStatement("select count(distinct BundleID) from PLAppTimeService_Aggregate_AppRunTime where dmDevice=? and timestamp > ? and ScreenOnTime > 0");
        statement.setLong(1, deviceID);
        statement.setLong(2, cutoff);
        ResultSet rs = statement.executeQuery();

        // The HTML goes inside a double-quoted JavaScript string passed to jQuery, which is why
        // every HTML attribute here uses single quotes.
        result.append("$('#mainContent').html(\"");
        result.append("<h3>App Usage In The Past Week</h3>");
        result.append("<p class='lead'>Hover over each bar for details. Click on any bar to see that app in the app store.</p>");
        long chartHeightPX = 20;
        if(rs.next())
        {
            // Height grows with the number of bars: 4 apps give 50 + 4 * 35 = 190px, and no apps
            // give 50px.
            chartHeightPX = 50 + 35 * rs.getLong(1);
            result.append("<div id='chartContainer' style='height: " + chartHeightPX + "px; width: 100%;'></div>");
        }
        else
        {
            result.append("<div id='chartContainer' style='height: 1000px; width: 100%;'></div>");
        }
        result.append("\");");
        rs.close();
        statement.close();


        result.append("var chart = new CanvasJS.Chart('chartContainer', {");
        result.append("title:{ text: 'What Apps Have I Used In The Past Week?', fontFamily: 'Helvetica', fontSize: 28 },");
        result.append("axisY: {tickThickness: 0, lineThickness: 0, valueFormatString: ' ', gridThickness: 0},");
        result.append("axisX: {tickThickness: 0,lineThickness: 0, valueFormatString: ' ', gridThickness: 0, labelFormatter: function(e) {return '';}},");
        result.append("color: '#62C9C3',");
        result.append("animationEnabled: true,");
        result.append("toolTip:{ contentFormatter: function ( e ) { return ");
        result.append("'<a href=\"appstore://' + e.entries[0].dataPoint.label + '\">'");
        result.append("+e.entries[0].dataPoint.indexLabel + '</a>: ' + secondsToHms(e.entries[0].dataPoint.y); }},");
        result.append("data: [ {");
        result.append("click: function(e){ window.location.href = 'appstore://' + e.dataPoint.label; },");
        result.append("indexLabelPlacement: 'auto', indexLabelWrap: false, indexLabelFontSize: 18, indexLabelFontFamily: 'Helvetica',");
        result.append("type: 'bar',");
        result.append("dataPoints: [");

        PreparedStatement statement2;
        // Rows come back smallest total first; the left outer join keeps apps with no name entry,
        // leaving AppName null for them.
        statement2 = sourceDB.prepareStatement("select sum(ScreenOnTime), BundleID, AppName from PLAppTimeService_Aggregate_AppRunTime left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId)" +
                "where dmDevice=? and timestamp > ? and ScreenOnTime > 0 group by BundleID order by sum(ScreenOnTime) ASC");
        statement2.setLong(1, deviceID);
        statement2.setLong(2, cutoff);
        rs = statement2.executeQuery();
        while(rs.next()){
            // Totals are rounded to whole seconds, and any that round to 0, such as 0.4, are left
            // out of the chart.
            int seconds = Math.round(rs.getFloat(1));
            if(seconds <= 0)
                continue;

            result.append("{y:" + seconds);
            String appName = null;
            String bundleID = null;

            // escapeEcmaScript keeps quotes in names from ending the single-quoted JavaScript
            // strings below, and it returns null for null, which the fallback to a common name
            // relies on.
            appName = StringEscapeUtils.escapeEcmaScript(SqliteJDBC.getEmojiSafeString(rs, 3));
            bundleID = StringEscapeUtils.escapeEcmaScript(SqliteJDBC.getEmojiSafeString(rs, 2));

            // The label carries the bundle ID used by the click handler and tooltip appstore
            // links, while indexLabel is the name shown beside the bar.
            result.append(", label:'" + bundleID + "'");
            result.append(", indexLabel:'");
            if(appName == null)
                result.append(BatteryUI.getCommonAppName(bundleID));
            else
                result.append(appName);
            result.append("'");
            result.append("},");


        }

        rs.close();
        statement2.close();

        result.append("]");
        result.append("}]}); chart.render();");

        return result;
    }
}
