import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The file index of a backup, read from Manifest.mbdb (ManifestDB reads Manifest.db).
 */
public class MBDB
{
	public Keybag keybag;

	public MBDB()
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public ArrayList<Record> getRecordList()
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public Record findRecord(String domain, String path)
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public Record newRecord(String domain, String path)
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public static MBDB readBackupManifest(File dir)
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public static MBDB readBackupManifest(File dir, Keybag kb)
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public static boolean hasiOS10FolderStructure(File backupDir, File snapshotDir)
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public static int findRecordIndexStartingAt(String domain, String path, int start, ArrayList<Record> records)
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public static boolean equalOrBothNull(String a, String b)
	{
		throw new UnsupportedOperationException("issue 2");
	}

	public static class MBDBDateNewestComparator implements Comparator<Record>
	{
		public int compare(Record a, Record b)
		{
			throw new UnsupportedOperationException("issue 2");
		}
	}

	public static class Record
	{
		public String domain;
		public String path;
		public long time1;
		public long time2;
		public Long length;
		public boolean isInsertedRecord;

		public String backupLocation()
		{
			throw new UnsupportedOperationException("issue 2");
		}

		public boolean isBackedUpFile()
		{
			throw new UnsupportedOperationException("issue 2");
		}

		public long getBirth()
		{
			throw new UnsupportedOperationException("issue 2");
		}

		public boolean hasEncryptionKey()
		{
			throw new UnsupportedOperationException("issue 2");
		}

		public boolean verifyEncryptionKey(Keybag kb)
		{
			throw new UnsupportedOperationException("issue 5");
		}

		public String getAssetPublicUUID()
		{
			throw new UnsupportedOperationException("issue 2");
		}
	}
}
