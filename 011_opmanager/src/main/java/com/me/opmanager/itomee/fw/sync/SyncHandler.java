package com.me.opmanager.itomee.fw.sync;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One kind of data (devices, interfaces, alerts, ...) compared between the Central server and a
 * probe: each side reads its data, the probe compares the two, and each side performs the
 * operations of the result that are its own; the result can also be written to the sync report.
 */
public interface SyncHandler {

	public String getModule();

	public Map getData(long probeID);

	public Map compareData(Map<String, List> centralData, Map<String, List> probeData);

	public boolean performAction(Map<Integer, List> dataMap);

	public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception;
}
