/*
 * Carries one queued probe archive from DumpHistoricCentralData.addZipToQueue to its worker: the
 * moved zip path, the probe ID and either a lookup table with start and end times or only a table
 * name. The worker sets the CSV file once a target path is built and reads it back when writing
 * the status row.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import java.io.File;

class HistoricCentralParams {
    public String zipFileName = null;
    public String lookUpTableName = null;
    public String startTime = null;
    public String endTime = null;
    public String tableName = null;
    public String probeID = null;
    public File file = null;

    HistoricCentralParams(String zipFileName, String lookUpTableName, String startTime, String endTime, String probeID) {
	this.zipFileName = zipFileName;
	this.lookUpTableName = lookUpTableName;
	this.startTime = startTime;
	this.endTime = endTime;
	this.probeID = probeID;
    }

    /**
     * Used when the archive name has fewer than three tokens; lookUpTableName, startTime and
     * endTime stay null.
     */
    HistoricCentralParams(String zipFileName, String tableName, String probeID) {
	this.zipFileName = zipFileName;
	this.tableName = tableName;
	this.probeID = probeID;
    }

    public void setCSVFile(File file) {
	this.file = file;
    }

    public File getCSVFile() {
	return file;
    }
}
