/*
 * Copies table data for migration through text files. createFile streams a table out with
 * PostgreSQL COPY into a delimited file on the handler's connection. readFile loads such a file
 * with the bcp bulk-copy tool run through CMD, and temporarily relaxes NOT NULL columns that
 * reject values. Both sides use a tab delimiter for the same three tables and a pipe for all
 * others, so files produced by one can be read by the other. setDataDictionary must be called
 * before createFile, because getQuery reads column types from it.
 */
package com.adventnet.me.opmanager.migration.handlers;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class CrossDBHandler implements DatabaseHandler {

    Connection conn = null;
    DataDictionary dd = null;
    Logger migrationLog;
    /**
     * The executable path is wrapped in double quotes so that a path containing spaces stays one
     * token on the CMD line.
     */
    String bcp = "\"" + FileConstants.BCP_EXE + "\"";
    String login, dbhost, dbname, probeOS;

    /**
     * Leaves dbname, dbhost and login unset, so this form only suits createFile; readFile needs
     * the three-argument constructor.
     */
    public CrossDBHandler(Connection conn,Logger migrationLog) {
        this.conn = conn;
        this.migrationLog=migrationLog;
    }

    /**
     * Reads database settings for the bcp command line. The host and port are joined as
     * "host,port" for -S. A non-empty domain name selects -T, otherwise the user name and password
     * are passed with -U and -P.
     */
    public CrossDBHandler(Connection conn,Logger migrationLog,String probeOS) {
        this.conn = conn;
        this.migrationLog=migrationLog;
        this.probeOS = probeOS.toLowerCase();

        try {
            DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            dbname = parser.getDBName();
            dbhost = parser.getDbHost()+","+parser.getPort();

            if (parser.getDomainName() != null && !parser.getDomainName().equalsIgnoreCase("")) {
                login = " -T";
            } else {
                login = " -U " + parser.getUserName() + " -P " + parser.getPassword();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setDataDictionary(DataDictionary dd) {
        this.dd = dd;
    }

    @Override
    public boolean readFile(String table, String dataFile) {
        Statement stmt = null;
        ResultSet rs = null;


        try {

            String fieldSep;

            // Must match the delimiter choice in createFile so that the exported files load with
            // the right field separator.
            if (!table.equalsIgnoreCase("ScriptDetails") && !table.equalsIgnoreCase("POLLDATATEMPLATE") && !table.equalsIgnoreCase("xenvmprops")) {
                fieldSep = " -t\"|\"";
            } else {
                fieldSep = " -t\"\\t\"";
            }

            ProcessBuilder pb = new ProcessBuilder();
            Process p;

            boolean flag = true;
            stmt = conn.createStatement();
            Vector misCol = new Vector();

            // Re-run bcp after each NOT NULL column that rejects a value has been made nullable
            while (flag) {
                flag = false;
                // -b 10000 sets the batch size, -h "TABLOCK" asks for a table lock, -c uses
                // character mode and -r"0x0a" makes a newline the row terminator.
                pb.command("CMD", "/C", bcp + " " + table + " in \"" + dataFile + "\" -b 10000 -h \"TABLOCK\" -c -d " + dbname + fieldSep + " -r\"0x0a\" -S " + dbhost + login);
                p = pb.start();

                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String s;
                while ((s = in.readLine()) != null) {
                    // Only lines reporting an Error, excluding Warning and NativeError lines, are
                    // acted on. Any other output is ignored, and a run producing no such line ends
                    // the loop.
                    if (s.contains("Error") && !s.contains("Warning") && !s.contains("NativeError")) {
                        if (s.contains("NULL into column")) {
                            // The column name is the text between the first pair of single quotes
                            // in the bcp message.
                            String col = s.split("'")[1];
                            rs = stmt.executeQuery("SELECT DATA_TYPE,CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = '" + table + "' and COLUMN_NAME = '" + col + "'");
                            rs.next();
                            misCol.add(col);
                            // The type is rebuilt so it can be reused in ALTER COLUMN. For
                            // example, varchar with length 100 becomes "varchar(100)", while a
                            // type with no character length, such as int, stays "int".
                            String len = rs.getString(2);

                            if (len != null && !len.equalsIgnoreCase("")) {
                                len = rs.getString(1) + "(" + len + ")";
                            } else {
                                len = rs.getString(1);
                            }

                            // misCol holds column-name and type strings in pairs, in that order,
                            // which the restore loop below removes two at a time.
                            misCol.add(len);
                            stmt.executeUpdate("alter table " + table + " ALTER COLUMN " + col + " " + len + " NULL");
                            migrationLog.log(Level.INFO, "Table " + table + " - column " + col + " modified");
                            // After one column is altered, the whole file is loaded again from the
                            // start, so a table with several such columns is reloaded once per
                            // column.
                            flag = true;
                            break;
                        } else {
                            migrationLog.log(Level.INFO, "Error received" + s);
                            String cmd = pb.command().get(2);
                            // The logged command is cut just before the -P option.
                            migrationLog.log(Level.INFO, "Migration Failed : Reason - Error in reading table " + table + " Query Executed:  " + cmd.substring(0, cmd.indexOf("-P")));
                            return false;
                        }
                    }
                }
                
            }
        
            // Restore the NOT NULL constraints, filling the nulls with empty strings
            while (!misCol.isEmpty()) {
                String col = (String) misCol.remove(0);
                String len = (String) misCol.remove(0);
                // Nulls must become empty strings first, because restoring NOT NULL on a column
                // that still holds nulls would fail.
                stmt.executeUpdate("update " + table + " set " + col + " = '' where " + col + " is null");
                stmt.executeUpdate("alter table " + table + " ALTER COLUMN " + col + " " + len + " NOT NULL");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            migrationLog.log(Level.INFO, "Migration Failed : Reason - Exception occured while writing data to table.");
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public boolean createFile(String table, String dataFileName) {
        // COPY TO STDOUT sends the rows through the connection, so the file is written on this
        // process's side through CopyManager.
        StringBuffer query = new StringBuffer("COPY ");
        query.append(getQuery(table)).append(" TO ").append("STDOUT");

        if (!table.equalsIgnoreCase("ScriptDetails") && !table.equalsIgnoreCase("POLLDATATEMPLATE") && !table.equalsIgnoreCase("xenvmprops")) {
            // null '' writes nulls as empty fields, using the same delimiter choice as readFile.
            query = query.append(" delimiter '|' null ''");
        } else {
            query = query.append(" delimiter E'\\t' null ''");  //No I18N
        }

        return dumpData(query.toString(), dataFileName, table);
    }

    private boolean dumpData(String query, String dataFileName, String table) {
        Statement stmt = null;
        FileOutputStream filestream = null;

        try {
            filestream = new FileOutputStream(dataFileName);
            // The connection must be a PostgreSQL BaseConnection; otherwise the cast throws, which
            // is logged and returned as false.
            CopyManager cm = new CopyManager((BaseConnection) conn);
            cm.copyOut(query, filestream);

        } catch (Exception ex) {
            migrationLog.log(Level.SEVERE, "Error in table:"+table);
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

                if (filestream != null) {
                    filestream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Returns either the bare table name or a parenthesized SELECT for COPY. Boolean columns are
     * cast to int, so they export as 1 and 0. For example, columns ID and ISACTIVE (BOOLEAN) give
     * "(SELECT ID,ISACTIVE::int FROM T)".
     */
    private String getQuery(String tName) {
        TableDefinition td = dd.getTableDefinitionByName(tName);

        if (td == null) {
            // Tables missing from the dictionary are copied as-is, using only their name.
            return tName;
        }

        boolean boolFlag = false;

        StringBuffer col = new StringBuffer("(SELECT ");
        List<String> colNameList = td.getColumnNames();
        // The first column is written without a leading comma, and each later column is prefixed
        // with one.
        String colFirstName = colNameList.remove(0);

        if (td.getColumnType(colFirstName).equalsIgnoreCase("BOOLEAN")) {
            col.append(colFirstName + "::int");
            boolFlag = true;
        } else {
            col.append(colFirstName);
        }


        for(String colName : colNameList) {
            if(td.getColumnType(colName).equalsIgnoreCase("BOOLEAN")) {
                col.append("," + colName + "::int");
                boolFlag = true;
            } else {
               col.append("," + colName);
            }
        }

        // When no column is BOOLEAN, the SELECT just built is dropped and the plain table name is
        // used instead.
        if(boolFlag) {
            return col.append(" FROM "+tName+")").toString();
        } else {
           return tName;
        }
    }
}
