/*
 * Loads WLC template definitions from an XML file into the WLCTemplate table, and clears the flag
 * in the WLC configuration file that asks for this load. populateWLCTemplates resolves the file
 * under the configuration data-object directory, parses it and hands the document to
 * loadWLCTemplates. loadWLCTemplates reads the WLCOBJECT values already stored, builds a row for
 * each XML entry not among them and inserts all new rows in one add. Failures are printed or
 * logged and become a false result rather than being thrown.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WLCTemplatePopulator {
	
	/**
	 * Created lazily by getInstance; the class declares no constructor, so other code can still
	 * create its own instances.
	 */
	private static WLCTemplatePopulator wlcTemplatePopulator = null;

	/**
	 * 
	 * @return WLCTemplatePopulator
	 */
	public static WLCTemplatePopulator getInstance() {
		if (wlcTemplatePopulator == null) {
			wlcTemplatePopulator = new WLCTemplatePopulator();
		}
		return wlcTemplatePopulator;
	}
	
	/**
	 * Sets POPULATE_WLC_TEMPLATE to false in the WLC configuration file.
	 */
	public void updateWLCTemplatePopulator() {
		Properties prop = new Properties();
		FileOutputStream out = null;
		try {
			// Loading first keeps every other key in the file; store then rewrites the whole file
			// from these keys, so comment lines and key order are not kept.
			prop.load(new FileInputStream(new File(FileConstants.WLC_CONF_FILE)));
			prop.setProperty("POPULATE_WLC_TEMPLATE", "false");
			out = new FileOutputStream(FileConstants.WLC_CONF_FILE);
			prop.store(out, null);
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Populate WLC Templates
	 * 
	 * @param fileName
	 * @return
	 */
	public boolean populateWLCTemplates(String fileName) {
		try {
			// fileName is taken relative to FileConstants.CONF_DO_DIR, so callers pass only the
			// bare file name.
			fileName = FileConstants.CONF_DO_DIR + File.separator + fileName;
			Document doc = XmlUtil.parseXML(fileName);
			if (doc == null) {
				OpManagerLogger.printLog(1, "Parser Error: Not able to parse template file, DUMPING INTO WLCTemplate FAILED");
				return false;
			}
			boolean success = false;
			try {
				success = loadWLCTemplates(doc);
			} catch (Exception e) {
				OpManagerLogger.printLog(1, "DUMPING INTO WLCTemplate FAILED , MESSAGE : " + e.getMessage());
				e.printStackTrace();
			}
			// A null document and any exception from loadWLCTemplates both end here as false after
			// being logged.
			return success;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Load the WLC Templates
	 * 
	 * @param doc
	 * @return
	 */
	public boolean loadWLCTemplates(Document doc) {
		boolean status = false;
		try {
			// Each matched name is removed below, so if the XML repeats a WLCOBJECT that is stored
			// once, the first entry is skipped and the second is added as a new row; names absent
			// from the table are added each time they appear.
			List existingData = getExistingTemplateData();
			DataObject dObj = new WritableDataObject();
			Element rootElem = doc.getDocumentElement();
			NodeList list = rootElem.getElementsByTagName("WLCTemplate");
			int length = list.getLength();
			for (int i = 0; i < length; i++) {
				Element data = (Element) list.item(i);
				// getAttribute returns an empty string for a missing attribute, so a row can hold
				// empty values rather than null.
				String wlcObject = data.getAttribute("WLCOBJECT");
				try {
					if (existingData.contains(wlcObject)) {
						OpManagerLogger.printLog(1, "WLCTemplate Data Already Existing for " + wlcObject);
						existingData.remove(wlcObject);
					} else {
						String apObject = data.getAttribute("APOBJECT");
						String sysOID = data.getAttribute("SYSOID");
						String templateFileName = data.getAttribute("TEMPLATEFILENAME");
						String vendorName = data.getAttribute("VENDORNAME");
						Row row = new Row("WLCTemplate");
						row.set("WLCOBJECT", wlcObject);
						row.set("APOBJECT", apObject);
						row.set("SYSOID", sysOID);
						row.set("TEMPLATEFILENAME", templateFileName);
						row.set("VENDORNAME", vendorName);
						dObj.addRow(row);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// status is true only when at least one new row was built, so a file whose templates
			// all already exist returns false.
			if (dObj != null && !dObj.isEmpty()) {
				dumpDataObject(dObj);
				status = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;

	}

	/**
	 * Get Exstng Templates Data
	 * 
	 * @return
	 */
	public List getExistingTemplateData() {
		List wlcObjects = new ArrayList();
		SelectQuery query = new SelectQueryImpl(new Table("WLCTemplate"));
		query.addSelectColumn(new Column("WLCTemplate", "WLCOBJECT"));
		DataObject db = null;
		try {
			db = DataAccess.get(query);
			Iterator rows = db.getRows("WLCTemplate");
			while (rows.hasNext()) {
				Row dataRow = (Row)rows.next();
				// String.valueOf turns a null column value into the text "null", so the list never
				// holds null.
				wlcObjects.add(String.valueOf(dataRow.get("WLCOBJECT")));
			}
		} catch (DataAccessException ex) {
			// If the query fails, the list comes back with whatever names were read, possibly
			// none, and every XML entry is then treated as new.
			ex.printStackTrace();
		}
		return wlcObjects;
	}
	
	/**
	 * Adds the given rows to the database.
	 * 
	 * @param dObj
	 */
	private void dumpDataObject(DataObject dObj){
		try {
			// All new rows go in one add call; an exception is printed and not rethrown.
			DataAccess.add(dObj);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


}
