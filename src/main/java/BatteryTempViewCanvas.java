/*
 * Builds a JavaScript string that swaps the main content area for a chart container and draws one
 * device's battery temperature readings as a zoomable CanvasJS scatter chart, oldest reading
 * first.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class BatteryTempViewCanvas {
	public static String getName()
	{
		return "Battery Temperature";
	}

	public static StringBuilder generate(Connection dbConnection, long dmDevice) throws SQLException{

		StringBuilder bld = new StringBuilder();
		bld.append("$('#mainContent').html(\"<div id='chartContainer' style='height: 300px; width: 100%;'>\");");

		PreparedStatement ps = dbConnection.prepareStatement("select timestamp, Temperature from PLBatteryAgent_EventBackward_Battery where dmDevice=? order by timestamp ASC");
		ps.setLong(1, dmDevice);

		ResultSet rs = ps.executeQuery();
		
		bld.append("var chart = new CanvasJS.Chart('chartContainer', { "
						+ "zoomEnabled: true, "
						+ "data: [ {"
						+ "type: 'scatter', "
						+ "color: 'darkgreen', "
						+ "markerSize: 2, "
						+ "dataPoints: [");
						
		while(rs.next()) {
			double timestamp = rs.getDouble(1);
			float temperature = rs.getFloat(2);
			
			bld.append("{ x:");
			// The stored timestamp is scaled by 1000 into the milliseconds a JavaScript Date
			// takes, so 1500000000.0 is written as new Date(1.5E12). Each point ends with a comma,
			// and JavaScript array literals accept one after the last point.
			bld.append("new Date(" + timestamp*1000 + ")");
			bld.append(", y:" + temperature );
			
			bld.append("},");
		}
		rs.close();

		ps.close();
		

		bld.append("]}],");
		bld.append("});");
		bld.append("chart.render();");
		return bld;
	}
}
