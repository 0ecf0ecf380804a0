/*
 * Guards the NFA v2 filter parameter: only the value Attacks, in any case, needs the attacksRead
 * permission. Any other value, null included, passes, and an exception is logged and denies.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NFAScopeHandler {

	private static final Logger LOGGER = Logger.getLogger(NFAScopeHandler.class.getName());

	public boolean isAuthorisedNFAV2Filter (ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{
		try {
			String paramValue = scopeData.getParamValue();
			// Calling equalsIgnoreCase on the constant keeps a null parameter from throwing.
			if("Attacks".equalsIgnoreCase(paramValue)) {
				return scopeData.getPermissions().contains("attacksRead");
			} else {
				return true;
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception in isAuthorisedNFAV2Filter : ",e);
		}
		return false;

	}
	
}
