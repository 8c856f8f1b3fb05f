/**
 * Thrown when a backup cannot be synced into a filter's database.
 */
public class PDBException extends Exception
{
	public PDBException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public PDBException(Throwable cause)
	{
		super(cause);
	}
}
