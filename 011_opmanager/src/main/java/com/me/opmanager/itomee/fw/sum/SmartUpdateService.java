/*
 * Runs a software upgrade as its own process. It waits for the locally running product to stop
 * answering, serves a small status page over a raw HTTP or TLS server socket, and launches an
 * external update tool whose output goes to a status log. It tails that log to track progress,
 * then restarts the product. The status text and percentage sit in shared fields that the monitor
 * thread sets through the synchronized UpgradeStatus method and that each page request reads. As a
 * probe, it initializes RegionalSUMUtil from environment variables, reports stage codes to the
 * central server, and zips recent logs when the updater fails.
 */
package com.me.opmanager.itomee.fw.sum;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;

public class SmartUpdateService {

    /**
     * isUpgradeRunning starts true so the first loop in monitorUpgrade keeps reading until
     * invokeUpdMgr clears it. isUpgradeSuccess starts true, so the page shows no failure until the
     * updater's exit code is known. showUI keeps the accept loop in showStatusInUI alive.
     */
    private boolean isProbe = false, isSSLEnabled = false, showUI = true, isWindows, isUpgradeSuccess = true, isUpgradeRunning = true;
    private String centralHostName, centralProtocol, regionID, probeID, authKey;
    private String updPageContent;
    private String updClassPath;
    private int localPort, centralPort;
    private static Logger upd_logger = null;
    private Socket socket = null;
    private ServerSocket server = null;
    private ExecutorService pool = null;
    private static final int MAX_CLIENT_COUNT = 10;
    private static final int SOCKET_TIMEOUT = 10000;
    private String upgradeStatus, percentCompleted;
    /**
     * Captured when the class loads, at process start, and used as the cutoff for which log files
     * are zipped on failure: only files modified after this moment are sent.
     */
    private static final long UPGRADE_START_TIME = System.currentTimeMillis();

    /**
     * Acts as both setter and getter. A null argument leaves everything unchanged and returns the
     * last status. A line without "UpgradeCompleted" also refreshes percentCompleted: it takes up
     * to three characters before "% Completed", so "Copying files 45% Completed" yields "45". A
     * line without the marker clears it to null, which hides the success section of the page.
     * Synchronized because the monitor thread and the client handler threads all call it.
     */
    private synchronized String UpgradeStatus(String status) {
        if (status != null && !status.contains("UpgradeCompleted")) {
            int lastindex = status.indexOf("% Completed");
            if (lastindex != -1) {
                // Guards a marker near the start, e.g. "5% Completed" finds the marker at index 1,
                // starts at 0 and yields "5".
                int startindex = Math.max(0, lastindex - 3);
                percentCompleted = status.substring(startindex, lastindex).trim();
            } else {
                percentCompleted = null;
            }

        }
        return upgradeStatus = (status != null) ? status : upgradeStatus;
    }

    /**
     * Arguments are read as flag/value pairs, two at a time, and unknown flags are skipped. A
     * trailing flag with no value throws ArrayIndexOutOfBoundsException, which main turns into
     * exit code 100.
     */
    public SmartUpdateService(String[] args) throws Exception {
        for (int index = 0; index < args.length; index += 2) {
            switch (args[index]) {
                case "-localPort":
                    localPort = Integer.parseInt(args[index + 1]);
                    break;
                case "-isSSLEnabled":
                    isSSLEnabled = Boolean.parseBoolean(args[index + 1]);
                    break;
                case "-isProbe":
                    isProbe = Boolean.parseBoolean(args[index + 1]);
                    if (isProbe) {
                        centralHostName = System.getenv("nocServer");
                        // Integer.parseInt throws NumberFormatException when nocPort is unset or
                        // not numeric, so probe mode needs this variable.
                        centralPort = Integer.parseInt(System.getenv("nocPort"));
                        centralProtocol = System.getenv("nocProtocol");
                        regionID = System.getenv("regionID");
                        authKey = System.getenv("authKey");
                        probeID = System.getenv("probeID");
                    }
                    break;
                case "-UpdClassPath":
                    updClassPath = args[index + 1];
                    break;
            }
        }

        isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        // The two lists are matched by position, so their order must stay aligned. Each
        // environment variable that is present becomes the system property at the same index. The
        // default SSL factories and HTTPS connections used later read these properties.
        List<String> sslValues = Arrays.asList("javax.net.ssl.trustStore", "javax.net.ssl.keyStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.keyStorePassword", "https.protocols");
        List<String> sslNaming = Arrays.asList("SSL_TRUSTSTORE", "SSL_KEYSTORE", "SSL_TRUSTSTORE_PASSWORD", "SSL_KEYSTORE_PASSWORD", "HTTPS_PROTOCOL");
        for (int i = 0; i < sslNaming.size(); i++) {
            String sslKey = sslNaming.get(i);
            if (System.getenv(sslKey) != null) {
                System.setProperty(sslValues.get(i), System.getenv(sslKey));
            }
        }
    }

    public static void main(String[] args) {
        try {
            // Exactly eight arguments, i.e. four flag/value pairs, are required; any other count
            // exits with code 2.
            if (args.length != 8) {
                System.exit(2);
            }

            SmartUpdateService uc = new SmartUpdateService(args);
            // The logger is assigned only after construction, so the constructor must not log.
            upd_logger = SmartUpdateLogger.getLogger();
            uc.startUpgrade();
        } catch (Exception e) {
            System.exit(100);
        }
    }

    private void startUpgrade() {
        try {
            // Seeds the status before the updater writes anything, so the page has text to show
            // from the first request.
            UpgradeStatus("Update will be Started. Please wait...");
            if (isProbe) {
                Properties initProps = new Properties();
                initProps.put("centralHost", centralHostName);
                initProps.put("centralPort", centralPort);
                initProps.put("centralProtocol", centralProtocol);
                initProps.put("probeName", regionID);
                initProps.put("probeID", probeID);
                initProps.put("authKey", authKey);
                initProps.put("loggerName", "opmanager.ee.smartupdate");
                if (System.getenv("isProxyEnabled") != null && System.getenv("isProxyEnabled").equals("true")) {
                    initProps.put("isProxyEnabled", "true");
                    initProps.put("host", System.getenv("PROXYHOST"));
                    initProps.put("port", System.getenv("PROXYPORT"));
                    initProps.put("username", System.getenv("PROXYUSERNAME"));
                    initProps.put("password", System.getenv("PROXYPASSWORD"));
                }
                RegionalSUMUtil.getInstance().init(initProps);
                Properties toSend = new Properties();
                toSend.setProperty("STATUS", String.valueOf(330));
                RegionalSUMUtil.getInstance().sendDataToCentral(toSend);
            }

            // A marker file in the root directory that exists for the duration of the upgrade;
            // deleteOnExit below removes it when this JVM ends.
            File skipServerRunning = new File(SUMConstants.rootDir + File.separator + "skipServerRunning.txt");
            if (!skipServerRunning.exists()) {
                skipServerRunning.createNewFile();
            }
            // A false result means the product kept answering for the whole wait. Status 350 is
            // sent and the method returns before the updater is launched or the product restarted.
            if (!startUpgradeUI()) {
                upd_logger.info("Exception in starting upgrade UI");
                Properties toSend = new Properties();
                toSend.setProperty("STATUS", String.valueOf(350));
                RegionalSUMUtil.getInstance().sendDataToCentral(toSend);
                return;
            }

            // The updater runs on its own thread so this thread can tail its output. The 2-second
            // pause gives the process time to create the redirected log, which FileReader in
            // monitorUpgrade needs to exist.
            Runnable r = () -> {
                invokeUpdMgr();
            };
            Thread t = new Thread(r);
            t.start();
            Thread.sleep(2000L);

            monitorUpgrade();
            // The 10-second wait lets page clients fetch the final status. Clearing showUI then
            // ends the accept loop within one SOCKET_TIMEOUT.
            Thread.sleep(10000l);
            showUI = false;
            if (isProbe) {
                if (isUpgradeSuccess) {
                    Properties toSend = new Properties();
                    toSend.setProperty("STATUS", String.valueOf(310));
                    RegionalSUMUtil.getInstance().sendDataToCentral(toSend);
                } else {
                    triggerFailureAction();
                }
            }

            skipServerRunning.deleteOnExit();
            closeSocket();
            // The product is restarted whether the upgrade succeeded or failed.
            startProduct();
            try {
                Thread.sleep(1000l);
            } catch (Exception e) {
            }
            upd_logger.log(Level.INFO, "Closing Logger & Shutting the Upgrade Controller");
            SmartUpdateLogger.closeLogger();

        } catch (Exception e1) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e1);
        }
    }

    /**
     * Tails the updater's output file. readLine returns null at the current end of file, so the
     * loop sleeps 5 seconds and retries. In probe mode each empty read sends status 340 with the
     * last known status text. Passing a null line to UpgradeStatus keeps the previous status.
     */
    private void monitorUpgrade() {
        try {
            upd_logger.info("Monitoring upgrade");
            File f = new File(SUMConstants.UPD_STATUS_LOG);
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = "";
            while (isUpgradeRunning) {
                line = br.readLine();
                upd_logger.info("Reading data to send status to central : " + line);
                if (line == null) {
                    Thread.sleep(5000);
                    if (isProbe) {
                        Properties toSend = new Properties();
                        toSend.setProperty("STATUS", String.valueOf(340));
                        toSend.setProperty("DESCRIPTION", UpgradeStatus(null));
                        RegionalSUMUtil.getInstance().sendDataToCentral(toSend);
                    }
                }
                UpgradeStatus(line);

            }
            // The lines the updater wrote after the last read (its final status) are read too.
            while ((line = br.readLine()) != null) {
                UpgradeStatus(line);
            }
            upd_logger.info("Exiting the monitor upgrade");
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error in monitoring upgrade", e);
        }
    }

    /**
     * Builds a java command that runs the update tool against the root directory. excuteCmd
     * redirects its standard output into UPD_STATUS_LOG, the file monitorUpgrade tails.
     */
    private void invokeUpdMgr() {
        try {
            upd_logger.info("invoking updmgr ");
            List<String> commandToBeExecuted = new ArrayList<>();
            commandToBeExecuted.add(SUMConstants.JAVA_HOME);
            commandToBeExecuted.add("-cp");
            commandToBeExecuted.add(updClassPath);
            commandToBeExecuted.add("com.adventnet.tools.update.installer.UpdateManager");
            commandToBeExecuted.add("-u");
            commandToBeExecuted.add("conf");
            commandToBeExecuted.add("-h");
            commandToBeExecuted.add(SUMConstants.rootDir);
            commandToBeExecuted.add("-c");

            Process upgrade = excuteCmd(commandToBeExecuted, SUMConstants.UPD_STATUS_LOG);
            upgrade.waitFor();
            int exitValue = upgrade.exitValue();
            upd_logger.log(Level.INFO, "Exit value from Update Manager is :: {0} ", exitValue);
            // Clearing isUpgradeRunning ends the monitor's tailing loop. Only exit code 0 counts
            // as success, which decides between status 310 and the failure action in startUpgrade.
            isUpgradeRunning = false;
            isUpgradeSuccess = exitValue == 0;
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error while invoking updMgr", e);
        }
    }

    /**
     * Polls the product up to 30 times, 10 seconds apart, about 5 minutes in total. The loop stops
     * early once a check returns false. interval reaches 0 only when every check found the product
     * running. Otherwise the page server starts on its own thread, and this method waits 60 more
     * seconds before the caller starts the updater. Exceptions are logged and still return true.
     */
    private boolean startUpgradeUI() {
        try {
            int interval = 30;
            while (interval > 0 && checkProductRunning(isSSLEnabled ? "https" : "http", "localhost", localPort)) {
                Thread.sleep(10000L);
                interval--;
            }
            if (interval == 0) {
                upd_logger.log(Level.INFO, "The Product seems to running for more than 5 mins hence stopping the Upgrade");
                return false;
            }
            upd_logger.log(Level.INFO, "Starting web server socket at port :: {0}", localPort);
            try {
                Runnable r = () -> {
                    showStatusInUI(localPort);
                };
                Thread t = new Thread(r);
                t.start();
            } catch (Exception e) {
                upd_logger.log(Level.SEVERE, "Error while starting socket", e);
            }
            Thread.sleep(60000l);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e);
        }
        return true;
    }

    /**
     * Loads the page template before opening the socket, because sendResponse fills placeholders
     * in updPageContent. The socket is TLS when isSSLEnabled and plain otherwise.
     */
    private void showStatusInUI(int port) {
        try {
            setUpdPage();
            upd_logger.info("show status in UI");
            upd_logger.log(Level.INFO, "isSSLEnabled :: {0}", isSSLEnabled);
            if (isSSLEnabled) {
                SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                server = (SSLServerSocket) sslssf.createServerSocket(port);
            } else {
                server = new ServerSocket(port);
            }

            if (server == null) {
                upd_logger.info("Unable to open the socket server object is NULL");
            }

            pool = Executors.newFixedThreadPool(MAX_CLIENT_COUNT);
            // accept blocks at most 10 seconds, then throws SocketTimeoutException, which is
            // logged. The loop then re-checks showUI, so the server stops within about 10 seconds
            // of the flag clearing.
            server.setSoTimeout(SOCKET_TIMEOUT);

            while (showUI) {
                PrintWriter out = null;
                try {
                    upd_logger.info("Waiting for request");
                    socket = server.accept();
                    UpgradeSocket updSocket = new UpgradeSocket(socket);
                    // Each connection goes to a pool of MAX_CLIENT_COUNT threads; further clients
                    // queue until a thread frees. The socket field keeps only the most recent
                    // connection.
                    pool.submit(updSocket);
                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "Exception occurred : ", e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception x) {
                    }
                }
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while opening Socket : ", e);
        }
    }

    /**
     * Returns true only if the check servlet answers with at least one line. Any failure, such as
     * connection refused once the product has stopped, is logged and returns false. That is what
     * lets startUpgradeUI proceed.
     */
    private boolean checkProductRunning(String protocol, String host, int port) {
        upd_logger.log(Level.INFO, "Check whether given url is running in {0}://{1}:{2} ", new Object[]{protocol, host, String.valueOf(port)});
        try {
            URL checkURL = new URL(protocol, host, port, "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
            URLConnection uc = checkURL.openConnection();
            // The cast holds because startUpgradeUI passes "https" exactly when isSSLEnabled is
            // true.
            if (isSSLEnabled) {
                ((HttpsURLConnection) uc).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        return true;
                    }
                });
            }

            InputStream content = uc.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(content));
            String line = null;
            if ((line = in.readLine()) == null) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Exception occurred while checking product running :: {0}", e.getMessage());
        }
        return false;
    }

    /**
     * shutdownNow interrupts running handlers and returns the tasks still queued. The loop repeats
     * until that list comes back empty. Then the server socket and the last client socket are
     * closed, with errors ignored.
     */
    private void closeSocket() {
        try {
            upd_logger.info("Closing socket");
            if (pool != null) {
                try {
                    List<Runnable> balanceThreads = null;
                    do {
                        balanceThreads = pool.shutdownNow();
                        upd_logger.log(Level.INFO, "Client Thread poll is being stopped :: remaining Threads = {0}", balanceThreads.size());
                    } while (!balanceThreads.isEmpty());

                } catch (Exception e) {
                    upd_logger.log(Level.SEVERE, "Exception occurred when stoping client thread : " + e.getMessage());
                }
            }
            if (server != null) {
                try {
                    server.close();
                } catch (Exception x) {
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception x) {
                }

            }
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e);
        }
    }

    /**
     * Reached only in probe mode after a non-zero updater exit. Logs are uploaded first, then
     * status 350 is sent.
     */
    private void triggerFailureAction() {
        zipAndSendLogFiles(UPGRADE_START_TIME);
        Properties toSend = new Properties();
        toSend.setProperty("STATUS", String.valueOf(350));
        RegionalSUMUtil.getInstance().sendDataToCentral(toSend);
    }

    /**
     * Gathers non-directory files modified after startTime from the two log directories. They are
     * zipped into LOGS_DIR as <regionID>_failed.zip, and that archive is sent to the central
     * server. If a directory is missing, listFiles returns null. The resulting exception is logged
     * and nothing is sent.
     */
    public void zipAndSendLogFiles(long startTime) {
        List filesTobeZipped = new ArrayList<>();
        File f = null;
        try {
            upd_logger.info("Zipping log files");
            f = new File(SUMConstants.LOGS_DIR);
            File[] curFile = f.listFiles();

            for (File file : curFile) {
                if (file.lastModified() > startTime && !file.isDirectory()) {
                    filesTobeZipped.add(file.getAbsolutePath());
                }
            }
            f = new File(SUMConstants.SMT_UPD_LOGS_DIR);
            curFile = f.listFiles();

            for (File file : curFile) {
                if (file.lastModified() > startTime && !file.isDirectory()) {
                    filesTobeZipped.add(file.getAbsolutePath());
                }
            }
            String zipFileName = SUMConstants.LOGS_DIR + File.separator + regionID + "_failed.zip";
            RegionalSUMUtil.getInstance().zipFiles(filesTobeZipped, zipFileName);
            RegionalSUMUtil.getInstance().sendDataToCentral(null, true, SUMConstants.LOGS_DIR, regionID + "_failed.zip");
        } catch (Exception e) {
            upd_logger.log(Level.INFO, "Error while zipping logs", e);
        }
    }

    /**
     * Runs the command from the root directory. Both overloads log and return null on failure, so
     * callers receive null rather than an exception.
     */
    private Process excuteCmd(List command, String fileOut) {
        try {
            return excuteCmd(command, fileOut, SUMConstants.rootDir);
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + command, e);
        }
        return null;
    }

    /**
     * Strips the listed variables from the builder's copy of the environment before start, so the
     * child does not inherit them. Only standard output is redirected; standard error stays a
     * pipe.
     */
    private Process excuteCmd(List command, String fileOut, String dir) {
        try {
            upd_logger.log(Level.INFO, "The command to be executed is {0}", command.toString());
            ProcessBuilder probuilder = new ProcessBuilder(command);
            removeUnWnatedEnvparams(probuilder);
            probuilder.directory(new File(dir));
            if (fileOut != null) {
                probuilder.redirectOutput(new File(fileOut));
            }
            return probuilder.start();
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Error while Executing command :: " + command, e);
        }
        return null;
    }

    /**
     * Launches the platform start script from BIN_DIR with output appended to UPD_LOGGER. It does
     * not wait, so the product keeps running after this JVM exits.
     */
    private void startProduct() {
        List<String> commandToBeExecuted = new ArrayList<>();
        if (isWindows) {
            commandToBeExecuted.add("cmd.exe");
            commandToBeExecuted.add("/C");
            commandToBeExecuted.add("OpManagerService.bat -t");
        } else {
            commandToBeExecuted.add("sh");
            commandToBeExecuted.add("run.sh");
        }
        upd_logger.log(Level.INFO, "Starting the Product OS is {0} ", (isWindows ? "Windows" : "Linux"));
        excuteCmd(commandToBeExecuted, SUMConstants.UPD_LOGGER, SUMConstants.BIN_DIR);
    }

    /**
     * Returns true when the first output line of "id -g" is "0". Any exception, including an empty
     * output line, leaves the default of true.
     */
    private boolean isRootUser() {
        boolean isRootUser = true;
        try {
            String currentUserID = this.getUserID(null);
            isRootUser = currentUserID.trim().equals("0");
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e);
        }
        upd_logger.info("isRootUser :: " + isRootUser);
        return isRootUser;
    }

    /**
     * No output file is given, so the output is read from the process's input stream. Only the
     * first line is read before the process is destroyed.
     */
    private String getUserID(String userName) throws IOException {
        List<String> commandToBeExecuted = new ArrayList<>();
        commandToBeExecuted.add("id");
        commandToBeExecuted.add("-g");
        if (userName != null) {
            commandToBeExecuted.add(userName);
        }
        Process start = excuteCmd(commandToBeExecuted, null);
        String id = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
        start.destroy();
        return id;
    }

    /**
     * Changes only the environment handed to child processes; this JVM's own environment is
     * untouched.
     */
    private void removeUnWnatedEnvparams(ProcessBuilder probuilder) {
        Map<String, String> env = probuilder.environment();
        env.remove("nocServer");
        env.remove("nocPort");
        env.remove("nocProtocol");
        env.remove("regionID");
        env.remove("authKey");
        env.remove("probeID");
        env.remove("proxyHost");
        env.remove("proxyPort");
        env.remove("isProxyEnabled");
        env.remove("isProxyAuthRequired");
        env.remove("proxyUsername");
        env.remove("proxyPassword");
    }

    /**
     * Serves one request per connection. Although it extends Thread, it is submitted to the pool
     * as a Runnable, so run executes on a pool thread.
     */
    class UpgradeSocket extends Thread {

        Socket connectedClient = null;
        DataOutputStream outToClient = null;
        BufferedReader inFromClient = null;

        public UpgradeSocket(Socket client) {
            connectedClient = client;
        }

        @Override
        public void run() {
            try {
                upd_logger.log(Level.INFO, "The Client {0}:{1} is connected", new Object[]{connectedClient.getInetAddress(), connectedClient.getPort()});

                inFromClient = new BufferedReader(new InputStreamReader(connectedClient.getInputStream()));
                outToClient = new DataOutputStream(connectedClient.getOutputStream());
                // Only the request line is read and the headers are ignored. A line with fewer
                // than two tokens throws NoSuchElementException, which is logged and leaves the
                // client without a response.
                String headerLine = inFromClient.readLine();
                upd_logger.info("Getting client content : " + headerLine);
                if (headerLine == null) {
                    sendResponse(404);
                } else {
                    StringTokenizer tokenizer = new StringTokenizer(headerLine);
                    String httpMethod = tokenizer.nextToken();
                    String httpQueryString = tokenizer.nextToken();
                    // Only "GET /" gets status 200; every other request still receives the same
                    // page body, but with a 404 status line.
                    if (httpMethod.equals("GET") && httpQueryString.equals("/")) {
                        sendResponse(200);
                    } else {
                        sendResponse(404);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                upd_logger.severe("Error occurred during sending response code : " + e.getMessage());
            }

        }

        /**
         * Fills the template with the current status and picks one of three displays. With a known
         * percentage and no failure, the success section shows the number. After a failed exit,
         * the failure section shows. Otherwise both stay hidden. writeBytes writes one byte per
         * char, so the character count used for Content-Length matches the bytes sent.
         */
        public void sendResponse(int statusCode) throws Exception {

            String statusLine = null;
            String contentLengthLine = null;
            String fileName = null;
            String contentTypeLine = "Content-Type: text/html" + "\r\n";

            if (statusCode == 200) {
                statusLine = "HTTP/1.1 200 OK" + "\r\n";

            } else {
                statusLine = "HTTP/1.1 404 Not Found" + "\r\n";
            }

            String responseString = updPageContent.replace("~test", UpgradeStatus(null));
            if (percentCompleted != null && isUpgradeSuccess) {
                responseString = responseString.replace("~showSuccess", "inline");
                responseString = responseString.replace("~percentageCompleted", percentCompleted);
                responseString = responseString.replace("~showFailure", "none");
            } else if (!isUpgradeSuccess) {
                responseString = responseString.replace("~showSuccess", "none");
                responseString = responseString.replace("~showFailure", "inline");

            } else {
                responseString = responseString.replace("~showSuccess", "none");
                responseString = responseString.replace("~showFailure", "none");

            }

            contentLengthLine = "Content-Length: " + (responseString.length()) + "\r\n";
            outToClient.writeBytes(statusLine);
            outToClient.writeBytes(contentTypeLine);
            outToClient.writeBytes(contentLengthLine);

            outToClient.writeBytes("Connection: close\r\n");
            outToClient.writeBytes("\r\n");
            outToClient.writeBytes(responseString);
            // Closing the stream closes the connection, matching the "Connection: close" header.
            outToClient.close();

        }

    }

    /**
     * Reads the whole template once, joining lines with "\n", so the original line endings and any
     * trailing newline are not kept.
     */
    private void setUpdPage() {
        File f = new File(SUMConstants.UPGRADE_HTML);
        try (InputStream in = new FileInputStream(f)) {
            updPageContent = new BufferedReader(new InputStreamReader(in)).lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            upd_logger.log(Level.SEVERE, "Excpetion occurred", e);
        }
    }
}
