package com.adventnet.me.opmanager.server.realtime;

/**
 * Settings of the real-time graphs. Real-time values are drawn as images when the system setting
 * renderingMode is IMAGE (OpManagerServerUtil sets this when it loads the system settings).
 */
public class RealTimeHandler {

    public static boolean isImageRenderingMode = false;
}
