// Stand-in for the standalone HTTPClient library's HTTPResponse (not served by Maven Central): the answer to a request; the
// request is completed when the response is first read.
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

public class HTTPResponse
{
    private final Callable<HttpURLConnection> request;
    private HttpURLConnection conn;
    private byte[] data;

    HTTPResponse(Callable<HttpURLConnection> request)
    {
        this.request = request;
    }

    private synchronized HttpURLConnection conn() throws IOException, ModuleException
    {
        if (conn == null)
        {
            try
            {
                conn = request.call();
            }
            catch (IOException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new ModuleException(e.toString());
            }
        }
        return conn;
    }

    public int getStatusCode() throws IOException, ModuleException
    {
        return conn().getResponseCode();
    }

    public String getReasonLine() throws IOException, ModuleException
    {
        return conn().getResponseMessage();
    }

    public String getHeader(String name) throws IOException, ModuleException
    {
        return conn().getHeaderField(name);
    }

    public synchronized byte[] getData() throws IOException, ModuleException
    {
        if (data == null)
        {
            try (InputStream in = stream())
            {
                data = in == null ? new byte[0] : in.readAllBytes();
            }
        }
        return data;
    }

    public synchronized InputStream getInputStream() throws IOException, ModuleException
    {
        if (data != null)
        {
            return new ByteArrayInputStream(data);
        }
        InputStream in = stream();
        return in == null ? new ByteArrayInputStream(new byte[0]) : in;
    }

    private InputStream stream() throws IOException, ModuleException
    {
        HttpURLConnection c = conn();
        return c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    }
}
