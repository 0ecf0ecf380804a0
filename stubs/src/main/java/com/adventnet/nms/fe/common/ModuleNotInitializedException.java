// Stand-in for the host framework's front-end exception (com.adventnet.nms.fe.common.ModuleNotInitializedException):
// a front-end module asked for before it is up.
package com.adventnet.nms.fe.common;

public class ModuleNotInitializedException extends Exception
{
    public ModuleNotInitializedException()
    {
        super();
    }

    public ModuleNotInitializedException(String message)
    {
        super(message);
    }
}
