package com.adventnet.me.itom.framework.concurrent;

/**
 * A named thread of the framework; a daemon so that it does not hold the server up at shut-down.
 */
public class ITOMThread extends Thread
{
    public ITOMThread()
    {
        super();
        setDaemon(true);
    }

    public ITOMThread(String name)
    {
        super(name);
        setDaemon(true);
    }

    public ITOMThread(Runnable target, String name)
    {
        super(target, name);
        setDaemon(true);
    }
}
