package com.adventnet.me.opmanager.server.credential;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The results of one credential test run, one Properties a device and protocol (profileId,
 * deviceName, displayName, protocol, result Passed/Failed/Skipped, reason, time); with
 * skipPassedDevices only the failed and skipped ones are kept.
 */
public class TestCredentialReports {

    private final boolean skipPassedDevices;

    private final List<Properties> results = new ArrayList<Properties>();

    TestCredentialReports(boolean skipPassedDevices) {
        this.skipPassedDevices = skipPassedDevices;
    }

    public boolean isSkipPassedDevices() {
        return skipPassedDevices;
    }

    public synchronized void addResultProps(Properties resultProps) {
        results.add(resultProps);
    }

    synchronized List<Properties> getResults() {
        return new ArrayList<Properties>(results);
    }
}
