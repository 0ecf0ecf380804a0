// Stand-in for the Windows single sign-on library's PasswordCredential (jespa.security, not served by
// Maven Central): an account name and its password.
package jespa.security;

public class PasswordCredential
{
    private final String name;
    private final char[] password;

    public PasswordCredential(String name, char[] password)
    {
        this.name = name;
        this.password = password;
    }

    public String getName() { return name; }
    public char[] getPassword() { return password; }
}
