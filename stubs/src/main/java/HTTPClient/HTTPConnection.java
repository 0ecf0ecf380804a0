// Stand-in for the standalone HTTPClient library's HTTPConnection (not served by Maven Central): requests to one server
// (protocol, host, port), sent with java.net.HttpURLConnection.
package HTTPClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HTTPConnection
{
    private final String protocol;
    private final String host;
    private final int port;
    private int timeout = 0;
    private Object context;
    private SSLSocketFactory sslSocketFactory;
    private Proxy proxy = null;

    public HTTPConnection(String host)
    {
        this("http", host, 80);
    }

    public HTTPConnection(String protocol, String host, int port)
    {
        this.protocol = protocol.toLowerCase();
        this.host = host;
        this.port = port == -1 ? ("https".equals(this.protocol) ? 443 : 80) : port;
    }

    public HTTPConnection(URL url)
    {
        this(url.getProtocol(), url.getHost(), url.getPort());
    }

    public HTTPConnection(URI uri)
    {
        this(uri.getScheme(), uri.getHost(), uri.getPort());
    }

    public void setTimeout(int millis)
    {
        timeout = millis;
    }

    public void setContext(Object context)
    {
        this.context = context;
    }

    public Object getContext()
    {
        return context;
    }

    public void setSSLSocketFactory(SSLSocketFactory factory)
    {
        sslSocketFactory = factory;
    }

    public void setCurrentProxy(String proxyHost, int proxyPort)
    {
        proxy = proxyHost == null ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    }

    public HTTPResponse Get(String file)
    {
        return Get(file, (NVPair[]) null, null);
    }

    public HTTPResponse Get(String file, NVPair[] formData, NVPair[] headers)
    {
        String query = Codecs.nv2query(formData);
        String target = query.isEmpty() ? file : file + (file.contains("?") ? "&" : "?") + query;
        return new HTTPResponse(() -> open("GET", target, headers, null, null));
    }

    public HTTPResponse Post(String file, NVPair[] formData)
    {
        return Post(file, formData, null);
    }

    public HTTPResponse Post(String file, NVPair[] formData, NVPair[] headers)
    {
        byte[] body = Codecs.nv2query(formData).getBytes(StandardCharsets.UTF_8);
        return new HTTPResponse(() -> open("POST", file, headers, body, "application/x-www-form-urlencoded"));
    }

    public HTTPResponse Post(String file, HttpOutputStream stream, NVPair[] headers)
    {
        return new HTTPResponse(() -> open("POST", file, headers, stream.awaitBody(), null));
    }

    private HttpURLConnection open(String method, String file, NVPair[] headers, byte[] body, String contentType) throws Exception
    {
        URL url = new URL(protocol, host, port, file.startsWith("/") ? file : "/" + file);
        HttpURLConnection c = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
        if (c instanceof HttpsURLConnection && sslSocketFactory != null)
        {
            ((HttpsURLConnection) c).setSSLSocketFactory(sslSocketFactory);
        }
        c.setConnectTimeout(timeout);
        c.setReadTimeout(timeout);
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        boolean typeSet = false;
        if (headers != null)
        {
            for (NVPair h : headers)
            {
                if (h != null)
                {
                    c.setRequestProperty(h.getName(), h.getValue());
                    typeSet |= "Content-Type".equalsIgnoreCase(h.getName());
                }
            }
        }
        if (body != null)
        {
            if (contentType != null && !typeSet)
            {
                c.setRequestProperty("Content-Type", contentType);
            }
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream())
            {
                out.write(body);
            }
        }
        return c;
    }
}
