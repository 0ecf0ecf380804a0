/*
 * Builds one HttpClient on the first call and hands that same instance to every later caller, so
 * all threads share a single connection pool.
 */
package com.adventnet.me.opmanager.server.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * One HTTP client shared by the server's threads, over a pooled (thread-safe) connection manager.
 */
public class ConcurrentHttpClient {

    private static HttpClient httpClient = null;

    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
            // Caps the pool at 20 connections per host and 100 in total, whatever the number of
            // calling threads.
            manager.getParams().setDefaultMaxConnectionsPerHost(20);
            manager.getParams().setMaxTotalConnections(100);
            httpClient = new HttpClient(manager);
        }
        return httpClient;
    }
}
