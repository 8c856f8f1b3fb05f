/*
 * Reports battery health from the device's most recent battery record as a JavaScript snippet that
 * sets #mainContent to show the capacity figures, health as a percentage and the cycle count. Only
 * the newest row is read because of the descending order and limit 1. With no record, the returned
 * builder is empty.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

//This class computes some facts about the battery health.
class BatteryHealthView {
    public static String getName()
    {
        return "Device Battery Health";
    }

    public static StringBuilder generate(Connection sourceDB, long deviceID) throws SQLException {
        StringBuilder result = new StringBuilder();

        PreparedStatement statement = sourceDB.prepareStatement("select timestamp, FullAvailableCapacity, MaxCapacity, DesignCapacity, NominalChargeCapacity, CycleCount from PLBatteryAgent_EventBackward_Battery where dmDevice=? order by timestamp desc limit 1");
        statement.setLong(1, deviceID);
        ResultSet rs = statement.executeQuery();

        while(rs.next())
        {
            // Read as a double so fractional seconds survive the conversion, e.g. 1.5 becomes
            // 1500.
            double t = rs.getDouble(1);
            //seconds -> milliseconds
            long timestampLong = (long)(1000 * t);
            long maxCapacity = rs.getLong(3);
            long designCapacity = rs.getLong(4);
            long cycleCount = rs.getLong(6);

            result.append("$('#mainContent').html(\"");

            // Date.toString renders the time in the JVM's default time zone.
            result.append("<p class='lead'>Battery status as of " + new Date(timestampLong) + "</p>");
            result.append("Battery Maximum Capacity: " + maxCapacity + "<br/>");
            result.append("Battery 'Design' Capacity: " + designCapacity + "<br/>");
            // Health is maxCapacity over designCapacity as a percent, e.g. 1500 / 2000 gives 75.0;
            // a design capacity of 0 gives Infinity, or NaN when both are 0.
            result.append("Battery Health: " + (100 * ((double)maxCapacity) / designCapacity) + "%<br/>");
            result.append("<h3>Cycle Count</h3><p>Your battery has used and recharged the equivalent of ");
            result.append(cycleCount + " ");
            result.append("times its capacity over it's lifetime.</p>"
                );

            result.append("\");");
        }

        rs.close();
        statement.close();

        return result;
    }
}
