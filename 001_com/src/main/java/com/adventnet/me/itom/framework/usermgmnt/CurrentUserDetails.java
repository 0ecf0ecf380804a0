package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;

import java.util.Properties;

/**
 * The user of the running request: the cached details (OpManagerAPICache of "userIdcache") of the
 * user held in APIThreadLocal, or null outside a user's request.
 */
public class CurrentUserDetails {

	public static OpManagerAPICache getCurrentUser() {
		Object props = APIThreadLocal.get();
		if (!(props instanceof Properties) || ((Properties) props).getProperty("USERID") == null) {
			return null;
		}
		return (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", Long.valueOf(((Properties) props).getProperty("USERID")));
	}

	public static void removeCurrentUser() {
		APIThreadLocal.remove();
	}
}
