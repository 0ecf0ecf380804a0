package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * The device templates (DevicePackage, with their vendor in DevicePackageToVendor) and the
 * vendors (VENDORDETAILS).
 */
public class DevicePackageHandler {

    private static DevicePackageHandler handler = null;

    private DevicePackageHandler() {
    }

    public static synchronized DevicePackageHandler getInstance() {
        if (handler == null) {
            handler = new DevicePackageHandler();
        }
        return handler;
    }

    /** The device type names of all templates, in name order. */
    public Vector getAllDeviceTemplates() {
        Vector deviceTypes = new Vector();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DEVICETYPE from DevicePackage order by DEVICETYPE");
            rs = ps.executeQuery();
            while (rs.next()) {
                deviceTypes.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read the device templates", e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceTypes;
    }

    /** The ID of the named vendor, or null when there is no such vendor. */
    public Long getVendorID(String vendorName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select VENDORID from VENDORDETAILS where NAME=?");
            ps.setString(1, vendorName);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read the vendor " + vendorName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    /** Imports the device template of the document (a device package file). */
    public void importDeviceTemplate(org.w3c.dom.Document doc) {
        importDeviceTemplate(doc.getDocumentElement(), null);
    }

    /** Imports the device template the central server sent. */
    public void importDeviceTemplate(org.w3c.dom.Element root) {
        importDeviceTemplate(root, null);
    }

    /**
     * Adds or updates the device template described by the element (or its DevicePackage child):
     * its DEVICETYPE, ICONNAME and PINGINTERVAL attributes, and its VENDOR.
     */
    public void importDeviceTemplate(org.w3c.dom.Element root, java.util.Properties props) {
        org.w3c.dom.Element template = root;
        org.w3c.dom.NodeList packages = root.getElementsByTagName("DevicePackage");
        if (!root.hasAttribute("DEVICETYPE") && packages.getLength() > 0) {
            template = (org.w3c.dom.Element) packages.item(0);
        }
        String deviceType = template.getAttribute("DEVICETYPE");
        if (deviceType.length() == 0) {
            OpManagerLogger.printLog(2, "DevicePackageHandler: the device template has no device type");
            return;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into DevicePackage (DEVICETYPE, ICONNAME, PINGINTERVAL) values (?, ?, ?) on conflict (DEVICETYPE) do update set ICONNAME = excluded.ICONNAME, PINGINTERVAL = excluded.PINGINTERVAL returning DEVICETYPEID");
            ps.setString(1, deviceType);
            ps.setString(2, template.getAttribute("ICONNAME"));
            String interval = template.getAttribute("PINGINTERVAL");
            if (interval.length() > 0) {
                ps.setLong(3, Long.parseLong(interval));
            } else {
                ps.setNull(3, java.sql.Types.BIGINT);
            }
            rs = ps.executeQuery();
            rs.next();
            long deviceTypeId = rs.getLong(1);
            Long vendorId = template.getAttribute("VENDOR").length() > 0 ? getVendorID(template.getAttribute("VENDOR")) : null;
            if (vendorId != null) {
                try (PreparedStatement vps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into DevicePackageToVendor (DEVICETYPEID, VENDORID) values (?, ?) on conflict (DEVICETYPEID) do update set VENDORID = excluded.VENDORID")) {
                    vps.setLong(1, deviceTypeId);
                    vps.setLong(2, vendorId);
                    vps.executeUpdate();
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot import the device template " + deviceType, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * The monitors of the device template deviceType (DevicePackageThreshold): each name with its
     * "unit" and "displayName" (the name); empty when the template has none.
     */
    public java.util.Hashtable getDevTypeVsAttrDetails(String deviceType) {
        java.util.Hashtable attrDetails = new java.util.Hashtable();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select t.THRESHOLDNAME from DevicePackageThreshold t inner join DevicePackage p on p.DEVICETYPEID=t.DEVICETYPEID where p.DEVICETYPE=?");
            ps.setString(1, deviceType);
            rs = ps.executeQuery();
            while (rs.next()) {
                java.util.Properties attrProps = new java.util.Properties();
                attrProps.setProperty("unit", "");
                attrProps.setProperty("displayName", rs.getString(1));
                attrDetails.put(rs.getString(1), attrProps);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read the monitors of " + deviceType, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return attrDetails;
    }

    /** The ID of the device template named deviceType, or -1 when there is none. */
    public long getDeviceTemplateID(String deviceType) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select DEVICETYPEID from DevicePackage where DEVICETYPE=?");
            ps.setString(1, deviceType);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read the device template " + deviceType, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return -1;
    }

    /**
     * The device template typeID as importDeviceTemplate reads it: a DevicePackage element with its
     * DEVICETYPE, ICONNAME, PINGINTERVAL and VENDOR; null when there is no such template.
     */
    public org.w3c.dom.Element getDevicePackageContent(long typeID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select dp.DEVICETYPE, dp.ICONNAME, dp.PINGINTERVAL, vd.NAME from DevicePackage dp left join DevicePackageToVendor dv on dv.DEVICETYPEID=dp.DEVICETYPEID left join VENDORDETAILS vd on vd.VENDORID=dv.VENDORID where dp.DEVICETYPEID=?");
            ps.setLong(1, typeID);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            org.w3c.dom.Element template = doc.createElement("DevicePackage");
            template.setAttribute("DEVICETYPE", rs.getString(1));
            template.setAttribute("ICONNAME", rs.getString(2) == null ? "" : rs.getString(2));
            template.setAttribute("PINGINTERVAL", rs.getObject(3) == null ? "" : String.valueOf(rs.getLong(3)));
            template.setAttribute("VENDOR", rs.getString(4) == null ? "" : rs.getString(4));
            doc.appendChild(template);
            return template;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read the device template " + typeID, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
    }

    /** The system OIDs linked to any device template (DeviceTypeToSysOID). */
    public java.util.Set<String> getDTSysOids() {
        return new java.util.HashSet<String>(readColumn("select SYSOID from DeviceTypeToSysOID"));
    }

    /** The names of the vendors (VENDORDETAILS). */
    public java.util.Set<String> getVendorList() {
        return new java.util.HashSet<String>(readColumn("select NAME from VENDORDETAILS"));
    }

    /** Vendor name to its ID. */
    public java.util.Map<String, Long> getVendorMap() {
        return readNameIDMap("select NAME, VENDORID from VENDORDETAILS");
    }

    /** Every device template, also those that are no managed object's type (all are kept in DevicePackage). */
    public Vector getAllDeviceTemplatesWithNonMOTypeIncluded() {
        return getAllDeviceTemplates();
    }

    /** Device template name to its ID; all templates are kept in DevicePackage, whatever the flag. */
    public java.util.Map<String, Long> getAllDeviceTemplateNameIDMap(Boolean includeNonMOType) {
        return readNameIDMap("select DEVICETYPE, DEVICETYPEID from DevicePackage");
    }

    /** The rule of a template's system OID (a RULES element): its attributes. */
    public java.util.Properties getRuleProperties(org.w3c.dom.Element ruleEle) {
        java.util.Properties ruleProps = new java.util.Properties();
        org.w3c.dom.NamedNodeMap attrs = ruleEle.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            ruleProps.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return ruleProps.isEmpty() ? null : ruleProps;
    }

    /** Adds to the template's rows the rules of its system OIDs (OID to a list of rule properties), one row a rule. */
    public void addDeviceTypeToSysOID(com.adventnet.persistence.DataObject devDo, java.util.HashMap sysOIDRuleMap) throws Exception {
        Object deviceTypeId = devDo.getFirstValue("DevicePackage", "DEVICETYPEID");
        for (Object entry : sysOIDRuleMap.entrySet()) {
            java.util.Map.Entry oidRules = (java.util.Map.Entry) entry;
            for (Object rule : (java.util.List) oidRules.getValue()) {
                java.io.StringWriter text = new java.io.StringWriter();
                ((java.util.Properties) rule).store(text, null);
                com.adventnet.persistence.Row ruleRow = new com.adventnet.persistence.Row("DeviceTypeSysOIDRule");
                ruleRow.set("DEVICETYPEID", deviceTypeId);
                ruleRow.set("SYSOID", oidRules.getKey());
                ruleRow.set("RULEPROPS", text.toString());
                devDo.addRow(ruleRow);
            }
        }
    }

    /** The template as it is sent to the probes (see getDevicePackageContent). */
    public org.w3c.dom.Element getNewDevicePackageContent(Long typeID, boolean isUpdate) {
        return getDevicePackageContent(typeID);
    }

    private java.util.List<String> readColumn(String query) {
        java.util.List<String> values = new java.util.ArrayList<String>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read " + query, e);
        }
        return values;
    }

    private java.util.Map<String, Long> readNameIDMap(String query) {
        java.util.Map<String, Long> map = new java.util.HashMap<String, Long>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                map.put(rs.getString(1), rs.getLong(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler: cannot read " + query, e);
        }
        return map;
    }
}
