package com.adventnet.me.opmanager.wireless.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The OIDs of one template group, split into single valued OIDs (one GET) and multi valued OIDs
 * (walked).
 */
public class WLCPropertyPollOIDs {

	private List<WLCOIDProps> oidProps = new ArrayList<>();
	private List<WLCOIDProps> singleOidProps = new ArrayList<>();
	private List<WLCOIDProps> multipleOidProps = new ArrayList<>();

	void addOidProps(WLCOIDProps props, boolean multiple) {
		oidProps.add(props);
		if (multiple) {
			multipleOidProps.add(props);
		} else {
			singleOidProps.add(props);
		}
	}

	public List<WLCOIDProps> getOidProps() {
		return oidProps;
	}

	public List<WLCOIDProps> getSingleOidProps() {
		return singleOidProps;
	}

	public List<WLCOIDProps> getMultipleOidProps() {
		return multipleOidProps;
	}
}
