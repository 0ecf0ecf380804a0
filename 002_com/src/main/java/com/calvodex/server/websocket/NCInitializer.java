/*
 * Connects this probe to the central server as a WebSocket client and reports its status there as
 * module 1004. The singleton registers with NOCServerCommAPI when it is built.
 * initializeNotificationClient then copies the central host, port, protocol and region id into
 * NCProvider and connects. Failures are retried after ReadInterval seconds until a connect
 * succeeds. The static flags isConnected and isAlerted limit reporting to one success report per
 * connection and one alert per outage. closeCode is set from outside and picks the alert text.
 */
package com.calvodex.server.websocket;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NCInitializer implements ModuleListener {

    /**
     * Created lazily inside the synchronized getInstance, so at most one instance exists.
     */
    private static NCInitializer instance = null;
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    /**
     * Runs NCSessionRunnable every 30 seconds once initializeNotificationClient has finished its
     * connection attempt.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * True once a failure alert has been sent; a successful report clears it so the next outage
     * can alert again.
     */
    private static boolean isAlerted = false;
    private static boolean isRegistered = false;
    /**
     * True once success has been reported, so reconnects do not repeat the report until a failure
     * resets it.
     */
    private static boolean isConnected = false;
    /**
     * Defaults to 1000 and is public so other code can store the last close code; 1012 and 1013
     * suppress the alert, and getCloseReason turns the value into alarm text.
     */
    public static int closeCode = 1000;
    private NCDataListener dataProcessor = null;

    private NCInitializer() {
        // The listener must exist before registration, because initializeNotificationClient hands
        // it to NCProvider.
        init();
        registerNotification();
    }

    private void init() {
        dataProcessor = new NCDataProcessor();
    }

    public static synchronized NCInitializer getInstance() {

        if (instance == null) {
            instance = new NCInitializer();
        }

        return instance;
    }

    private void registerNotification() {
        if (!isRegistered) {
            try {
                // Uses the same 1004 id as getModuleID, sendData and deRegister.
                NOCServerCommAPI.getInstance().registerForNotification(1004, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setRequest(DataObject dataObject) {
    }

    @Override
    public int getModuleID() {
        return 1004;
    }

    public void shutDown() {
        // Deregisters the module only; the periodic task keeps running until stopScheduler is
        // called.
        SPPNOCHandler.getInstance().deRegister(1004);
        isRegistered = false;
    }

    public void initializeNotificationClient() {
        try {
            String centralhost = NOCServerCommAPI.getInstance().getNOCServerName();
            NCProvider.getInstance().setHost(centralhost);

            int centralport = NOCServerCommAPI.getInstance().getNOCServerPort();
            NCProvider.getInstance().setPort(centralport);

            String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
            // Case-sensitive match, so only the exact value "https" turns on SSL; a null protocol
            // throws and goes to the retry path.
            boolean isSSL = protocol.equals("https");
            NCProvider.getInstance().setSSL(isSSL);

            String probeName = NOCServerCommAPI.getInstance().getRegionID();
            NCProvider.getInstance().setClientID(probeName);

            NCProvider.getInstance().setIsServer(false);

            // A listener that was set earlier is kept, so only the first call installs
            // dataProcessor.
            if (NCProvider.getInstance().getDataListener() == null) {
                NCProvider.getInstance().setDataListener(dataProcessor);
            }

            // A failed connect throws into the catch below, which skips the success report.
            NCProvider.getInstance().connect();

            // Example: at startup isConnected is false, so the first successful connect sends
            // isWebsocketRegistered=true and sets isConnected. Later reconnects send nothing until
            // a failure alert clears isConnected.
            if (!isConnected) {
                sendDataToCentral(getStartID(), true, "");
                isConnected = true;
                isAlerted = false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "NCInitializer:: initializeNotificationServer:: Exception :: " + e.getMessage());
            // 1012 (service restart) and 1013 (try again later) raise no alert
            if (!isAlerted && closeCode != 1012 && closeCode != 1013) {
                sendDataToCentral(getStartID(), false, e.getMessage());
                isAlerted = true;
                isConnected = false;
            }
            try {
                LOGGER.log(Level.INFO, "NCInitializer:: initializeNotificationServer:: Going to retry with Notification Server");
                // A missing or non-numeric ReadInterval throws, the exception is swallowed, and
                // the retry starts at once without a wait.
                TimeUnit.SECONDS.sleep(Long.parseLong(SPPCommParser.getInstance().getMainProperty("ReadInterval")));
            } catch (Exception ee) {
            }
            // The retry is recursive, so each failure adds a stack frame, and the method returns
            // only after a connect succeeds.
            initializeNotificationClient();
        }
        // The first run is 30 seconds after scheduling, then every 30 seconds.
        scheduler.scheduleAtFixedRate(new NCSessionRunnable(), 30, 30, TimeUnit.SECONDS);
    }

    public void stopScheduler() {
        // Interrupts a running task and cancels the periodic ones; the executor cannot be reused,
        // and later scheduling on it throws RejectedExecutionException.
        scheduler.shutdownNow();
    }

    private void sendDataToCentral(long probeID, boolean isWebsocketRegistered, String message) {
        Properties props = new Properties();
        props.setProperty("probeID", String.valueOf(probeID));
        props.setProperty("isWebsocketRegistered", String.valueOf(isWebsocketRegistered));
        if (!isWebsocketRegistered) {
            // alarmMessage is sent only with failure reports and is taken from the current
            // closeCode.
            props.setProperty("alarmMessage", getCloseReason());
        }
        props.setProperty("errorMessage", message);

        DataObject sendDo = new DataObject();
        sendDo.setUserProperties(props);
        NOCServerCommAPI.getInstance().sendData(sendDo, 1004, 0);
    }

    /**
     * Returns the startID of the last CustomerDetails element in the NOC server details file. It
     * returns 0 when the file is missing or cannot be parsed, or when no such element exists.
     */
    private long getStartID() {
        long startID = 0;
        File nocFile = new File(FileConstants.NOCSERVERDETAILS_XML);
        try {
            Element root = XmlParseUtil.getXmlDocument(nocFile);
            if (root != null) {
                NodeList list = root.getElementsByTagName("CustomerDetails");
                int len = list.getLength();
                for (int i = 0; i < len; i++) {
                    Node node = list.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elt = (Element) node;
                        // A non-numeric value throws, which ends the loop; the method then returns
                        // the last value parsed so far, or 0 if none was parsed.
                        startID = Long.parseLong(elt.getAttribute("startID"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startID;
    }

    /**
     * Looks up localized text for closeCode. Codes with no case here, such as 1000 or 1012, get
     * the generic connection-lost text.
     */
    private String getCloseReason() {
        String msg = null;
        switch (closeCode) {
            case 1001:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1001");
                break;
            case 1002:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1002");
                break;
            case 1003:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1003");
                break;
            case 1006:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1006");
                break;
            case 1007:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1007");
                break;
            case 1008:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1008");
                break;
            case 1009:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1009");
                break;
            case 1010:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1010");
                break;
            case 1011:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1011");
                break;
            case 1015:
                msg = NmsUtil.GetString("webclient.websocket.close.reason.1015");
                break;
            default:
                msg = NmsUtil.GetString("webclient.websocket.connection.lost");
                break;
        }
        return msg;
    }
}
