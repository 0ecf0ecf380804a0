/*
 * Reads an XML file once, when the singleton is first created, into a static table that maps each
 * role and route to three dropdown display flags, then answers which flags apply to the role of
 * the current API caller. init walks every Route element and each RoleToPageMapping inside it,
 * builds one flag map per mapping and files that map under every listed role and route.
 * getCustomerCombo takes the caller's user id from the per-thread properties, derives one of five
 * roles and returns that role's route map. It returns null when there is no request context, a
 * lookup fails or the role got no mappings.
 */
package com.adventnet.me.itom.framework.msp;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSPCustomerComboController {

	// Map<DisplayParameter,Value>
	private static Map<String, String> dropdownCtrlMap = null;

	// Map<Role,Map<Route,Map<DisplayParameter,Value>>>
	private static Map<String, Map<String, Map<String, String>>> accessCtrlMap = new HashMap<String, Map<String, Map<String, String>>>();

	/**
	 * Roles named in the XML but not in this set are logged and skipped by init.
	 */
	private static Set<String> allowedRoles = new HashSet<String>();
	
	private static MSPCustomerComboController instance = null;
	
	private static final Logger LOGGER = Logger.getLogger("com.adventnet.opmanager");
	
	static {		
		allowedRoles.add("MSPAdmin");
		allowedRoles.add("MSPOperator");
		allowedRoles.add("CustomerAdmin");
		allowedRoles.add("CustomerOperator");
		allowedRoles.add("Users");		
	}

	private MSPCustomerComboController(){
		init();
	}
	
	/**
	 * Synchronized so that concurrent first callers create one instance, and init loads the table
	 * only once.
	 */
	public static synchronized MSPCustomerComboController getInstance(){
		if(instance == null){
			instance = new MSPCustomerComboController();
		}
		return instance;
	}

	/**
	 * Checks run in a fixed order, so admin checks win: an admin whose type is "Customer" gets
	 * CustomerAdmin. A caller who is not authorized becomes an operator of their type. An
	 * authorized non-admin, or a type other than "MSP" or "Customer", falls through to Users.
	 */
	public Map<String, Map<String, String>> getCustomerCombo(){
		String role = null;
		try {			
			Properties prop =(Properties) APIThreadLocal.get();
			if(prop == null)
			{
				 LOGGER.log(Level.INFO, "Request not received from client. Hence returning null.");
				return null;
			}
			// A missing or non-numeric USERID, or a null user type at the equals calls below,
			// throws; the catch then returns null.
			Long userId = Long.valueOf(prop.getProperty("USERID"));
			String userType = UserUtil.getInstance().getMSPUserType(userId); //No I18N
	
			if (UserUtil.getInstance().isAdminUser() && userType.equals("MSP")) //No I18N
			{
				role = "MSPAdmin";	
			}
	
			else if (UserUtil.getInstance().isAdminUser() && userType.equals("Customer")) //No I18N
			{
				role = "CustomerAdmin"; 	
			}
	
			else if (!UserUtil.getInstance().isUserAuthorized() && userType.equals("MSP")) //No I18N
			{
				role = "MSPOperator";	
			}
	
			else if (!UserUtil.getInstance().isUserAuthorized() && userType.equals("Customer")) //No I18N
			{
				role = "CustomerOperator"; 	
			} 
			else 
			{
				role = "Users";
			}
			LOGGER.log(Level.INFO, "Role is {0}", role);	
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Exception occured while fetching customer combo for the role.", e);
			return null;
		}
		// Null when no mapping for this role was loaded, for example after init failed.
		return accessCtrlMap.get(role);
		
	}

	private void init(){
		try {
			// Any parse or structure error is caught at the end of init and loading stops there;
			// mappings already stored stay in place.
			Document doc = XmlUtil.parseXML(new File(FileConstants.MSP_CUSTOMER_COMBO_XML));

			NodeList rootNL = doc.getElementsByTagName("Route"); //No I18N

			for(int i = 0; i < rootNL.getLength();i++)
			{			
				Element rootNode = (Element)rootNL.item(i);		
				NamedNodeMap rootNMap = rootNode.getAttributes();
				Node routeNode = rootNMap.getNamedItem("name"); //No I18N
				// A name of "a,b" yields routes "a" and "b". Nothing is trimmed, so "a, b" keeps
				// the leading space on " b".
				String[] routeList = routeNode.getNodeValue().split(",");
				// Matches RoleToPageMapping elements at any depth below this Route.
				NodeList rootCNL = rootNode.getElementsByTagName("RoleToPageMapping"); //No I18N

				for(int j = 0; j < rootCNL.getLength(); j++)
				{
					Node childNode = rootCNL.item(j);
					NamedNodeMap childNMap = childNode.getAttributes();					
					Node roleNode = childNMap.getNamedItem("roles"); //No I18N

					dropdownCtrlMap = new HashMap<String, String>();

					// Disabled Node
					Node disabled = childNMap.getNamedItem("disabled");
					// Defaults to "false"; only the exact strings "true" and "false" are kept, so
					// "TRUE" also becomes "false".
					if (disabled == null) {
						dropdownCtrlMap.put("disabled", "false"); // No I18N
					} else {
						String disNodeValue = disabled.getNodeValue();
						if ("true".equals(disNodeValue)
								|| "false".equals(disNodeValue)) { // No I18N
							dropdownCtrlMap.put("disabled", disNodeValue); // No
																			// I18N
						} else {
							dropdownCtrlMap.put("disabled", "false"); // No I18N
						}
					}

					// Central Node
					Node centralNode = childNMap.getNamedItem("showCentral"); //No I18N
					// Defaults to "true", unlike the other two flags.
					if (centralNode == null) {
						dropdownCtrlMap.put("showCentral", "true"); // No I18N
					} else {
						String nodeValue = centralNode.getNodeValue();
						if ("true".equals(nodeValue) || "false".equals(nodeValue)) { // No
																						// I18N
							dropdownCtrlMap.put("showCentral", nodeValue); // No I18N
						} else {
							dropdownCtrlMap.put("showCentral", "true"); // No I18N
						}
					}

					// Probe Node
					Node probeNode = childNMap.getNamedItem("showCustomers"); //No I18N
					// Defaults to "false".
					if (probeNode == null) {
						dropdownCtrlMap.put("showCustomers", "false");// No I18N
					} else {
						String nodeValue = probeNode.getNodeValue();
						if ("true".equals(nodeValue)|| "false".equals(nodeValue)) { // No I18N
							dropdownCtrlMap.put("showCustomers", nodeValue); // No I18N
						} else {
							dropdownCtrlMap.put("showCustomers", "false"); // No I18N
						}
					}

					// Map<Route,Map<DisplayParameter,Value>>
					Map<String, Map<String, String>> routeCtrlMap = null;
					// Role names are split on commas like routes, without trimming, so " MSPAdmin"
					// would fail the allowedRoles check.
					String[] roles = roleNode.getNodeValue().split(",");
					for (String role : roles) {
						if (allowedRoles.contains(role)) {
							// Putting route mappings for existing roles
							if ((routeCtrlMap = accessCtrlMap.get(role)) == null) {
								routeCtrlMap = new HashMap<String, Map<String, String>>();
								accessCtrlMap.put(role, routeCtrlMap);
							}
							// A later mapping for the same role and route replaces the earlier
							// one.
							for (String route : routeList) {
								routeCtrlMap.put(route, dropdownCtrlMap);
							}
						} else {
							LOGGER.log(Level.INFO, "Invalid role ["+role+"] specified. Hence skipping."); // No I18N
						}
					}		
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Exception occured while initializing customer combo for the role.", e);
		}
	}

}
