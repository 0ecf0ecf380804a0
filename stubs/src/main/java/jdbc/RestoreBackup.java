// Stand-in for the host's database restore tool: whether a restore of a backup is running (none is, in this server).
package jdbc;

public class RestoreBackup
{
    public static boolean restoreInProgress = false;
}
