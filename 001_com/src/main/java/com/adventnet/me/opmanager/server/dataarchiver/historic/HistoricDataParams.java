package com.adventnet.me.opmanager.server.dataarchiver.historic;

/**
 * One dump of historic data: the rows of targetTable (archived under its lookup table's name) whose
 * time column (a Timestamp or TimeInMillis column) lies in the window, or those of a given criteria;
 * the built query and the file it went to; whether the result is recorded (DataArchiveHistoricFiles).
 */
public class HistoricDataParams {

	private String lookUpTable;
	private String targetTable;
	private String columnName;
	private String dataType;
	private String startTime;
	private String endTime;
	private String criteriaString;
	private boolean dbUpdate;
	private String query;
	private String fileLocation;
	private String fileName;

	public String getLookUpTable() {
		return lookUpTable;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getDataType() {
		return dataType;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getCriteriaString() {
		return criteriaString;
	}

	public boolean getDBUpdate() {
		return dbUpdate;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
