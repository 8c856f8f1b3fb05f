import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Display;

/**
 * The backup browser window: the backups found, the summaries of the chosen one, and its pages.
 */
public class ScavengerUI extends BrowserUI implements SplitterI
{
	public ScavengerUI(Display display)
	{
		super(display);
	}

	public String getInitialURL() { throw new UnsupportedOperationException("issue 4"); }

	public void updateWithDeviceInfo(BackupFileFilter fileFilter) { throw new UnsupportedOperationException("issue 4"); }

	public void refreshAllFromPDB() throws Exception { throw new UnsupportedOperationException("issue 4"); }

	public void show() { throw new UnsupportedOperationException("issue 4"); }

	public void changing(LocationEvent event) { throw new UnsupportedOperationException("issue 4"); }

	public void changed(LocationEvent event) {}

	public void completed(ProgressEvent event) { throw new UnsupportedOperationException("issue 4"); }

	public void changed(ProgressEvent event) {}

	/**
	 * The last seven digits of a phone number as a LIKE pattern, all its digits when it has
	 * fewer; null when it has none or is an email address.
	 */
	public static String getPhoneSuffix(String number)
	{
		if (number == null || number.indexOf('@') >= 0)
			return null;

		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < number.length(); i++)
			if (Character.isDigit(number.charAt(i)))
				digits.append(number.charAt(i));

		if (digits.length() == 0)
			return null;

		return "%" + digits.substring(Math.max(0, digits.length() - 7));
	}
}
