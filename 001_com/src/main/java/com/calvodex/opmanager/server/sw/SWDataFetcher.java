/*
 * Base for the per-type fetchers that SWConstants.getMigrator builds by reflection. The
 * constructor records the module name and type, copies the name into its SWDataObject, and gets
 * the matching writer through getWriter. Subclasses collect data into an SWDataObject and store
 * it, and setInputProps supplies their input.
 */
package com.calvodex.opmanager.server.sw;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SWDataFetcher  extends SWConstants{

    SWMigrationUtil migrationUtil = SWMigrationUtil.getInstance();
    Logger logger = migrationUtil.getLogger();
    SWDataObject swDO = new SWDataObject();
    /**
     * This is an immutable empty map until setInputProps replaces it.
     */
    Map<String, Object> props = Collections.EMPTY_MAP;
    SWDataWriter swWriter = null;
    final String module;
    final String moduleType;


    abstract SWDataObject collectSWData() throws Exception;

    abstract Map<String, Object> storeSWData(SWDataObject swDataObject) throws Exception;

    public abstract Map getBasicDetails();

    public SWDataFetcher(String module, String moduleType) {
        this.module = module;
        this.moduleType = moduleType;   
        this.swDO.moduleName = module;
       // The field initializers, logger included, have already run at this point. swWriter stays
       // null if the writer cannot be created, because that error is logged and not rethrown.
       this.swWriter = getSWDataWriter(module,moduleType);
    }

    private SWDataWriter getSWDataWriter(String module, String moduleType) {
        try {
            // The arguments are swapped here because getWriter takes moduleType first.
            SWDataWriter writer = getWriter(moduleType, module);
            return writer;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting writer for : " + module);
        } 
        return null;
    }

    void setInputProps(Map<String, Object> props) {
        this.props = props;
    }
}
