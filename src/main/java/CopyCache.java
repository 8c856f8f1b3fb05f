/**
 * Handed to RepairUtil.searchForPhotoRolls; it holds nothing yet.
 */
public class CopyCache
{
}
