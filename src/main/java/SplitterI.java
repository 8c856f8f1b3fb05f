import org.eclipse.swt.widgets.Shell;

/**
 * What Splitter calls on a window that it starts.
 */
public interface SplitterI
{
	public Shell getShell();

	public void show();

	public void updateWithDeviceInfo(BackupFileFilter fileFilter);

	/**
	 * Called on the UI thread, right after updateWithDeviceInfo; Splitter.run reports what it
	 * throws.
	 */
	public void refreshAllFromPDB() throws Exception;
}
