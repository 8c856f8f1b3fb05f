/*
 * Drives the battery viewer end to end. A static setup writes one backup and its power log into a
 * shared temporary folder, and each test starts a fresh BatteryUI through runViewer, which points
 * backup.path and logs.path there. Tests act only through follow, which feeds links to the
 * window's location handler. They read results through await, which evaluates jQuery expressions
 * against the page and against the chart options captured in window.seen. The proxy test also runs
 * a local lookup server and redirects user.home, restoring both in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The battery viewer started through Splitter.run on a synthetic backup and power log, driven
 * through its own location handler and checked on its page.
 */
public class BatteryViewerTest
{
	@TempDir
	static File tmp;

	/**
	 * Set anew by each runViewer call and read by await and follow, so those helpers only work
	 * inside the checks passed to runViewer.
	 */
	private BatteryUI ui;

	@BeforeAll
	static void makeData() throws Exception
	{
		// A name with angle brackets, which the page must show as text.
		TestBackup backup = new TestBackup(new File(tmp, "backups/b1"), true);
		backup.infoPlist.put("Device Name", "Test iPhone <old>");
		backup.write();
		// The log sits in a folder named exactly as the Device Name above, angle brackets
		// included.
		PowerlogImportTest.writeLog(new File(tmp, "logs/Test iPhone <old>/powerlog.PLSQL"), true, true, true);
		Display display = Display.getDefault();
		// Main.icons is static and may already be filled by another test in the same run, so the
		// image is loaded only while it is still null.
		if (Main.icons == null)
			Main.icons = new Image[] { new Image(display, Main.class.getResourceAsStream("res/icon.png")) };
	}

	@AfterAll
	static void clearPaths()
	{
		// Undoes the properties that runViewer sets, so later test classes don't inherit paths
		// into this class's temporary folder.
		System.clearProperty("backup.path");
		System.clearProperty("logs.path");
	}

	/**
	 * Starts the viewer as Main does, runs the checks once its device list is shown, then disposes
	 * the window, which ends Splitter.run.
	 */
	private void runViewer(final Runnable checks) throws Throwable
	{
		// Both paths are set before BatteryUI is built and runWindow starts loading, so the viewer
		// lists only the synthetic data.
		System.setProperty("backup.path", new File(tmp, "backups").getPath());
		System.setProperty("logs.path", new File(tmp, "logs").getPath());
		ui = new BatteryUI(Display.getDefault());
		WindowTestSupport.runWindow(ui, new PowerlogFileFilter(), "$('#device-select a').length", new Runnable() {
			public void run()
			{
				// Every chart handed to CanvasJS is kept for the checks.
				ui.myBrowser.execute("window.seen = []; var C = CanvasJS.Chart; CanvasJS.Chart = function(el, o) { seen.push(o); return new C(el, o); };");
				// The wrapper is installed before any view link is followed, so seen holds charts
				// in the order views are opened; the index checks in eachViewShowsTheDevicesData
				// depend on that.
				checks.run();
			}
		});
	}

	private Object await(String expression)
	{
		// Every expression passed here is written as condition && value, so it yields the value
		// only once the page has reached that state; for example, seen.length == 1 && ... stays
		// false until the first chart exists.
		return WindowTestSupport.await(ui.myBrowser, expression);
	}

	/** Hands a link to the window's location handler, which must consume it. */
	private void follow(String location)
	{
		LocationEvent event = new LocationEvent(ui.myBrowser);
		event.location = location;
		// doit starts true, so the assertion below shows that the handler itself cleared it and
		// the browser was not left to open the custom scheme.
		event.doit = true;
		ui.changing(event);
		assertFalse(event.doit);
	}

	@Test
	void listsTheDevicesThenTheViewsOfTheChosenOne() throws Throwable
	{
		runViewer(new Runnable() {
			public void run()
			{
				// Every device is a trial, so its icon is the plain one.
				assertEquals("devslct://1 iphone_plain.png Test iPhone <old>", await("$('#device-select a').map(function() { return $(this).attr('href') + ' ' + $(this).find('img').attr('src') + ' ' + $(this).text(); }).get().join()"));
				follow("devslct://1");
				assertEquals("viewslct://1-AppSummaryView2 App Usage in the Past Week,viewslct://1-BatteryHealthView Device Battery Health,"
						+ "viewslct://1-BatteryLevelView Battery Levels,viewslct://1-AppUsageForeView Device Usage Over Time,"
						+ "viewslct://1-BatteryTempViewCanvas Battery Temperature",
						await("$('#summary-select a').map(function() { return $(this).attr('href') + ' ' + $(this).text(); }).get().join()"));
				assertEquals("Test iPhone <old> ", await("$('#display-device img').length && $('#display-device').text()"));
			}
		});
	}

	@Test
	void eachViewShowsTheDevicesData() throws Throwable
	{
		runViewer(new Runnable() {
			public void run()
			{
				follow("viewslct://1-AppSummaryView2");
				assertEquals("com.example.maps,Notes Example", await("seen.length == 1 && seen[0].data[0].dataPoints.map(function(p) { return p.indexLabel; }).join()"));
				// The health view draws no chart, so seen stays at one until the level view adds
				// the second; counts 1, 2, 3 and 4 therefore belong to the summary, level, usage
				// and temperature charts.
				follow("viewslct://1-BatteryHealthView");
				// indexOf('2410') > 0 holds back the text until the capacity figure is in
				// #mainContent.
				String health = (String)await("$('#mainContent').text().indexOf('2410') > 0 && $('#mainContent').text()");
				assertTrue(health.contains("Battery Maximum Capacity: 2410") && health.contains("equivalent of 301 times"), health);
				follow("viewslct://1-BatteryLevelView");
				// Joined with spaces: the chart title, the y axis maximum of 105, the second
				// point's y of 75, and whether a canvas was drawn in #chart_div.
				assertEquals("Battery Raw Levels 105 75 true", await("seen.length == 2 && [seen[1].title.text, seen[1].axisY.maximum, seen[1].data[0].dataPoints[1].y, $('#chart_div canvas').length > 0].join(' ')"));
				follow("viewslct://1-AppUsageForeView");
				String tip = (String)await("seen.length == 3 && seen[2].data[0].dataPoints[0].toolTipContent");
				assertTrue(tip.contains("Notes Example: 10 minutes") && tip.contains("com.example.maps: 5 minutes"), tip);
				follow("viewslct://1-BatteryTempViewCanvas");
				assertEquals("2900,3000", await("seen.length == 4 && seen[3].data[0].dataPoints.map(function(p) { return p.y; }).join()"));
			}
		});
	}

	/**
	 * An app the lookup stand-in knows is looked up there (its link is of a scheme nothing opens),
	 * and the page's proxySetup() opens the proxy dialog, whose OK saves and applies the proxy.
	 */
	@Test
	void appStoreLookupAndProxySettings() throws Throwable
	{
		File catalogue = new File(tmp, "catalogue.json");
		Files.write(catalogue.toPath(), "{\"results\": [{\"bundleId\": \"com.example.maps\", \"trackViewUrl\": \"x-none-test:maps?uo=4\"}]}".getBytes("UTF-8"));
		// Port 0 lets the system choose a free port; the real port is read back from the server
		// address to build the lookup URL.
		final HttpServer server = AppStoreLookupServer.start(0, catalogue.getPath());
		System.setProperty("appstore.lookup", "http://127.0.0.1:" + server.getAddress().getPort() + "/lookup");
		final String home = System.getProperty("user.home");
		// user.home is moved into the temporary folder, so the saved proxy lands at
		// tmp/.security/preferences.properties, which is read below.
		System.setProperty("user.home", tmp.getPath());
		try
		{
			runViewer(new Runnable() {
				public void run()
				{
					PrintStream out = System.out;
					ByteArrayOutputStream printed = new ByteArrayOutputStream();
					// System.out is swapped only around follow and is restored in finally before
					// the assertion, so the captured text holds the lookup's printed line and a
					// failure still reports to the real output.
					System.setOut(new PrintStream(printed, true));
					try
					{
						follow("appstore://com.example.maps");
					}
					finally
					{
						System.setOut(out);
					}
					assertTrue(printed.toString().contains("lookup com.example.maps: 1 result(s)"), printed.toString());

					// The dialog search is scheduled before proxySetup() runs; the assertion right
					// after evaluate already expects the proxy to be set, so OK must be pressed
					// before that call returns.
					fillProxyDialog("proxy.test", "3128");
					ui.myBrowser.evaluate("proxySetup();");
					assertEquals("proxy.test:3128", System.getProperty("https.proxyHost") + ":" + System.getProperty("http.proxyPort"));
					try
					{
						String saved = new String(Files.readAllBytes(new File(tmp, ".security/preferences.properties").toPath()), "UTF-8");
						assertTrue(saved.contains("proxyHost=proxy.test") && saved.contains("proxyPort=3128"), saved);
					}
					catch (java.io.IOException e)
					{
						throw new RuntimeException(e);
					}
				}
			});
		}
		finally
		{
			// Clears the proxy the dialog applied, restores user.home and the lookup property, and
			// stops the server, even when a check failed.
			Preferences.setProxy("", "");
			System.setProperty("user.home", home);
			System.clearProperty("appstore.lookup");
			server.stop(0);
		}
	}

	/** Once the proxy dialog is open, types the host and port and presses OK. */
	private void fillProxyDialog(final String host, final String port)
	{
		final Display display = Display.getDefault();
		display.timerExec(200, new Runnable() {
			public void run()
			{
				// Each pass scans the open shells for the Proxy Settings title; if none is open
				// yet, it reschedules itself after 200 ms, with no limit on tries.
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++)
				{
					if ("Proxy Settings".equals(shells[i].getText()))
					{
						// The indexes follow the dialog's child order: host text at 1, port text
						// at 3, and at 4 a button row whose second button is OK; a change in that
						// layout breaks these casts.
						Control[] controls = shells[i].getChildren();
						((Text)controls[1]).setText(host);
						((Text)controls[3]).setText(port);
						Button ok = (Button)((Composite)controls[4]).getChildren()[1];
						// Firing Selection directly runs OK's listeners without a real click, and
						// that is what saves and applies the proxy.
						ok.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
	}
}
