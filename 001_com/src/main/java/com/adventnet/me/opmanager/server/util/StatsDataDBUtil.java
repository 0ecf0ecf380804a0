package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;

import java.util.List;

/**
 * The tables of the collected values (STATSDATA, STRINGDATA): the dated archives of a period and
 * the current table, as DynamicTableHandler finds them through MetaTable.
 */
public class StatsDataDBUtil {

	private static StatsDataDBUtil statsDataDBUtil = null;

	public static synchronized StatsDataDBUtil getInstance() {
		if (statsDataDBUtil == null) {
			statsDataDBUtil = new StatsDataDBUtil();
		}
		return statsDataDBUtil;
	}

	/** The tables of the lookup table holding data between the two times, oldest first. */
	public List<String> getTables(String lookupTable, long startTime, long endTime) {
		return DynamicTableHandler.getInstance().getTables(lookupTable, startTime, endTime);
	}

	/** As getTables, for the statistics tables STATSDATA and STRINGDATA. */
	public List<String> getStatsDataTables(String lookupTable, long startTime, long endTime) {
		return getTables(lookupTable, startTime, endTime);
	}
}
