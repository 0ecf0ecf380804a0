// Stand-in for the standalone HTTPClient library's CookiePolicyHandler (not served by Maven Central): decides which cookies
// a connection accepts and sends.
package HTTPClient;

public interface CookiePolicyHandler
{
}
