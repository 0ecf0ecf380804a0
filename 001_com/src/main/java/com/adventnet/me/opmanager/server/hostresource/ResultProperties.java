package com.adventnet.me.opmanager.server.hostresource;

import java.util.Hashtable;

/**
 * The results of one host-resource data collection: the command output of each category, under the
 * category id (filled by Monitor.processOutput, stored by Monitor.saveData).
 */
public class ResultProperties extends Hashtable
{
}
