/*
 * Runs a browser window that lists devices from a Powerlog database, lists the views available for
 * a chosen device and renders the chosen view into the page. Clicks arrive as navigations to
 * custom schemes in changing, which cancels them and acts on them. A devslct link fills the view
 * menu. A viewslct link loads the named view class by reflection and runs its static getName and
 * generate. completed fills the device menu once main.html has loaded. updateWithDeviceInfo must
 * be called before any database path, because _powerlogDB stays null until then.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

public class BatteryUI extends BrowserUI implements SplitterI
{
	private PowerlogFileFilter _powerlogDB;
	
	/**
	 * Both maps are keyed by bundle ID and are filled only through putBundleInfo in the static
	 * block. A bundle listed here skips the online lookup in changing and gets a readable name
	 * from getCommonAppName.
	 */
	private static TreeMap<String, String> _bundleToAppName = new TreeMap<String, String>();
	private static TreeMap<String, String> _bundleToURL = new TreeMap<String, String>();
	
	static
	{
		putBundleInfo("com.apple.springboard.home-screen", "Home Screen", "https://support.apple.com/en-us/HT200290");
		putBundleInfo("com.apple.lock-screen", "Lock Screen", "https://support.apple.com/en-us/HT200290");
		putBundleInfo("com.apple.control-center", "Control Center", "https://vendor.example");
	}
	
	private static void putBundleInfo(String bundleID, String appName, String url)
	{
		_bundleToAppName.put(bundleID, appName);
		_bundleToURL.put(bundleID, url);
	}
	
	public BatteryUI(Display display) {
		super(display);
	}

	public String getInitialURL() {
		return  Util.getHTMLResURL("res/pltool/loading.html");
	}
	
	public boolean triggerPreferences() {
		return false;
	}

	public void updateWithPDB(PDB pdb)
	{
		
	}
	
	/**
	 * Only a PowerlogFileFilter is accepted; any other filter type throws.
	 */
	public void updateWithDeviceInfo(BackupFileFilter fileFilter)
	{
		if (fileFilter instanceof PowerlogFileFilter)
			_powerlogDB = (PowerlogFileFilter)fileFilter;
		else
			throw new RuntimeException("Scavenger run without file filter");
	}
	
	/**
	 * Loading main.html fires completed, which then fills the device menu.
	 */
	public void refreshAllFromPDB() throws Exception
	{

		String url = Util.getHTMLResURL("res/pltool/main.html");
		myBrowser.setUrl(url);
		
	}
	
	public void show()
	{
		if (myShell.isDisposed())
			return;
		
		// asyncExec queues the work on the UI thread and returns at once, so disposal is checked
		// again inside because the shell can close in between.
		myShell.getDisplay().asyncExec(new Runnable() {
			public void run()
			{
				if (!myShell.isDisposed())
				{
					myShell.open();
				}
				else
				{
					System.out.println("Main window disposed");
				}
			}
		});
	}

	/**
	 * Each custom scheme sets doit to false, so the browser cancels the navigation and stays on
	 * the current page. Checked exceptions thrown while handling a link are rethrown unchecked at
	 * the end.
	 */
	public void changing(LocationEvent event)
	{	
		if (event.location==null)
			return;

		try {
			if( event.location.startsWith("devslct://"))
			{
				event.doit = false;
				
				System.out.println(event.location.substring("devslct://".length()));
				
				updateViewsList(new Long(event.location.substring("devslct://".length())));
			}
			else if( event.location.startsWith("viewslct://"))
			{
				event.doit = false;
	
				String viewInfo = event.location.substring("viewslct://".length());
				System.out.println("viewInfo: " + viewInfo);
				
				String[] parts = viewInfo.split("-");
				
				Long devID = new Long(parts[0]);
				String viewName =  parts[1];

				System.out.println("Show " + viewName + " for " + devID);
			
				updateMainView(viewName, devID);
				
			}
			else if(event.location.startsWith("http") )
			{
				// Plain web links open in the external browser instead of inside this window.
				Util.openURLInBrowser(event.location, true);
				event.doit = false;
				return;
			}
			else if (event.location.startsWith("appstore://"))
			{
				event.doit = false;
				String bundleID = event.location.substring("appstore://".length());
				String preconfiguredURL = _bundleToURL.get(bundleID);
				if (preconfiguredURL != null)
				{
					Util.openURLInBrowser(preconfiguredURL, true);
				}
				else
				{
					try
					{
						System.out.println("BundleID: " + bundleID);
						// The lookup endpoint can be replaced through the appstore.lookup system
						// property, and the bundle ID is appended as the bundleId query parameter.
						URL url = new URL(System.getProperty("appstore.lookup", "https://itunes.apple.com/lookup") + "?bundleId=" + bundleID);
						JsonReader reader = new JsonReader(new InputStreamReader(url.openStream()));
			            Gson gson = new GsonBuilder().create();
				        
				        // Each top-level JSON value is read as a map, and only the first entry of
				        // its results list is used, opening its trackViewUrl if present. Any
				        // failure in this lookup is swallowed.
				        while (reader.hasNext()) {
			                Map<String, Object> json = gson.fromJson(reader, new TypeToken<TreeMap<String, Object>>() {}.getType());
		                	if (json != null)
		                	{
		                		Object results = json.get("results");
		                		if (results != null && (results instanceof ArrayList))
		                		{
		                			ArrayList resultsList = (ArrayList)results;
		                			if (resultsList.size() > 0)
		                			{
		                				Map firstEntry = (Map)resultsList.get(0);
		                				String trackViewUrl = (String)firstEntry.get("trackViewUrl");
		                				if (trackViewUrl != null)
		                				{
		                					// "at" carries the iTunes affiliate token
		                					Util.openURLInBrowser(trackViewUrl + "&at=AFFILIATE_TOKEN", true);
		                				}
		                			}
		                		}
		                	}
				        }
				        reader.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public void changed(LocationEvent event) {}
	
	public void completed(ProgressEvent event) {
		
		if (myBrowser == null)
		{
			System.out.println("browser is null, aborting");
			return;
		}
		
		String location = myBrowser.getUrl();
		
		if (location == null)
		{
			System.out.println("how did we get a null location???");
			return;
		}
		
		// Only the main page load fills the device menu, since the loading page also ends in this
		// callback.
		if (location.endsWith("res/pltool/main.html"))
			updateDevicesList();
		
	}
	
	public void changed(ProgressEvent event) {}
	
	private void updateDevicesList()
	{
		Connection cnDB = null;
		try {

			StringBuilder bld = new StringBuilder(5000);
			
			cnDB = _powerlogDB.getDBConnection();
			
			// Devices are listed most recently modified first, each as a devslct link that carries
			// its did.
			PreparedStatement ps = cnDB.prepareStatement("select did, name, udid from devices order by modified DESC");
			
			ResultSet rs = ps.executeQuery();

			bld.append("$('#display-device').html(\"Select a Device <span class='caret'></span>\");");
			bld.append("$('#display-view').html(\"Select a View <span class='caret'></span>\");");
			
			while(rs.next()) {
				bld.append("$('#device-select').append(\"<li><a href='devslct://");
				bld.append("" + rs.getLong(1));
				bld.append("'>");
				
				bld.append("<img src='");
				// The active icon is shown unless trials are per device or this UDID is in trial.
				if (!Registration.isPerDeviceTrial() && !Registration.isTrialForUDID(rs.getString(3)))
					bld.append("iphone_active.png");
				else
					bld.append("iphone_plain.png");
				bld.append("'>");
				
				// The name is escaped for HTML, then for a JavaScript string because it is inlined
				// into a quoted append call.
				bld.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(SqliteJDBC.getEmojiSafeString(rs, 2))));
				
				bld.append("</a></li>\");");
			}
			rs.close();

			ps.close();
			
			cnDB.close();
		
			// All menu entries go to the browser as one script, after the connection is closed.
			mainThreadBrowserExec(bld);
			
		} catch (SQLException e) {
			// The connection is closed before rethrowing, so a failed query does not leave it
			// open.
			try { if (cnDB != null) cnDB.close(); } catch (SQLException ignored) {}
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Clears the view menu, then rebuilds its header with the device's icon and name and adds one
	 * viewslct link per view class.
	 */
	private void updateViewsList(long deviceID)
	{
		mainThreadBrowserExec("$('#summary-select').empty();");
		StringBuilder bld2 = new StringBuilder(5000);
		
		
		bld2.append("$('#display-device').html(\"");
		
		Connection cnDB = null;
		try {
			
			cnDB = _powerlogDB.getDBConnection();
		
			PreparedStatement ps =  cnDB.prepareStatement("select name, udid from devices where did=?");
			ps.setLong(1, deviceID);
			ResultSet rs2 = ps.executeQuery();
			String udid = null;
			if (rs2.next()) {
				udid = rs2.getString(2);
				bld2.append("<img src='");
				if (!Registration.isPerDeviceTrial() && !Registration.isTrialForUDID(udid))
					bld2.append("iphone_active.png");
				else
					bld2.append("iphone_plain.png");
				bld2.append("'>");
				String name = SqliteJDBC.getEmojiSafeString(rs2, 1);
				bld2.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(name)));
			} else
				bld2.append("Unnamed Device");

			rs2.close();
			ps.close();
			cnDB.close();
		
		} catch (SQLException e) {
	
			// A query failure falls back to the same placeholder as a missing device row, so the
			// view menu is still built.
			bld2.append("Unnamed Device");
			try { if (cnDB != null) cnDB.close(); } catch (SQLException ignored) {}

		}

		bld2.append(" <span class='caret'></span>\");");
		// Each entry must name a class on the classpath with a static no-argument getName and a
		// static generate(Connection, long) that returns a StringBuilder, because both are looked
		// up by reflection. A missing class or method throws here or when the view is picked.
		String[] viewList = {
							"AppSummaryView2",
							"BatteryHealthView",
							"BatteryLevelView",
							"AppUsageForeView",
							"BatteryTempViewCanvas"
							};
		for(int i=0; i< viewList.length; i++) {
			bld2.append("$('#summary-select').append(\"<li><a href='viewslct://");
			bld2.append(deviceID);
			bld2.append("-");
			bld2.append(viewList[i]);
			bld2.append("'>");
			
			try {
				bld2.append((String)Class.forName(viewList[i]).getMethod("getName").invoke(null));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			bld2.append("</a></li>\");");

		}
		mainThreadBrowserExec(bld2);
	}

	
	/**
	 * The view title is pushed to the browser before generate runs, so the menu header updates
	 * even if the view then fails.
	 */
	private void updateMainView(String name, long dmDevice)
	{
			Connection dbConnection = null;
			try
			{
				Class viewClass = Class.forName(name);

				String viewTitle = (String)viewClass.getMethod("getName").invoke(null);
				
				StringBuilder bld = new StringBuilder(500);
				bld.append("$('#display-view').html(\"");
				bld.append(viewTitle);
				bld.append("<span class='caret'></span>\");");
				mainThreadBrowserExec(bld);
				
				dbConnection = _powerlogDB.getDBConnection();
				StringBuilder subContent = (StringBuilder) viewClass.
						getMethod("generate", new Class[] {Connection.class, long.class}).
						invoke(null, dbConnection, dmDevice);
			
				dbConnection.close();
															
				// The view's script is sent only after its connection is closed.
				mainThreadBrowserExec(subContent);
				
			} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// A view that fails still has its connection closed.
			try { if (dbConnection != null) dbConnection.close(); } catch (SQLException ignored) {}
		}
	}
	
	/**
	 * Links built here are handled by the appstore branch of changing.
	 */
	public static String getAppShortcutUrl(String bundleID)
	{
		return "appstore://" + bundleID;
	}

	/**
	 * An ID with no registered name is returned unchanged.
	 */
	public static String getCommonAppName(String bundleID)
	{
		String name = _bundleToAppName.get(bundleID);
		if (name != null)
			return name;
		
		return bundleID;
	}
}
