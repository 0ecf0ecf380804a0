/*
 * Defines how the vCenter entity maps onto the VCenterProps table. The full constructor registers
 * an insert version with every column and an update version without the two identity columns. The
 * other constructors register only the update version. Its level of 1 is the lowest shown, so it
 * sorts ahead of other templates such as datastores.
 */
package com.calvodex.opmanager.vservers.templates;

import com.calvodex.opmanager.vservers.relational.Table;

import java.util.Map;

public class VCenterTemplate extends DefaultTemplateObject {

    /**
     * Read through getHierarchyLevel by the base compareTo; subtracting a datastore's 4 from this
     * 1 gives -3.
     */
    private static int hierarchyLevel = 1;

    public VCenterTemplate() {
        initUpdateTableList();
    }

    public VCenterTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps) {
        super(morId, morIdVsProp, convertorParsedProps);
        initInsertTableList();
        initUpdateTableList();

    }

    /**
     * Choosing this overload builds only the update table, whatever the boolean, so getRows has
     * nothing to insert.
     */
    public VCenterTemplate(String morId, Map<String, Map> morIdVsProp, Map convertorParsedProps, boolean update) {
        super(morId, morIdVsProp, convertorParsedProps);
        initUpdateTableList();
    }

    @Override
    protected void initInsertTableList() {
        Table vCenterPropsTabl = new Table("VCenterProps");
        vCenterPropsTabl.addColumn("VCENTER_ID", "vCenterIdentifier");
        vCenterPropsTabl.addColumn("MOID", "vCenterMoId");
        vCenterPropsTabl.addColumn("INSTANCE_UUID", "vCenterInstUUID");
        vCenterPropsTabl.addColumn("VCENTER_VERSION", "vCenterVersion");
        vCenterPropsTabl.addColumn("VCENTER_OS", "vCenterOS");
        vCenterPropsTabl.addColumn("VCENTER_BUILDNUMBER", "vCenterBuildNo");
        vCenterPropsTabl.addColumn("VENDOR_ID", "vCenterVendorId");
        vCenterPropsTabl.addColumn("WEBSERVICE_CONNECTSTATUS", "vCenterWebServiceStatus");
        vCenterPropsTabl.addColumn("SPOLLMISSED_COUNT","vCenterPollMissed");
        vCenterPropsTabl.addColumn("WEBSERVICE_STATUS_UPDATEDTIME","vCenterWebServiceStatusUpdateTime");

        insertTableList.add(vCenterPropsTabl);
    }

    @Override
    protected void initUpdateTableList() {

         // columns used by the update statement; the ones that are never
         // updated (MOID, INSTANCE_UUID) are left out.

        Table vCenterPropsTabl = new Table("VCenterProps");
        vCenterPropsTabl.addColumn("VCENTER_ID", "vCenterIdentifier");
        vCenterPropsTabl.addColumn("VCENTER_VERSION", "vCenterVersion");
        vCenterPropsTabl.addColumn("VCENTER_OS", "vCenterOS");
        vCenterPropsTabl.addColumn("VCENTER_BUILDNUMBER", "vCenterBuildNo");
        vCenterPropsTabl.addColumn("VENDOR_ID", "vCenterVendorId");
        vCenterPropsTabl.addColumn("WEBSERVICE_CONNECTSTATUS", "vCenterWebServiceStatus");
        vCenterPropsTabl.addColumn("SPOLLMISSED_COUNT","vCenterPollMissed");
        vCenterPropsTabl.addColumn("WEBSERVICE_STATUS_UPDATEDTIME","vCenterWebServiceStatusUpdateTime");

        updateTableList.add(vCenterPropsTabl);
    }

    @Override
    public String getEntityType() {
        // This string matches none of the cases in the base getEntityIDList, so a vCenter template
        // always yields an empty ID list.
        return "vCenter";
    }

    @Override
    protected String getEntityNameKey() {
        return "";
    }

    @Override
    public int getHierarchyLevel() {
        return hierarchyLevel;
    }

    @Override
    public String getGroupKeyName() {
        return null;
    }
}
