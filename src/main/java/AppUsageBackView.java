/*
 * Produces the background app-time chart by delegating to AppUsageViewCanvas with isForeground
 * false.
 */
import java.sql.Connection;
import java.sql.SQLException;

class AppUsageBackView {
    public static StringBuilder generate(Connection sourceDB, long deviceID) throws SQLException {
        return AppUsageViewCanvas.generate(sourceDB, deviceID, false);
    }
}
