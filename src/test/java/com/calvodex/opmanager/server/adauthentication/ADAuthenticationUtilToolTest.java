/*
 * Runs the ADAuthenticationUtil main class in a child JVM and expects it to end with exit code 0.
 * It then calls authenticateUser against the loopback address, where no domain controller answers,
 * and expects the sign-in to be refused.
 */
package com.calvodex.opmanager.server.adauthentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The ADAuthenticationUtil tool, run as its own program as the README shows; its sign-in with no domain controller answering. */
class ADAuthenticationUtilToolTest
{
    @Test
    void toolRunsAndSilentControllerRefuses() throws Exception
    {
        // The child uses the test JVM's java binary and class path, with no arguments.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), ADAuthenticationUtil.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "tool did not end");
        // The child's output is passed as the failure message, so a failing run shows what the
        // tool printed.
        assertEquals(0, p.exitValue(), out);

        boolean signedIn;
        // An exception from the sign-in attempt counts as a refusal, the same as a false result.
        try {
            signedIn = ADAuthenticationUtil.getInstance().authenticateUser("127.0.0.1", "NOWHERE.LDAP", "aduser", "Ad@pass1", true);
        } catch (Exception e) {
            signedIn = false;
        }
        assertFalse(signedIn);
    }
}
