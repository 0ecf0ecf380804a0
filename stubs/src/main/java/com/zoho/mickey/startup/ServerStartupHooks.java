// Stand-in for the host framework's start-up hook contract, run by the start before and after the server comes up.
package com.zoho.mickey.startup;

public interface ServerStartupHooks
{
    void preStartServer();

    void postStartServer();
}
