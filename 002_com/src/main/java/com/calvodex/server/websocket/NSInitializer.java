/*
 * Sets up the server-side notification connection through the NSProvider singleton, using the NAT
 * host name, the web server port, SSL and the server auth key as client id. It then connects. On
 * any failure it waits timeout seconds and tries again recursively until a connect succeeds. The
 * wait is read once from the ns.timeout system property when the singleton is built.
 */
package com.calvodex.server.websocket;

import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NSInitializer {

    private static NSInitializer instance = null;
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    /**
     * Default wait in seconds between connect attempts; the ns.timeout property can override it.
     */
    private static int timeout = 30;
    private NSDataListener dataProcessor = null;

    private NSInitializer()
    {
        init();
    }

    private void init() {
        dataProcessor = new NSDataProcessor();

        if (System.getProperty("ns.timeout") != null) {
            try {
                int tout = Integer.parseInt(System.getProperty("ns.timeout"));
                // Only values from 1 to 60 are accepted, so for example "90" or "0" keeps 30, and
                // a non-numeric value is logged and also keeps 30.
                if (tout > 0 && tout <= 60) {
                    timeout = tout;
                }
            } catch (NumberFormatException e) {
                LOGGER.log(Level.INFO, "NSInitializer:: init:: invalid timeout.", e);
            }
        }
    }

    public static synchronized NSInitializer getInstance() {

        if (instance == null) {
            instance = new NSInitializer();
        }

        return instance;
    }

    public void initializeNotificationServer() {
        try {

            String host = MSPUtil.getInstance().getNATName();
            NSProvider.getInstance().setHost(host);

            // A non-numeric port throws here and goes to the retry path.
            int port = Integer.parseInt(NmsUtil.getWebServerPort());
            NSProvider.getInstance().setPort(port);

            NSProvider.getInstance().setSSL(true);

            String clientID = NSAuthKeyGenerator.getInstance().getServerAuthKey();
            NSProvider.getInstance().setClientID(clientID);

            NSProvider.getInstance().setIsServer(true);

            // A listener that was set earlier is kept, so only the first call installs
            // dataProcessor.
            if (NSProvider.getInstance().getDataListener() == null) {
                NSProvider.getInstance().setDataListener(dataProcessor);
            }

            NSProvider.getInstance().connect();

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "NSInitializer:: initializeNotificationServer:: Exception :: " + e.getMessage());
            try {
                LOGGER.log(Level.INFO, "NSInitializer:: initializeNotificationServer:: Going to retry with Notification Server");
                TimeUnit.SECONDS.sleep(timeout);
            } catch (Exception ex) {
            }
            // Each failure adds a stack frame, and the method returns only when connect completes
            // without an exception.
            initializeNotificationServer();
        }
    }
}
