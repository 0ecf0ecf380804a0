/*
 * Registers the Redfish REST calls used in IPMI discovery, chosen by vendor. Each vendor has two
 * GET requests: one for a single system's hardware details and one for the systems collection.
 * init puts the pair for builder.ipmiVendor into the inherited apiContainerMap under the keys
 * "HardwareInformation" and "ManagedServer".
 */
package com.calvodex.opmanager.ipmi;

import com.calvodex.opmanager.server.restapi.RESTAPIContainer;
import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import com.calvodex.opmanager.server.restapi.RESTAPIObject;

public class IPMIRESTAPIContainer extends RESTAPIContainer
{
	/*APIObject to get IPMI Hardware Information*/
	private final String dell_ipmihw_details="HardwareInformation";
	private final String dell_ipmihw_URL = "/redfish/v1/Systems/System.Embedded.1";
	private final String dell_ipmihw_METHOD = "GET";
	/**
	 * For Dell, hardware details come from the embedded system resource, and the managed servers
	 * come from the systems collection.
	 */
	private RESTAPIObject dell_ipmihwAPIObj = new RESTAPIObject(dell_ipmihw_details, dell_ipmihw_URL, dell_ipmihw_METHOD);
	
	/*APIObject to get IPMI Managed Server Information*/
	private final String dell_ipmims_details="ManagedServer";
	private final String dell_ipmims_URL = "/redfish/v1/Systems";
	private final String dell_ipmims_METHOD = "GET";
	private RESTAPIObject dell_ipmimsAPIObj = new RESTAPIObject(dell_ipmims_details, dell_ipmims_URL, dell_ipmims_METHOD);
	
	/*APIObject to get IPMI Hardware Information*/
	private final String hp_ipmihw_details="HardwareInformation";
	private final String hp_ipmihw_URL = "/redfish/v1/Systems/1/";
	private final String hp_ipmihw_METHOD = "GET";
	/**
	 * HP reads system 1, and its paths keep trailing slashes, unlike the Dell paths.
	 */
	private RESTAPIObject hp_ipmihwAPIObj = new RESTAPIObject(hp_ipmihw_details, hp_ipmihw_URL, hp_ipmihw_METHOD);
	
	/*APIObject to get IPMI Managed Server Information*/
	private final String hp_ipmims_details="ManagedServer";
	private final String hp_ipmims_URL = "/redfish/v1/Systems/";
	private final String hp_ipmims_METHOD = "GET";
	private RESTAPIObject hp_ipmimsAPIObj = new RESTAPIObject(hp_ipmims_details, hp_ipmims_URL, hp_ipmims_METHOD);

	public IPMIRESTAPIContainer(RESTAPIInstanceBuilder builder) {
		super(builder);
	}

	@Override
	public void init() 
	{
		String ipmiVendor = builder.ipmiVendor;
		// Only "Dell" and "HP" register entries, and any other vendor adds nothing. A null vendor
		// throws NullPointerException from the string switch. Both cases use the same two keys, so
		// a later put replaces the earlier entries.
		switch(ipmiVendor){
		case "Dell":
			apiContainerMap.put(dell_ipmihw_details, dell_ipmihwAPIObj);
			apiContainerMap.put(dell_ipmims_details, dell_ipmimsAPIObj);
			break;
		case "HP":
			apiContainerMap.put(hp_ipmihw_details, hp_ipmihwAPIObj);
			apiContainerMap.put(hp_ipmims_details, hp_ipmimsAPIObj);
			break;
		}
	}
}
