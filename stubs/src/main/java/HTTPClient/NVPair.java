// Stand-in for the standalone HTTPClient library's NVPair (not served by Maven Central): a name/value pair of a form or header.
package HTTPClient;

public class NVPair
{
    private final String name;
    private final String value;

    public NVPair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
