import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts a window: shows it, loads the backups off the UI thread, then runs the event loop.
 */
public class Splitter
{
	public static Browser getBrowser(Shell shell)
	{
		return new Browser(shell, SWT.NONE);
	}

	/**
	 * The family name of a product type such as "iPhone9,3"; "iOS Device" for anything else or
	 * null, so the result is never null.
	 */
	public static String mapTypeToName(String productType)
	{
		if (productType == null)
			return "iOS Device";
		if (productType.startsWith("iPhone"))
			return "iPhone";
		if (productType.startsWith("iPad"))
			return "iPad";
		if (productType.startsWith("iPod"))
			return "iPod touch";
		return "iOS Device";
	}

	/**
	 * Replaces the characters that file systems refuse, and control characters, with '_'.
	 */
	public static String sanitizeForFileName(String name)
	{
		StringBuilder bld = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// For example "a/b:c?" becomes "a_b_c_".
			if ("\\/:*?\"<>|".indexOf(c) >= 0 || Character.isISOControl(c))
				bld.append('_');
			else
				bld.append(c);
		}
		return bld.toString();
	}

	/**
	 * Shows the window's loading page, loads the backups on a background thread, then hands the
	 * filter to the window on the UI thread. Returns when the shell is disposed.
	 */
	public static void run(final Display display, final SplitterI window, final BackupFileFilter filter)
	{
		window.show();

		// Loading runs off the UI thread so the window keeps painting and answering events
		// meanwhile; show() comes first so its loading page is already visible.
		new Thread(new Runnable() {
			public void run()
			{
				BackupLoader.load(filter);

				// SWT widgets may only be touched on the UI thread, so the result is handed back
				// through asyncExec.
				display.asyncExec(new Runnable() {
					public void run()
					{
						// The user can close the window while backups load; touching a disposed
						// shell's widgets throws.
						if (window.getShell().isDisposed())
							return;

						window.updateWithDeviceInfo(filter);
						try
						{
							// A failing refresh goes to the crash reporter instead of leaving the
							// exception on the event loop.
							window.refreshAllFromPDB();
						}
						catch (Exception e)
						{
							Main.runCrashReporter(display, e, false);
						}
					}
				});
			}
		}).start();

		Shell shell = window.getShell();
		while (!shell.isDisposed())
		{
			// The catch sits inside the loop so one failing event handler is reported and the loop
			// keeps running until the shell is disposed.
			try
			{
				if (!display.readAndDispatch())
					display.sleep();
			}
			catch (Exception e)
			{
				Main.runCrashReporter(display, e, false);
			}
		}
	}
}
