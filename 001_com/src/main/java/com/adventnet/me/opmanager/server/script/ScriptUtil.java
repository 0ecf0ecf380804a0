package com.adventnet.me.opmanager.server.script;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

/**
 * The script monitors. Each script monitor polls through a polled data (its poll id); the severity
 * it last raised is kept as the poll's previous severity.
 */
public class ScriptUtil {

    private static ScriptUtil scriptUtil = null;

    private ScriptUtil() {
    }

    public static synchronized ScriptUtil getInstance() {
        if (scriptUtil == null) {
            scriptUtil = new ScriptUtil();
        }
        return scriptUtil;
    }

    /** After the script's down alarm is cleared or deleted, its poll's previous severity is clear. */
    public void updatePreviousSeverity(String pollID) {
        updatePreviousSeverity(pollID, null);
    }

    /**
     * After a threshold alarm of the script is cleared or deleted: for a poll of several values the
     * instance the alarm's entity names ("pollId_instance") is clear again, else the whole poll.
     */
    public void updatePreviousSeverity(String pollID, String entity) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        String key = getPollKey(pollID);
        if (pollAPI == null || key == null) {
            return;
        }
        PolledData pd = null;
        try {
            pd = pollAPI.checkOutIfAvailable(key);
            if (pd == null) {
                return;
            }
            if (entity != null && pd.getIsMultiplePolledData() && entity.indexOf('_') != -1) {
                new MultiplePolledData().handleAlarmClearAndDelete(pd.getId(), entity.substring(entity.indexOf('_') + 1));
            } else {
                pd.setPreviousSeverity(SeverityInfo.getInstance().getClear());
                pollAPI.modifyPoll(pd, true);
                pd = null;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ScriptUtil: cannot update the previous severity of poll " + pollID, e);
        } finally {
            if (pd != null) {
                pollAPI.unlock(pd);
            }
        }
    }

    /** The poll's key (name, agent and oid, tab separated) from the PolledData table. */
    private String getPollKey(String pollID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select NAME, AGENT, OID from PolledData where ID=?");
            ps.setLong(1, Long.parseLong(pollID));
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getString(3);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "ScriptUtil: cannot read poll " + pollID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    /**
     * Adds a script template sent by the central server: each entry of the map is a table
     * (GRAPHDETAILS, ScriptDetails, ...) with the row to add (Properties, column to value), or a
     * list of such rows.
     */
    public void addTemplateFromRemote(java.util.Map templateMap) {
        try {
            com.adventnet.persistence.DataObject data = com.adventnet.persistence.DataAccess.constructDataObject();
            for (Object entry : templateMap.entrySet()) {
                java.util.Map.Entry tableRows = (java.util.Map.Entry) entry;
                Object rows = tableRows.getValue();
                java.util.List rowList = rows instanceof java.util.List ? (java.util.List) rows : java.util.Collections.singletonList(rows);
                for (Object rowProps : rowList) {
                    if (!(rowProps instanceof java.util.Properties)) {
                        continue;
                    }
                    com.adventnet.persistence.Row row = new com.adventnet.persistence.Row((String) tableRows.getKey());
                    java.util.Properties p = (java.util.Properties) rowProps;
                    for (String column : p.stringPropertyNames()) {
                        row.set(column, p.getProperty(column));
                    }
                    data.addRow(row);
                }
            }
            com.adventnet.persistence.DataAccess.add(data);
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ScriptUtil: cannot add the script template from the central server : " + e);
        }
    }

    /** Replaces the script template (found by the SCRIPTID and GRAPHID it carries) with the one sent. */
    public void updateTemplateFromRemote(java.util.Map templateMap) {
        java.util.Properties graph = (java.util.Properties) templateMap.get("GRAPHDETAILS");
        java.util.Properties script = (java.util.Properties) templateMap.get("ScriptDetails");
        if (graph != null && graph.getProperty("GRAPHID") != null && script != null && script.getProperty("SCRIPTID") != null) {
            deleteTemplate(Long.valueOf(script.getProperty("SCRIPTID")), Long.valueOf(graph.getProperty("GRAPHID")));
        }
        addTemplateFromRemote(templateMap);
    }

    /** Removes the script template: its script (ScriptDetails) and its graph (GRAPHDETAILS). */
    public void deleteTemplate(Long scriptID, Long graphID) {
        try {
            com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("ScriptDetails", "SCRIPTID"), scriptID, 0));
            com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("GRAPHDETAILS", "GRAPHID"), graphID, 0));
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "ScriptUtil: cannot delete the script template " + scriptID + " : " + e);
        }
    }

    /** The script monitors' graphs (GRAPHDETAILS of the SCRIPT protocol): each one's graphID, graphName and displayName. */
    public java.util.List getAllScriptTemplatesForWidget() {
        java.util.List toRet = new java.util.ArrayList();
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select GRAPHID, GRAPHNAME, DISPLAYNAME from GRAPHDETAILS where PROTOCOLID=? order by DISPLAYNAME")) {
            ps.setLong(1, ScriptConstants.PROTOCOLID);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    java.util.Properties graph = new java.util.Properties();
                    graph.setProperty("graphID", rs.getString(1));
                    graph.setProperty("graphName", rs.getString(2));
                    graph.setProperty("displayName", String.valueOf(rs.getString(3)));
                    toRet.add(graph);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ScriptUtil: cannot read the script templates", e);
        }
        return toRet;
    }

    /** Remote scripts run over a CLI (Telnet or SSH) credential of the host; WMI credentials cannot run them. */
    public boolean hasRemoteExecSupport(com.adventnet.me.opmanager.server.hostresource.HRDetails hrDet) {
        if (hrDet == null) {
            return false;
        }
        String protocol = hrDet.getProperties().getProperty("protocol");
        return "telnet".equalsIgnoreCase(protocol) || "ssh".equalsIgnoreCase(protocol);
    }

    /** The extension the command line gives the script file: the text right after ${FileName} (".sh" of "sh ${FileName}.sh"), or "". */
    public String getFileExtension(String cmdLine) {
        int i = cmdLine == null ? -1 : cmdLine.indexOf("${FileName}");
        if (i == -1) {
            return "";
        }
        String rest = cmdLine.substring(i + "${FileName}".length());
        int end = 0;
        while (end < rest.length() && !Character.isWhitespace(rest.charAt(end)) && rest.charAt(end) != '"') {
            end++;
        }
        return rest.substring(0, end);
    }

    /** The name of the file a run of the script is written to, unique per script and run. */
    public String getScriptFileName(String scriptID) {
        return "OPMScript_" + scriptID + "_" + System.nanoTime();
    }

    /**
     * Reads the script's output into the result: the text after "Message:" is the message; the lines
     * after "Data:" are "instance value" pairs (a single value line without instance is the value of
     * the script itself). Output in neither form is the message as it is.
     */
    public void getExecResult(ScriptResult result, String output) {
        if (output == null) {
            return;
        }
        boolean inData = false;
        StringBuilder message = new StringBuilder();
        boolean formatted = false;
        for (String line : output.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("Message:")) {
                formatted = true;
                inData = false;
                message.append(trimmed.substring("Message:".length()).trim());
            } else if (trimmed.startsWith("Data:")) {
                formatted = true;
                inData = true;
                trimmed = trimmed.substring("Data:".length()).trim();
                if (trimmed.length() > 0) {
                    addValue(result, trimmed);
                }
            } else if (inData) {
                if (trimmed.length() > 0) {
                    addValue(result, trimmed);
                }
            } else if (formatted) {
                message.append(" ").append(trimmed);
            }
        }
        result.setMessage(formatted ? message.toString().trim() : output.trim());
    }

    private void addValue(ScriptResult result, String line) {
        int sep = line.lastIndexOf(' ');
        if (sep == -1) {
            result.getData().put("", line);
        } else {
            result.getData().put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
        }
    }
}
