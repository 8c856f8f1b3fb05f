import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The start of both windows.
 */
public class Main
{
	public static Image[] icons;

	public static void runCrashReporter(Display display, Throwable e, boolean uncaught) { throw new UnsupportedOperationException("issue 3"); }

	public static void main(String[] args) { throw new UnsupportedOperationException("issue 3"); }
}
