/*
 * Works out from the license edition which product and deployment role this server runs as, then
 * reads per-thread pool settings from threadsConf.xml in the conf directory. The static block runs
 * init first to set productId, productContext and the is* flags, then builds the id/name maps, and
 * only then loads the thread settings. That order matters because parsing looks up product names
 * and compares them with the running product id. The parsed settings are cached in
 * threadsConfiguration, which getThreadCount and getThreadApplicableProducts read.
 * checkProductAndContext decides from a product-to-context string map whether the running product
 * and context are enabled.
 */
package com.adventnet.me.itom.framework;

import com.adventnet.la.enterprise.startup.StartUPUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FrameworkUtil {
   
    /**
     * Set only by init; stays null when the edition matches no case.
     */
    private static Integer productId;
    private static Integer productContext;
    public static boolean isNetFlow = false;
    public static boolean isNetFlowDE = false;
    public static boolean isNCM = false;
    public static boolean isNCMEE = false;
    public static boolean isOpUtils = false;
    public static boolean isFWA = false;
    public static boolean isFWADistributed = false;
    public static boolean isOPM = false;
    public static boolean isOPMPLUS = false;
    
    /**
     * The ids here match the productId values init assigns, e.g. 2 for NFA and 6 for OPMPLUS;
     * PRODUCT_NAME_TO_ID is the same table inverted.
     */
    private static final Map<Integer, String> PRODUCT_ID_TO_NAME;
    private static final Map<String, Integer> PRODUCT_NAME_TO_ID;
    /**
     * Maps a thread name to a map holding COUNT (Integer) and, when the thread element has child
     * nodes, PRODUCT_CONF (product id to context string).
     */
    private static Map<String, Map<String, Object>> threadsConfiguration;
    
    static {
        // init must run first, because getThreadConf below compares product counts with
        // getProductId; PRODUCT_NAME_TO_ID must also exist before parsing maps product names to
        // ids.
        init();
        Map<Integer, String> productMap = new HashMap<Integer, String>();
        productMap.put(0, "GENERAL");
        productMap.put(1, "OPM");
        productMap.put(2, "NFA");
        productMap.put(3, "FWA");
        productMap.put(4, "NCM");
        productMap.put(5, "OPUTILS");
        productMap.put(6, "OPMPLUS");
        PRODUCT_ID_TO_NAME = Collections.unmodifiableMap(productMap);
        Map<String,Integer> productIdMap = new HashMap<String, Integer>(productMap.size());
        for (Map.Entry<Integer, String> pdt: PRODUCT_ID_TO_NAME.entrySet()) {
            productIdMap.put(pdt.getValue(), pdt.getKey());
        }
        PRODUCT_NAME_TO_ID = Collections.unmodifiableMap(productIdMap);
        getThreadConf();
    }
    public static String getProductName(int productId) {
        return PRODUCT_ID_TO_NAME.get(productId);
    }
    
    public static int getProductId(){
        // Unboxes the value init stored, so it needs init to have matched an edition.
        return (productId != null) ? productId : productId;
    }
    
    public static int getProductContext(){
        return (productContext != null) ? productContext : productContext;
    }
    public static void init(){
        // Each case sets one or two is* flags, productId and productContext; this code only ever
        // sets the flags to true, never clears them.
        String edition = LicenseUtil.getInstance().getLicenseTypeString();
        switch(edition) {
            case "NETFLOW":
            case "NFADE":
                isNetFlow = true;
                productId = 2;
                // In enterprise mode the reporting server gets context 1 and the collector context
                // 2; when neither applies, productContext is left unchanged.
                if(NFAEEUtil.getInstance().isEnterpriseEdition()) {
                    isNetFlowDE  = true;
                    if(NFAEEUtil.getInstance().isReportingServer()) {
                        productContext = 1;
                    } else if(NFAEEUtil.getInstance().isCollectorServer()) {
                        productContext = 2;
                    }
                } else {
                    productContext = 0;
                }
                break;
            case "NCM":
                isNCM = true;
                productId = 4;
                productContext = 0;
                break;
            case "NCMEE":
                isNCM = true;
                isNCMEE = true;
                productId = 4;
                // The role comes from the serverRole class named in the interfaces list: probe
                // gives context 2, central gives 1, anything else 0.
                Properties p = NmsUtil.loadInterfacesList();
                String serverRoleImpl = p.getProperty("serverRole");
                if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)) {
                    productContext = 2;
                } else if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
                    productContext = 1;
                } else {
                   productContext = 0; 
                }
                
                break;
            case "OPUTILS":
                isOpUtils = true;
                productId = 5;
                productContext = 0;
                break;
            case "FWASTD":
            case "FIREWALL":
                isFWA = true;
                productId = 3;
                productContext = 0;
                // FWASTD overrides the 0 set just above with context 3, while FIREWALL keeps 0.
                if("FWASTD".equals(edition)){
                    productContext = 3;
                }
                break;
            case"FWADE":
                isFWADistributed = true;
                productId = 3;
                StartUPUtil.getInstance().loadEnterpriseProp();
                if(StartUPUtil.getInstance().isAdminServer()) {
                    productContext = 1;
                } else {
                    productContext = 2;
                }
                break;
            case "Essential":
            case "Professional":
            case "Enterprise":
            case "LEE":
            case "Standard":
            case "OPMMSP":
            case "Lite":
                isOPM = true;
                productId = 1;           
                // Reuses p and serverRoleImpl declared in the NCMEE case, since switch cases share
                // one scope. Probe and central roles map to 2 and 1, or to 6 and 5 for OPMMSP;
                // otherwise Standard gets 3, Lite 4 and the rest 0.
                p = NmsUtil.loadInterfacesList();
                serverRoleImpl = p.getProperty("serverRole");
                if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)) {
                    productContext = edition.equals("OPMMSP") ? 6 : 2;
                } else if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
                    productContext = edition.equals("OPMMSP") ? 5 : 1;
                } else {
                    if(edition.equals("Standard")) {
                        productContext = 3;
                    }else if ((edition.equals("Lite"))) {
                        productContext = 4;
                    }else {
                        productContext = 0;
                    }
                }
                break;
            case "OPMPLUS":
                productContext = 0;
                isOPMPLUS = true;
                productId = 6;
                break;
        }
    }
    public static Map<String,Map<String,Object>> getThreadConf(){
        // Loaded once: later calls return the cache, including the empty map stored when the file
        // is absent.
        if(threadsConfiguration != null){
            return threadsConfiguration;
        }
        try{
            File threadsConfXml = new File(PureUtils.confDir+"threadsConf.xml");
            if(!threadsConfXml.exists()) {
                threadsConfiguration = Collections.emptyMap();
                return threadsConfiguration;
            }
            Document threadsConf = XmlUtil.parseXML(threadsConfXml);
            Map<String,Map<String,Object>> threadsConfigMap = new HashMap<String, Map<String, Object>>();
            if (threadsConf.hasChildNodes()) {                    
                    // The document's first child is taken as the root, and each non-text child of
                    // it is one thread element with a required name and an optional count.
                    NodeList threads = threadsConf.getFirstChild().getChildNodes();
                    for(int i = 0; i< threads.getLength();i++) {
                        Node thread = threads.item(i);
                        if(thread.getNodeType()==Node.TEXT_NODE) {
                            continue;
                        }
                        NamedNodeMap attributes = thread.getAttributes();
                        String threadName = attributes.getNamedItem("name").getNodeValue();
                        Map<String,Object> threadConf = new HashMap<String, Object>();
                        String countStr = (attributes.getNamedItem("count") == null ? null :attributes.getNamedItem("count").getNodeValue());
                        if(thread.hasChildNodes()) {
                            NodeList productsConf = thread.getChildNodes();
                            Map<Integer,String> contextMap = new HashMap<Integer, String>();
                            for(int j = 0;j < productsConf.getLength();j++) {
                                Node product = productsConf.item(j);
                                // Whitespace text between elements is skipped; each remaining
                                // child is a product element with a required name and an optional
                                // context and count.
                                if(product.getNodeType()==Node.TEXT_NODE) {
                                    continue;
                                }
                                NamedNodeMap productConf = product.getAttributes();
                                String pdtName = productConf.getNamedItem("name").getNodeValue();
                                String context = (productConf.getNamedItem("context") == null ? null :productConf.getNamedItem("context").getNodeValue());
                                String pdtCountStr = (productConf.getNamedItem("count") == null ? null :productConf.getNamedItem("count").getNodeValue()); 
                                // This local Integer shadows the static productId field; a name
                                // absent from PRODUCT_NAME_TO_ID yields null.
                                Integer productId = PRODUCT_NAME_TO_ID.get(pdtName);
                                // A product-specific count overrides the thread's count for the running product
                                if(productId == getProductId() && pdtCountStr != null){
                                    countStr = pdtCountStr;
                                }
                                // Without a context attribute all seven flags are '1', enabling
                                // contexts 0 through 6. Example: thread count="5" with a child OPM
                                // count="10" gives COUNT 10 when running as OPM (id 1), and 5
                                // otherwise.
                                contextMap.put(productId,(context != null ? context : "1111111"));
                            }
                            threadConf.put("PRODUCT_CONF", contextMap);
                        }
                        // Without any count the scheduler's default maximum is used; a non-numeric
                        // count throws and is caught below.
                        int count = countStr != null ? Integer.parseInt(countStr) : Scheduler.getDefaultMaxThreads();
                        threadConf.put("COUNT", count);
                        threadsConfigMap.put(threadName, threadConf);
                    }
                }
            
            // Assigned only after the whole file parses, so any failure discards the partial map.
            threadsConfiguration = threadsConfigMap;
        }catch(Exception e){
            // On failure the cache keeps its earlier value, which is null on the first call, so a
            // later call parses the file again.
            OpManagerLogger.printErr(1, "Problem while parsing threadsConf.xml - Invalid configuration provided.", e);
        }
        return threadsConfiguration;
    }
    
    public static int getThreadCount(String name){
        // Reads only the cache, which the static block has already filled; unknown names get the
        // scheduler default.
        if(threadsConfiguration != null && threadsConfiguration.containsKey(name)){
            Object count = threadsConfiguration.get(name).get("COUNT");
            return (Integer)(count != null ? count : Scheduler.getDefaultMaxThreads());
        }
        return Scheduler.getDefaultMaxThreads();
    }
    
    public static Map<Integer,String> getThreadApplicableProducts(String name){
        if(threadsConfiguration != null && threadsConfiguration.containsKey(name)){
            // Returns null when the thread element had no child nodes, and an empty map for
            // unknown names; checkProductAndContext treats both as enabled in every context.
            return (Map<Integer,String>) threadsConfiguration.get(name).get("PRODUCT_CONF");
        }
        return Collections.emptyMap();
    }
    
    // The context string holds one '0'/'1' flag per product context, indexed by the context number
    public static boolean checkProductAndContext(Map<Integer,String> productContextMap){
        // Looks up the static productId field; in a non-empty map that lacks the running product,
        // context is null and the result is false.
        String context = (productContextMap != null && !productContextMap.isEmpty() ? productContextMap.get(productId) : "1111111");
        Integer productContext = getProductContext();
        // Example: context "1010000" with productContext 2 reads charAt(2)='1' and returns true;
        // with productContext 1 it reads '0' and returns false. A string no longer than
        // productContext also gives false.
        if(context != null && context.length() > productContext  && context.charAt(productContext)== '1'){
                return true;
        }           
        return false;
    }
}
