/*
 * Builds a JavaScript snippet that lays out a Google Charts dashboard in #mainContent: a
 * date-range slider bound to a column chart, plus a table that is filled when a bar is clicked.
 * One query reads every foreground (screen-on) or background time row for the device. The rows are
 * grouped into a TreeMap keyed by timestamp and then by app name. That map is walked twice: once
 * to emit chart rows with totals in minutes, a color and a tooltip, and once to emit detailsKV,
 * the per-app breakdown the select handler looks up by the clicked bar's date.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;

class AppUsageView {
    public static StringBuilder generate(Connection sourceDB, long deviceID, boolean isForeground) throws SQLException {

        StringBuilder result = new StringBuilder();

        result.append("$('#mainContent').html(\"");
        result.append(" <div class=''>" +
                "	<h3>Device usage by time of day" +
                "</h3>" +
                "	<p class='lead' id='instructions' style='display:none'>" +
                "	  Use the slider to expand or narrow the day range you want to explore. Click on a bar in the graph to see which apps were on the screen during that time." +
                "	</p>" +
                "		<!--Div that will hold the dashboard-->" +
                "	<div id='dashboard_div'>" +
                "	    <div class=''>" +
                "	    <div id='filter_div'></div>" +
                "	  </div>" +
                "	  <div class=''>" +
                "<div id='chart_div'></div>" +
                "	    </div>" +
                "	    <div class=''>" +
                "      <div id='table_div'></div> </div> </div> </div>");
        result.append("\");");

        PreparedStatement statement;
        // Both queries keep only rows with a positive time, and the third column holds either
        // ScreenOnTime or BackgroundTime, so the rest of the method treats the two cases alike.
        if(isForeground) {
            statement = sourceDB.prepareStatement("select PLAppTimeService_Aggregate_AppRunTime.timestamp, BundleID, ScreenOnTime, AppName from PLAppTimeService_Aggregate_AppRunTime "
                    + " left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId)"
                    + " where dmDevice=? AND ScreenOnTime > 0");
        }
        else {
            statement = sourceDB.prepareStatement("select PLAppTimeService_Aggregate_AppRunTime.timestamp, BundleID, BackgroundTime, AppName from PLAppTimeService_Aggregate_AppRunTime "
                    + " left outer join BundleIDAppName on (PLAppTimeService_Aggregate_AppRunTime.BundleID = BundleIDAppName.AppBundleId)"
                    + " where dmDevice=? AND BackgroundTime > 0");
        }

        statement.setLong(1, deviceID);

        ResultSet rs = statement.executeQuery();

        //load up the results
        result.append("var data = google.visualization.arrayToDataTable([['Date', 'Minutes Screen On', {role: 'style'}, {label: 'T1', role: 'tooltip'}],");

        // Outer keys are Unix-second timestamps, inner keys are app names and values are whole
        // seconds; TreeMap ordering gives ascending time in the chart and alphabetical names in
        // the details.
        TreeMap<Long, TreeMap<String, Integer>> totalTime = new TreeMap();

        while(rs.next())
        {
            long timestamp  = rs.getLong(1);
            String name = rs.getString(4);
            // Falls back to the bundle ID when the join found no AppName.
            if(name== null)
                name = rs.getString(2);
            name = name.intern();
            double secondsOn = rs.getDouble(3);
            TreeMap<String, Integer> otherApps = totalTime.get(timestamp);
            if(otherApps == null)
            {
                otherApps = new TreeMap<String, Integer>();
                totalTime.put(timestamp, otherApps);
            }

            // Rounding happens before the int cast, e.g. 29.6 becomes 30 seconds.
            long seconds = Math.round(secondsOn);
            // A second row with the same name at the same timestamp replaces the earlier value
            // rather than adding to it.
            otherApps.put(name, (int) seconds);
        }
        rs.close();
        statement.close();

        for(Long timeOfUsage : totalTime.keySet())
        {
            TreeMap<String, Integer> otherApps = totalTime.get(timeOfUsage);
            // Sums all apps at this timestamp; e.g. 90 and 45 seconds give 135.
            int count = 0;
            for(Integer i : otherApps.values())
            {
                count = count + i.intValue();
            }
            result.append("[new Date(");
            // Timestamps are in seconds and a JavaScript Date takes milliseconds, hence the factor
            // of 1000.
            result.append(timeOfUsage * 1000);
            result.append("), ");
            // Minutes are rounded up, so 135 seconds become ceil(2.25) = 3.0, and any total of one
            // second or more shows as at least a 1-minute bar.
            result.append(Math.ceil(count / 60.0f));
            Date d = new Date(1000 * timeOfUsage);
            result.append(", ");
            // The color and tooltip values fill the {role: 'style'} and {role: 'tooltip'} columns
            // declared in the table header.
            result.append(translateColor(d));
            result.append(", ");
            result.append(translateSeconds(count, d));
            result.append("],\n");
        }

        result.append("]);");

        //hashmap the date to hack our way to a <date, <app, minutes spent> >
        result.append("var detailsKV = {};");
        for(Long timeOfUsage : totalTime.keySet())
        {
            // JavaScript turns the Date key into its string form, so the select handler's
            // detailsKV[hourblock] lookup matches when the clicked cell holds a Date for the same
            // instant.
            result.append("detailsKV[new Date(");
            result.append(timeOfUsage * 1000);

            result.append(")] = ");
            result.append("[['App', 'Minutes on Screen'],");
            TreeMap<String, Integer> otherApps = totalTime.get(timeOfUsage);
            for(String s : otherApps.keySet())
            {
                // Each app row is in fractional minutes, e.g. 90 seconds gives 1.5; names are
                // escaped so quotes cannot end the single-quoted string.
                result.append("['" + StringEscapeUtils.escapeEcmaScript(s) + "', " + (otherApps.get(s).intValue() / 60.0d) + "],");
            }
            result.append("];\n");
        }

        //Make the date range slider
        result.append("\n");
        result.append("var dashboard = new google.visualization.Dashboard(");
        result.append("document.getElementById('dashboard_div'));");
        result.append("var dateRangeSlider = new google.visualization.ControlWrapper({");
          result.append("'controlType': 'DateRangeFilter',");
        result.append("'containerId': 'filter_div',");
          result.append("'options': {");
           result.append("'filterColumnLabel': 'Date'");
          result.append("}");
         result.append("});");

        //Make the chart
        result.append("var columnChart = new google.visualization.ChartWrapper({");
          result.append("'chartType': 'ColumnChart',");
          result.append("'containerId': 'chart_div',");
          result.append("'options': {");
            result.append("'width': '100%',");
            result.append("'height': 400,");
            result.append("'legend': {position: 'none'},");
          result.append("}");
        result.append("});");


        // Binding the slider to the chart makes the date filter apply to what the chart shows when
        // draw renders the data table.
        result.append("dashboard.bind(dateRangeSlider, columnChart);");
        result.append("dashboard.draw(data);");

        result.append("google.visualization.events.addListener(columnChart, 'select', function() {");
                result.append("var chart = columnChart.getChart();");
                result.append("var dataC = columnChart.getDataTable();");
                result.append("var selection = chart.getSelection();");


                result.append("if(!selection) return;");
                result.append("if(!selection[0]) return;");
                result.append("var row = selection[0].row;");
                result.append("var col = selection[0].column;");
                // Only a click that selects no bar (no row or column) is ignored; row 0 is a bar.
                result.append("if (row == null || col == null) return;");

                // Column 0 holds the Date of the clicked bar, which is the same value used to
                // build the detailsKV keys.
                result.append("var hourblock = dataC.getValue(row, 0);");

                result.append("if (!hourblock) return;");

                result.append("var details = detailsKV[hourblock];");
                result.append("if (!details) return;");

                result.append("var tempData = google.visualization.arrayToDataTable(details);");
                // Formats column 1, the minutes, with the default number format before the table
                // sorts by it in descending order.
                result.append("new google.visualization.NumberFormat().format(tempData, 1);");
                result.append("var table = new google.visualization.Table(document.getElementById('table_div'));");
                result.append("table.draw(tempData, {showRowNumber: false, width: '100%', height: '100%', sortColumn:1, sortAscending:false});");
        result.append("});\n");

        return result;
    }

    /**
     * Builds a single-quoted tooltip string of the short-formatted date followed by the duration
     * text, e.g. 135 seconds end in '2 minutes 15 seconds'.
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
     * Hours 6 through 20 inclusive, in the default time zone, map to gray and all other hours to
     * red.
     */
    private static String translateColor(Date d)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        return (hour <= 20) && (hour >= 6) ? "'gray'" : "'red'";
    }

    /**
     * Appends hours, then minutes, then seconds, each only when the remainder exceeds that unit,
     * carrying the remainder down; e.g. 3725 gives '1 hours 2 minutes 5 seconds', and 0 appends
     * nothing.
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
