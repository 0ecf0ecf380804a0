package com.me.opmanager.server.statuspoll;

/**
 * The ping output patterns of a status poll by ping: the handlers read them from the ping settings
 * (conf/ping.properties) through PingPatternHandler.
 */
public interface DefaultPingPatterns {
}
