package com.adventnet.me.opmanager.wireless.utils;

/**
 * The table column walked to find the instances (APs, SSIDs, clients, rogue APs) of a controller,
 * the index suffix put after an instance when its properties are polled, and the filter a walked
 * value must pass ("", "=1" or "!=1").
 */
public class WLCInstanceDataOID {

	private String oid;
	private String indexOIDs;
	private String filterResult;

	public WLCInstanceDataOID(String oid, String indexOIDs, String filterResult) {
		this.oid = oid;
		this.indexOIDs = indexOIDs == null ? "" : indexOIDs;
		this.filterResult = filterResult == null ? "" : filterResult;
	}

	public String getOID() {
		return oid;
	}

	public String getIndexOIDs() {
		return indexOIDs;
	}

	public String getFilterResult() {
		return filterResult;
	}
}
