// Stand-in for the host's database restore tool: whether a restore of a backup is running (none is, in this server),
// and the restore itself (the tool is not here: nothing is restored).
package jdbc;

public class RestoreBackup
{
    public static boolean restoreInProgress = false;

    /** Restores the backup named by "-filename": the host's restore tool is not part of this server, so none is restored. */
    public boolean restoreDB(String[] args)
    {
        return false;
    }
}
