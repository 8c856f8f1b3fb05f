import static org.junit.jupiter.api.Assertions.fail;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Runs a window of the program through Splitter.run for the window tests, and waits on its page.
 */
public class WindowTestSupport
{
	/**
	 * Starts the window as Main does, once its loading page is shown (as with real backups, which
	 * take a while to read); when the page expression ready is truthy, runs the checks, then
	 * disposes the window, which ends Splitter.run. A failure in the checks is rethrown.
	 */
	static void runWindow(final BrowserUI ui, BackupFileFilter filter, final String ready, final Runnable checks) throws Throwable
	{
		final Display display = Display.getDefault();
		final Throwable[] failure = new Throwable[1];
		final boolean[] loaded = new boolean[1];
		ui.myBrowser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event)
			{
				loaded[0] = true;
			}
		});
		// Waits for the first page (the loading page) to finish loading before queueing the
		// checks.
		while (!loaded[0])
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		// This runs inside the event loop of Splitter.run. Disposing the shell in finally ends
		// that loop even when a check fails.
		display.timerExec(100, new Runnable() {
			public void run()
			{
				try
				{
					await(ui.myBrowser, ready);
					checks.run();
				}
				catch (Throwable e)
				{
					// Kept and rethrown after Splitter.run returns, once the window is gone.
					failure[0] = e;
				}
				finally
				{
					ui.getShell().dispose();
				}
			}
		});
		Splitter.run(display, (SplitterI)ui, filter);
		if (failure[0] != null)
			throw failure[0];
	}

	/** Pumps the event loop until the page expression is truthy, and returns its value. */
	static Object await(Browser browser, String expression)
	{
		// Twenty-second limit.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			// Evaluates only when no event is pending, so the page can update between tries.
			if (!Display.getDefault().readAndDispatch())
			{
				// A falsy or throwing expression gives null, so a missing element just counts as
				// not ready yet.
				Object value = browser.evaluate("try { var v = (" + expression + "); return v ? v : null; } catch (e) { return null; }");
				if (value != null)
					return value;
				try { Thread.sleep(20); } catch (InterruptedException e) {}
			}
		}
		fail("timed out waiting for " + expression);
		return null;
	}
}
