// Stand-in for the standalone HTTPClient library's ParseException (not served by Maven Central): an unparsable URI or header.
package HTTPClient;

public class ParseException extends Exception
{
    public ParseException(String message)
    {
        super(message);
    }
}
