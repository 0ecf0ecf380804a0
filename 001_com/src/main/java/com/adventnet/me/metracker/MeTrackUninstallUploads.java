package com.adventnet.me.metracker;

/**
 * The usage counts kept for the feedback sent when the product is uninstalled: here the sign-in attempts.
 */
public class MeTrackUninstallUploads {

    private static long loginClicks = 0;

    /** Counts one sign-in attempt. */
    public static synchronized void writeLoginClick() {
        loginClicks++;
    }
}
