/*
 * Supplies a display name and generates the app summary chart over a fixed window of 7 * 24 * 60 *
 * 60 = 604800 seconds, one week.
 */
import java.sql.Connection;
import java.sql.SQLException;

class AppSummaryView2 {

    public static String getName()
    {
        return "App Usage in the Past Week";
    }
    public static StringBuilder generate(Connection sourceDB, long deviceID) throws SQLException {
        return AppSummaryView.generate(sourceDB, deviceID, 7 * 24 * 60 * 60);
    }
}
