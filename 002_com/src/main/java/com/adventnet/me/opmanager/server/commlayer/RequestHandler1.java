package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

/**
 * The requests 100-199 the program sends: 105, the stored properties of a device, and 116, the
 * instances a poll of a device has collected values for.
 */
public class RequestHandler1 {

    RequestHandler1() {
    }

    Properties getResultForRequest(Properties props, int requestID) {
        Properties resProps = new Properties();
        if (requestID == 105) { // device properties: MO_PROPS
            ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(props.getProperty("MOName"));
            if (mo != null) {
                resProps.put("MO_PROPS", mo.getProperties());
            }
        } else if (requestID == 116) { // instances of the poll (AgentName, PolledDataName, OID): Vector
            resProps.put("Vector", getPollInstances(props.getProperty("AgentName"), props.getProperty("PolledDataName"), props.getProperty("OID")));
        } else {
            OpManagerLogger.printLog(2, "RequestHandler1: request " + requestID + " is not handled");
        }
        return resProps;
    }

    /**
     * One entry per instance the poll has collected values for: name, id, oid, policyName and
     * instance. The poll's agent is kept in lower case for the status poll, so it is matched so.
     */
    private Vector getPollInstances(String agent, String name, String oid) {
        Vector instances = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement("select distinct pd.ID, pd.NAME, pd.OID, pd.POLICYNAME, s.INSTANCE from PolledData pd inner join STATSDATA s on s.POLLID=pd.ID"
                    + " where lower(pd.AGENT)=lower(?) and pd.NAME=? and pd.OID=? and s.INSTANCE is not null order by pd.ID, s.INSTANCE");
            ps.setString(1, agent);
            ps.setString(2, name);
            ps.setString(3, oid);
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties instance = new Properties();
                instance.setProperty("id", rs.getString(1));
                instance.setProperty("name", rs.getString(2));
                instance.setProperty("oid", rs.getString(3));
                if (rs.getString(4) != null) {
                    instance.setProperty("policyName", rs.getString(4));
                }
                instance.setProperty("instance", rs.getString(5));
                instances.add(instance);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "RequestHandler1: cannot read the instances of " + name + " of " + agent, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return instances;
    }
}
