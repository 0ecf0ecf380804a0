// Stand-in for the standalone HTTPClient library's CookieModule (not served by Maven Central): holds the cookie policy of
// the connections.
package HTTPClient;

public class CookieModule
{
    private static CookiePolicyHandler policyHandler;

    public static CookiePolicyHandler setCookiePolicyHandler(CookiePolicyHandler handler)
    {
        CookiePolicyHandler old = policyHandler;
        policyHandler = handler;
        return old;
    }
}
