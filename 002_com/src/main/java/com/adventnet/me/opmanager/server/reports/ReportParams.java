/*
 * Mutable holder of every input a report data source reads, passed by reference so sources can
 * read and change it, as the overview report does with range and parameterMap. Time and range
 * objects start as null and are created only by the two initialize methods.
 */
package com.adventnet.me.opmanager.server.reports;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportParams {
    
    /**
     * Values for RangeObject.type; a new RangeObject starts at 0, which is RANGE_ALL.
     */
    public static final int RANGE_ALL = 0;
    public static final int RANGE_TOP = 1;
    public static final int RANGE_BOTTOM = 2;
    
    public String apiVersion = "v1";
    
    public Long reportID = null;
    public String name = null;
    public ReportDataSource dataSource = null;
    
    public String category = null;
    public String pollingObject = null;
    public String deviceName = null;
    public String userName = null;
    public String bview = null;
    public String logicalGroup = null;
    /**
     * The event log report only produces data when this is 0.
     */
    public long logicalGroupId = 0;
    public String selectedGroupIds;
    /**
     * Free-form request values; sources read and write string keys such as "viewAs", "FROM_INDEX"
     * and "Charts".
     */
    public Map parameterMap = null;
    public Map addnlParams = null; // Additional information required by reports as needed.
    public String groupSubCategory = null;
    public String businessRuleID = null;
    public String ssidName = null;
    public String probeId = null;
    public String orgMoid = null;
    public String downAPs = null;
    public String unmanagedAPs =null;
    public Long customerId = null;
    public String siteIds = null;

    public HttpServletRequest request = null;
    public HttpServletResponse response = null;
    /**
     * This is the inner TimeObject below, not the availability package's TimeObject.
     */
    public TimeObject time = null;
    public RangeObject range = null;
    public String availabilityRange = null;
    public boolean isAvailabilityDashboard = false; // To get the floating point availability values
    public boolean isIntf = false; // Tells the report manager to use the IntfServicePerformance table for interfaces.

    public ReportParams() {
    }
    
    public void initializeTimeObject(){
        this.time = new TimeObject();
    }
    
    public void initializeRange(){
        this.range =  new RangeObject();
    }

    /**
     * Non-static inner class, so instances can only be made through an enclosing ReportParams, as
     * initializeTimeObject does.
     */
    public class TimeObject {
        public String timePeriod;
        public long startTime;
        public long endTime;
        public boolean timeWindow;
        public int startHour;
        public int endHour;
    }
    
    public class RangeObject {
        public int type = 0;
        /**
         * Defaults to 10 entries per range.
         */
        public int showOnly = 10;
    }
}
