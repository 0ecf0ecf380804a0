/*
 * Loads a startup properties file once into a static Properties shared through a lazily created
 * singleton, and answers whether HTTPS is enabled from it. setHttpsProperties changes one key in
 * memory and writes the file back. Depending on the working mode and system properties, it then
 * rebuilds server.xml from an HTTP or HTTPS template, filling in values from the port properties
 * file. Last, it moves the recorded port entry in a second startup file to match the HTTPS state.
 * Separate helpers test whether a port can be bound and whether a host resolves to an address of
 * this machine.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public class OpmStartupUtil {

    /**
     * Static and package-visible, so a new path must be set before the first getInstance call to
     * affect the cached properties; setHttpsProperties writes back to whatever path it holds at
     * that time.
     */
    static String startUpFile = FileConstants.OPMANAGER_STARTUP_PROPERTIES;

    private static OpmStartupUtil handle = null;

    /**
     * Filled once by the first constructor call and then changed in place by setHttpsProperties,
     * so isHttpsEnabled sees the new value without reading the file again.
     */
    private static Properties startUpProps = null;
    
    public static final String ANY_LOCAL_ADDR = "0.0.0.0";//No I18N

    /**
     * Synchronized so that concurrent first callers create one instance and load the file once.
     */
    public static synchronized OpmStartupUtil getInstance() {
        if (handle == null) {
            handle = new OpmStartupUtil();
        }
        return handle;
    }

    private OpmStartupUtil() {
        if (startUpProps == null) {
            startUpProps = getOpManagerStartUpProps();
        }
    }

    /**
     * The Properties object is created before the stream is opened, so a missing or unreadable
     * file yields an empty Properties rather than null, and isHttpsEnabled then reports false.
     */
    public Properties getOpManagerStartUpProps() {
        Properties prop = null;
        FileInputStream fis = null;
        try {
            prop = new Properties();
            fis = new FileInputStream(startUpFile);
            prop.load(fis);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Error while parsing file OpManagerStartUp.properties");//No I18N
        } finally {
            try {
                if(fis!=null) {
                    fis.close();
                    fis = null;
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                System.err.println("Exception in closing the stream when reading OpManagerStartUp.properties file.");//No I18N
            }
        }
        return prop;
    }

    /**
     * Only the exact, case-sensitive value "Enable" gives true; "enable", "Disable", any other
     * text or a missing key all give false.
     */
    public boolean isHttpsEnabled() {
        if (startUpProps != null) {
            String httpsStr = startUpProps.getProperty("https");//No I18N
            if (httpsStr != null) {
                if (httpsStr.equals("Enable")) {//No I18N
                    return true;
                } else if (httpsStr.equals("Disable")) {//No I18N
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The in-memory value is set and stored before the later steps run, because
     * updateAndReplaceServerXML and updateStartupProperties both call isHttpsEnabled and must see
     * the new setting. If the key is not yet present, the stored value is forced to "Disable"
     * whatever was passed in.
     */
    public void setHttpsProperties(String key, String value) {
         FileOutputStream fos = null;
         if (startUpProps == null) {
            System.err.println("Error in reading the file OpManagerStartUp.properties");//No I18N
         }

        String httpsStr = startUpProps.getProperty(key);

        if(httpsStr == null) {
            httpsStr = "https";//No I18N
            value = "Disable";//No I18N
        }
        startUpProps.setProperty(key,value);

        try {fos = new FileOutputStream(startUpFile);
        startUpProps.store(fos,"");//No I18N
        }

        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if(fos!= null) {
                try {
                    fos.close();
                    fos = null;
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // server.xml is rebuilt unless the working mode is 1; an unreadable mode file gives -1 and
        // so allows it. It is also rebuilt only when isMSPCentral is unset or "false", and then
        // either isCentralServer is unset or "false", or the cold-start check returns false.
        if(getWorkingMode() != 1) {
            if(System.getProperty("isMSPCentral","false").equals("false")) {//No I18N
                // For Local Instances
                if((System.getProperty("isCentralServer","false").equals("false"))
                    || (!isPPMCustomerCheck())) {
                    updateAndReplaceServerXML();
                }                
            }
        }

        // Runs whichever branch was taken above, so the port key in the second startup file always
        // follows the HTTPS state.
        updateStartupProperties();
    }

    /**
     * Calls the static isColdStart method through reflection, so there is no compile-time
     * dependency on that class. Any failure, such as the class or method being absent, is printed
     * and treated as false, which lets the server.xml rebuild go ahead.
     */
    private Boolean isPPMCustomerCheck() {
      try {
        Class persistanceClass = Class.forName("com.adventnet.persistence.PersistenceInitializer");
        Method method = persistanceClass.getMethod("isColdStart");
        Boolean isColdStart = (Boolean)method.invoke(null);
        return isColdStart;
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      return false;
    }

    /**
     * Moves the port value between the two key names. For example, with HTTPS enabled,
     * ACTUAL_HTTP_PORT=8060 becomes ACTUAL_HTTPS_PORT=8060. If the file does not exist, nothing is
     * written; otherwise it is stored again even when no key moved.
     */
    private void updateStartupProperties() {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            File startupPropsFile = new File(FileConstants.STARTUP_PROPERTIES);
            if(startupPropsFile.exists())
            {
                Properties startupProperties = new Properties();
                fis = new FileInputStream(startupPropsFile);
                startupProperties.load(fis);
                if( isHttpsEnabled() )
                {
                    if(startupProperties.containsKey("ACTUAL_HTTP_PORT"))//No I18N
                    {
                        String actualHttpPort = (String) startupProperties.remove("ACTUAL_HTTP_PORT");//No I18N
                        startupProperties.setProperty("ACTUAL_HTTPS_PORT",actualHttpPort);//No I18N
                    }
                }
                else//Now http port is enabled
                {
                    if(startupProperties.containsKey("ACTUAL_HTTPS_PORT"))//No I18N
                    {
                        String actualHttpsPort = (String) startupProperties.remove("ACTUAL_HTTPS_PORT");//No I18N
                        startupProperties.setProperty("ACTUAL_HTTP_PORT",actualHttpsPort);//No I18N
                    }
                }
                // Opening the output stream truncates the file; its contents were already loaded
                // into startupProperties, so they are written back from memory.
                fos = new FileOutputStream(startupPropsFile);
                startupProperties.store(fos,null);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(fis != null)
                {
                    fis.close();
                }
                if(fos != null)
                {
                    fos.close();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tests the port by binding a ServerSocket with a backlog of 10 and closing it at once. Any
     * IOException, whether from a port in use, a lack of permission or an unresolvable host,
     * returns true. A null host binds on all interfaces through 0.0.0.0.
     */
    public boolean isPortOccupied(int port, String serverHost){
        ServerSocket ss = null;
        try{
            serverHost = ((serverHost != null ) ? serverHost : ANY_LOCAL_ADDR);
            InetAddress ina = InetAddress.getByName(serverHost);
            ss = new ServerSocket(port,10,ina);
        } catch (IOException e ) {
            return true;
        } finally {
            try {
                if( ss != null ){
                    ss.close(); 
                }
            } catch ( Exception ee ){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Wildcard and loopback addresses count as local at once. Otherwise the host's resolved text
     * address is compared with every interface address, but only interface addresses shorter than
     * 16 characters are checked. That length admits dotted IPv4 text, which is at most 15
     * characters, and skips longer IPv6 text. Resolution errors are printed and give false.
     */
    public boolean isMyLocalAddress(String host){
        
        boolean isLocalAddr = false;
        try{
            String ipaddr = InetAddress.getByName(host).getHostAddress();
            InetAddress addr = InetAddress.getByName(ipaddr);
            if( ! addr.isAnyLocalAddress() && ! addr.isLoopbackAddress()){
                Enumeration<NetworkInterface> netIntfs = NetworkInterface.getNetworkInterfaces();
                for(NetworkInterface netIntf : Collections.list(netIntfs)){
                    Enumeration<InetAddress> inetAddr = netIntf.getInetAddresses();
                    for(InetAddress inetAddress : Collections.list(inetAddr)){
                        String ipAddress = inetAddress.getHostAddress();        
                        if( ipAddress.length() < 16 && ipaddr.equals(ipAddress) ){
                            return true;
                        }
                    }
                }   
            } else {
                return true;
            }
        } catch ( Exception e ){
            e.printStackTrace();
        }
        return isLocalAddr;
    }
    
    /**
     * Returns an empty Properties if the port file cannot be read; copyServerXml then copies the
     * template with no substitutions.
     */
    public Properties loadPortProps() {
        String confFilePath = FileConstants.PORT_PROPERTIES;
        Properties tempProp = new Properties();
        try {
            tempProp.load(new FileInputStream(new File(confFilePath)));
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempProp;
    }
    
    
    /**
     *
     * updateAndReplaceServerXML takes no parameters.
     * Based on isHttpsEnabled() replaces server.xml with the respective
     * backup file, filled in with the port settings.
     */
    public boolean updateAndReplaceServerXML() {
        boolean fileCopied = false;
        try {
            boolean isHttps = isHttpsEnabled();
            String srcFileName = null;
            if (isHttps) {
                // With HTTPS enabled, Windows gets its own template; with plain HTTP, one template
                // serves every platform.
                if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {//No I18N
                    srcFileName = FileConstants.WIN_SSL_SEREVR_XML_BKP;
                } else {
                    srcFileName = FileConstants.SSL_SEREVR_XML_BKP;
                }
            } else {
                srcFileName = FileConstants.SEREVR_XML_BKP;
            }
            /*Copy the backup file to server.xml*/
            String destFileName = FileConstants.SERVER_XML;
            File srcFile = new File(srcFileName);
            File destFile = new File(destFileName);
            // Deleting and recreating leaves server.xml empty before the copy, so if copyServerXml
            // fails, the file stays empty and false is returned.
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.createNewFile();
            // copying source file from backup
            fileCopied = copyServerXml(srcFile, destFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileCopied;
    }

    /**
     * Builds the new text in memory line by line. For each port key, only the first occurrence of
     * the key's text in a line is replaced by its value. For example, with WEBSERVER_PORT=8060, a
     * line containing WEBSERVER_PORT gets 8060 in its place. Keys are applied in the hash order of
     * the Properties, so a value that contains another key's text may or may not be replaced
     * again.
     */
    private boolean copyServerXml(File src, File dest) {
        PrintWriter pw = null;
        try {
            Properties props = loadPortProps();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(src)));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {

                String finalval = null;
                for (Object key : props.keySet()) {
                    String pattern = (String) key;
                    String tobeReplaced = (String) props.get(pattern);
                    if (line.indexOf(pattern) != -1) {
                        line = line.substring(0, line.indexOf(pattern)) + tobeReplaced + line.substring(line.indexOf(pattern) + pattern.length(), line.length());
                    }
                }
                if (finalval == null) {
                    finalval = line;
                }
                buffer.append(finalval);
                buffer.append("\n");
            }
            reader.close();

            // Each buffered line already ends in "\n", and println adds one more line separator,
            // so the written file ends with an extra blank line.
            pw = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
            pw.println(buffer.toString());
            pw.flush();
            
            System.out.println(" *********************************************************************** ");
            System.out.println("            Web Server Port is :  " + props.getProperty("WEBSERVER_PORT"));
            System.out.println(" *********************************************************************** ");
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }
    
    /**
     * Reads WORKING_MODE from conf/netflow/nfa.properties under the root directory. A missing
     * file, a missing key or a value that is not an integer all give -1, because parseInt(null)
     * also throws NumberFormatException.
     */
    private int getWorkingMode() {
        int wkMode = -1;
        String opmPath = PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties"; //NO I18N
        FileInputStream fis = null;
        try {
           fis = new FileInputStream(opmPath);
           Properties props = new Properties();
           props.load(fis);
           wkMode = Integer.parseInt(props.getProperty("WORKING_MODE"));      
        } catch(Exception ee) {
           ee.printStackTrace();
        } finally {
           try {
               if(fis != null) {
                   fis.close();
               }
           } catch(Exception ee) {
               ee.printStackTrace();
           }
        }
        return wkMode;
    }
}
