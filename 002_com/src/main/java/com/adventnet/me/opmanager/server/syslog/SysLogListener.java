/*
 * Receives syslog datagrams on a set of UDP ports through one NIO selector and turns each one into
 * a property map of time, host, process, severity and facility. A caller passes a port list to
 * checkForPortStatus, which closes channels for ports no longer listed and binds new ones. run, on
 * its own thread, loops on the selector, copies each datagram out and hands it to processPacket.
 * processPacket notifies live-viewer observers and queues a ProcessPacket task on SysLogScheduler,
 * which may also queue a SysLogForward task that resends the raw text to configured destinations.
 * A timer periodically turns the received counter into a messages-per-second rate.
 */
package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.me.opmanager.server.eventdb.SendSysLog;
import com.adventnet.ncm.devicemgmt.syslog.service.SyslogServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.SocketUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SysLogListener extends Observable implements Runnable {

    private static final String CONFIG_FILE = FileConstants.CONF_DIR + "SysLog.properties";
    /**
     * Port strings currently being listened on. This is the list referenced by
     * SyslogServer.portVsChannel, so both classes see the same entries. checkForPortStatus uses
     * membership here to decide whether a port needs binding.
     */
    private static List portVsChannel = SyslogServer.portVsChannel;
    /**
     * Period passed to scheduleAtFixedRate, in milliseconds: 300000 ms is five minutes between
     * rate computations.
     */
    private long delaySeconds = 300000;
    /**
     * Datagrams counted since the last timer tick. processPacket increments it and the timer task
     * resets it to zero.
     */
    private int received = 0;
    private Selector selector = null;
    /**
     * Socket receive buffer size in bytes. BUFFER_SIZE from the properties file overwrites it when
     * that file loads.
     */
    private int receiveBufferSize = 8192;
    /**
     * Capacity of the direct buffer attached to each channel, overwritten by BYTEBUFFER_SIZE.
     * DatagramChannel.receive discards any bytes of a datagram beyond this size.
     */
    private int byte_buffer_size = 2048;
    /**
     * Last computed rate in messages per second, as text. It stays null until the first timer
     * tick.
     */
    private String syslogFlow = null;
    /**
     * When true, processPacket notifies observers for every packet. addObserver and setViewerFlag
     * set it.
     */
    private boolean viewerFlag = false;
    private long startTime = 0;
    private SysLogScheduler schd = null;
    /**
     * Starts true so run does not call select before any channel is registered.
     * registerNewChannelsNow raises it again around each registration.
     */
    private boolean registerIsInProgress = true;
    private static SysLogListener handle = null;

    /**
     * Lazily creates the single listener. Synchronized so concurrent first calls build only one
     * instance; construction also starts the timer and opens the selector.
     */
    public static synchronized SysLogListener getInstance() {
        if (handle == null) {
            handle = new SysLogListener();
        }
        return handle;
    }

    private SysLogListener() {
        // In the lite edition nothing is started, so selector and schd stay null.
        if (!NmsUtil.isOPMLiteEdition) {
            startSYSLogServer();
        }
    }

    private void startSYSLogServer() {
        try {
            // Properties load first so later channel registrations use the configured buffer
            // sizes.
            loadSysLogProperties(); // Reading SysLog properties
            startReceiveCountThread();
            // The shared selector that run waits on and that every registered channel joins.
            selector = Selector.open();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        try {
            // Kept in its own try so an earlier failure does not stop the scheduler being
            // obtained; processPacket depends on it.
            schd = SysLogScheduler.getInstance();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Binds one non-blocking UDP channel per port to the server host address and registers it for
     * reads, returning a localized status text. On success the text names the last port. On the
     * first failure the loop stops and the text names the port being bound, while channels
     * registered in earlier iterations stay open and listed.
     */
    private String registerNewChannelsNow(String[] ports) {
        String port = null;
        try {
            DatagramChannel channel = null;
            DatagramSocket soc = null;
            InetSocketAddress isa = null;
            SelectionKey readKey = null;
            ByteBuffer buf = null;

            for (int i = 0; i < ports.length; i++) {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);
                soc = channel.socket();
                port = ports[i];
                String hostName = SocketUtil.getServerHost();
                // Integer.parseInt throws on a non-numeric port, which lands in the catch and
                // yields the failure message.
                isa = new InetSocketAddress(hostName, Integer.parseInt(ports[i]));
                soc.bind(isa); // binds the socket to the InetAddress specified by isa
                soc.setReceiveBufferSize(receiveBufferSize);
                // register waits while another thread is inside select on this selector, so run is
                // told to skip select and the pending select is woken before registering.
                registerIsInProgress = true;
                selector = selector.wakeup();
                readKey = channel.register(selector, SelectionKey.OP_READ);
                // Each channel gets its own direct buffer as the key attachment, which run clears
                // and reuses for every datagram on that channel.
                buf = ByteBuffer.allocateDirect(byte_buffer_size);
                readKey.attach(buf);
                registerIsInProgress = false;
                // The port is listed only after a successful register. A failed bind therefore
                // leaves it absent, and a later checkForPortStatus call tries it again.
                portVsChannel.add(port);

            }
            return NmsUtil.GetString("sysloglisten.serverstarted") + " " +port;
        } catch (Exception exc) {
            System.err.println("Syslog Server Failed to start :::Reader - socket create error:  - " + exc.getMessage());
            return MessageFormat.format(NmsUtil.GetString("sysloglisten.serverfailed"), exc.getMessage()) + " " + MessageFormat.format(NmsUtil.GetString("sysloglisten.port"),port);
        }
    }

    /**
     * Reconciles listening ports with portArr: listed ports missing from portArr are closed first,
     * then each port not yet listed is bound. When addListenMsg is true, ports already open
     * contribute an 'already listening' message. Returns the collected messages joined by ', '.
     */
    String checkForPortStatus(String[] portArr, boolean addListenMsg) {
        removeChannelsNotUsed(portArr);
        String msg = null;
        List msgList = new ArrayList();
        for (int i = 0; i < portArr.length; i++) {
            if (!portVsChannel.contains(portArr[i])) {
                msg = registerNewChannelsNow(new String[]{portArr[i]});
                msgList = checkForMessage(msg, msgList, portArr[i]);
            } else if(addListenMsg){
                msgList = checkForMessage(NmsUtil.GetString("sysloglisten.alreadylisten") + " " + portArr[i], msgList, portArr[i]);
            }
        }
        // toString of a list yields '[a, b]'. Dropping the first and last characters leaves 'a,
        // b', and an empty list gives ''.
        return msgList.toString().substring(1,msgList.toString().length()-1);
    }
    
    /**
     * Merges msg into msgList when an existing entry shares its first 20 characters, appending
     * only the port so one message covers several ports. For example, a started text ending ' 514'
     * plus a new started text for 515 becomes one entry ending ' 514,515', moved to the end of the
     * list. Otherwise msg is added as a new entry.
     */
    private List checkForMessage(String msg, List msgList, String port){
    	if(msgList.size() > 0){
    		Iterator itr = msgList.iterator();
    		int i = 0;
    		while(itr.hasNext()){
    			String testMessage = (String)itr.next();
    			String compareMessage = msg.substring(0,20);
    			if(testMessage.regionMatches(0,compareMessage,0,20)){
    				// i tracks the iterator position, so remove(i) takes out the matched entry.
    				// Returning at once means the iterator is not used after the list changes.
    				String newMessage = (String)msgList.remove(i);
    				newMessage = newMessage + "," + port;
    				msgList.add(newMessage);
    				return msgList;
    			}
    			i++;
    		}
    	}
    	msgList.add(msg);
    	return msgList;
    }
    
    /**
     * Closes every listed port that does not appear in portArr. flag is reset for each candidate,
     * so an empty portArr closes every listed port. Iterating a copied array lets removeChannels
     * change portVsChannel during the loop.
     */
    private void removeChannelsNotUsed(String[] portArr){
		boolean flag = true;
		Object[] mapArr = portVsChannel.toArray();
		for(int i=0; i< mapArr.length; i++){
			for(int j=0; j< portArr.length;j++){
				flag = true;
				if(mapArr[i].equals(portArr[j])){
					flag = false;
					break;
				}
			}
			if(flag){
				removeChannels(new String[]{mapArr[i].toString()});
			}
		}
	}

	/**
	 * Runs forever on the thread that executes it, waiting on the selector and turning each ready
	 * datagram into a DatagramPacket for processPacket. Read and argument errors are logged and
	 * the loop continues.
	 */
	public void run() {

        DatagramPacket p = null;
        DatagramChannel channel = null;
        while (true) {
            SocketAddress debugsa = null;
            try {
                // select is skipped while a registration is under way, so the loop comes straight
                // back around. Otherwise select blocks until a channel has data or wakeup is
                // called.
                if (!registerIsInProgress && selector.select() > 0) {
                    Set readyKeys = selector.selectedKeys();
                    Iterator i = readyKeys.iterator();
                    while (i.hasNext()) {
                        SelectionKey key = (SelectionKey) i.next();
                        ByteBuffer buf = (ByteBuffer) key.attachment();
                        buf.clear();
                        // The key must be removed from the selected set by hand, or the selector
                        // reports it again on the next pass.
                        i.remove();
                        channel = (DatagramChannel) key.channel();
                        // receive returns the sender address; the packet carries it so parsing can
                        // read the source IP.
                        SocketAddress inetsa = channel.receive(buf);
                        debugsa = inetsa;
                        // flip sets the limit to the bytes received, so the copy is exactly the
                        // datagram length: a 120-byte datagram gives a 120-byte bytarr.
                        buf.flip();
                        int bufsize = buf.limit();
                        // The bytes are copied out because the attached buffer is reused for the
                        // next datagram on this channel.
                        byte[] bytarr = new byte[bufsize];
                        buf.get(bytarr);
                        p = new DatagramPacket(bytarr, bufsize, inetsa);
                        processPacket(p, channel.socket().getLocalPort());

                    }
                }
            } catch (IOException exc) {
                System.err.println("Reader Thread  - socket read error: " + exc.getMessage());
                exc.printStackTrace();
                // Unless the error text mentions an interruption, details of the last built packet
                // are printed. p and channel may be from an earlier pass or null, which the inner
                // catch absorbs.
                if (exc.getMessage().indexOf("Interrupted") == -1) {
                    try {
                        System.err.println("Checking if socket bound is still bound -  " + channel.isConnected());
                        System.err.println("The junk packet: From Address -  " + p.getAddress());
                        System.err.println("Junk packet: length is  " + p.getLength());
                        System.err.println("Junk packet: Offset is " + p.getOffset());
                        System.err.println("Junk packet: get port is  " + p.getPort());
                    } catch (Exception e) {
                        System.err.println("There was an exception in junk packet parsing " + e.getMessage());
                    }
                }
            } catch (IllegalArgumentException ex) {
                // Logs the sender address type and whether it resolved, using the address saved
                // before the failure.
                System.err.println(ex.getMessage());
                try {
                    if (debugsa != null) {
                        System.err.println("Instance of " + debugsa.getClass().getName());
                        System.err.println("isunresolved=" + ((InetSocketAddress) debugsa).isUnresolved());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancel and close the channels bound to the given ports
     *
     * @param ports
     * Ports on which the Syslog server should stop listening
     */
    private void removeChannels(String [] ports) {
        try {
            Set selKeySet = null;
            SelectionKey k = null;
            DatagramChannel dChannel = null;
            // For each port, scans all registered keys for a channel bound to that local port.
            // Only the first match is cancelled and closed, then the port string is dropped from
            // portVsChannel.
            for(int i=0; i< ports.length; i++){
            selKeySet = selector.keys();
            // Parsing up front makes a non-numeric port throw before any key is touched. The
            // exception reaches the outer catch, and the remaining ports are skipped.
            Integer.parseInt(ports[i]);
            Iterator j = selKeySet.iterator();
            while (j.hasNext()) {
                k = (SelectionKey) j.next();
                dChannel = (DatagramChannel) k.channel();
                int portno = (int) (dChannel.socket().getLocalPort());
                if (portno != Integer.parseInt(ports[i])) {
                    continue;
                }
                // Cancelling the key removes the channel from the selector at its next select, so
                // run stops seeing it.
                k.cancel();
                synchronized (dChannel) {
                    dChannel.disconnect();
                    dChannel.close();
                    dChannel = null;
                }
                portVsChannel.remove(ports[i]);
                break;
            }
        }
        } catch (Exception ex) {
            System.err.println(" Error removing ports" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Schedules a timer that fires immediately and then every delaySeconds milliseconds, turning
     * the received count into a per-second rate.
     */
    private void startReceiveCountThread() {
        try {
            Timer t = new Timer();
            t.scheduleAtFixedRate(new TimerTask() {

                public void run() {
                    int receiverSeconds = 0;
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // On the first tick the interval is taken as 300 seconds, the nominal period.
                    // Later ticks use the actual seconds since the previous tick.
                    if (startTime == 0) {
                        startTime = (System.currentTimeMillis() / 1000);
                        receiverSeconds = 300;
                    } else {
                        receiverSeconds = new Long((System.currentTimeMillis() / 1000) - startTime).intValue();
                        startTime = (System.currentTimeMillis() / 1000);
                    }
                    if (receiverSeconds > 0) {
                        // Integer division: 1500 datagrams over 300 seconds gives 5, and 200 over
                        // 300 gives 0.
                        int rate = (int) (received / receiverSeconds);
                        setSysLogFlowRate(rate + "");
                        received = 0;
                    }
                }

            }, new Date(), delaySeconds);

        } catch (Exception exe) {
            exe.printStackTrace();
            System.out.println("Exception while removing temporary files from temp folder");
        }
    }

    private void setSysLogFlowRate(String rate) {
        syslogFlow = rate;
    }

    /**
     * Package-private accessor for the last published rate; null before the timer first runs.
     */
    String getSysLogFlowRate() {
        return syslogFlow;
    }

    /**
     * Closes the channel of every key registered with the selector. Close errors are ignored so
     * one failure does not stop the rest.
     */
    public void closeChannels() {
        Set keyset = selector.keys();
        Iterator iter = keyset.iterator();
        while (iter.hasNext()) {
            SelectionKey selkey = (SelectionKey) iter.next();
            try {
                selkey.channel().close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Overload for the live viewer. Besides registering the observer it switches on viewerFlag,
     * without which processPacket notifies no one.
     */
    public void addObserver(SysLogObserverImpl observer) {
        viewerFlag = true;
        super.addObserver(observer);
    }

    /**
     * Called from run for each datagram with the receiving local port. Observers get a map with
     * keys Port and Packet before parsing is queued, so the viewer is notified whatever the
     * scheduler does.
     */
    public void processPacket(DatagramPacket p, int port) {
        received++;
        if (viewerFlag) {
            HashMap viewerMap = new HashMap();
            viewerMap.put("Port", new Integer(port));
            viewerMap.put("Packet", p);
            // setChanged is required before notifyObservers; without it Observable sends nothing.
            setChanged();
            notifyObservers(viewerMap);
        }
        // Parsing runs on the scheduler's threads so run returns to the selector quickly. A false
        // return is only logged, and nothing retries the packet.
        boolean isExecuted = schd.scheduleNow(new ProcessPacket(p, port));
        if (!isExecuted) {
            System.err.println("SysLog Threads are busy::::::::::::::::::::");
        }
    }

    public void setViewerFlag(boolean viewerFlag) {
        this.viewerFlag = viewerFlag;
    }

    /**
     * Reads BUFFER_SIZE and BYTEBUFFER_SIZE from CONFIG_FILE. On failure the defaults 8192 and
     * 2048 stay, except that a BUFFER_SIZE already parsed is kept when BYTEBUFFER_SIZE fails.
     */
    private void loadSysLogProperties() {
        FileInputStream finput = null;
        try {
            Properties prop = new Properties();
            finput = new FileInputStream(CONFIG_FILE);
            prop.load(finput);
            receiveBufferSize = Integer.parseInt((prop.getProperty("BUFFER_SIZE")));
            byte_buffer_size = Integer.parseInt((prop.getProperty("BYTEBUFFER_SIZE")));
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            try {
                // finput is null when the file could not be opened; the resulting exception is
                // caught and printed here.
                finput.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

    }

    /**
     * Task carrying one datagram and its local port. The scheduler runs it for normal handling,
     * and SysLogObserverImpl also builds one and calls processMessage directly to get a parsed
     * copy for display.
     */
    class ProcessPacket implements Runnable {

        int port = -1;
        DatagramPacket packetToProcess = null;

        public ProcessPacket(DatagramPacket packet, int port) {
            this.packetToProcess = packet;
            this.port = port;
        }

        public void run() {
        	// Forwarding status is read per packet, so a change takes effect from the next
        	// datagram. The forward task gets the unparsed packet.
        	String status = SysLogProcessUtil.getInstance().getSysLogForwardStatus();
        	if("true".equals(status)){
        		 schd.scheduleNow(new SysLogForward(packetToProcess));
        	}

            processMessage(true);
        }

        /**
         * Parses the datagram into a Properties map. Returns null when the PRI is missing or
         * non-numeric, or when anything throws. matchFlag true drops the device timestamp and runs
         * filter matching; false keeps the device timestamp at the end of the text and skips
         * matching.
         */
        public Map processMessage(boolean matchFlag) {
            try {
                String hostName = packetToProcess.getAddress().getHostAddress();

                String hostIp = "";
                // Bytes are decoded as UTF-8 over the packet length only, then trimmed so leading
                // spaces do not shift the later index checks.
                String message = new String(packetToProcess.getData(), 0, packetToProcess.getLength(), "UTF-8");
                message = new String(message.trim());
    
                NmsLogMgr.OPMMISC.log("Received Syslog Message:SysLogListener" + message + "from the device" + hostName, 4);
                Properties moProps = new Properties();

                int lbIdx = message.indexOf('<');
                int rbIdx = message.indexOf('>');
                // A PRI needs '<' before '>' with at least one character between them. '<>', or a
                // message lacking either bracket, is rejected.
                if ((lbIdx < 0) || (rbIdx < 0) || (lbIdx >= (rbIdx - 1))) {
                    return null;
                } else {
                    int priCode = 0;
                    // For '<34>Oct 11 22:14:15 host su: msg', priStr is '34'. The integer goes to
                    // SysLogMesgUtil for the facility and severity names.
                    String priStr = message.substring(lbIdx + 1, rbIdx);
                    String facility = null;
                    String priority = null;
                    try {
                        priCode = Integer.parseInt(priStr);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    try {
                        facility = SysLogMesgUtil.getFacilityString(SysLogMesgUtil.computeFacility(priCode));
                        priority = SysLogMesgUtil.getPriorityString(SysLogMesgUtil.computePriority(priCode));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    message = message.substring(rbIdx + 1, message.length());
                    String timestamp = null;
                    // check for the standard "Mmm dd hh:mm:ss " timestamp layout
                    boolean stdMsg = true;
                    // Checks the fixed positions of 'Mmm dd hh:mm:ss '. In 'Oct 11 22:14:15 host
                    // su: msg', indexes 3 and 6 are spaces, 9 and 12 are colons and 15 is a space.
                    // Text shorter than 16 characters cannot hold this layout.
                    if (message.length() < 16) {
                        stdMsg = false;
                    } else if ((message.charAt(3) != ' ') || (message.charAt(6) != ' ') || (message.charAt(9) != ':') || (
                            message.charAt(12) != ':') || (message.charAt(15) != ' ')) {
                        stdMsg = false;
                    }

                    if (!stdMsg) {
                        try {
                            // Both branches store the receive time in milliseconds, not the
                            // device's own timestamp.
                            timestamp = String.valueOf(System.currentTimeMillis());
                        } catch (IllegalArgumentException ex) {
                            timestamp = "";
                        }
                    } else { // Standard Format message
                        timestamp = String.valueOf(System.currentTimeMillis());
                        if (!matchFlag) {
                            // For the viewer the device time moves to the end: 'Oct 11 22:14:15
                            // host su: msg' becomes 'host su: msg Oct 11 22:14:15'.
                            message = message.substring(16) + " " + message.substring(0, 15);
                        } else {
                            message = message.substring(16);
                        }
                    }

                    if (stdMsg) // Standard Format message
                    {
                        // In the standard layout, the first word after the timestamp is treated as
                        // the host and removed, leaving 'su: msg'. Non-standard messages keep
                        // their first word.
                        int hIdx = message.indexOf(" ");
                        if (hIdx != -1) {
                            message = message.substring(hIdx + 1);
                        }
                    }
                    NmsLogMgr.OPMMISC.log("SysLogListener Standard Msg::::" + stdMsg + "::::hostName::::" + hostName, 4);
                    TopoAPI topoapi = null;
                    String deviceName = null;
                    ManagedObject obj = null;
                    try {
                        // The sender IP is the source, not any host name in the text. Its node is
                        // looked up by IP, and only a managed TopoObject supplies moProps;
                        // otherwise moProps stays empty.
                        hostIp = hostName;
                        topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                        deviceName = topoapi.getNodeNameByIP(hostIp);
                        obj = topoapi.getByName(deviceName);

                        if (obj != null){
                        	if ((obj instanceof TopoObject) && obj.getManaged()) {
                        		moProps = obj.getProperties();
                        	}
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    NmsLogMgr.OPMMISC.log("SysLogListener MOProps" + moProps, 4);


                    int processId = 0;
                    lbIdx = message.indexOf('[');
                    rbIdx = message.indexOf(']');
                    int colonIdx = message.indexOf(':');
                    int spaceIdx = message.indexOf(' ');
                    String processName = "";
                    String processIdStr = "";

                    // Tag parsing. 'sshd[123]: Accepted' has '[' at 4, ']' at 8, ':' at 9 and ' '
                    // at 10, so it takes the else branch: name 'sshd', id 123, text 'Accepted'.
                    // 'su: msg' has no brackets, a colon at 2 and a space at 3, giving name 'su'
                    // with id 0. Any other shape leaves the message whole.
                    if ((lbIdx >= rbIdx - 1) || (colonIdx != rbIdx + 1) || (spaceIdx != colonIdx + 1)) {

                        if (!((lbIdx < 0) && (rbIdx < 0)) || (colonIdx <= 0) || (spaceIdx != colonIdx + 1)) {
                            // no usable "name: " prefix
                        } else // no [xx]: No process id
                        // but there is a space after the colon
                        {
                            processName = message.substring(0, colonIdx);
                            message = message.substring(colonIdx + 2);
                        }
                    } else {
                        processName = message.substring(0, lbIdx);
                        processIdStr = message.substring(lbIdx + 1, rbIdx);
                        message = message.substring(colonIdx + 2);
                        try {
                            processId = Integer.parseInt(processIdStr);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            processId = 0;
                        }
                    }

                    // With no tag, the facility name serves as the Category.
                    if (processName == null || processName.equals("")) {
                        processName = facility;
                    }

                    message = message.replaceAll("<", "[");
                    message = message.replaceAll(">", "]");
                    Properties mesgProp = new Properties();
                    mesgProp.put("Time", timestamp);
                    mesgProp.put("Message", message);
                    mesgProp.put("Host", hostIp);
                    mesgProp.put("Source", hostIp);
                    mesgProp.put("ProcessID", String.valueOf(processId));
                    mesgProp.put("Severity", priority);
                    mesgProp.put("Category", processName);
                    mesgProp.put("Facility", facility);
                    // Port is stored as an Integer, so readers use get and toString;
                    // Properties.getProperty returns null for non-String values.
                    mesgProp.put("Port", new Integer(port));
                    NmsLogMgr.OPMMISC.log("Received Syslog Message Props:SysLogListener" + mesgProp + "from the device" + hostName, 4);
                    // Comparison with filter
                    if (matchFlag && !moProps.isEmpty()) {
                    	 // Filters run only on the scheduled path, and only when the sender maps
                    	 // to a managed topology object.
                    	 SysLogParser.getInstance().matchMessage(mesgProp, moProps);
                    }
                    // The same map is returned whether or not a filter matched.
                    return mesgProp;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Resends one received datagram to every forward destination. A message without the standard
     * timestamp after the PRI is rebuilt by convertToSysLogMsg with the current time and the
     * sender IP; a standard one is sent as received.
     */
    class SysLogForward implements Runnable {

        int port = -1;
        String host = null;
        DatagramPacket packetToProcess = null;

        public SysLogForward(DatagramPacket packet) {
            this.packetToProcess = packet;

        }

          public void run() {
          Vector fwdVec = SysLogProcessUtil.getInstance().getSysLogForwardDetails();
          // Decoded with the platform default charset, unlike the UTF-8 used in processMessage.
          String sysMsg = new String(packetToProcess.getData(),0,packetToProcess.getLength());
          int gIdx = sysMsg.indexOf(">");
          int lIdx = sysMsg.indexOf("<");
          String message = sysMsg.substring(gIdx+1);
          boolean stdMsg = true;
            if (message.length() < 16) {
                stdMsg = false;
            } 
            else if ((message.charAt(3) != ' ') || (message.charAt(6) != ' ') || (message.charAt(9) != ':') || (
                    message.charAt(12) != ':') || (message.charAt(15) != ' ')) {
                stdMsg = false;
            }
          if (!stdMsg)   {
          try {
            // If the PRI cannot be parsed, the exception is logged and the original text is
            // forwarded unchanged.
            int priority = Integer.parseInt(sysMsg.substring(lIdx+1,gIdx));
            String hostName = packetToProcess.getAddress().getHostAddress();
            sysMsg = SysLogProcessUtil.getInstance().convertToSysLogMsg(priority,System.currentTimeMillis(),hostName,message);
          } catch (Exception excp) {
             NmsLogMgr.OPMMISC.log("Invalid SysLog Message " + sysMsg, 4);
             excp.printStackTrace();
          }
          }
        try { 
         // Each entry is a Hashtable with Dest_Addr and Dest_Port. A missing key or bad port
         // throws out of the whole loop, so later destinations are skipped.
         for(Iterator ite = fwdVec.iterator();ite.hasNext();) {
          Hashtable destTable = (Hashtable) ite.next();
          host = destTable.get("Dest_Addr").toString();
          port = Integer.parseInt(destTable.get("Dest_Port").toString());
          // A new sender is made per destination; its boolean result only chooses the log line.
          boolean sendSysLog = (new SendSysLog()).sendSysLogNotification(host,port,sysMsg);
          if(sendSysLog) {
             NmsLogMgr.OPMMISC.log("SysLog Forwarded to " + host + ":" + port +" with message:"+sysMsg, 4);
          } else {
             NmsLogMgr.OPMMISC.log("Unable to Forward SysLog to " + host + ":" + port, 4);
          }
         }
       } catch (Exception e) {
             e.printStackTrace();
       }           
     }
  }
}
