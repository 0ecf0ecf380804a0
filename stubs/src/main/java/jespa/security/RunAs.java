// Stand-in for the Windows single sign-on library's RunAs (jespa.security, not served by Maven Central):
// logs the credential in through the named JAAS login module with the given options and runs the action
// as the logged-in subject. The library's own login module (the Active Directory exchange) is not here,
// so a login through it fails with the JAAS error.
package jespa.security;

import java.security.PrivilegedExceptionAction;
import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

public class RunAs
{
    public static Object runAs(PrivilegedExceptionAction action, PasswordCredential credential, String loginModule, Map options) throws Exception
    {
        Configuration config = new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] {
                    new AppConfigurationEntry(loginModule, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
                };
            }
        };
        LoginContext login = new LoginContext("RunAs", new Subject(), callbacks -> {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback) {
                    ((NameCallback) cb).setName(credential.getName());
                } else if (cb instanceof PasswordCallback) {
                    ((PasswordCallback) cb).setPassword(credential.getPassword());
                } else {
                    throw new UnsupportedCallbackException(cb);
                }
            }
        }, config);
        login.login();
        try {
            return Subject.doAs(login.getSubject(), action);
        } finally {
            login.logout();
        }
    }
}
