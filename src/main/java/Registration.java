import org.eclipse.swt.widgets.Shell;

/**
 * The licence check. No licence server is reachable, so every device is a trial.
 */
public class Registration
{
	public static boolean isPerDeviceTrial() { throw new UnsupportedOperationException("issue 3"); }

	public static boolean isTrialForUDID(String udid) { throw new UnsupportedOperationException("issue 3"); }

	public static boolean isLatestVersionUnregistered() { throw new UnsupportedOperationException("issue 3"); }

	public static void setupProxy(Shell shell) { throw new UnsupportedOperationException("issue 3"); }
}
