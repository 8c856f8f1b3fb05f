/*
 * Supplies a display name and produces the foreground, screen-on usage chart through
 * AppUsageViewCanvas with isForeground true.
 */
import java.sql.Connection;
import java.sql.SQLException;

class AppUsageForeView {

    public static String getName()
    {
        return "Device Usage Over Time";
    }

    public static StringBuilder generate(Connection sourceDB, long deviceID) throws SQLException {
        return AppUsageViewCanvas.generate(sourceDB, deviceID, true);
    }
}
