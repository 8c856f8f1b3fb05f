/*
 * Answers the program's licence questions with constant values and offers the proxy settings
 * dialog. The dialog fills its fields from Preferences, on OK applies and saves the trimmed
 * values, and blocks in its own event loop until the window closes.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The licence check. No licence server is reachable, so every device is a trial and this version
 * is unregistered; nothing changes that.
 */
public class Registration
{
	/**
	 * Constant true, so ScavengerUI's isTrial, which tests this first with ||, never calls
	 * isTrialForUDID.
	 */
	public static boolean isPerDeviceTrial()
	{
		return true;
	}

	/**
	 * The udid is ignored, so a null UDID from an unreadable Info.plist gets the same answer.
	 */
	public static boolean isTrialForUDID(String udid)
	{
		return true;
	}

	public static boolean isLatestVersionUnregistered()
	{
		return true;
	}

	/**
	 * Asks for the proxy host and port in a small modal window; OK saves them through Preferences
	 * and sets them for this JVM.
	 */
	public static void setupProxy(Shell parent)
	{
		Display display = parent.getDisplay();
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Proxy Settings");
		// Two columns: each label sits left of its field.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 12;
		layout.marginHeight = 12;
		shell.setLayout(layout);

		new Label(shell, SWT.NONE).setText("Proxy host:");
		final Text host = new Text(shell, SWT.BORDER | SWT.SINGLE);
		GridData hostData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		hostData.widthHint = 240;
		host.setLayoutData(hostData);
		host.setText(Preferences.getProxyHost());

		new Label(shell, SWT.NONE).setText("Port:");
		final Text port = new Text(shell, SWT.BORDER | SWT.SINGLE);
		port.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		port.setText(Preferences.getProxyPort());

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		// A span of 2 stretches the button row across both grid columns, aligned to the right end.
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				// The trimmed values become the JVM's http and https proxy properties before being
				// written to disk; an empty host clears them.
				Preferences.setProxy(host.getText().trim(), port.getText().trim());
				Preferences.savePreferencesInfo();
				shell.close();
			}
		});
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				shell.close();
			}
		});
		shell.setDefaultButton(ok);

		shell.pack();
		Point size = shell.getSize();
		shell.setBounds(Util.calculateWindowLocation(parent, display, size.x, size.y));
		shell.open();
		host.setFocus();
		// setupProxy returns only after OK, Cancel or the window frame has closed the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
