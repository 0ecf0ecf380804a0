package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NotificationHandler {

    public Object formatValue(Object val) {
        if (val instanceof BigDecimal || val instanceof BigInteger) {
            // The pattern allows seven fraction digits, but the maximum set here caps output at
            // two, so 3.14159 becomes 3.14. Values that are not BigDecimal or BigInteger are
            // returned unchanged.
            DecimalFormat dcformat = new DecimalFormat("##0.#######");dcformat.setMaximumFractionDigits(2);
            // Grouping is off so the formatted text parses back into a BigDecimal. With grouping,
            // 1234567 would be written as "1,234,567", which BigDecimal rejects.
            dcformat.setGroupingUsed(false);
            String decimalStr = dcformat.format(((Number) val).doubleValue());
            val = new BigDecimal(decimalStr);
        }
        return val;
    }
    
    private String convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(String s) {
        // If the input cannot be parsed, the current time is used instead, so a formatted string
        // is always returned.
        long dt_long = Calendar.getInstance().getTimeInMillis();
        try {
            dt_long = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ReportUtil.getInstance().formatDefaultTime(new Date(dt_long));
    }
    
    public String getProfileType(Long profileID) {
        String profileType = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ProfileAssociation"));
            sql.addSelectColumn(new Column("ProfileAssociation", "*"));
            sql.addSelectColumn(new Column("ProfileCriteria", "*"));
            Criteria selCrit = new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileID, QueryConstants.EQUAL);
            selCrit = selCrit.and(new Criteria(new Column("ProfileAssociation", "CRITERIAID"), new Column("ProfileCriteria", "CRITERIAID"), QueryConstants.EQUAL));
            sql.addJoin(new Join("ProfileAssociation", "ProfileCriteria", selCrit, Join.INNER_JOIN));
            DataObject dataObject = DataAccess.get(sql);
            String criteriaName = dataObject.getFirstValue("ProfileCriteria", "CRITERIANAME").toString();
            // Any criteria name other than GLOBAL is reported as DEVICESPECIFIC. Any exception
            // leaves the result null.
            profileType = criteriaName;if (!criteriaName.equals("GLOBAL")) {profileType = "DEVICESPECIFIC";}
            return profileType;
        } catch (Exception e) {e.printStackTrace();}
        return profileType;
    }
    
    private boolean checkScriptRuleAndNotify(String criteriaName, String ac, Long criteriaID) {
        try {
            // The poll id is the text after the last underscore, so "x_42" gives 42. Without an
            // underscore the whole string is used. A non-numeric id throws, which is caught and
            // yields false.
            String scriptPollID = ac.substring((ac.lastIndexOf("_") + 1), ac.length()).trim();
            SelectQuery sqi = new SelectQueryImpl(new Table("SCRIPTMONITORRULELIST")); 
            sqi.addSelectColumn(new Column("SCRIPTMONITORRULELIST", "*"));
            // Global rules are matched through GRAPHTOPOLLMAP, where the rule ID equals GRAPHID.
            // Device-specific rules compare the rule ID with the poll id directly.
            if("GLOBAL".equalsIgnoreCase(criteriaName)){
                sqi.addJoin(new Join("SCRIPTMONITORRULELIST","GRAPHTOPOLLMAP",new String[] { "ID" },new String[]{ "GRAPHID" },Join.INNER_JOIN));
                sqi.setCriteria(new Criteria(new Column("GRAPHTOPOLLMAP", "POLLID"), Long.valueOf(Long.parseLong(scriptPollID)), QueryConstants.EQUAL).and(new Criteria(new Column("SCRIPTMONITORRULELIST", "CRITERIAID"), criteriaID, QueryConstants.EQUAL)));
            }else{
                sqi.setCriteria(new Criteria(new Column("SCRIPTMONITORRULELIST", "ID"), Long.valueOf(Long.parseLong(scriptPollID)), QueryConstants.EQUAL).and(new Criteria(new Column("SCRIPTMONITORRULELIST", "CRITERIAID"), criteriaID, QueryConstants.EQUAL)));
            }
            DataObject scriptRule = (DataObject)DataAccess.get(sqi);
            if (scriptRule.isEmpty()) {return false;}
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 1 selects the IPSLA branch in removeAssociationForCriteria. Any other page, including null,
     * gives -1.
     */
    private short getOprPagetConst(String oprPage) {
        if ("IPSLAVoIP".equals(oprPage) || "IPSLAWAN".equals(oprPage) || "IPSLAVideo".equals(oprPage)) {
            return 1;
        }else return -1;
    }
    
    private boolean handleIPSLARuleList(SelectQuery sq, long profileID, Map detailsMap) {
        boolean flag = false;
        try {
            String devName = (String) detailsMap.get("deviceName");
            Long probeId = (Long) (detailsMap.get("probeGroupId"));
            Criteria cri = new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Long(profileID), QueryConstants.EQUAL);
            cri = cri.and(new Column("ProfileAssociation", "AGENT"), devName, QueryConstants.EQUAL);
            cri.and(new Column("ProfileCriteria", "IPSLAMONITOR"), "no", QueryConstants.NOT_EQUAL);
            sq.setCriteria(cri);
            DataObject dObj = DataAccess.get(sq);
            Iterator ite = dObj.getRows("ProfileAssociation");
            while (ite.hasNext()) {
                Row row = (Row) ite.next();
                Row aRow = dObj.getRow("ProfileCriteria", row);
                Long criteriaID = Long.parseLong(row.get("CRITERIAID").toString());
                aRow.get("IPSLAMONITOR").toString();
                // Removes only this probe group's rule. If the criteria has no IPSLA rules left,
                // it is marked "no" so it is no longer treated as IPSLA-monitored.
                boolean isRuleDeleted = APIDBUtil.getInstance().deleteFromProfileCritRules(criteriaID, "IPSLAMonitorRuleList", "PROBEGROUP_ID", probeId.toString());
                if (isRuleDeleted) {
                    if (!APIDBUtil.getInstance().hasProfileCriteriaRules(criteriaID, "IPSLAMonitorRuleList", null, null)) {
                        APIDBUtil.getInstance().updateCriteria(criteriaID, "IPSLAMONITOR", "no");
                    }
                }
            }
            // True only when every row was processed. A missing probeGroupId or any failure leaves
            // it false.
            flag = Boolean.TRUE;
        } catch(Exception ex) {ex.printStackTrace();}
        return flag;
    }
    
    /**
     * Only the IPSLA pages do any work. Other pages return false. An IPSLA device with no monitor
     * details returns true, because there is nothing to remove.
     */
    public boolean removeAssociationForCriteria(long profileID, String deviceName, String oprPage) {
        boolean flag = Boolean.FALSE;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ProfileAssociation"));
            sq.addSelectColumn(new Column("ProfileAssociation", "*"));
            sq.addSelectColumn(new Column("ProfileCriteria", "*"));
            sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.INNER_JOIN));
            short pcConst = getOprPagetConst(oprPage);
            switch (pcConst) {
                case 1: {
                    Map monitorDetails = IPSLADBUtil.getInstance().getMonitorDetailsMap(deviceName);
                    if(monitorDetails.size()== 0){
                        return Boolean.TRUE;
                    }
                    flag = handleIPSLARuleList(sq, profileID, monitorDetails);
                    break;
                }
            }
        } catch(Exception ex) {ex.printStackTrace();}
        return flag;
    }
    
    /**
     * 1 filters on IPSLA monitoring and 2 on interfaces. Any other value gives null, meaning no
     * extra filter.
     */
    private Criteria getProfileFilterCriteria(short cri) {
        Criteria crit = null;
        switch(cri) {
            case 1: crit = new Criteria(new Column("ProfileCriteria", "IPSLAMONITOR"), "no", QueryConstants.NOT_EQUAL); break;
            case 2: crit = new Criteria(new Column("ProfileCriteria", "INTF"), "no", QueryConstants.NOT_EQUAL); break;
            }
        return crit;
    }

    private void setAddQueryTable(SelectQuery sq, Map detailsMap, short cri) {
        switch (cri) {
            case 1: {
                Long probeId = (Long) (detailsMap.get("probeGroupId"));
                // Without a probe group id, the query is left unchanged.
                if (probeId != null) {
                    sq.addSelectColumn(new Column("IPSLAMonitorRuleList", "*"));
                    // A LEFT join keeps criteria that have no rule rows, so criteria marked "all"
                    // still match through the OR below.
                    sq.addJoin(new Join("ProfileAssociation", "IPSLAMonitorRuleList", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.LEFT_JOIN));
                    Criteria c1 = new Criteria(new Column("IPSLAMonitorRuleList", "PROBEGROUP_ID"), probeId, QueryConstants.EQUAL).or(new Criteria(new Column("ProfileCriteria", "IPSLAMONITOR"), "all", QueryConstants.EQUAL));
                    Criteria mcrit = sq.getCriteria();
                    // The clause is added only when a criteria is already set, so callers must set
                    // theirs first.
                    if (mcrit != null) {
                        mcrit = mcrit.and(c1);
                        sq.setCriteria(mcrit);
                    }
                }
                break;
            }
        }
    }

    public Vector getMonitoringNotificationList(boolean isGlobal, String filterProfile, Map detailsMap, short critConst) {
        Vector v = new Vector<Properties>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("NotificationProfile"));
            sq.addSelectColumn(new Column("NotificationProfile", "*"));
            sq.addSelectColumn(new Column("ProfileAssociation", "*"));
            sq.addSelectColumn(new Column("ProfileCriteria", "*"));
            sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.LEFT_JOIN));
            // Run Book profiles are always excluded.
            Criteria crit = new Criteria(new Column("NotificationProfile", "ACTIONNAME"), "Run Book", QueryConstants.NOT_EQUAL);
            if (filterProfile != null) {crit = crit.and(new Column("NotificationProfile", "ACTIONNAME"), filterProfile, QueryConstants.EQUAL);}
            crit = isGlobal ? crit.and(new Column("ProfileCriteria", "CRITERIANAME"), "GLOBAL", QueryConstants.EQUAL) : 
                crit.and(new Column("ProfileCriteria", "CRITERIANAME"), "GLOBAL", QueryConstants.NOT_EQUAL);
            // detailsMap must contain deviceName. If it is missing, the exception is caught and an
            // empty list is returned. An empty name means no agent filter.
            String devName = detailsMap.get("deviceName").toString();
            if (devName != null && !"".equals(devName)) {crit = crit.and(new Column("ProfileAssociation", "AGENT"), devName, QueryConstants.EQUAL);}
            Criteria pcFilter = getProfileFilterCriteria(critConst);
            if (pcFilter != null) {crit = crit.and(pcFilter);}
            sq.setCriteria(crit);
            // This must follow setCriteria, because setAddQueryTable only extends an existing
            // criteria.
            setAddQueryTable(sq, detailsMap, critConst);
            DataObject dObj = DataAccess.get(sq);
            Iterator ite = dObj.getRows("NotificationProfile");
            while (ite.hasNext()) {
                Row row = (Row) ite.next();
                Row aRow = dObj.getRow("ProfileAssociation", row);
                aRow.get("CRITERIAID").toString();
                // Each entry holds profileName, actionName and actionDisplayName, plus imageUrl
                // when an image exists, and criteriaId and profileId from the association.
                Properties prop = new Properties();
                String profileName = row.get("PROFILENAME").toString();
                String profileType = row.get("ACTIONNAME").toString();
                prop.setProperty("profileName", profileName);
                prop.setProperty("actionName", profileType);
                prop.setProperty("actionDisplayName", NmsUtil.GetString(profileType));
                String image = getImage(getProfileTableName(profileType));
                if (image != null) {prop.setProperty("imageUrl", image);}
                if (aRow != null) {
                    prop.setProperty("criteriaId", aRow.get("CRITERIAID").toString() + "");
                    prop.setProperty("profileId", aRow.get("PROFILEID").toString() + "");
                }
                v.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }
}
