/*
 * Resolves a localized string by casting the key to String and passing it to NmsUtil.GetString.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.service.tpiservice.i18n.I18NUtil;
import com.adventnet.nms.util.NmsUtil;

public class OPMI18NUtil implements I18NUtil{
	
	public String getString(Object key) {
		return NmsUtil.GetString((String)key);
	}

}
