/*
 * Runs automatic discovery of the local network on Windows or Linux. It gathers candidate hosts
 * from shell commands (ipconfig, nltest, wmic, net view, tracert, /etc/resolv.conf), from an
 * Active Directory scan and from an nmap scan, and hands each non-empty batch of addresses to
 * NetworkDiscovery. setPropertiesForDiscovery is the common funnel: it resolves a name, skips
 * addresses already in the caller's list, and stores per-address Properties in the static
 * propertyList. Progress is kept in the static discoverStatus (1 started, 2 in progress, 3
 * completed) and pushed to UI sessions. discoveryMode records which source found each address so
 * addSmartDiscoveredDevices can persist it. Both perform methods finish by calling resetValues,
 * which clears most of the shared static state.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.netutils.fw.nmap.utils.NmapCmdExecutor;
import com.adventnet.netutils.fw.util.ADComputer;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.server.pns.PNSProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoDiscovery {
    /**
     * Shared by every instance: maps a resolved IP to Properties holding IpAddress, DisplayName,
     * DeviceType and Category. Written by setPropertiesForDiscovery and emptied by resetValues. A
     * later put for the same IP replaces the earlier entry.
     */
    public static  Map<String,Properties> propertyList=new HashMap<String,Properties>();
    /**
     * Maps a regex to a device type name and is filled by parseDeviceTypeXMLfile. Because it is a
     * HashMap, the order in which getDeviceType tries the regexes is not defined.
     */
    private Map<String,String> deviceTypeMap = new HashMap<String,String>();  
    /**
     * One map per Active Directory computer, read by getDevicesFromAD(List, List) through the keys
     * operatingSystem and dNSHostName. As a copy-on-write list, iteration works on a snapshot and
     * does not fail if entries are added at the same time.
     */
    public static List<HashMap<String, ArrayList<String>>> adDeviceMap = new  CopyOnWriteArrayList<HashMap<String, ArrayList<String>>>();
    /**
     * Set by getDomainControllersForWindows or getPrimaryDCforWindows. The Active Directory step
     * runs only when this field and the DNS suffix are both non-null. resetValues does not clear
     * it, so its value stays on this instance between runs.
     */
    private String primaryDomainController=null;
    /**
     * Raised by getDevicesFromAD(String, String) and lowered again by resetValues.
     */
    public static boolean isAutoDomainDiscovery = false;
    /**
     * Raised at the start of both perform methods and lowered by resetValues in their finally
     * blocks.
     */
    public static boolean isAutoScanOfLocalNtwrk = false;
    /**
     * Base directory for the state/discovery folder and the conf/OpManager regex file.
     */
    private String rootDir=System.getProperty("server.dir");
    /**
     * The credential list passed unchanged to every startDevicesDiscovery call in this class.
     */
    private String[] crendentialArray = new String[]{"Public"};
    /**
     * Probes the listed TCP ports with OS detection (-O) and writes XML (-oX) to the path that
     * performNMapForLocalNetwork appends right after this prefix.
     */
    private final String nmapCommand = "nmap -p 161,445,902,903,2179 -O -oX ";
    /**
     * Holds 0 until a run starts, then 1, 2 or 3 as read by notifyDiscoveryStatus. resetValues
     * does not clear it, so it stays at 3 after a run that completes.
     */
    private static int discoverStatus;
    /**
     * Maps an IP to the label of the source that found it: CommandLine, ActiveDirectory or Nmap.
     * When several sources find the same address, the last put wins. resetValues does not clear
     * it.
     */
    private static Map<String,String> discoveryMode = new HashMap<>();
     
   
    /**
     * Creates an AutoDiscoveryScheduler for the instance passed in (not necessarily this one) and
     * calls start on it. Returns as soon as start returns. A failure while creating or starting
     * the scheduler is only printed, so the caller is not told about it.
     */
    public void performAutoDiscovery(final AutoDiscovery autoDiscovery) {
        try
        {   
            try {
            AutoDiscoveryScheduler discoveryScheduler = new AutoDiscoveryScheduler(autoDiscovery);
            discoveryScheduler.start();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return; }
            finally {
        }
    }
    
    //creates the state/discovery directory if it does not exist yet.
    protected boolean makeDirectory() {
            // Builds rootDir/state/discovery. If the path already exists it counts as success,
            // even when the path is a file rather than a directory. Returns false if mkdirs fails
            // or an exception is thrown.
            try {
            String state_DIR = new StringBuilder(rootDir).append(File.separator).append("state").append(File.separator).append("discovery").toString();
            final File file= new File(state_DIR);
            if(file.exists()){
                return true;
            }
            return file.mkdirs();
            } catch (final Exception e) {
                e.printStackTrace();
                return false;
            }
    }
   
   
    /**
     * Runs the Windows sources one after another. First the command-line hosts (DHCP/DNS servers,
     * domain controllers, printers) go out as one batch. Then the Active Directory servers, capped
     * at 100, go out as a second batch. Finally the nmap hosts plus their traceroute hops go out
     * as a third batch. Each Future.get blocks until its scanner finishes, so the two-thread pool
     * never runs the Active Directory scan and the nmap scan at the same time.
     */
    protected void performAutoDiscoveryForWindows() {
    	ExecutorService service = null;
        try{
            isAutoScanOfLocalNtwrk=true;
            DiscoveryAPI.println("Automatic Discovery--> For Windows Initiated  --> ");
            discoverStatus=1;
            sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.started"),false);
            // The server's own address is removed from each batch below, so the host does not
            // discover itself.
            String localHostIP=InetAddress.getLocalHost().getHostAddress();
            String dnsSuffix = this.getDnsSuffixWindows();
            String ipAddress = this.getIpAddressForWindows();
            String defaultSubnetMaskArray[] = new String[]{"255","255","255","0"};
            String netmask = defaultSubnetMaskArray[0] + "." + defaultSubnetMaskArray[1] + "." + defaultSubnetMaskArray[2] + "." + defaultSubnetMaskArray[3];
            List<String> ipAddressListTemp = new ArrayList<String>();
            // The three collectors share ipAddressListTemp. Because setPropertiesForDiscovery
            // skips an IP already in the list, a host found first as a DHCP/DNS Server keeps that
            // category even if it is later listed as a domain controller or printer.
            this.getDHCPandDNSserverForWindows(ipAddressListTemp);
            if(dnsSuffix != null){
                // Besides adding controllers, this call sets primaryDomainController, which the
                // Active Directory step below depends on. It is skipped when no DNS suffix was
                // found.
                this.getDomainControllersForWindows(dnsSuffix,ipAddressListTemp);
            }
            this.getPrinterForWindows(ipAddressListTemp);
            
            String tempIP = "127.0.0.1";
            // List.remove(Object) drops only the first occurrence. That is enough here because
            // setPropertiesForDiscovery never adds an IP twice. The removed addresses still keep
            // their entries in propertyList.
            if(ipAddressListTemp.contains(localHostIP)){
                ipAddressListTemp.remove(localHostIP);
            }
            if(ipAddressListTemp.contains(tempIP)){
                ipAddressListTemp.remove(tempIP);
            }
            DiscoveryAPI.println("Automatic Discovery--> IpAddress fetched from Command line  --> " + ipAddressListTemp);
            if(!ipAddressListTemp.isEmpty()){
                discoverStatus=2;
                sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"),true);
                for(Object ipAddressItr:ipAddressListTemp){
                	discoveryMode.put(String.valueOf(ipAddressItr),"CommandLine");
                }
                 NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressListTemp, crendentialArray, netmask);
            }
            // Two threads are created, but each submitted task is awaited before the next one is
            // submitted.
            service = Executors.newFixedThreadPool(2);
            if( dnsSuffix != null && primaryDomainController != null) { // AD scan
            	Future<Object> adScanfuture = service.submit(new ADScanner(dnsSuffix,primaryDomainController));
                // get blocks until the scan finishes, and its result is unboxed as a boolean. A
                // false result skips the Active Directory batch entirely.
                if ((boolean)adScanfuture.get()) {
                	List<String> ipAddressList = new ArrayList<String>();
                	// A new list is used here, so an address already sent in the command-line
                	// batch can be sent again if Active Directory also reports it.
                	getDevicesFromAD(AutoDiscovery.adDeviceMap,ipAddressList);
                    if(ipAddressList.contains(localHostIP)){
                        ipAddressList.remove(localHostIP);
                    }
                    DiscoveryAPI.println("Automatic Discovery--> IpAddress fetched from AD --> " + ipAddressList); 
                    if(!ipAddressList.isEmpty()){
                        discoverStatus=2;
                        //splitting it to max 100
                        if (ipAddressList.size() > 100) {
                            ipAddressList = ipAddressList.subList(0, 100);
                        }
                        sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"),true);
                        
                        for(Object ipAddressItr:ipAddressList){
                        	discoveryMode.put(String.valueOf(ipAddressItr),"ActiveDirectory");
                        }
                        NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressList, crendentialArray, netmask);
                    }
                  
                }
            }
            //nmap scan
            if(ipAddress != null ) {
            	Future<Object> nmapScanfuture = service.submit(new NmapScanner(ipAddress));
                if ((boolean)nmapScanfuture.get()) {
                	// This relative path is the same output file that performNMapForLocalNetwork
                	// names in its nmap command.
                	String xmlPath = ".."+File.separator+"Nmap"+File.separator+"Xml"+File.separator+"Automaticlocalnetworkdiscovery.xml";
                	List<String> ipAddressList = new ArrayList<String>();
                	this.parseNMapXMLFile(xmlPath,ipAddressList);
                	List<String> traceRouteList = new ArrayList<String>();
                	// Runs tracert against every host found by nmap. Hop tokens from all hosts go
                	// into one deduplicated traceRouteList.
                	for(int i=0;i<ipAddressList.size();i++){
                	    this.performTraceRouteForWindows(ipAddressList.get(i), traceRouteList);
                	}
                	if(!traceRouteList.isEmpty()){
                	    for(int i=0;i<traceRouteList.size();i++){
                	        // Each hop is registered with Unknown type and category. It joins the
                	        // nmap batch unless its IP is already in that batch.
                	        this.setPropertiesForDiscovery(traceRouteList.get(i), null, null, ipAddressList);
                	    }
                	}
                	if(ipAddressList.contains(localHostIP)){
                	    ipAddressList.remove(localHostIP);
                	}
                	DiscoveryAPI.println("Automatic Discovery--> IpAddress fetched from NMap Output --> " + ipAddressList);
                	if(!ipAddressList.isEmpty()){
                	    discoverStatus=2;
                	    sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"),true);
                	    
                	    for(Object ipAddressItr:ipAddressList){
                        	discoveryMode.put(String.valueOf(ipAddressItr),"Nmap");
                        }
                	    NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressList, crendentialArray, netmask);
                	}
                	
                }
            }
            // Completion is reported even when neither scan produced addresses, as long as no
            // exception escaped.
            DiscoveryAPI.println("Automatic Discovery--> Automatic Discovery completed");
            discoverStatus=3;
            sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.completed"),false);
           } catch (final Exception ex) {
               ex.printStackTrace();
           }
            finally {
            	// shutdown lets the threads end. resetValues runs in finally, so the shared static
            	// state is cleared even after an exception.
            	if(service != null){
            		service.shutdown();
            	}
                DiscoveryAPI.println("Reset values invoked for windows");
                this.resetValues(); 
            }
    }
    
    /**
     * this method will get the Primary Dns Suffix
     * @return dnsSuffix
     */
    public String getDnsSuffixWindows() {
        
        // Reads only the first line that findstr prints and keeps the text after the first ':'.
        // For example, "   Primary Dns Suffix  . . . . . . . : corp.example" gives "corp.example".
        // Returns null when the command prints nothing or an exception is caught.
        String dnsSuffix = null;
        String[] commandLineArray = new String[]{"CMD","/C","ipconfig /all | findstr /C:\"Primary Dns Suffix\""};
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(commandLineArray);
            // Error output is merged into the same stream, so a single reader drains the process.
            // An error message would be read as the first line, though.
            pb.redirectErrorStream(true);
            process = pb.start();
            BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if(bufferreader != null){
                String tempString = bufferreader.readLine();
                if(tempString != null ){
                   String[] tempArray = tempString.split(":");
                   if(tempArray.length > 0 ){
                   dnsSuffix= tempArray[1].trim();
                   }
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // destroy ends the child process whether or not reading succeeded.
            if (process != null) {
                process.destroy();
            }
        }
        DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> dnsSuffix  --> "+dnsSuffix);
        return dnsSuffix;
    }
   
    /**
     *  this will get the DHCP and DNS server.
     * @param ipAddressList
     */
    private void getDHCPandDNSserverForWindows(List<String> ipAddressList) {
        // Scans the full ipconfig /all output for DHCP server and DNS server lines, plus indented
        // lines that contain four whitespace characters in a row. Every value found goes through
        // setPropertiesForDiscovery with category Server. A value that fails to resolve is dropped
        // by that method.
        String[] commandLineArray = new String[]{"CMD","/C","ipconfig /all"};
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(commandLineArray);
            pb.redirectErrorStream(true);
            process = pb.start();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The third alternative matches lines with a run of four whitespace characters, such
            // as the indented continuation lines ipconfig prints under DNS Servers. Those lines
            // reach the else branch below.
            Pattern serverFindPattern = Pattern.compile("((DNS Servers|DHCP Server))|(([\\s]{4}))");
            String tempStr = null;
            String[] tempStringArray;
            List<String> tempList = new ArrayList<String>();
            
            while((tempStr=bufferReader.readLine())!=null){
                Matcher matcher = serverFindPattern.matcher(tempStr);
                if(matcher.find()){
                    if(tempStr.contains("DHCP Server")){
                        tempStringArray = tempStr.split(": ");
                        this.setPropertiesForDiscovery(tempStringArray[1],null,"Server",ipAddressList);
                        DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> DHCP Server  --> "+tempStringArray[1]);
                    } else if(tempStr.contains("DNS Server")){
                        tempStringArray = tempStr.split(": ");
                        if(tempStringArray.length > 2){
                            // tempList holds values already registered from this output, so the
                            // same value is not resolved twice.
                            if(! tempList.contains(tempStringArray[1]) ){
                               this.setPropertiesForDiscovery(tempStringArray[1],null,"Server",ipAddressList);
                               tempList.add(tempStringArray[1]);
                            }
                        }
                    } else {
                        tempStringArray = tempStr.split("\\s");
                        if(tempStringArray.length > 0){
                            if(! tempList.contains(tempStringArray[tempStringArray.length-1]) ){
                               this.setPropertiesForDiscovery(tempStringArray[tempStringArray.length-1],null,"Server",ipAddressList);
                               tempList.add(tempStringArray[tempStringArray.length-1]);
                            }
                       }
                    }
                }
            }
            DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> DNS Server  --> "+tempList);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
    
    /**
     * This method will perform the nltest command and returns the Primary and Secondary controllers
     * @param dnsSuffix
     * @param ipAddressList
     * @return
     */
    public Map<String,Object> getDomainControllersForWindows(String dnsSuffix,List<String> ipAddressList) {
        // Runs nltest /dclist for the domain and keeps only lines tagged [DS]. A line tagged [PDC]
        // sets primaryDomainController. Every controller is registered with category
        // DomainController. The returned map may hold "Primary DomainController" (a String) and
        // "Domain Controllers" (a List). dnsSuffix must be non-null. The Windows flow ignores the
        // returned map and relies on these side effects.
        Process process = null;
        Map<String,Object> domainControllerMap = new HashMap<>();
        try {
            String[] commandLineArray = new String[]{"nltest","/dclist:" + dnsSuffix.trim()};
            ProcessBuilder pb = new ProcessBuilder(commandLineArray);
            pb.redirectErrorStream(true);
            process = pb.start();
            List<String> tempList = new ArrayList<String>();
            String[] tempStringArray;
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String tempString = null ;
            while((tempString = bufferReader.readLine()) != null){
                if(tempString.contains("[DS]")){
                    // The text before [DS] is the host part. For example, "    dc1.corp.example
                    // [PDC]  [DS] Site: X" gives "    dc1.corp.example [PDC]  ", and splitting
                    // that on [PDC] and trimming gives "dc1.corp.example".
                    tempStringArray = tempString.split("\\[DS]");
                    if( tempStringArray[0].contains("[PDC]")) {
                      primaryDomainController = tempStringArray[0].split("\\[PDC]")[0].trim();
                      domainControllerMap.put("Primary DomainController",primaryDomainController);
                      this.setPropertiesForDiscovery(primaryDomainController,null,"DomainController",ipAddressList);
                    } else {
                      // The name is passed untrimmed here because setPropertiesForDiscovery trims
                      // it itself.
                      this.setPropertiesForDiscovery(tempStringArray[0],null,"DomainController",ipAddressList);  
                       tempList.add( (tempStringArray[0]).trim());
                    }  
                }
            }
            if(! tempList.isEmpty()){
                domainControllerMap.put("Domain Controllers", tempList);
            }
            // When nltest names no [PDC], the logon server of the current session is used as the
            // primary controller instead.
            if(! domainControllerMap.containsKey("Primary DomainController")){
                this.getPrimaryDCforWindows(ipAddressList);
            }
            DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> Domain Contollers  --> "+domainControllerMap);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
        return domainControllerMap;
    }
    
    /**
     * This method will perform the echo %logonserver% and returns the Primary domain
     * controller for windows.
     * 
     * @param ipAddressList
     */
    private void getPrimaryDCforWindows(List<String> ipAddressList) {
        // Echoes the %logonserver% variable and drops the first two characters, the leading
        // backslashes. For example, "\\DC01" gives "DC01". Each line longer than one character
        // overwrites primaryDomainController, so the last such line wins. Error output is not
        // redirected here and is not read.
        Process process = null;
        try {
            final String[] commandLineArray = new String[] { "CMD", "/C", "echo %logonserver%" };
            final ProcessBuilder pb = new ProcessBuilder(commandLineArray);
            process = pb.start();
            final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String tempString = null;
            while ((tempString = bufferReader.readLine()) != null) {
                final int length = tempString.length();
                if (length > 1) {
                    this.primaryDomainController = tempString.substring(2);
                    this.setPropertiesForDiscovery(primaryDomainController, null, "DomainController", ipAddressList);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
            DiscoveryAPI.println(4, "Automatic Discovery--> command line execution--> primaryDomainController only --> " + primaryDomainController);
        }
    }
    
    /**
     * This method Performs Automatic LAN Discovery for Linux
     */
    protected void performAutoDiscoveryForLinux(){
    	// On Linux the nameservers from /etc/resolv.conf are sent as their own batch inside
    	// getDNSServerForLinux. After that, the nmap hosts, minus this host's address, are sent as
    	// a second batch. Linux has no Active Directory step and no traceroute step, and the
    	// one-thread pool runs only the nmap scan.
    	ExecutorService service = null;
        try {
            isAutoScanOfLocalNtwrk=true;
            DiscoveryAPI.println("Automatic Discovery-->For Linux Initiated ");
            discoverStatus=1;
            sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.started"),false);
            String defaultSubnetMaskArray[] = new String[]{"255","255","255","0"};
            String netmask = defaultSubnetMaskArray[0] + "." + defaultSubnetMaskArray[1] + "." + defaultSubnetMaskArray[2] + "." + defaultSubnetMaskArray[3];
            // This call starts discovery of the nameservers itself, before the nmap scan begins.
            this.getDNSServerForLinux(netmask);
            String ipAddress = this.getIpAddressForLinux();
            service= Executors.newFixedThreadPool(1);
            if(ipAddress != null ) { //NMAP SCan
                Future<Object> future = service.submit(new NmapScanner(ipAddress));
                if((boolean) future.get()){
                    String xmlPath = ".."+File.separator+"Nmap"+File.separator+"Xml"+File.separator+"Automaticlocalnetworkdiscovery.xml";
                    List<String> ipAddressList = new ArrayList<String>();
                    this.parseNMapXMLFile(xmlPath, ipAddressList);
                    // The address removed here is the one returned by getIpAddressForLinux, which
                    // is also the centre of the nmap scan.
                    if(ipAddressList.contains(ipAddress)){
                        ipAddressList.remove(ipAddress);
                    }
                    DiscoveryAPI.println("Automatic Discovery-->IpAddresses from NMAP "+ipAddressList);
                    if(! ipAddressList.isEmpty()){
                        discoverStatus=2;
                        sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"),true);
                        
                        for(Object ipAddressItr:ipAddressList){
                        	discoveryMode.put(String.valueOf(ipAddressItr),"Nmap");
                        }
                        NetworkDiscovery.getInstance().startDevicesDiscovery(ipAddressList, crendentialArray, netmask);
                    }
                    
                }
            }
            discoverStatus=3;
            sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.completed"),false);
        } catch(Exception e){
            e.printStackTrace();
        }
         finally {
        	 if(service != null){
        		 service.shutdown();
             }
             DiscoveryAPI.println("Reset values invoked for Linux");
             this.resetValues();
         }
        
    }
    
    /**
     * This method will get the IpAddress for the current Host(Linux)
     * @return
     */
    private String getIpAddressForLinux() {
        String temp = null;
        try {
            InetAddress inet = InetAddress.getLocalHost();
            String ipAddress = String.valueOf(inet);
            String[] arr = ipAddress.split("/");
            temp = arr[1];
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * This Method will get the DNS Name Server IpAddress's(linux)
     * 
     * @param netmask
     */
    private void getDNSServerForLinux(String netmask) {
        Process process = null;
        String tempStr;
        Pattern serverFindPattern;
        Matcher matcher;
        String[] tempStringArray;
        try {
            final String[] commandLineArray = new String[] { "bash", "-c", "cat /etc/resolv.conf" };
            final ProcessBuilder pb = new ProcessBuilder(commandLineArray);
            process = pb.start();
            final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            serverFindPattern = Pattern.compile("(nameserver)");
            tempStr = null;
            List<String> tempList = new ArrayList<String>();
            while ((tempStr = bufferReader.readLine()) != null) {
                matcher = serverFindPattern.matcher(tempStr);
                // The regex find and the contains call test the same text, so either check alone
                // gives the same result.
                if (matcher.find() && tempStr.contains("nameserver")) {
                    tempStringArray = tempStr.split("\\s");
                    tempList.add(tempStringArray[1].trim());
                }
            }
            DiscoveryAPI.println("Automatic Discovery-->IpAddresses from DNS Server " + tempList);
            if (!tempList.isEmpty()) {
                // Moves the status to 2 and notifies the UI before handing over the nameserver
                // batch.
                discoverStatus = 2;
                sendStatustoUI(NmsUtil.GetString("webclient.discovery.automatic.inprogess"), true);

                for (Object ipAddressItr : tempList) {
                	discoveryMode.put(String.valueOf(ipAddressItr),"CommandLine");
                }
                NetworkDiscovery.getInstance().startDevicesDiscovery(tempList, crendentialArray, netmask);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
    
    /**
     * this method will perform the Active Directory scan and fetch the details of all the Devices.
     * @param domainName
     * @param domainController
     */
    public void getDevicesFromAD(final String domainName,final String domainController) {
        // Does work only when both arguments are non-null. It sets isAutoDomainDiscovery before
        // calling ADComputer.getADComputers, and resetValues clears that flag at the end of a run.
        // Exceptions from the lookup are printed and not rethrown.
        try{
            if(domainController != null && domainName != null ){
                isAutoDomainDiscovery = true;
                final ADComputer aDComputer = new ADComputer();
                aDComputer.getADComputers(1L,domainName,domainController,null,null);
            }
        }catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * this method will parse the Map and group the devices according to their operating system.
     * Only the servers are set up for discovery, using operatingSystem and dNSHostName.
     * @param adDeviceMap
     */
    public void getDevicesFromAD(final List<HashMap<String, ArrayList<String>>> adDeviceMap,final List<String> ipAddressList) { 
         // Groups the Active Directory entries by their operatingSystem text. Only entries whose
         // OS contains "server" or "Server" (a case-sensitive check of those two spellings) are
         // registered, with the OS text as the type and Server as the category. Both grouping maps
         // are local and are discarded, so the only lasting effects are on ipAddressList and
         // propertyList.
         final HashMap<String,ArrayList<String>> serverDevicesMap = new HashMap<String,ArrayList<String>>();
         final HashMap<String,ArrayList<String>> otherDevicesMap = new HashMap<String,ArrayList<String>>();
         try {
             final Iterator itr=adDeviceMap.iterator();
             ArrayList tempList;
             while(itr.hasNext()){
                final Map<String,String> tempMap = (Map)itr.next();
                 
                 final String str = (String) tempMap.get("operatingSystem");
                 if(str.contains("server") || str.contains("Server")){
                     if(serverDevicesMap.containsKey(str)){
                          tempList = (ArrayList<String>)serverDevicesMap.get(str);
                         tempList.add((String) tempMap.get("dNSHostName"));
                         // The dNSHostName is resolved through DNS here. A host that does not
                         // resolve stays in the local group but is not added to the list.
                         this.setPropertiesForDiscovery((String) tempMap.get("dNSHostName"),str,"Server",ipAddressList);
                          serverDevicesMap.put(str,tempList);
                     } else {
                          tempList = new ArrayList<String>();
                         tempList.add((String) tempMap.get("dNSHostName"));
                         this.setPropertiesForDiscovery((String) tempMap.get("dNSHostName"),str,"Server",ipAddressList);
                           serverDevicesMap.put(str,tempList);
                     }
                 } else {
                     if (otherDevicesMap.containsKey(str)) {
                        tempList = otherDevicesMap.get(str);
                        tempList.add((String) tempMap.get("dNSHostName"));
                        otherDevicesMap.put(str,tempList);
                    }
                    else {
                        tempList = new ArrayList<String>();
                        tempList.add((String) tempMap.get("dNSHostName"));
                        otherDevicesMap.put(str,tempList);
                    }
                 }
             }
         } catch (final Exception e) {
             e.printStackTrace();
         }
     }
    
    /**
     * this method will call the commandline nmap discovery to get the all live Ip address in the Local network 
     * @param ipAddres
     */
    public void performNMapForLocalNetwork(final String ipAddres) {
        final String xmlPath = ".."+File.separator+"Nmap"+File.separator+"Xml"+File.separator+"Automaticlocalnetworkdiscovery.xml"; 
        try{
             final String command = ".."+File.separator+"Nmap"+File.separator+nmapCommand+xmlPath+" "+ipAddres+"/24 ";
            DiscoveryAPI.println("Automatic Discovery--> NMap Command   --> "+command);
             final NmapCmdExecutor nmapCmdExecutor = new NmapCmdExecutor();
            nmapCmdExecutor.runNmapCommand(command);
        }catch(final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This method will parse the XML FIle and list the all the LIve IpAddress in that Map.
     * @param xmlPath
     * @param ipAddressList
     */
    public void parseNMapXMLFile(final String xmlPath, final List<String> ipAddressList) {
         // If the XML file is missing, the method logs and returns without changing the list.
         // Otherwise it walks every host element and registers a host only when its first hostname
         // element has a name and its first osmatch element has a name and an accuracy of exactly
         // "100". The host name and the OS name go to setPropertiesForDiscovery, and the category
         // defaults to Unknown.
         try {
             final File file = new File(xmlPath);
            if(!file.exists()) {
                DiscoveryAPI.println("Automatic Discovery--> NMap Command  didnot create file. So NmapDiscovery was not successfull --> ");
                return;
            }
             final Document doc = XmlUtil.parseXML(file);
             final NodeList deviceList = doc.getElementsByTagName("host");
             for(int i=0;i<deviceList.getLength();i++) {
                 final Element ele = (Element)deviceList.item(i);
                 
                 final NodeList tempList = ele.getElementsByTagName("hostname");
                 if((tempList != null && tempList.item(0) != null) && (((Element)tempList.item(0)).hasAttribute("name"))){
                     final NodeList tempNodeList = ele.getElementsByTagName("osmatch");
                     if((tempNodeList != null && tempNodeList.item(0) != null) && (((Element)tempNodeList.item(0)).hasAttribute("name") && ((Element)tempNodeList.item(0)).hasAttribute("accuracy")) && (((Element)tempNodeList.item(0)).getAttribute("accuracy")).equalsIgnoreCase("100")) {
                             // The host name is resolved again through DNS rather than read from
                             // the host's address element. A name that no longer resolves is
                             // dropped.
                             this.setPropertiesForDiscovery(((Element)tempList.item(0)).getAttribute("name") ,((Element)tempNodeList.item(0)).getAttribute("name"),null,ipAddressList);
                     }
                 }   
             }
        }catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * this method will perform the ipconfig command and fetch the Ip address and return it.
     * @return ipv4 address
     */
    public String getIpAddressForWindows() {
        String str = null;
        final String arrayStr[] ={"CMD","/C","ipconfig | findstr /C:\"IPv4 Address\""};
        Process process = null;
        try {
            final ProcessBuilder pb = new ProcessBuilder(arrayStr);
            pb.redirectErrorStream(true);
            process = pb.start();
            final BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if((str = br.readLine()) != null) {
                final String[] tempArray = str.split(":");
                if(tempArray.length > 0) {
                    str = tempArray[1].trim();
                }
            }
         }catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            if(process != null){
                process.destroy();
            }
        }
        DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> IpV4 Address  --> "+str);
        return str;
    }
    
    /**
     * do all the necessary settings for discovery initiation
     * @param name
     * @param type
     * @param category
     * @param ipAddressList
     */
    public void setPropertiesForDiscovery(String name,String type,String category,List<String> ipAddressList){
        // Resolves name, which may be an IP literal or a host name, with InetAddress.getByName. It
        // adds the IP to ipAddressList and to propertyList only if the list does not already hold
        // that IP. A failed lookup or a null name throws; the exception is caught and printed, and
        // nothing is added.
        try{
            String ip = null;
            final InetAddress address = InetAddress.getByName((name.trim()));
            ip = address.getHostAddress();
            if(( ip != null ) && ! (ipAddressList.contains(ip))){
               final Properties prop = new Properties();
               prop.put("IpAddress",ip);
               prop.put("DisplayName", name.trim());
               if(type != null){
                   // A type that matches no regex in deviceTypeMap also becomes Unknown.
                   type = this.getDeviceType(type);
               } else{
                   type = "Unknown";
               }
               prop.put("DeviceType",type);
               if(category == null){
                   category ="Unknown";
               }
               prop.put("Category",category);
               ipAddressList.add(ip);
               propertyList.put(ip, prop);
            }
        }
        catch(final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this method will return the proper device type for the given string
     * @param type
     * @return deviceType
     */
    public String getDeviceType(String type) {
        // Tries each regex key case-insensitively with find(), so a match anywhere in the text is
        // enough. It returns the type of the first key that matches. For example, a key
        // "windows.*server" would map "Windows Server Standard". If deviceTypeMap is empty,
        // because it was never parsed or because resetValues cleared it, the result is Unknown.
        // When several keys match, the one that wins depends on HashMap order.
        String deviceType = "Unknown";
        final Set entrySet = deviceTypeMap.entrySet();
        final Iterator it = entrySet.iterator();
        while(it.hasNext()){
            final Map.Entry me = (HashMap.Entry)it.next();
            final String reg = (String) me.getKey();
            final boolean ans = Pattern.compile(reg,Pattern.CASE_INSENSITIVE).matcher(type).find();
            if(ans){
                deviceType = (String)me.getValue();
                return deviceType;
            }
        }
        return deviceType;
    }
    
    /**
     * this method will parse the DevicetypeRegexes xml file and list all the 
     * devices with regex and its devicetype in a Map.
     */
    public void parseDeviceTypeXMLfile() {
        try {
            // Reads rootDir/conf/OpManager/DeviceTypeRegexes.xml and takes the first
            // DeviceTypeRegexes element. Each devicetype child adds its regex attribute as a key
            // and its type attribute as the value. A repeated regex keeps the last type. Existing
            // entries are not cleared first.
            final String xmlpath = rootDir+File.separator+"conf"+File.separator+"OpManager"+File.separator+"DeviceTypeRegexes.xml";
            final File file = new File(xmlpath);
            final Document doc= XmlUtil.parseXML(file);
            final NodeList deviceTypeList = doc.getElementsByTagName("DeviceTypeRegexes");
            final Element ele = (Element)deviceTypeList.item(0);
            final NodeList tempList = ele.getElementsByTagName("devicetype");
            for(int i=0;i<tempList.getLength();i++) {
                if((tempList.item(i)) != null) {
                    deviceTypeMap.put(((Element)tempList.item(i)).getAttribute("regex"),((Element)tempList.item(i)).getAttribute("type"));
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * this method will perform wmic command to fetch all the details of Printer's
     * @param ipAddressList
     */
    public void getPrinterForWindows(List<String> ipAddressList) {
        // wmic lists printer names. A line containing a backslash is taken to be a network printer
        // of the form \\host\share, and its host is registered as a Printer. printerShareFolder
        // keeps only the last host found, and net view queries only that host.
        String printerShareFolder = null;
        final String[] commandLineArray = new String[]{"CMD","/C","wmic printer get name"};
        Process process = null;
        try {
           final ProcessBuilder pb = new ProcessBuilder(commandLineArray);
           pb.redirectErrorStream(true);
           process = pb.start();
           final BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
           String str = null;
           String[] temp ;
           while((str = bufferreader.readLine()) != null){
               // In Java source this is the regex \\.*, which matches one literal backslash
               // followed by anything. So find() is true for any line that contains a backslash.
               final String reg = "\\\\.*";
               final boolean ans=Pattern.compile(reg,Pattern.CASE_INSENSITIVE).matcher(str).find();
               if(ans){
                   // Splitting on a single backslash turns "\\PRINTSRV\HP-Floor2" into ["", "",
                   // "PRINTSRV", "HP-Floor2"], so slot 2 is the host name.
                   temp = str.split("\\\\");
                   if(temp.length > 2) {
                       printerShareFolder = temp[2].trim();
                       this.setPropertiesForDiscovery(printerShareFolder,null,"Printer",ipAddressList);
                   } 
               }
              
           }
           DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> Printer Host  --> "+printerShareFolder);
           if(printerShareFolder != null) {
               this.getPrintersNameForWindows(printerShareFolder,ipAddressList);
           }
            
       } catch (final Exception e) {
            e.printStackTrace();
        }
       finally {
           if (process != null) {
             process.destroy();
           }
       }
    }
    
    /**
     * this method will perform net view command to fetch all the details of the Printer.
     * @param printerShareFolder
     * @param ipAddressList
     */
    public void getPrintersNameForWindows(String printerShareFolder,List<String> ipAddressList) {
        // Runs NET VIEW \\host and takes the first whitespace token of each line containing
        // "Print", which is the share name. Each distinct token is passed to
        // setPropertiesForDiscovery as a Printer. A share name that does not resolve as a host is
        // dropped by the failed lookup.
        final String[] commandLineArray =new String[]{"NET","VIEW","\\\\"+printerShareFolder};
        Process process = null;
        try {
            final ProcessBuilder pb = new ProcessBuilder(commandLineArray);
            pb.redirectErrorStream(true);
            process = pb.start();
            final BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String tempString = null;
            final List<String> tempPrinterList = new ArrayList<String>();
            while((tempString = bufferreader.readLine()) != null) {
                if(tempString.contains("Print")) {
                    final String[] temp = tempString.split("\\s");
                    if(! tempPrinterList.contains(temp[0])) {
                        this.setPropertiesForDiscovery(temp[0],null,"Printer",ipAddressList);
                        tempPrinterList.add(temp[0]);
                    }
                }
            }
            DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> Printers List  --> "+tempPrinterList);

        }catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            if (process != null) {
               process.destroy();
            }
        }
    }
    
    /**
     * this method performs the tracert and collects the fifth token of every output line containing *. 
     * @param hostname
     * @param traceRouteList
     */
    public void performTraceRouteForWindows(String hostname,List<String> traceRouteList) {
        // Runs tracert to the host and reads the whole route before returning, so the Windows flow
        // waits for one traceroute at a time. Lines containing '*' are split on single whitespace
        // characters, and the fifth token is added once to the shared traceRouteList. Each
        // collected token is later resolved by setPropertiesForDiscovery.
        final String[] commandLineArray = new String[]{"tracert",hostname};
        Process process = null;
        try {
            final ProcessBuilder pb = new ProcessBuilder(commandLineArray);
            pb.redirectErrorStream(true);
            process = pb.start();
            final BufferedReader bufferreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String tempString = null;
            while((tempString = bufferreader.readLine()) != null){
                if(tempString.contains("*")){
                    final String[] temp = tempString.split("\\s");
                    if(temp.length > 4) {
                       if(! traceRouteList.contains(temp[4])){
                           traceRouteList.add(temp[4]);
                       }
                    }
                }
            }
            DiscoveryAPI.println(4,"Automatic Discovery--> command line execution--> Ipaddress from traceroute  --> "+traceRouteList);

        }catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
    
    /**
     * sends the automatic discovery status to all connected UI sessions
     * @param message
     * @param runningStatus
     */
    public static void  sendStatustoUI(String message, boolean runningStatus) {
        // Builds {"showAutoDiscoveryStatus": {"message": ..., "isRunning": ...}}, converts it to
        // JSON with APIUtil and broadcasts it to every connected session through PNSProvider. The
        // two perform methods pass isRunning=true only with the in-progress message.
        try {
        	HashMap messageMap = new HashMap();
			messageMap.put("message", message);
			messageMap.put("isRunning", runningStatus);
            HashMap progressNotifyMap = new HashMap();
            progressNotifyMap.put("showAutoDiscoveryStatus", messageMap);
            DiscoveryAPI.println("Automatic Discovery--> PNS Provider map "+progressNotifyMap);
            PNSProvider.sendToAllConnectedSessions(APIUtil.getInstance().mapToJSONObject(progressNotifyMap).toString());
        } catch (final Exception e) {
            e.printStackTrace();
        }    
    }
    
    /**
     * fills the given map with the message and running state of the current automatic discovery status
     * @param messageMap
     */
    public static void notifyDiscoveryStatus(Map messageMap) {
        // Fills messageMap with the same message and isRunning pair that sendStatustoUI sent for
        // the stored discoverStatus. Code 1 gives started with false, 2 gives in progress with
        // true, and 3 gives completed with false. With the initial 0 the map is left untouched.
        try {
			switch (discoverStatus) {
			case 1:
				messageMap.put("message",
						NmsUtil.GetString("webclient.discovery.automatic.started"));
				messageMap.put("isRunning", false);
				break;
			case 2:
				messageMap.put("message",
						NmsUtil.GetString("webclient.discovery.automatic.inprogess"));
				messageMap.put("isRunning", true);
				break;
			case 3:
				messageMap.put("message",
						NmsUtil.GetString("webclient.discovery.automatic.completed"));
				messageMap.put("isRunning", false);
				break;
			default:
				break;
			}
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Since the value stored in static variables we need to reset the values once the method completes
     * else the value will be available in the variables for the next method completes or if it called again.
     */
    public void resetValues(){
        // Clears the two flags and the propertyList, deviceTypeMap and adDeviceMap collections.
        // discoverStatus, discoveryMode and primaryDomainController keep their values. Because
        // deviceTypeMap is emptied, parseDeviceTypeXMLfile must run again before the next run or
        // getDeviceType returns Unknown for every type.
        isAutoScanOfLocalNtwrk = false;
        isAutoDomainDiscovery = false;
        propertyList.clear();
        deviceTypeMap.clear();
        adDeviceMap.clear();
    }

	/**
	 * Inserts one row into SMARTDISCOVEREDDEVICES with IsDeleted=false. The discovery mode is
	 * looked up by the object's IP in discoveryMode, so it is null for an address this class never
	 * recorded. The object must be both a TopoObject and an OpManagerObject; otherwise the cast
	 * throws, the exception is printed, and no row is added.
	 */
	public void addSmartDiscoveredDevices(ManagedObject mo) {
		try {
			DataObject addAlertDO = new WritableDataObject();
			Row addAlertRow = new Row("SMARTDISCOVEREDDEVICES");
			addAlertRow.set("Devicename", mo.getName());
			addAlertRow.set("DiscoveryMode", discoveryMode.get(((TopoObject) mo).getIpAddress()));
			addAlertRow.set("Category", ((OpManagerObject) mo).getCategory());
			addAlertRow.set("DeviceType", mo.getType());
			addAlertRow.set("VirtualType", ((OpManagerObject) mo).getVirtualType());
			addAlertRow.set("IsDeleted", false);
			addAlertDO.addRow(addAlertRow);
			DataAccess.add(addAlertDO);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks rows as deleted rather than removing them. Every SMARTDISCOVEREDDEVICES row whose
	 * Devicename equals name gets IsDeleted=true, and a name with no matching row changes nothing.
	 */
	public void updateSmartDiscoveryProp(String name){
		try {
			UpdateQuery updateRow=new UpdateQueryImpl("SMARTDISCOVEREDDEVICES");
			updateRow.setUpdateColumn("IsDeleted", true);
			// 0 is the equality comparator
			Criteria crit= new Criteria(new Column("SMARTDISCOVEREDDEVICES", "Devicename"),name,0);
			updateRow.setCriteria(crit);
			DataAccess.update(updateRow);
			} 
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
