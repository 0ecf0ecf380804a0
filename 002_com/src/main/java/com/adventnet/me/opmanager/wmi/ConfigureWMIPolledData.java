/*
 * Creates, edits and deletes WMI polled data entries, and converts their instance filter between a
 * comma list and a Name-based criteria string. addWMIPolledData finds or creates the WMIClass row
 * for a namespace and class name and stores it with the new WMIPolledData row in one add. Edit and
 * delete wrap the given properties in a one-element Vector for CustomDataCollection.
 * updateCriteriaForCollectDataName writes the Name='...' form, and getCriteriaForCollectDataName
 * turns it back into a comma list.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.util.CustomDataCollection;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConfigureWMIPolledData {
	public static void addWMIPolledData(Properties polledDataProps) {
		try {
			// Each key is removed from the caller's Properties as it is read, so the object passed
			// in loses these entries.
			String collectDataName = (String) polledDataProps.remove("COLLECTDATANAME");
			Object classId = polledDataProps.remove("CLASSID");
			String expression = (String) polledDataProps.remove("EXPRESSION");
			String criteria = (String) polledDataProps.remove("CRITERIA");
			String instance = (String) polledDataProps.remove("INSTANCE");

			DataObject exchangePolledDataDo = new WritableDataObject();
			// Without a CLASSID, the class is looked up by NAMESPACE and CLASSNAME together; a
			// stored match supplies its CLASSID, and otherwise a new WMIClass row joins the same
			// data object, so the single add below writes both rows.
			if(classId == null) {
				String nameSpace = (String) polledDataProps.remove("NAMESPACE");
				String className = (String) polledDataProps.remove("CLASSNAME");
				Criteria nameSpaceCri = new Criteria(new Column("WMIClass", "NAMESPACE"), nameSpace, 0);
				Criteria classNameCri = new Criteria(new Column("WMIClass", "CLASSNAME"), className, 0);				
				DataObject wmiClassDo = DataAccess.get("WMIClass", nameSpaceCri.and(classNameCri));
				if(wmiClassDo.containsTable("WMIClass")) {
					Row wmiClassRow = wmiClassDo.getFirstRow("WMIClass");
					classId = wmiClassRow.get("CLASSID");
				} else {
					Row wmiClassRow = new Row("WMIClass");
					wmiClassRow.set("NAMESPACE", nameSpace);
					wmiClassRow.set("CLASSNAME", className);

					exchangePolledDataDo.addRow(wmiClassRow);
					classId = wmiClassRow.get("CLASSID");
				}
			}
			Row wmiPolledDataRow = new Row("WMIPolledData");

			wmiPolledDataRow.set("COLLECTDATANAME", collectDataName);
			wmiPolledDataRow.set("CLASSID", classId);
			wmiPolledDataRow.set("EXPRESSION", expression);
			// CRITERIA and INSTANCE are set only when supplied; otherwise those columns are left
			// unset on the new row.
			if(criteria != null) {
				wmiPolledDataRow.set("CRITERIA", criteria);
			}
			if(instance != null) {
				wmiPolledDataRow.set("INSTANCE", instance);
			}
			exchangePolledDataDo.addRow(wmiPolledDataRow);
			DataAccess.add(exchangePolledDataDo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateWMIPolledData(Properties polledDataProps) {
		Vector polledData = new Vector();
		// The CustomDataCollection methods take a collection, so the single property set is
		// wrapped in a one-element Vector; deleteWMIPolledData does the same.
		polledData.add(polledDataProps);
		CustomDataCollection.getInstance().editDataToPolls(polledData);
	}

	public static void deleteWMIPolledData(Properties polledDataProps) {
		Vector polledData = new Vector();
		polledData.add(polledDataProps);
		CustomDataCollection.getInstance().deleteDataToPolls(polledData);
	}

	public static String getCriteriaForCollectDataName(String collectdataname) {
		String criteria = "";
		Criteria cr = new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectdataname, 0);
		try {
			DataObject dObj = DataAccess.get("WMIPolledData", cr);
			// When no row matches the collect data name, criteria stays the empty string.
			if (!dObj.isEmpty() && dObj.size("WMIPolledData") > 0) {
				Row row = dObj.getRow("WMIPolledData");
				if (row != null) {
					criteria = (String) row.get("CRITERIA");
					// Turns " Name='a' or Name='b' " back into "a,b"
					criteria = criteria.replaceAll("'\\s*or\\s*Name=", ",").replaceAll("\\s*Name='|'", "").replaceAll("\\\\\\\\", "\\\\").trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return criteria;
	}

	public static void updateCriteriaForCollectDataName(String collectdataname, String storeLoc) {
		try {

			DataObject dObj = DataAccess.get("WMIPolledData", new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectdataname, 0));

			// Returns without any change when no row has this collect data name.
			if (dObj.isEmpty() || dObj.size("WMIPolledData") <= 0) {
				return;
			}
			Row row = dObj.getRow("WMIPolledData");
			if (row != null) {
				// Each backslash is doubled before storing, and getCriteriaForCollectDataName
				// halves them again when it reads the value back.
				storeLoc = storeLoc.replaceAll("\\\\", "\\\\\\\\").trim();
				String criteria = "";
				String orSep = "";
				StringTokenizer storeLocationToks = new StringTokenizer(storeLoc, ",");
				// For storeLoc "C:,D:" the loop builds " Name='C:' or Name='D:' ": the first term
				// has no separator, and each later term is joined by "or" between the spaces
				// already around every term.
				while (storeLocationToks.hasMoreTokens()) {
					String infStrLoc = (storeLocationToks.nextToken().trim());
					criteria = criteria + orSep + " Name='" + infStrLoc + "' ";
					orSep = "or";
				}
				// StringTokenizer skips empty tokens, so "a,,b" gives two terms, and an empty or
				// all-comma storeLoc stores CRITERIA as an empty string.
				row.set("CRITERIA", criteria);
				dObj.updateRow(row);
				DataAccess.update(dObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
