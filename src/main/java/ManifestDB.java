/**
 * The file index of an iOS 10 or later backup, read from Manifest.db.
 */
public class ManifestDB extends MBDB
{
	public ManifestDB()
	{
		throw new UnsupportedOperationException("issue 2");
	}
}
