/*
 * Exports one time range of a database table to a CSV file with the database's bulk export tool
 * and zips it, optionally recording the result in DataArchiveHistoricFiles. dumpDataInCSVFile runs
 * the steps in order: getQuery builds the SQL and stores it in the params, and getFileLocation and
 * getFileName build and store the target path. writeAndZipData then runs PostgreSQL COPY or the
 * MSSQL bcp tool followed by DumpHistoricDataUtil.zipCSVFile, and updateStatusInDB adds the status
 * row. The export step reads the query back from the params, so getQuery must run first.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class DumpHistoricData {

	/**
	 * When DUMP_HISTORIC_DATA is false nothing happens, not even a status row. Any step returning
	 * null leaves status DUMP_FAILED; file stays null until a file name exists, and the row then
	 * records '-' as path.
	 */
	public void dumpDataInCSVFile(HistoricDataParams historicParams) {
		int status = HistoricDataConstants.DUMP_FAILED;
		if (HistoricDataConstants.DUMP_HISTORIC_DATA) {
			File file = null;
			try {
				String query = getQuery(historicParams);
				if (query != null) {
					String fileLocation = getFileLocation(historicParams);
					if (fileLocation != null) {
						File folder = new File(fileLocation);
						if (!folder.exists()) {
							folder.mkdirs();
						}
						String fileName = getFileName(historicParams);
						if (fileName != null) {
							file = new File(fileLocation + fileName);
							if (writeAndZipData(historicParams, file)) {
								status = HistoricDataConstants.DUMP_SUCCESS;
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (historicParams.getDBUpdate()) {
				updateStatusInDB(historicParams, status, file);
			}
		}
	}

	private boolean writeAndZipData(HistoricDataParams historicParams, File file) {
		try {
			// Only PostgreSQL and MSSQL are handled; any other database name falls through to
			// return false without creating a file.
			if (PureServerUtils.getDatabaseName().equals("POSTGRESQL")) {
				boolean status = false;
				file.createNewFile();
				FileWriter fw = null;
				long rowCount = 0l;
				try {
					// copyOut streams the COPY result into the writer and returns the number of
					// rows copied.
					CopyManager cm = new CopyManager((BaseConnection) NmsUtil.relapi.getConnectionPool().getConnection());
					fw = new FileWriter(file);
					rowCount = cm.copyOut(getPGSQLCommand(historicParams, file), fw);
					// An empty range leaves no file behind: the created file is deleted and the
					// dump counts as failed.
					if (rowCount == 0l) {
						deleteFile(file);
						return false;
					}
					fw.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
					deleteFile(file);
					return false;
				} finally {
					try {
						if (fw != null) {
							fw.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Zipping runs after the finally block has closed the writer, so the CSV is
				// complete when zipped.
				status = DumpHistoricDataUtil.zipCSVFile(file);
				return status;
			} else if (PureServerUtils.getDatabaseName().equals("MSSQL")) {
				File bcpExe = new File(FileConstants.BCP_EXE);
				File bcpRll = new File(FileConstants.BCP_RLL);
				// Both bcp files must exist; otherwise false is returned without the target ever
				// being created on this path.
				if (bcpExe.exists() && bcpRll.exists()) {
					file.createNewFile();
					String query = historicParams.getQuery();
					// INSTANCE is wrapped in double-quote characters (char(34)), so a comma inside
					// an instance value stays within one quoted CSV field.
					if (historicParams.getLookUpTable().toLowerCase().contains("statsdata_")) {
						query = query.replace("${columnNames}", "POLLID,char(34)+INSTANCE+char(34) as INSTANCE,TTIME,VAL,MINVALUE,MAXVALUE,TINTERVAL");
					} else {
						query = query.replace("${columnNames}", "*");
					}
					try {
						// Runs the command line from getBCPCommand; only its standard output is
						// read.
						Process p = Runtime.getRuntime().exec(getBCPCommand(query, file));
						BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
						boolean status = false;
						String line = null;
						while ((line = in.readLine()) != null) {
							// Example: a line '1500 rows copied.' marks success; the exact line '0
							// rows copied' does not, nor does output lacking 'rows copied'.
							if (line.contains("rows copied") && !line.equalsIgnoreCase("0 rows copied")) {
								status = true;
								break;
							}
						}
						if (!status) {
							deleteFile(file);
							return false;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						deleteFile(file);
						return false;
					}
					return DumpHistoricDataUtil.zipCSVFile(file);
				} else {
					deleteFile(file);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Same row layout as the central writer, but PROBEID is null for local dumps; both times must
	 * parse as longs or no row is added.
	 */
	private void updateStatusInDB(HistoricDataParams historicParams, int status, File file) {
		try {
			DataObject dObj = DataAccess.constructDataObject();
			Row fileRow = new Row(HistoricDataConstants.HISTORIC_TABLE);
			fileRow.set(HistoricDataConstants.TIME_COLUMN, new Long(System.currentTimeMillis()));
			fileRow.set(HistoricDataConstants.LOOKUP_COLUMN, historicParams.getLookUpTable());
			fileRow.set(HistoricDataConstants.STATUS_COLUMN, status);
			fileRow.set(HistoricDataConstants.STARTTIME_COLUMN, Long.parseLong(historicParams.getStartTime()));
			fileRow.set(HistoricDataConstants.ENDTIME_COLUMN, Long.parseLong(historicParams.getEndTime()));
			if (file != null && status == HistoricDataConstants.DUMP_SUCCESS) {
				fileRow.set(HistoricDataConstants.PATH_COLUMN, DumpHistoricDataUtil.getZipFilePath(file));
			} else {
				fileRow.set(HistoricDataConstants.PATH_COLUMN, HistoricDataConstants.NULL_STR);
			}
			fileRow.set(HistoricDataConstants.PROBEID_COLUMN, null);
			dObj.addRow(fileRow);
			DataAccess.add(dObj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A criteria string, when set, replaces the whole time condition. Otherwise equal start and
	 * end select one exact time, and different ones the half-open range (start, end]; Timestamp
	 * values are single-quoted, TimeInMillis values are written as is. Example: table T, column
	 * TTIME, TimeInMillis, 1000 and 2000 give 'Select ${columnNames} from T where TTIME > 1000 and
	 * TTIME <= 2000'. Any other data type returns null and the dump fails.
	 */
	private String getQuery(HistoricDataParams historicParams) {
		try {
			// ${columnNames} is replaced per database when the export command is built
			StringBuffer query = new StringBuffer();
			query.append("Select ${columnNames}").append(" from ").append(historicParams.getTargetTable()).append(" where ");

			String criteria = historicParams.getCriteriaString();
			if (criteria != null) {
				query.append(criteria);
				historicParams.setQuery(query.toString());
				return query.toString();
			}

			String startTime = historicParams.getStartTime();
			String endTime = historicParams.getEndTime();
			String dataType = historicParams.getDataType();
			if (startTime.equals(endTime)) {
				query.append(historicParams.getColumnName()).append(" = ");
				if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMESTAMP)) {
					query.append("'").append(startTime).append("'");
					historicParams.setQuery(query.toString());
					return query.toString();
				} else if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMEINMILLIS)) {
					query.append(startTime);
					historicParams.setQuery(query.toString());
					return query.toString();
				}
			} else {
				if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMESTAMP)) {
					query.append(historicParams.getColumnName()).append(" > ").append("'").append(startTime).append("'");
					query.append(" and ");
					query.append(historicParams.getColumnName()).append(" <= ").append("'").append(endTime).append("'");
					historicParams.setQuery(query.toString());
					return query.toString();
				} else if (dataType.equalsIgnoreCase(HistoricDataConstants.TIMEINMILLIS)) {
					query.append(historicParams.getColumnName()).append(" > ").append(startTime);
					query.append(" and ");
					query.append(historicParams.getColumnName()).append(" <= ").append(endTime);
					historicParams.setQuery(query.toString());
					return query.toString();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds one bcp command line: the quoted query, queryout to the CSV path, the server as
	 * host,port and the database name. A non-empty domain name selects -T trusted login, otherwise
	 * -U and -P carry the configured credentials. The tail sets comma field and newline row
	 * terminators, character mode, batches of 10000 rows and a packet size of 65535.
	 */
	private String getBCPCommand(String query, File file) {
		try {
			StringBuffer sb = new StringBuffer(FileConstants.BCP_EXE);
			DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String dbServerName = parser.getDbHost() + "," + parser.getPort();
			String domainName = parser.getDomainName();
			sb.append(" \"" + query + "\"").append(" queryout \"").append(file.getAbsolutePath()).append("\" -S ").append(dbServerName).append(" -d ").append(parser.getDBName());
			if (domainName != null && !domainName.equals("")) {
				sb.append(" -T ");
			} else {
				sb.append(" -U ").append(parser.getUserName()).append(" -P ").append(parser.getPassword());
			}
			sb.append(" -t \",\" -r \"\\n\" -c -b 10000 -a 65535");
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Wraps the stored query as COPY ( query ) TO STDOUT in CSV format with a header, so the first
	 * line of the file holds the column names. Lookup names containing statsdata_ export a fixed
	 * column list, others every column.
	 */
	private String getPGSQLCommand(HistoricDataParams historicParams, File file) {
		try {
			StringBuffer sb = new StringBuffer("COPY ( ");
			String query = historicParams.getQuery();
			if (historicParams.getLookUpTable().toLowerCase().contains("statsdata_")) {
				query = query.replace("${columnNames}", "POLLID,INSTANCE,TTIME,VAL,MINVALUE,MAXVALUE,TINTERVAL");
			} else {
				query = query.replace("${columnNames}", "*");
			}
			sb.append(query);
			sb.append(" ) TO STDOUT delimiter ',' CSV Header");
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the central writer, a missing date folder fails here. The pieces are concatenated
	 * without added separators, and the result is stored in the params.
	 */
	private String getFileLocation(HistoricDataParams historicParams) {
		try {
			String fileLocation = DumpHistoricDataUtil.getRootPath();
			if (fileLocation == null) {
				return null;
			}

			String modulePath = DumpHistoricDataUtil.getModuleFolderPath(historicParams.getLookUpTable());
			if (modulePath == null) {
				return null;
			}
			fileLocation = fileLocation + modulePath;

			String datePath = DumpHistoricDataUtil.getDateFolderPath(historicParams.getStartTime());
			if (datePath == null) {
				return null;
			}
			fileLocation = fileLocation + datePath;

			historicParams.setFileLocation(fileLocation);
			return fileLocation;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores the name in the params as well as returning it.
	 */
	private String getFileName(HistoricDataParams historicParams) {
		try {
			String fileName = DumpHistoricDataUtil.getFileName(historicParams.getLookUpTable(), historicParams.getStartTime(), historicParams.getEndTime());
			if (fileName == null) {
				return null;
			}
			historicParams.setFileName(fileName);
			return fileName;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * If the file still exists after delete, removal is retried when the JVM exits.
	 */
	private void deleteFile(File file) {
		try {
			file.delete();
			if (file.exists()) {
				file.deleteOnExit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
