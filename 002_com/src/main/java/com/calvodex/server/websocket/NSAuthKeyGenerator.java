package com.calvodex.server.websocket;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;

/**
 * The key this server identifies itself with to the notification server: made once and kept
 * (module NotificationServer in ModuleEARKey).
 */
public class NSAuthKeyGenerator {

    private static NSAuthKeyGenerator instance = null;

    private NSAuthKeyGenerator() {
    }

    public static synchronized NSAuthKeyGenerator getInstance() {
        if (instance == null) {
            instance = new NSAuthKeyGenerator();
        }
        return instance;
    }

    public String getServerAuthKey() {
        return ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("NotificationServer");
    }
}
