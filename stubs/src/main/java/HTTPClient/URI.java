// Stand-in for the standalone HTTPClient library's URI (not served by Maven Central): a parsed http(s) URI.
package HTTPClient;

public class URI
{
    private final java.net.URI uri;

    public URI(String uri) throws ParseException
    {
        try
        {
            this.uri = new java.net.URI(uri);
        }
        catch (java.net.URISyntaxException e)
        {
            throw new ParseException(e.getMessage());
        }
    }

    public String getScheme()
    {
        return uri.getScheme();
    }

    public String getHost()
    {
        return uri.getHost();
    }

    public int getPort()
    {
        return uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
    }

    // The path and query of the URI ("/" when it has no path).
    public String getPathAndQuery()
    {
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    public String toString()
    {
        return uri.toString();
    }
}
