/*
 * Serves as the base for windows made of an SWT shell holding a single browser that fills it.
 * Subclasses supply the first URL and react to location and progress events. The constructor
 * installs a global crash handler, sizes the shell, registers the listeners and a proxySetup
 * script function, then loads the first page. Other threads push page updates as jQuery scripts
 * through mainThreadBrowserExec. populateDeviceList gathers devices on a background thread and
 * streams list entries and progress-bar steps.
 */
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public abstract class BrowserUI implements LocationListener, ProgressListener
{
	protected final Browser myBrowser;
	protected final Shell myShell;
	/**
	 * When true, each script passed to mainThreadBrowserExec is printed before it runs.
	 */
	private static final boolean DEBUG_BROWSER_EXEC = false;
	protected static final String UNKNOWN_NAME = "Unknown Device Name";
	protected static final String UNKNOWN_IOS = "Unknown iOS Version";
	protected static final String UNKNOWN_MODEL = "iOS Device";

	/**
	 * Subclasses override these three methods to change the starting window size, or to force it
	 * even when the shell is already big enough.
	 */
	protected int getDesiredHeight() {
		return 752;
	}

	protected int getDesiredWidth() {
		return 1052;
	}

	protected boolean shouldForceSize() {
		return false;
	}

	public BrowserUI(final Display display)
	{
		this(display, true);
	}

	/**
	 * With exitOnClose true, closing this window saves preferences and ends the whole JVM.
	 */
	public BrowserUI(final Display display, boolean exitOnClose)
	{
		// The handler is set for every thread in the JVM, so any later uncaught exception anywhere
		// reaches the crash reporter with this display.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				System.out.println("uncaught handler");
				Main.runCrashReporter(display, e, true);
			}
		});
		
		myShell = new Shell(display);

		int DESIRED_WIDTH = getDesiredWidth();
		int DESIRED_HEIGHT = getDesiredHeight();
		// The desired size is applied only when forced or when the new shell is smaller in either
		// dimension. Even then it applies only if the computed window location fits the full size,
		// 1052 by 752 by default; otherwise the shell keeps its size.
		if (shouldForceSize() || myShell.getSize().x < DESIRED_WIDTH || myShell.getSize().y < DESIRED_HEIGHT)
		{
			final Rectangle windowLocation = Util.calculateWindowLocation(null, display, DESIRED_WIDTH, DESIRED_HEIGHT);
			if (windowLocation.width == DESIRED_WIDTH && windowLocation.height == DESIRED_HEIGHT)
				myShell.setSize(DESIRED_WIDTH, DESIRED_HEIGHT);
		}

		if (exitOnClose)
		{
			myShell.addListener(SWT.Close, new Listener() {
				public void handleEvent(Event event) {
					Preferences.savePreferencesInfo();
					System.exit(0);
				}
			});
		}
		myShell.setImages(Main.icons);
		myShell.setText(Util.getMajorVersionString());

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		myShell.setLayout(gridLayout);
		
		// Listeners are attached before the first setUrl, so events from the first page already
		// reach the subclass.
		myBrowser = Splitter.getBrowser(myShell);
		myBrowser.addLocationListener(this);
		myBrowser.addProgressListener(this);
		// Page script can call proxySetup(), which runs Registration.setupProxy on this shell.
		new ProxyFunction(myBrowser, "proxySetup");
		
		// suppress the browser's context menu
		myBrowser.addListener(SWT.MenuDetect, new Listener() {

			public void handleEvent(Event event)
			{
				event.doit = false;
			}
		});

		String url = getInitialURL();
		
		myBrowser.setUrl(url);
		
		GridData data = new GridData();
		data.grabExcessVerticalSpace = true;
		data.grabExcessHorizontalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.horizontalAlignment = GridData.FILL;
		myBrowser.setLayoutData(data);
		myShell.layout();

	}
	
	public Shell getShell()
	{
		return myShell;
	}
	
	public abstract String getInitialURL();

	/**
	 * syncExec blocks the calling thread until the script has been handed to the browser on the UI
	 * thread. A null or disposed browser is only logged.
	 */
	public void mainThreadBrowserExec(final CharSequence sb)
	{
		myShell.getDisplay().syncExec(new Runnable() {
			
			public void run()
			{
				if (myBrowser == null || myBrowser.isDisposed())
				{
					System.out.println("myBrowser: " + myBrowser);
				}
				else
				{
					if (DEBUG_BROWSER_EXEC)
						System.out.println("EXEC: " + sb);
					
					// The 10 ms setTimeout defers the script to the page's own event loop, so
					// execute returns before the script itself runs.
					String script = "setTimeout(function(){ " + sb.toString() + "}, 10);";
					
					myBrowser.execute(script);
				}
			}
		});
	}
	
	/**
	 * Runs r on the UI thread only if every composite in check is non-null and not disposed; an
	 * empty array runs it without any check.
	 */
	protected void inMainThread(final Runnable r, final Composite[] check)
	{
		myShell.getDisplay().syncExec(new Runnable() {
			public void run()
			{
				for (int i = 0; i < check.length; i++)
				{
					if (check[i] == null)
						return;
					
					if (check[i].isDisposed())
						return;
				}
				
				r.run();
			}
		});
	}

	protected void populateDeviceList()
	{
		// Device discovery runs on its own thread. The progress bar starts at 0%, reaches 50%
		// after the UDID fetch, then rises per device to 100%.
		new Thread(new Runnable() {
			public void run()
			{	
				mainThreadBrowserExec("$('#loading_bar').css('width', '0%');");

				String[] udids = DeviceBattery.getDeviceUDIDs();

				mainThreadBrowserExec("$('#loading_bar').css('width', '50%');");

				if (udids != null) {
					ArrayList<String> newList = new ArrayList<String>();

					// Nulls and duplicate UDIDs are dropped while first-seen order is kept.
					for (int i=0; i < udids.length; i++) {
						String udid = udids[i];
						
						if (udid != null && newList.contains(udid) == false)
							newList.add(udid);
					}
					
					udids = newList.toArray(new String[0]);
					
					for (int i=0; i < udids.length; i++) {

						StringBuilder bld = new StringBuilder(500);
						// The second half of the bar is split by device count: with 4 devices the
						// steps are 50, 62, 75 and 87 percent before the final 100.
						int progress = 50 + (50 * i / udids.length);
						
						String deviceName = UNKNOWN_NAME;
						String udid = udids[i];
						String model = UNKNOWN_MODEL;
						String iosVersion = UNKNOWN_IOS;

						// An empty UDID gets no list entry, only its progress update.
						if(udid != null && udid.length() > 0) {

							try {
								// If the info fetch or parse fails, the error is printed and the
								// entry is still added with whatever name, model and version were
								// set.
								String rawPlist = DeviceBattery.getDeviceInfo(udid);
								System.out.println(rawPlist);

								NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(rawPlist.getBytes("UTF-8"));

								deviceName = getStringOrDefault(rootDict, "DeviceName", UNKNOWN_NAME);
								model = Splitter.mapTypeToName(getStringOrDefault(rootDict, "ProductType", null));
								iosVersion =  getStringOrDefault(rootDict, "ProductVersion", UNKNOWN_IOS);
								
							} catch (Exception err) {
								err.printStackTrace(System.out);
							}
							
							bld.append("$('#device_list').append(\"");
							bld.append("<a class='list-group-item' href='dvselect://");
							// Name, UDID and model are URL-encoded into the dvselect link path,
							// while the visible text is escaped for HTML and then for the quoted
							// JavaScript string.
							bld.append(URLEncoder.encode(deviceName));
							bld.append("/");
							bld.append(URLEncoder.encode(udid));
							bld.append("/");
							bld.append(URLEncoder.encode(model));
							bld.append("'>");
							
							bld.append("<div class='media'>");
							bld.append("<img class='media-item pull-left' src='iphone_plain.png' />");

							bld.append("<h4 class='list-group-item-heading'>");
							bld.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
							bld.append("</h4>");
							
							bld.append("<p class='list-group-item-text'>");							
							bld.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(model)));
							bld.append("</p>");

							bld.append("<p class='list-group-item-text'>iOS ");
							bld.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(iosVersion)));
							bld.append("</p>");
							
							bld.append("<p class='list-group-item-text'>Device Identifier: ");
							bld.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(udid)));
							bld.append("</p>");

							bld.append("\");");
						}
	
						bld.append("$('#loading_bar').css('width', '" + progress + "%');");
							
						mainThreadBrowserExec(bld);
	
					}
					mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
				}
			}
		}).start();
		
	}

	/**
	 * Returns the value only when the key holds a non-empty NSString. A null dictionary, missing
	 * key, other type or empty string all give the default.
	 */
	public static String getStringOrDefault(NSDictionary dict, String keyName, String defaultString)
	{
		if (dict != null)
		{
			NSObject obj = dict.get(keyName);
			if (obj != null && obj instanceof NSString)
			{
				String str = obj.toString();
				if (str.length() != 0)
					return str;
			}
		}
		
		return defaultString;
	}

	/**
	 * Any NSNumber is narrowed with intValue, and any other type gives the default;
	 * getLongOrDefault below works the same way with longValue.
	 */
	public static int getIntOrDefault(NSDictionary dict, String keyName, int defaultInt)
	{
		if (dict != null)
		{
			NSObject obj = dict.get(keyName);
			if (obj != null && obj instanceof NSNumber)
				return ((NSNumber)obj).intValue();
		}
		
		return defaultInt;
	}

	public static long getLongOrDefault(NSDictionary dict, String keyName, long defaultLong)
	{
		if (dict != null)
		{
			NSObject obj = dict.get(keyName);
			if (obj != null && obj instanceof NSNumber)
				return ((NSNumber)obj).longValue();
		}
		
		return defaultLong;
	}
	
	/**
	 * Runs the registration check on a background thread and shows the element with the given ID
	 * unless isLatestVersionUnregistered is true.
	 */
	public void fillInWelcome(final String welcomeUpdateID)
	{
		new Thread(new Runnable() {
			public void run()
			{
				if (!Registration.isLatestVersionUnregistered())
					mainThreadBrowserExec("$('#" + welcomeUpdateID + "').show();");
			}
		}).start();
	}

	class ProxyFunction extends BrowserFunction {
		ProxyFunction(Browser browser, String name) {
			super(browser, name);
		}

		/**
		 * Ignores its arguments and returns null to the calling script.
		 */
		public Object function(Object[] arguments) {
			Registration.setupProxy(myShell);
			
			return null;
		}
	}
	
}
