/*
 * Builds a storage summary report with four sections: RAID, switch, tape library and disk. getData
 * gathers each section's rows from the summary helper and DAO for the requesting user name, into a
 * map keyed by localized section titles. generateReport then attaches a header map keyed by the
 * same titles, plus a map from internal section keys to those titles. Both maps must use identical
 * GetString keys so that a section's rows line up with its column headers. Requests carrying a
 * category, business view or logical group get null report data.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.me.opstor.integration.dao.report.SummaryReportDao;
import com.me.opstor.integration.dao.report.SummaryReportDaoImpl;
import com.me.opstor.integration.helper.report.SummaryReportHelper;
import com.me.opstor.integration.helper.report.SummaryReportHelperImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StorageSummaryReport implements ReportDataSource {		

	/**
	 * Static map from internal section keys to localized titles; these strings are resolved once
	 * when the class loads, while the column arrays below are resolved for each instance.
	 */
	private static Map<String, String> hMap = new HashMap();
	
	static {
		hMap.put("raidSummary", NmsUtil.GetString("webclient.widget.raidSummary"));
		hMap.put("switchSummary", NmsUtil.GetString("webclient.widget.switchSummary"));
		hMap.put("librarySummary", NmsUtil.GetString("webclient.widget.librarySummary"));
		hMap.put("diskSummary", NmsUtil.GetString("webclient.widget.diskSummary"));
	}

	private String[] raidColumn = {
			NmsUtil.GetString("dashboard.desc.opstor"),
			NmsUtil.GetString("webclient.report.noofdrives"),
			NmsUtil.GetString("webclient.report.systemcapacity.unit"),
			NmsUtil.GetString("webclient.report.configcapacity.unit"),
			NmsUtil.GetString("webclient.report.usedcapacity.unit"),
			NmsUtil.GetString("webclient.report.freecapacity.unit")
	};

	private String[] tapelibraryColumn = {
			NmsUtil.GetString("dashboard.desc.opstor"),
			NmsUtil.GetString("webclient.report.noofdrives"),
			NmsUtil.GetString("webclient.report.operdrive"),
			NmsUtil.GetString("webclient.report.probdrive")
     };

	private String[] switchColumn = {
			NmsUtil.GetString("dashboard.desc.opstor"),
			NmsUtil.GetString("webclient.switchport.header.ports"),
			NmsUtil.GetString("webclient.report.operport"),
			NmsUtil.GetString("webclient.report.unusedport"),
			NmsUtil.GetString("webclient.report.probport"),
			NmsUtil.GetString("webclient.report.conport")
	};

	/**
	 * Unlike the other three sections, the disk headers have no storage device column, because
	 * getData puts the disk summary into the section as a single row.
	 */
	private String[] diskColumn = {
		    NmsUtil.GetString("webclient.report.totaldisk"),
			NmsUtil.GetString("webclient.report.online"),
			NmsUtil.GetString("webclient.report.offline"),
			NmsUtil.GetString("webclient.report.spare")
		};

	/**
	 * Instance field refilled on every generateReport call; the same four keys are overwritten, so
	 * it does not grow, and the response's headers point at this same map.
	 */
	private Map<String, List> columnMap = new HashMap();

	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet = new ReportResponse();
		// getData runs before the headers are set, so a null result still leaves the response with
		// its page definition and full headers.
		toRet.reportData = getData(params);
		toRet.pageDef = "StorageSummary";
		columnMap.put(NmsUtil.GetString("webclient.widget.raidSummary"), new ArrayList<String>(Arrays.asList(raidColumn)));
		columnMap.put(NmsUtil.GetString("webclient.widget.switchSummary"), new ArrayList<String>(Arrays.asList(switchColumn)));
		columnMap.put(NmsUtil.GetString("webclient.widget.librarySummary"), new ArrayList<String>(Arrays.asList(tapelibraryColumn)));
		columnMap.put(NmsUtil.GetString("webclient.widget.diskSummary"), new ArrayList<String>(Arrays.asList(diskColumn)));
		toRet.headers = columnMap;
		toRet.additionalRespData = hMap;
		return toRet;
	}
		
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
        return true;
	}

	/**
	 * Returns section title mapped to rows, or null when an unsupported filter is present; the
	 * three checks run in order and only the first match is logged, at level 1.
	 */
	private Object getData(ReportParams params) {
		if (params.category != null) {
			OpManagerLogger.printLog(1, "StorageSummaryReport:: category parameter is not supported for this report");
			return null;
		}

		
		if (params.bview != null) {
			OpManagerLogger.printLog(1, "StorageSummaryReport:: bview parameter is not supported for this report");
			return null;
		}

		
		if (params.logicalGroupId != 0) {
			OpManagerLogger.printLog(1, "StorageSummaryReport:: logicalGroup parameter is not supported for this report");
			return null;
		}
		SummaryReportHelper summaryReportHelper = new SummaryReportHelperImpl();
		SummaryReportDao summaryReportDao = new SummaryReportDaoImpl();
		// LinkedHashMap keeps the sections in insertion order: RAID, switch, library, disk.
		Map<String,Object> summaryList = new LinkedHashMap<String,Object>();

		// Switch and disk summaries come from the helper, and RAID and library details from the
		// DAO; each call is passed params.userName, which may be null.
		List <List> switchSummary = summaryReportHelper.getSwitchSummary(params.userName);
		List <List> raidSummary   = summaryReportDao.getRaidDetails(params.userName);
		List <List> librarySummary= summaryReportDao.getLibraryDetails(params.userName);
		List diskSummary = summaryReportHelper.getDiskSummaryList(params.userName);
		summaryList.put(NmsUtil.GetString("webclient.widget.raidSummary"), raidSummary);
		summaryList.put(NmsUtil.GetString("webclient.widget.switchSummary"), switchSummary);
		summaryList.put(NmsUtil.GetString("webclient.widget.librarySummary"), librarySummary);
		// The disk summary is wrapped in a one-element list so this section also holds a list of
		// rows, with the disk summary list as its only row.
		List list = new ArrayList();
		list.add(diskSummary);
		summaryList.put(NmsUtil.GetString("webclient.widget.diskSummary"), list);



		return summaryList;
     }

}
