// Stand-in for the standalone HTTPClient library's ModuleException (not served by Maven Central): a request a module refused.
package HTTPClient;

public class ModuleException extends Exception
{
    public ModuleException(String message)
    {
        super(message);
    }
}
