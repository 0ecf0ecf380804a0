package com.adventnet.me.opmanager.server.apminteg;

import java.util.Properties;

/**
 * The customer (MSP site) a request of the integrated application monitor works for, per thread: its
 * name and its properties.
 */
public class CustomThreadLocal
{
    public static final ThreadLocal custname = new ThreadLocal();
    public static final ThreadLocal<Properties> customTLObj = new ThreadLocal<Properties>();
}
