import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts a window: shows it, loads the backups off the UI thread, then runs the event loop.
 */
public class Splitter
{
	public static Browser getBrowser(Shell shell) { throw new UnsupportedOperationException("issue 3"); }

	public static String mapTypeToName(String productType) { throw new UnsupportedOperationException("issue 3"); }

	public static String sanitizeForFileName(String name) { throw new UnsupportedOperationException("issue 3"); }

	public static void run(Display display, SplitterI window, BackupFileFilter filter) { throw new UnsupportedOperationException("issue 3"); }
}
