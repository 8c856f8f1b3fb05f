/*
 * Builds a JavaScript snippet that puts a chart container in #mainContent and draws a Google
 * Charts line chart of the device's raw battery level over time. Rows are read in ascending time
 * order. Each row becomes a [Date, level] pair in the data table, and then the options and the
 * draw call are appended.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class BatteryLevelView {
    public static String getName()
    {
        return "Battery Levels";
    }

    public static StringBuilder generate(Connection sourceDB, long deviceID) throws SQLException {
        StringBuilder result = new StringBuilder();

        result.append("$('#mainContent').html(\"<div id='chart_div'></div>\");");

        PreparedStatement statement = sourceDB.prepareStatement("select timestamp, RawLevel from PLBatteryAgent_EventBackward_Battery where dmDevice=? order by timestamp ASC");
        statement.setLong(1, deviceID);
        ResultSet rs = statement.executeQuery();

        //Build the java script object
        result.append("var data = google.visualization.arrayToDataTable([['timestamp', 'raw battery level'],");



        while(rs.next())
        {

            double timestamp = rs.getDouble(1);
            float levelPercent = rs.getFloat(2);

            result.append("[");

            result.append("new Date(");

            // timestamp * 1000 is a double, so large values print in Java's scientific form such
            // as 1.5E12, which JavaScript also reads as a number of milliseconds.
            result.append(timestamp * 1000 + "");

            result.append("), ");


            result.append(levelPercent + "");
            // The comma after the last row is accepted by JavaScript array literals.
            result.append("],");

        }
        rs.close();
        statement.close();



        // The vertical view is fixed at 0 to 105, so the scale stays the same whatever range the
        // data covers.
        result.append("]); var options = { " +
                        "title : 'Battery Raw Levels', " +
                        "vAxis: {title: 'Raw Battery Level', minValue: 0, maxValue: 105, viewWindow: { max: 105, min: 0 }}, " +
                        "hAxis: {title: 'Time', formatType: 'long',}, " +
                        "seriesType: 'line'," +
                        "	      series: {1: {type: 'line'}}" +
                        "	  };" +
                        "	  " +
                        "	  var chart = new google.visualization.ComboChart(document.getElementById('chart_div'));" +
                        "	  chart.draw(data, options); ");

        return result;
    }
}
