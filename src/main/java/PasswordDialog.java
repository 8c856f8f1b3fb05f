/*
 * Implements the keybag's password prompt with SWT. getPassword moves onto the UI thread with
 * syncExec, and askPassword builds a modal shell and runs a nested event loop until that shell is
 * disposed. Only the OK listener fills the result, so Cancel or closing the window yields null.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
 * Asks for a backup password in a small modal window on the UI thread.
 */
public class PasswordDialog implements KeybagCallback
{
	/**
	 * Shows the dialog on the UI thread and waits for it; returns the text typed, or null on
	 * cancel.
	 */
	public String getPassword(final String message, final String hint)
	{
		// A one-element array lets the anonymous Runnable hand its value back, because a local it
		// captures must be final.
		final String[] result = new String[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run()
			{
				result[0] = askPassword(Display.getDefault(), message, hint);
			}
		});
		return result[0];
	}

	private static String askPassword(Display display, String message, String hint)
	{
		final String[] result = new String[1];
		Shell parent = display.getActiveShell();
		// Parented to the active shell when there is one, so the modal dialog stays over it;
		// otherwise it is a top-level shell on the display.
		final Shell shell = parent != null ? new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL) : new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Backup Password");
		GridLayout layout = new GridLayout();
		layout.marginWidth = 12;
		layout.marginHeight = 12;
		shell.setLayout(layout);

		Label messageLabel = new Label(shell, SWT.WRAP);
		messageLabel.setText(message);
		GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false);
		messageData.widthHint = 420;
		messageLabel.setLayoutData(messageData);

		// SWT.PASSWORD masks the typed characters; getText still returns the plain text.
		final Text password = new Text(shell, SWT.BORDER | SWT.PASSWORD | SWT.SINGLE);
		password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		if (hint != null)
		{
			Label hintLabel = new Label(shell, SWT.WRAP);
			hintLabel.setText(hint);
			GridData hintData = new GridData(SWT.FILL, SWT.TOP, true, false);
			hintData.widthHint = 420;
			hintLabel.setLayoutData(hintData);
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		ok.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				result[0] = password.getText();
				shell.close();
			}
		});
		cancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event)
			{
				shell.close();
			}
		});
		// Pressing Enter in the password field acts as OK.
		shell.setDefaultButton(ok);

		shell.pack();
		Point size = shell.getSize();
		// pack() runs first so the placement helper gets the dialog's natural width and height.
		Rectangle bounds = Util.calculateWindowLocation(parent, display, size.x, size.y);
		shell.setBounds(bounds);
		shell.open();
		password.setFocus();
		// Nested event loop: dispatches events, sleeping when none are queued, until a button
		// listener or the window frame closes the shell; only then does the method return.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result[0];
	}
}
