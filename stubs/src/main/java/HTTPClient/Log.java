// Stand-in for the standalone HTTPClient library's Log (not served by Maven Central): switches the library's debug logging.
package HTTPClient;

public class Log
{
    public static final int ALL = -1;
    private static int facilities = 0;

    public static void setLogging(int facs, boolean enable)
    {
        facilities = enable ? (facilities | facs) : (facilities & ~facs);
    }

    static boolean isEnabled()
    {
        return facilities != 0;
    }
}
