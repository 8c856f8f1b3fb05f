/*
 * Builds a JavaScript snippet that puts a chart container in #mainContent and draws a Google
 * Charts line chart of the device's battery temperature over time. Each record becomes one [Date,
 * temperature] row, in ascending time order.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class BatteryTempView {
    public static StringBuilder generate(Connection sourceDB, long deviceID) throws SQLException {
        StringBuilder result = new StringBuilder();

        // The container div must exist before the final draw call looks it up by id.
        result.append("$('#mainContent').html(\"<div id='chart_div'></div>\");");

        PreparedStatement statement = sourceDB.prepareStatement("select timestamp, Temperature from PLBatteryAgent_EventBackward_Battery where dmDevice=? order by timestamp ASC");
        statement.setLong(1, deviceID);
        ResultSet rs = statement.executeQuery();

        //Build the java script object
        result.append("var data = google.visualization.arrayToDataTable([['timestamp', 'battery temperature'],");



        while(rs.next())
        {

            double timestamp = rs.getDouble(1);
            float temperature = rs.getFloat(2);

            result.append("[");

            result.append("new Date(");

            // timestamp * 1000 is a double, so large values print in Java's scientific form such
            // as 1.5E12, which JavaScript reads as a millisecond count.
            result.append(timestamp * 1000 + "");

            result.append("), ");


            result.append(temperature + "");
            // The comma after the last row is accepted by JavaScript array literals.
            result.append("],");

        }
        rs.close();
        statement.close();



        // The min and max settings sit inside a JavaScript comment in the options string, so the
        // vertical axis is not given a fixed range.
        result.append("]); var options = { " +
                        "title : 'Battery Temperature', " +
                        "vAxis: {title: 'Battery Temperature', " +
                        "/*minValue: 0, maxValue: 105, " +
                        "viewWindow: { max: 105, min: 0 }*/}, " +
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
