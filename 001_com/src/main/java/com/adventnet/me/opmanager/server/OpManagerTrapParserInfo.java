package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.TrapInput;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The trap parsers of the server (TrapParsers table): listed by name, deleted by id. After a
 * delete the event manager reloads its parsers, so the deleted ones no longer turn traps into events.
 */
public class OpManagerTrapParserInfo {

	private static OpManagerTrapParserInfo parserInfo = null;

	private OpManagerTrapParserInfo() {
	}

	public static synchronized OpManagerTrapParserInfo getInstance() {
		if (parserInfo == null) {
			parserInfo = new OpManagerTrapParserInfo();
		}
		return parserInfo;
	}

	/**
	 * Parser name to its settings (the TrapParsers columns that are set); empty when none is stored.
	 */
	public Hashtable getTrapParsers() {
		Hashtable parsers = new Hashtable();
		try {
			DataObject dobj = DataAccess.get("TrapParsers", (Criteria) null);
			Iterator it = dobj.getRows("TrapParsers");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Properties props = new Properties();
				for (Object col : row.getColumns()) {
					Object value = row.get((String) col);
					if (value != null) {
						props.put(col, value.toString());
					}
				}
				parsers.put(row.get("NAME"), props);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "OpManagerTrapParserInfo: cannot read the trap parsers", e);
		}
		return parsers;
	}

	/**
	 * Deletes the parsers with the given ids; false when an id is not a number or the delete fails.
	 */
	public boolean deleteTrapParserByID(String[] parserIDs) {
		try {
			Long[] ids = new Long[parserIDs.length];
			for (int i = 0; i < parserIDs.length; i++) {
				ids[i] = Long.valueOf(parserIDs[i].trim());
			}
			DataAccess.delete("TrapParsers", new Criteria(new Column("TrapParsers", "PARSERID"), ids, QueryConstants.IN));
			TrapInput trapInput = EventMgr.emgr.getTrapInput();
			trapInput.setTrapParsers(trapInput.cti.loadParsers());
			return true;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "OpManagerTrapParserInfo: cannot delete the trap parsers", e);
			return false;
		}
	}
}
