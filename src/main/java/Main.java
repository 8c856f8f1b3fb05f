import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The start of both windows.
 */
public class Main
{
	public static Image[] icons;

	/**
	 * Prints the stack trace and shows it in an error box on the UI thread when the display is
	 * alive. It does not exit.
	 */
	public static void runCrashReporter(final Display display, Throwable e, boolean uncaught)
	{
		e.printStackTrace();

		// The trace is printed first, so a missing or disposed display still leaves it on the
		// console.
		if (display == null || display.isDisposed())
			return;

		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		final String message = (uncaught ? "Uncaught error:\n\n" : "Error:\n\n") + trace.toString();

		// asyncExec lets this be called from any thread; the box is built on the UI thread.
		display.asyncExec(new Runnable() {
			public void run()
			{
				// A throwaway parent shell, disposed once the modal box closes.
				Shell parent = new Shell(display);
				MessageBox box = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
				box.setText(Util.getMajorVersionString());
				box.setMessage(message);
				box.open();
				parent.dispose();
			}
		});
	}

	/**
	 * With the argument battery the battery viewer starts, otherwise the backup browser.
	 */
	public static void main(String[] args) throws Exception
	{
		Display display = new Display();

		InputStream in = Main.class.getResourceAsStream("res/icon.png");
		icons = new Image[] { new Image(display, in) };
		in.close();

		// Reading the preferences applies a saved proxy before a window goes online.
		Preferences.getProxyHost();

		if (args.length > 0 && args[0].equals("battery"))
			Splitter.run(display, new BatteryUI(display), new PowerlogFileFilter());
		else
			Splitter.run(display, new ScavengerUI(display), new ScavengerFileFilter());

		// Disposed only after the chosen window's run returns.
		display.dispose();
	}
}
