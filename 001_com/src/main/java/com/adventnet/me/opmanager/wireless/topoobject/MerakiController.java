/*
 * Carries a Meraki organization's id and dashboard URL through the managed object's Properties
 * round trip: getProperties adds them to the parent's set, and setProperties reads them back after
 * the parent has read its own.
 */
package com.adventnet.me.opmanager.wireless.topoobject;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.util.Properties;

/**
 * A Meraki organization monitored as a controller: the organization's id and dashboard URL beside
 * the managed object's own properties.
 */
public class MerakiController extends OpManagerObject {

	protected String controllerOrgID;
	protected String dashboardUrl;

	public void setControllerOrgID(String controllerOrgID) { this.controllerOrgID = controllerOrgID; }
	public void setDashboardUrl(String dashboardUrl) { this.dashboardUrl = dashboardUrl; }

	public Properties getProperties() {
		Properties props = super.getProperties();
		// Unset values are left out, since Properties refuses a null value.
		if (controllerOrgID != null) {
			props.setProperty("controllerOrgID", controllerOrgID);
		}
		if (dashboardUrl != null) {
			props.setProperty("dashboardUrl", dashboardUrl);
		}
		return props;
	}

	public void setProperties(Properties props) {
		super.setProperties(props);
		// An absent key keeps the field's current value instead of clearing it.
		if (props.getProperty("controllerOrgID") != null) {
			controllerOrgID = props.getProperty("controllerOrgID");
		}
		if (props.getProperty("dashboardUrl") != null) {
			dashboardUrl = props.getProperty("dashboardUrl");
		}
	}
}
