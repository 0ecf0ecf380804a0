// Stand-in for the standalone HTTPClient library's Codecs (not served by Maven Central): URL-encoded query to name/value pairs.
package HTTPClient;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Codecs
{
    // "a=1&b=x%20y" gives [a=1, b="x y"].
    public static NVPair[] query2nv(String query) throws ParseException
    {
        List<NVPair> pairs = new ArrayList<>();
        if (query != null && !query.isEmpty())
        {
            for (String part : query.split("&"))
            {
                if (part.isEmpty())
                {
                    continue;
                }
                int eq = part.indexOf('=');
                String name = eq == -1 ? part : part.substring(0, eq);
                String value = eq == -1 ? "" : part.substring(eq + 1);
                pairs.add(new NVPair(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)));
            }
        }
        return pairs.toArray(new NVPair[0]);
    }

    static String nv2query(NVPair[] pairs)
    {
        StringBuilder sb = new StringBuilder();
        if (pairs != null)
        {
            for (NVPair p : pairs)
            {
                if (sb.length() > 0)
                {
                    sb.append('&');
                }
                sb.append(java.net.URLEncoder.encode(p.getName(), StandardCharsets.UTF_8)).append('=')
                  .append(java.net.URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
