/*
 * Base for the writers created by SWConstants.getWriter; subclasses implement writeData and share
 * the migration utility's logger.
 */
package com.calvodex.opmanager.server.sw;

import java.util.logging.Logger;

public abstract class SWDataWriter extends SWConstants {

    SWMigrationUtil migrationUtil = SWMigrationUtil.getInstance();
    Logger logger = migrationUtil.getLogger();
    public abstract void writeData(SWDataObject swDo) throws Exception;
}
