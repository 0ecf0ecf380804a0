// Stand-in for the standalone HTTPClient library's HttpOutputStream (not served by Maven Central): the body of a request
// written after the request was started; the request goes out when the stream is closed.
package HTTPClient;

import java.io.ByteArrayOutputStream;

public class HttpOutputStream extends ByteArrayOutputStream
{
    private volatile boolean closed = false;

    public HttpOutputStream()
    {
    }

    @Override
    public void close()
    {
        synchronized (this)
        {
            closed = true;
            notifyAll();
        }
    }

    synchronized byte[] awaitBody() throws InterruptedException
    {
        while (!closed)
        {
            wait();
        }
        return toByteArray();
    }
}
