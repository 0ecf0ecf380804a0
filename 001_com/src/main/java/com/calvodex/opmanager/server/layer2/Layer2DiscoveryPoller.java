/*
 * Walks several SNMP tables on one device and turns each row into a map of fields, keyed by a
 * discType code from 1 to 5. executeSnmpPoller sends one asynchronous GETBULK walk per wanted
 * table. Each BulkResultListener keeps only whole rows, hands them to storeDiscoveryVarBinds and
 * requests the next batch until the walk leaves its subtree. It then writes the collected rows
 * into the shared dObj. completedCount tracks the walks still open, and the walk that brings it to
 * zero saves dObj to the database. A failed bulk reply or error status 5 switches to a GET-NEXT
 * walk of all tables on a fresh poller.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Layer2DiscoveryPoller {
    /**
     * Collects the rows of every table walk this poller runs. It is saved to the database once, by
     * whichever listener brings completedCount to zero or below.
     */
    private DataObject dObj = new WritableDataObject();
    /**
     * Number of table walks still open for this poller. Each finished walk decrements it. The
     * boolean constructor leaves it unset, and trySnmpGetNext assigns it directly after creating
     * such a poller.
     */
    private AtomicInteger completedCount;
    /**
     * Once true, BulkResultListener skips processing of any later responses. trySnmpGetNext also
     * uses it so that it starts the GET-NEXT fallback only once per poller.
     */
    private boolean isGetNext = false;
    /**
     * Delay in seconds used by delay(); 0 means no pause.
     */
    private int lldpDelay = 0;
    private Map<String, List<String>> lldpIndexRemAddressMap = new HashMap<>();

    /**
     * pollerPerDevice must equal the number of walks that will be started. For example, with 3,
     * the third walk to finish triggers the database write.
     */
    public Layer2DiscoveryPoller(int pollerPerDevice) {
        completedCount = new AtomicInteger(pollerPerDevice);
    }

    public Layer2DiscoveryPoller(int pollerPerDevice, int lldpDelay) {
        completedCount = new AtomicInteger(pollerPerDevice);
        this.lldpDelay = lldpDelay;
    }

    /**
     * Used only for the GET-NEXT fallback poller, whose completedCount the caller sets right after
     * construction.
     */
    public Layer2DiscoveryPoller(boolean isGetNext) {
        this.isGetNext = isGetNext;
    }

    /**
     * The interface index-to-name map is cached before any request goes out, because the route,
     * ARP and FDB store methods read it back through getIntfMapForDevice. The level is stored on
     * the device so that every row map records it. All requests are asynchronous, so this method
     * returns while replies are still pending.
     */
    public void executeSnmpPoller(int level, Layer2SnmpDevice l2SnmpDevice) throws Exception {
        OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: startDiscoveryPoller MapId"+l2SnmpDevice.getMapId()+":::: deviceName:::: "+l2SnmpDevice.getTargetHost());//No i18n
        Layer2Util l2Util = Layer2Util.getInstance();
        l2Util.setIntfMap(l2SnmpDevice.getMapId(),l2SnmpDevice.getTargetHost(),getIfIndexVsName(l2SnmpDevice));
        l2SnmpDevice.setPollingLevel(level);
        // The list holds discType codes; each code present starts the matching table walk below.
        List<Integer> pollerPerDeviceList = l2Util.getMapIdVsPollerPerDevice(l2SnmpDevice.getMapId());//Ipnet table poller is common for all type of device

        // Every walk gets its own new list. The list gathers rows across all the batches of that
        // walk until the final store writes it to dObj.
        sendSnmpBulkRequest(l2SnmpDevice, Layer2Constants.IPNETOIDLIST, new ArrayList<>(), 4);

        if(pollerPerDeviceList.contains(1)) {
            sendSnmpBulkRequest(l2SnmpDevice, Layer2Constants.CDPOIDLIST, new ArrayList<>(), 1);
        }

        if(pollerPerDeviceList.contains(2)) {
            sendSnmpBulkRequest(l2SnmpDevice, Layer2Constants.LLDPOIDLIST, new ArrayList<>(), 2);
        }

        if(pollerPerDeviceList.contains(3)) {
            sendSnmpBulkRequest(l2SnmpDevice, Layer2Constants.IPROUTEOIDLIST, new ArrayList<>(), 3);
        }

        if(pollerPerDeviceList.contains(5)) {
            sendSnmpBulkRequest(l2SnmpDevice, Layer2Constants.FDBOIDLIST, new ArrayList<>(), 5);
        }

        // Only type 18 devices get a port-to-ifIndex map, which storeFdbVarBinds uses to turn a
        // bridge port number into an interface index.
        if(l2SnmpDevice.getType() == 18) {
            l2Util.setPortVsIfIndexMap(l2SnmpDevice.getMapId(),l2SnmpDevice.getTargetHost(),getPortVsIfIndex(l2SnmpDevice));
        }
    }

    /**
     * Sleeps lldpDelay seconds (for example, 2 becomes 2000 ms). Any interruption is printed and
     * otherwise ignored.
     */
    private void delay () {
        if(lldpDelay != 0) {
            try {
                int delay = lldpDelay*1000;
                Thread.sleep(delay);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts one table walk on the device's request server, with up to 10 rows per column in each
     * reply. The listener is added before the send so that a fast reply is not missed. The same
     * server and listener also carry the follow-up requests made in processBulkVarBinds.
     */
    void sendSnmpBulkRequest(Layer2SnmpDevice l2SnmpDevice, SnmpOID[] oidList, List<Map> mapsList,int discType) {
        SnmpRequestServer reqSvr = Layer2Util.getInstance().getSnmpRequestServer(l2SnmpDevice);
        reqSvr.setSnmpOIDList(oidList);
        reqSvr.setMaxRepetitions(10);
        ResultListener resultListener = new BulkResultListener(reqSvr, oidList, l2SnmpDevice, mapsList,discType);
        reqSvr.addResultListener(resultListener);
        int requestId;
        // Version 0 is SNMPv1, which has no GETBULK, so a plain GET of the list is sent instead.
        if(l2SnmpDevice.getVersion()==0) {
            requestId = reqSvr.sendGetRequestList();
        } else {
            requestId = reqSvr.sendGetBulkRequestList();
        }

        // A request id of -1 means nothing was sent. The listener is dropped and the walk is
        // counted as done, so completedCount still falls by one for this table.
        if(requestId==-1) {
            Layer2Util.getInstance().removeResultListener(resultListener, reqSvr);
            decCompletedCount();
            OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+ "sendSnmpBulkRequest: Unable to send Bulk Request :::: "+l2SnmpDevice.getTargetHost());//No i18n
        } else {
            OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "sendSnmpBulkRequest: Bulk Request sent to :::: "+l2SnmpDevice.getTargetHost());//No i18n
        }
    }

    /**
     * Holds the context of one table walk so that each reply can be stored under the right
     * discType and the next batch sent on the same server.
     */
    class BulkResultListener implements ResultListener {
        SnmpRequestServer reqSvr;
        SnmpOID[] oidList;
        Layer2SnmpDevice l2SnmpDevice;
        List<Map> mapsList;
        int discType;

        public BulkResultListener(SnmpRequestServer reqSvr, SnmpOID[] oidList, Layer2SnmpDevice l2SnmpDevice, List<Map> mapsList,int discType) {
            this.reqSvr = reqSvr;
            this.oidList = oidList;
            this.l2SnmpDevice = l2SnmpDevice;
            this.mapsList = mapsList;
            this.discType = discType;
        }

        public void setNumericResult(long l) {

        }

        /**
         * isCompleted turns false only when a follow-up request is in flight. getNext is true when
         * the GET-NEXT fallback took over. Either flag keeps the finally block from counting this
         * walk as finished.
         */
        public void setResult(ResultEvent re) {
            boolean isCompleted = true;
            boolean getNext = false;
            try {
                // Once this poller has switched to GET-NEXT, replies are not processed. The
                // finally block still counts the walk as done, because both flags keep their
                // initial values.
                if(!isGetNext) {
                    // A failed request (for example, a timeout) starts the GET-NEXT fallback. The
                    // return leaves getNext true, so finally does not decrement the count.
                    if(!re.isSuccess()) {
                        getNext = true;
                        trySnmpGetNext(l2SnmpDevice,oidList,discType);
                        OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "BulkResultListener: ResultEvent Failed for the device:::: "+l2SnmpDevice.getTargetHost());//No i18n
                        return;
                    }
                    SnmpPDU pdu = (SnmpPDU)re.getResponse();
                    if(pdu != null && pdu.getErrstat() != 0 ) {
                        OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "BulkResultListener: ResultEvent Errstat:::: "+pdu.getErrstat()+" For the device"+l2SnmpDevice.getTargetHost());//No i18n
                        OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "BulkResultListener: ResultEvent errindex:::: "+pdu.getErrindex()+" For the device"+l2SnmpDevice.getTargetHost());//No i18n
                        OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "BulkResultListener: ResultEvent getError:::: "+pdu.getError()+" For the device"+l2SnmpDevice.getTargetHost());//No i18n
                    }
                    // Status 0 is processed and status 5 switches to GET-NEXT. Any other nonzero
                    // status, or a null PDU, goes straight to finally and ends the walk with
                    // whatever rows were gathered so far unstored.
                    if(pdu != null && (pdu.getErrstat() == 0 || pdu.getErrstat() == 5)) {
                        if(pdu.getErrstat() == 0) {
                            Vector varBindsVec = pdu.getVariableBindings();
                            // An empty reply returns here; finally then counts the walk as done,
                            // since isCompleted is still true.
                            if(varBindsVec == null || varBindsVec.isEmpty()){
                                OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "BulkResultListener: varBindsVec is Empty For the device:::: "+l2SnmpDevice.getTargetHost());//No i18n
                                return ;
                            }
                            try {
                                // If processing throws, isCompleted stays true and the walk is
                                // counted as finished.
                                isCompleted = processBulkVarBinds(varBindsVec,oidList,l2SnmpDevice,mapsList,discType,reqSvr);
                            } catch (Exception ex) {
                                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "Error Occurred While Processing VarBinds For the device ::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
                            }
                        } else if (pdu.getErrstat() == 5 ) {
                            getNext = true;
                            trySnmpGetNext(l2SnmpDevice,oidList,discType);
                        }
                    }
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "BulkResultListener: Error Occurred in the call back function: deviceName::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            } finally {
                // The listener whose decrement brings the count to zero or below saves dObj and
                // tells Layer2Util that one more device of this map's level is done. The listener
                // is removed in every case so that it is not called again.
                if(isCompleted && !getNext) {
                    int i = decCompletedCount();
                    Layer2Util.getInstance().removeResultListener(this, reqSvr);
                    if(i <= 0) {
                        Layer2DBHandler.getInstance().addDOToDB(dObj);
                        Layer2Util.getInstance().decLevelRemainingCount(l2SnmpDevice.getMapId());
                    }
                }
            }
        }

        public void setStringResult(String string) {

        }
    }

    /**
     * Returns true when the walk has ended and false when another batch was requested. Bulk
     * replies come row by row, with oidLen varbinds per row, so the reply is first cut down to
     * whole rows. For example, with oidLen 4, 10 counted subtree rows and 38 varbinds, 40 drops to
     * 36, and varbinds 36 and 37 are cleared, leaving 9 rows.
     */
    private boolean processBulkVarBinds(Vector varBindsVec, SnmpOID[] oidList,Layer2SnmpDevice l2SnmpDevice,List<Map> mapsList, int discType,SnmpRequestServer reqSvr) {
        int subTreeVarBindLen = Layer2Util.getInstance().getVarBindsCountInSubTree(varBindsVec,oidList);
        int oidLen = oidList.length;
        boolean isInSubTree = Layer2Util.getInstance().isInSubTree(varBindsVec,oidList);
        int resVarBindLen = varBindsVec.size();
        int validResVarBindLen = subTreeVarBindLen*oidLen;
        // The first subtraction always happens. The loop then keeps removing one row's worth until
        // the count fits within the reply size.
        if(validResVarBindLen > resVarBindLen) {
            validResVarBindLen -= oidLen;
            while(validResVarBindLen > resVarBindLen) {//Right now BindVar size is more than resvarbindlen
                validResVarBindLen -= oidLen;
            }
        }
        if(validResVarBindLen < resVarBindLen) {
            varBindsVec.subList(validResVarBindLen, resVarBindLen).clear();
        }
        // Still inside the table: this batch is added to the list without writing to the database,
        // and the walk continues from the OIDs of the last row.
        if(  isInSubTree) {//Needs to send GetBulk Request again for yet to process OID's
            storeDiscoveryVarBinds(varBindsVec,l2SnmpDevice,mapsList,false,discType,oidList);
            SnmpOID[] resendOids = Layer2Util.getInstance().getResendOidsList(varBindsVec,oidList);//Finding the OID's which needs to sent to the device
            reqSvr.setSnmpOIDList(resendOids);
            int requestId;
            if(reqSvr.getSnmpVersion()==0) {
                requestId = reqSvr.sendGetRequestList();
            } else {
                requestId = reqSvr.sendGetBulkRequestList();
            }
            // A failed resend returns true so that the listener counts the walk as finished. This
            // batch's rows were stored with storeInDB false.
            boolean processStatus = false;
            if(requestId == -1) {
                processStatus = true;
            }
            OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+"processBulkVarBinds: Bulk Request sent to :::: "+l2SnmpDevice.getTargetHost());//No i18n
            return processStatus;
        } else {//Last Oid Is Reached Or BulkResponse is more than required
            // storeInDB true writes the whole list gathered over all batches of this walk into
            // dObj.
            storeDiscoveryVarBinds(varBindsVec,l2SnmpDevice,mapsList,true,discType,oidList);
            return true;
        }
    }

    /**
     * Runs at most once per poller, and it re-walks every selected table, not only the one that
     * failed. The new poller has its own dObj, and its completedCount comes from the map's poller
     * count rather than from this poller's remaining count.
     */
    private void trySnmpGetNext(Layer2SnmpDevice l2SnmpDevice,SnmpOID[] oidList, int discType) {
        if(!isGetNext) {
            isGetNext = true;
            Layer2DiscoveryPoller l2Poller = new Layer2DiscoveryPoller(true);
            l2Poller.completedCount = new AtomicInteger(Layer2Util.getInstance().getMapIdVsPollerCount(l2SnmpDevice.getMapId()));
            List<Integer> pollerPerDeviceList = Layer2Util.getInstance().getMapIdVsPollerPerDevice(l2SnmpDevice.getMapId());
            l2Poller.sendSnmpGetNext(l2SnmpDevice, Layer2Constants.IPNETOIDLIST, new ArrayList<>(),4);
            if(pollerPerDeviceList.contains(1)) {
                l2Poller.sendSnmpGetNext(l2SnmpDevice, Layer2Constants.CDPOIDLIST, new ArrayList<>(),1);
            }
            if(pollerPerDeviceList.contains(2)) {
                l2Poller.sendSnmpGetNext(l2SnmpDevice, Layer2Constants.LLDPOIDLIST, new ArrayList<>(),2);
            }
            if(pollerPerDeviceList.contains(3)) {
                l2Poller.sendSnmpGetNext(l2SnmpDevice, Layer2Constants.IPROUTEOIDLIST, new ArrayList<>(), 3);
            }
            if(pollerPerDeviceList.contains(5)) {
                l2Poller.sendSnmpGetNext(l2SnmpDevice, Layer2Constants.FDBOIDLIST, new ArrayList<>(),5);
            }
        }
    }

    /**
     * Starts one GET-NEXT table walk. As in the bulk case, the listener is registered before the
     * request is sent.
     */
    private void sendSnmpGetNext(Layer2SnmpDevice l2SnmpDevice, SnmpOID[] oidList,List<Map> mapsList, int discType) {
        SnmpRequestServer reqSvr = Layer2Util.getInstance().getSnmpRequestServer(l2SnmpDevice);
        reqSvr.addResultListener(new GetNextResultListener(reqSvr,oidList,l2SnmpDevice,mapsList,discType));
        reqSvr.setSnmpOIDList(oidList);
        reqSvr.sendGetNextRequestList();
    }

    /**
     * Per-walk context for the GET-NEXT fallback; it mirrors BulkResultListener but steps one row
     * at a time.
     */
    class GetNextResultListener implements ResultListener {

        SnmpRequestServer reqSvr;
        SnmpOID[] oidList;
        Layer2SnmpDevice l2SnmpDevice;
        List<Map> mapsList;
        int discType;
        public GetNextResultListener(SnmpRequestServer reqSvr, SnmpOID[] oidList, Layer2SnmpDevice l2SnmpDevice, List<Map> mapsList, int discType) {
            this.reqSvr = reqSvr;
            this.oidList = oidList;

            this.l2SnmpDevice = l2SnmpDevice;
            this.mapsList = mapsList;
            this.discType = discType;
        }

        public void setNumericResult(long l) {
        }

        /**
         * Any early return below (a failed request, a nonzero or missing status, or an empty
         * reply) removes the listener. isCompleted remains true, so finally still counts the walk
         * as done.
         */
        public void setResult(ResultEvent re) {
            boolean isCompleted = true;
            try{
                if(!re.isSuccess()) {
                    OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "GetNextResultListener: ResultEvent Failed for the device:::: "+l2SnmpDevice.getTargetHost());//No i18n
                    Layer2Util.getInstance().removeResultListener(this, reqSvr);
                    return;
                }
                SnmpPDU pdu = (SnmpPDU)re.getResponse();
                if(pdu!=null){
                    OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+ "GetNextResultListener: ResultEvent Errstat:::: "+pdu.getErrstat()+" For the device"+l2SnmpDevice.getTargetHost());//No i18n
                    OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+ "GetNextResultListener: ResultEvent errindex:::: "+pdu.getErrindex()+" For the device"+l2SnmpDevice.getTargetHost());//No i18n
                    OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+ "GetNextResultListener: ResultEvent getError:::: "+pdu.getError()+" For the device"+l2SnmpDevice.getTargetHost());//No i18n
                }
                if(pdu==null || pdu.getErrstat() != 0){
                    Layer2Util.getInstance().removeResultListener(this, reqSvr);
                    return ;
                }
                if(pdu!=null && pdu.getErrstat() == 0) {
                    Vector varBindsVec = pdu.getVariableBindings();
                    if(varBindsVec == null || varBindsVec.isEmpty()){
                        OpManagerLogger.printLog(1,"Layer2DiscoveryPoller: "+ "GetNextResultListener: varBindsVec is Empty For the device:::: "+l2SnmpDevice.getTargetHost());//No i18n
                        Layer2Util.getInstance().removeResultListener(this, reqSvr);
                        return ;
                    }
                    try {
                        // If processing throws, the listener is removed and isCompleted keeps its
                        // earlier value of true, so the walk is counted.
                        isCompleted =processGetNextVarBinds(varBindsVec,oidList,l2SnmpDevice,mapsList,discType,reqSvr,this);
                    } catch (Exception ex) {
                        OpManagerLogger.printErr(1,"Layer2DiscoveryPoller:GetNextResultListener: "+ "Error Occurred While Processing VarBinds For the device ::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
                        Layer2Util.getInstance().removeResultListener(this, reqSvr);
                    }
                    // While the walk continues, the listener is removed anyway if the last varbind
                    // has already left the subtree of the last root OID. The count is not
                    // decremented in that case.
                    if(!isCompleted) {
                        SnmpOID rootOid = oidList[oidList.length-1];
                        SnmpVarBind varBind = (SnmpVarBind)varBindsVec.lastElement();
                        SnmpOID lastOid = varBind.getObjectID();
                        if(!SnmpTarget.isInSubTree(rootOid, lastOid)) {
                            Layer2Util.getInstance().removeResultListener(this, reqSvr);
                        }
                    }
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "GetNextResultListener: Error Occurred in the call back function: deviceName::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            } finally {
                // Unlike the bulk listener, this one removes itself here only when it is the one
                // that reaches zero.
                if(isCompleted) {//Done for current Device
                    int i = decCompletedCount();
                    if(i <= 0) {
                        Layer2DBHandler.getInstance().addDOToDB(dObj);
                        Layer2Util.getInstance().decLevelRemainingCount(l2SnmpDevice.getMapId());
                        Layer2Util.getInstance().removeResultListener(this, reqSvr);
                    }
                }
            }
        }

        public void setStringResult(String string) {
        }
    }

    /**
     * GET-NEXT returns one varbind per column, so each reply is a single row. While the row is in
     * the subtree, it is added to the list and the next row is requested. Otherwise the vector is
     * cleared first, so the out-of-table row is not stored, and the list is flushed to dObj.
     */
    private boolean processGetNextVarBinds(Vector varBindsVec, SnmpOID[] oidList, Layer2SnmpDevice l2SnmpDevice, List<Map> mapsList, int discType, SnmpRequestServer reqSvr, Layer2DiscoveryPoller.GetNextResultListener getNextRL) {
        boolean processStatus;
        boolean isInSubTree = Layer2Util.getInstance().isInSubTreeForGetNext(varBindsVec,oidList);
        if(isInSubTree) {//Needs to send GetNextRequest again for yet to process OID's
            processStatus = false;
            storeDiscoveryVarBinds(varBindsVec,l2SnmpDevice,mapsList,false,discType,oidList);
            SnmpOID[] resendOids = Layer2Util.getInstance().getResendOidsList(varBindsVec,oidList);//Finding the OID's which needs to sent to the device
            reqSvr.setSnmpOIDList(resendOids);
            reqSvr.sendGetNextRequestList();
        } else {
            processStatus = true;
            varBindsVec.clear();
            storeDiscoveryVarBinds(varBindsVec,l2SnmpDevice,mapsList,true,discType,oidList);

        }
        return processStatus;
    }

    /**
     * Returns the count left after an atomic decrement. Callbacks from different requests
     * therefore never lose an update.
     */
    private int decCompletedCount() {
        return completedCount.decrementAndGet();
    }

    /**
     * Routes rows by discType: 1 to CDP, 2 to LLDP, 3 to route, 4 to ARP and 5 to FDB handling.
     * Any other code stores nothing, and decRemainingCount is not called for it.
     */
    private void storeDiscoveryVarBinds(Vector varBindsVec, Layer2SnmpDevice l2SnmpDevice, List<Map> mapsList, boolean storeInDB, int discType,SnmpOID[] oidList) {
        switch (discType) {
            case 1:
                storeCdpVarBinds(varBindsVec,l2SnmpDevice,mapsList,storeInDB,oidList);
                break;
            case 2:
                storeLldpVarBinds(varBindsVec,l2SnmpDevice,mapsList,storeInDB,oidList);
                break;
            case 3:
                storeRouteVarBinds(varBindsVec,l2SnmpDevice,mapsList,storeInDB,oidList);
                break;
            case 4:
                storeArpVarBinds(varBindsVec,l2SnmpDevice,mapsList,storeInDB,oidList);
                break;
            case 5:
                storeFdbVarBinds(varBindsVec,l2SnmpDevice,mapsList,storeInDB,oidList);
                break;
        }
    }

    /**
     * Reads three varbinds per row and steps by oidLen. The test (i+2)<size stops before a partial
     * row. Rows with an empty address, a router interface address or an address already handled
     * are skipped. A failure in one row is logged and only that row is dropped.
     */
    private void storeCdpVarBinds(Vector varBindsVec,Layer2SnmpDevice l2SnmpDevice,List<Map> cdpMapsList,boolean storeInDB,SnmpOID[] oidList) {
        int oidLen = oidList.length;
        int varBindsSize = varBindsVec.size();
        Layer2Util l2Util = Layer2Util.getInstance();
        for(int i=0;(i+2)<varBindsSize;i+= oidLen ) {
            try {
                SnmpVarBind cdpCacheAddress =(SnmpVarBind) varBindsVec.elementAt(i+0);//ObjectId/value pair
                SnmpVarBind cdpCachePort =(SnmpVarBind) varBindsVec.elementAt(i+1);
                SnmpVarBind cdpCacheCapability =(SnmpVarBind) varBindsVec.elementAt(i+2);
                String ciscoNetworkAddress = ((SnmpString)cdpCacheAddress.getVariable()).toByteString();
                if(ciscoNetworkAddress == null || ciscoNetworkAddress.trim().equals("")){
                    continue;
                }
                // The raw address string is converted to IP form, then mapped through
                // getRouterIntfAddress before the skip checks below.
                String address = l2Util.convertToIpAddress(ciscoNetworkAddress);
                address =  l2Util.getRouterIntfAddress(l2SnmpDevice.getMapId(),address);
                if(l2Util.isRouterInterface(l2SnmpDevice.getMapId(),address) || l2Util.isAlreadyDone(l2SnmpDevice.getMapId(),address)) {
                    continue;
                }
                Map cdpMap = new HashMap();
                cdpMap.put("mapId",l2SnmpDevice.getMapId());
                cdpMap.put("level",l2SnmpDevice.getPollingLevel());
                cdpMap.put("deviceAddress",l2SnmpDevice.getTargetHost());
                cdpMap.put("devicePort","-1");
                cdpMap.put("endNodePortType",NmsUtil.removeUnwantedChars(cdpCachePort.getVariable().toString()));
                cdpMap.put("endNodeAddress",address);
                // The interface index is the second-to-last arc of the address column's OID. For
                // example, "x.y.12.3" becomes "x.y.12" and then "12".
                String ifIndx = cdpCacheAddress.getObjectID().toString();
                ifIndx = ifIndx.substring(0,ifIndx.lastIndexOf("."));
                ifIndx = ifIndx.substring(ifIndx.lastIndexOf(".")+1).trim();
                if(ifIndx == null || ifIndx == "") {
                    ifIndx="-1";
                }
                cdpMap.put("ifIndex", ifIndx);
                cdpMap.put("endNodeType",l2Util.getStringCapabilityForCdp(((SnmpString)cdpCacheCapability.getVariable()).toByteString()));
                cdpMapsList.add(cdpMap);
            } catch(Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "storeCdpVarBinds: Error Occurred While Storing Cdp Values in Map::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            }
        }
        // Only the final batch writes the list into dObj as type 1. decRemainingCount runs in
        // finally, so the map's remaining count falls even if the update fails.
        if(storeInDB) {
            try {
                Layer2DBHandler.getInstance().updateCacheToDO(cdpMapsList,1,l2SnmpDevice,dObj);
                OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+"storeCdpVarBinds: Cdp Var Binds Updated to DO For :::: "+l2SnmpDevice.getTargetHost());//No i18n
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+"storeCdpVarBinds: Error Occurred While Updating DO For ::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            } finally {
                Layer2Util.getInstance().decRemainingCount(l2SnmpDevice.getMapId());
            }
        }
    }

    /**
     * Reads seven varbinds per row and steps by oidLen. The interface index is the second-to-last
     * arc of the port description OID. The end-node address is chosen from the first source that
     * gives a value: the management address from getLLDPIPAddress, then the chassis ID, then the
     * system name.
     */
    private void storeLldpVarBinds(Vector varBindsVec, Layer2SnmpDevice l2SnmpDevice, List<Map> lldpMapsList, boolean storeInDB, SnmpOID[] oidList) {
        int oidLen = oidList.length;
        int varBindsSize = varBindsVec.size();
        Layer2Util l2Util = Layer2Util.getInstance();
        for(int i=0;(i+6)<varBindsSize;i+= oidLen) {
            try {
                int lldpRemChassisType = ((SnmpInt) ((SnmpVarBind) varBindsVec.elementAt(i+0)).getVariable()).intValue();
                String lldpRemChassisID = ((SnmpString) ((SnmpVarBind) varBindsVec.elementAt(i+1)).getVariable()).toByteString();
                SnmpVarBind lldpRemPortDesc = (SnmpVarBind)varBindsVec.elementAt(i+2);
                SnmpVarBind lldpRemSysName = (SnmpVarBind)varBindsVec.elementAt(i+3);
                SnmpVarBind lldpRemSysCapability = (SnmpVarBind)varBindsVec.elementAt(i+4);
                SnmpVarBind lldpRemIfSubType = (SnmpVarBind)varBindsVec.elementAt(i+5);
                SnmpVarBind lldpRemIPAddress = (SnmpVarBind)varBindsVec.elementAt(i+6);
                String lldpifIndex = lldpRemPortDesc.getObjectID().toString();
                lldpifIndex = lldpifIndex.substring(0,lldpifIndex.lastIndexOf("."));
                lldpifIndex = lldpifIndex.substring(lldpifIndex.lastIndexOf(".")+1);
                if(lldpifIndex == null || lldpifIndex == "") {//No i18n
                    lldpifIndex="-1";//No i18n
                }
                lldpRemPortDesc.getObjectID().toString().replaceFirst(oidList[2].toString(),"");//No i18n
                String address = getLLDPIPAddress(l2SnmpDevice.getMapId(),lldpRemIfSubType,lldpRemIPAddress,oidList);
                // Chassis ID subtype 5 is a network address and subtype 4 is a MAC address in
                // LLDP-MIB. A MAC is turned into an IP only if the map's MAC-to-IP cache already
                // holds it.
                if(address == null) {
                    if (lldpRemChassisType == 5) {
                        address = lldpRemChassisID;
                    } else if(lldpRemChassisType == 4) {
                        Map<String, String> macVsIPCache = Layer2Cache.getInstance().getMacVsIPMap(l2SnmpDevice.getMapId());
                        if (macVsIPCache.containsKey(lldpRemChassisID)) {
                            address = macVsIPCache.get(lldpRemChassisID);
                        }
                    }
                    // As a last resort the remote system name becomes the address and is recorded
                    // through setLLDPSysName.
                    if (address == null || "".equals(address.trim())) {
                        address = lldpRemSysName.getVariable().toString();
                        l2Util.setLLDPSysName(l2SnmpDevice.getMapId(),address);
                    }
                }
                // Router interface addresses and addresses already handled for this map are
                // skipped, the same way as in the CDP rows.
                if(l2Util.isRouterInterface(l2SnmpDevice.getMapId(),address) || l2Util.isAlreadyDone(l2SnmpDevice.getMapId(),address)) {
                    continue ;
                }
                Map lldpMap = new HashMap();
                lldpMap.put("mapId",l2SnmpDevice.getMapId());
                lldpMap.put("level",l2SnmpDevice.getPollingLevel());
                lldpMap.put("deviceAddress",l2SnmpDevice.getTargetHost());//No i18n
                lldpMap.put("devicePort","-1");
                lldpMap.put("endNodePortType",lldpRemPortDesc.getVariable().toString());//No i18n
                lldpMap.put("ifIndex",lldpifIndex);//No i18n
                lldpMap.put("endNodeAddress",address);//No i18n
                // Capability bits are decoded with the same helper as in the CDP rows.
                lldpMap.put("endNodeType",l2Util.getStringCapabilityForCdp(((SnmpString)lldpRemSysCapability.getVariable()).toByteString()));//No i18n
                lldpMapsList.add(lldpMap);
            } catch(Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "storeLldpVarBinds: Error Occurred While Storing Lldp Values in Map::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            }
        }
        // Only the final batch writes the list into dObj as type 2. The map's remaining count
        // falls in finally, even on failure.
        if(storeInDB) {
            try {
                Layer2DBHandler.getInstance().updateCacheToDO(lldpMapsList , 2, l2SnmpDevice,dObj);
                OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+"storeLldpVarBinds: Lldp Var Binds Updated to DO For :::: "+l2SnmpDevice.getTargetHost());//No i18n
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+"storeLldpVarBinds: Error Occurred While Updating DO For ::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            } finally {
                Layer2Util.getInstance().decRemainingCount(l2SnmpDevice.getMapId());
            }
        }
    }

    /**
     * Returns an IP for an LLDP row, or null when neither source gives one. Any exception is
     * logged and the value found so far is returned.
     */
    private String getLLDPIPAddress(long mapId, SnmpVarBind lldpRemIfSubType, SnmpVarBind lldpRemIPAddress, SnmpOID[] oidList) {
        Layer2Util l2Util = Layer2Util.getInstance();
        String address = null;
        try {
            boolean toSkip = false;
            // First source: the value of column 6, used when its OID lies under oidList[6]. If the
            // pattern built from that OID matches, the value is mapped through
            // getRouterIntfAddress and the second source is skipped.
            if(SnmpTarget.isInSubTree(oidList[6], lldpRemIPAddress.getObjectID())){
                address = lldpRemIPAddress.getVariable().toString();
                Pattern p = Pattern.compile(lldpRemIPAddress.getObjectID()+"([.\\w]+).\\d.4."+"("+address+")$");//pattern to cross check subType value
                Matcher m = p.matcher(lldpRemIPAddress.getObjectID().toString());
                if(m.find()) {
                    toSkip = true;
                    address = l2Util.getRouterIntfAddress(mapId,address);
                }
            }
            if(!toSkip && SnmpTarget.isInSubTree(oidList[5], lldpRemIfSubType.getObjectID())){
                Pattern p = Pattern.compile(oidList[5]+"([.\\w]+).\\d.4."+"((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$)");
                Matcher m = p.matcher(lldpRemIfSubType.getObjectID().toString());
                if(m.find()) {
                    address = l2Util.getRouterIntfAddress(mapId,m.group(2));
                }
            }
        }catch (Exception ex){
            OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+"getLLDPIPAddress : Error Occurred While fetching IP :::: mapId ::"+mapId, ex);
        }
        return address;
    }
    /**
     * Reads five varbinds per row and steps by oidLen. Rows whose next hop, after router interface
     * mapping, is a router interface or already handled are skipped. A non-numeric ifIndex or
     * route type makes parseInt throw, which is caught and drops only that row.
     */
    private void storeRouteVarBinds(Vector varBindsVec, Layer2SnmpDevice l2SnmpDevice, List<Map> ipRouteMapsList, boolean storeInDB, SnmpOID[] oidList) {
        int oidLen = oidList.length;
        int varBindsSize = varBindsVec.size();
        Layer2Util l2Util = Layer2Util.getInstance();
        for(int i=0;(i+4)<varBindsSize;i+= oidLen) {
            try {
                SnmpVarBind routeDest =(SnmpVarBind) varBindsVec.elementAt(i+0);
                SnmpVarBind ifIndex =(SnmpVarBind) varBindsVec.elementAt(i+1);
                SnmpVarBind routeNextHop =(SnmpVarBind) varBindsVec.elementAt(i+2);
                SnmpVarBind routeType =(SnmpVarBind) varBindsVec.elementAt(i+3);
                SnmpVarBind routeMask =(SnmpVarBind) varBindsVec.elementAt(i+4);
                String deviceAddress = l2SnmpDevice.getTargetHost();
                String ifIndexVal = ifIndex.getVariable().toString();
                Map<String, String> ifIndexVsName = l2Util.getIntfMapForDevice(l2SnmpDevice.getMapId(),deviceAddress);
                // If the device has no interface map, the index itself serves as the name. If the
                // map lacks this index, ifName is null and the index is used when the row is
                // built.
                String ifName = ifIndexVsName != null ? ifIndexVsName.get(ifIndexVal) : ifIndexVal;
                String address =  l2Util.getRouterIntfAddress(l2SnmpDevice.getMapId(), routeNextHop.getVariable().toString());
                if(l2Util.isRouterInterface(l2SnmpDevice.getMapId(),address) || l2Util.isAlreadyDone(l2SnmpDevice.getMapId(),address)) {
                    continue;
                }
                Map routeMap = new HashMap();
                routeMap.put("mapId",l2SnmpDevice.getMapId());//No i18n
                routeMap.put("level",l2SnmpDevice.getPollingLevel());//No i18n
                routeMap.put("routerAddress",deviceAddress);//No i18n
                routeMap.put("ifIndex",Integer.parseInt(ifIndexVal));//No i18n
                routeMap.put("ifName",ifName != null ? ifName : ifIndexVal);//No i18n
                routeMap.put("routeNextHop",address);//No i18n
                routeMap.put("routeType",Integer.parseInt(routeType.getVariable().toString()));//No i18n
                routeMap.put("routeMask",routeMask.getVariable().toString());//No i18n
                routeMap.put("routeDest",routeDest.getVariable().toString());//No i18n
                ipRouteMapsList.add(routeMap);
            } catch(Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "storeRouteVarBinds: Error Occurred While Storing Router in Map::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            }
        }
        // Only the final batch writes the list into dObj as type 3. decRemainingCount always runs.
        if(storeInDB) {
            try {
                Layer2DBHandler.getInstance().updateCacheToDO(ipRouteMapsList,3, l2SnmpDevice,dObj);
                OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+"storeRouteVarBinds: IpRoute Var Binds Updated to DO For :::: "+l2SnmpDevice.getTargetHost());//No i18n
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+"storeRouteVarBinds: Error Occurred While Updating DO For ::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            } finally {
                Layer2Util.getInstance().decRemainingCount(l2SnmpDevice.getMapId());
            }
        }
    }

    /**
     * Reads four varbinds per row (interface index, physical address, network address, type) and
     * steps by oidLen. Rows are skipped by the same router interface and already-handled checks as
     * the route rows. A non-numeric ifIndex is stored as -1 instead of failing the row.
     */
    private void storeArpVarBinds(Vector varBindsVec, Layer2SnmpDevice l2SnmpDevice, List<Map> arpMapsList, boolean storeInDB, SnmpOID[] oidList) {
        int oidLen = oidList.length;
        int varBindsSize = varBindsVec.size();
        Layer2Util l2Util = Layer2Util.getInstance();
        for(int i=0;(i+3)<varBindsSize;i+= oidLen) {
            try {
                SnmpVarBind ifIndex =(SnmpVarBind) varBindsVec.elementAt(i+0);
                SnmpVarBind phyAddress =(SnmpVarBind) varBindsVec.elementAt(i+1);
                SnmpVarBind netAddress =(SnmpVarBind) varBindsVec.elementAt(i+2);
                SnmpVarBind type =(SnmpVarBind) varBindsVec.elementAt(i+3);
                String deviceAddress = l2SnmpDevice.getTargetHost();
                String ifIndexVal = ifIndex.getVariable().toString();
                Map<String, String> ifIndexVsName = l2Util.getIntfMapForDevice(l2SnmpDevice.getMapId(),deviceAddress);
                String ifName = ifIndexVsName != null ? ifIndexVsName.get(ifIndexVal) : ifIndexVal;
                String address =  l2Util.getRouterIntfAddress(l2SnmpDevice.getMapId(),netAddress.getVariable().toString());
                if(l2Util.isRouterInterface(l2SnmpDevice.getMapId(),address) || l2Util.isAlreadyDone(l2SnmpDevice.getMapId(),address)) {
                    continue;
                }
                Map macVsIpMap = new HashMap();
                macVsIpMap.put("mapId",l2SnmpDevice.getMapId());//No i18n
                macVsIpMap.put("level",l2SnmpDevice.getPollingLevel());//No i18n
                macVsIpMap.put("deviceAddress",deviceAddress);//No i18n
                macVsIpMap.put("ifIndex", Layer2Util.getInstance().isNumeric(ifIndexVal) ? Integer.parseInt(ifIndexVal): -1);//No i18n
                macVsIpMap.put("ifName",ifName != null ? ifName : ifIndexVal);//No i18n
                macVsIpMap.put("endPhysAddress",((SnmpString)phyAddress.getVariable()).toByteString());//No i18n
                macVsIpMap.put("endNetAddress",address);//No i18n
                macVsIpMap.put("type",type.getVariable().toString());//No i18n
                arpMapsList.add(macVsIpMap);
            } catch(Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "storeArpVarBinds: Error Occurred While Storing Arp Values in Map::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            }
        }
        // Only the final batch writes the list into dObj as type 4. For type 17 devices, router
        // interface properties for the map are then reloaded from the database and cached through
        // setRouterIntfProps.
        if(storeInDB) {
            try {
                Layer2DBHandler.getInstance().updateCacheToDO(arpMapsList,4,l2SnmpDevice,dObj);
                if(l2SnmpDevice.getType() == 17) {
                    Properties props = Layer2DBHandler.getInstance().getRouterIntfProp(l2SnmpDevice.getMapId());
                    if(props != null) {
                        Layer2Util.getInstance().setRouterIntfProps(l2SnmpDevice.getMapId(), props);
                    }
                }
                OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+"storeArpVarBinds: Arp Var Binds Updated to DO For :::: "+l2SnmpDevice.getTargetHost());//No i18n
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+"storeArpVarBinds: Error Occurred While Updating DO For ::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            } finally {
                Layer2Util.getInstance().decRemainingCount(l2SnmpDevice.getMapId());
            }
        }
    }

    /**
     * Reads three varbinds per row and steps by oidLen. No rows are filtered out here. The bridge
     * port is turned into an ifIndex through the port map when the device has one; with no map,
     * the port number itself is used.
     */
    private void storeFdbVarBinds(Vector varBindsVec, Layer2SnmpDevice l2SnmpDevice, List<Map> fdbMapsList, boolean storeInDB, SnmpOID[] oidList) {
        int oidLen = oidList.length;
        int varBindsSize = varBindsVec.size();
        for(int i=0;(i+2)<varBindsSize;i+= oidLen) {
            try {
                SnmpVarBind fdbAddress =(SnmpVarBind) varBindsVec.elementAt(i+0);
                SnmpVarBind fdbPort =(SnmpVarBind) varBindsVec.elementAt(i+1);
                SnmpVarBind fdbStatus =(SnmpVarBind) varBindsVec.elementAt(i+2);
                String endPhysAddress;
                // A blank MAC value is rebuilt from the varbind's tag string by
                // getFdbAddressValue. Otherwise the trimmed value is used.
                if(((SnmpString)fdbAddress.getVariable()).toByteString().trim().equalsIgnoreCase("")){
                    endPhysAddress = Layer2Util.getInstance().getFdbAddressValue(fdbAddress.toTagString());
                }else{
                    endPhysAddress = ((SnmpString)fdbAddress.getVariable()).toByteString().trim();
                }
                String deviceAddress = l2SnmpDevice.getTargetHost();
                String devicePort = fdbPort.getVariable().toString();
                Map<String, String> portVsIfIndex = Layer2Util.getInstance().getPortVsIfIndexMapForDevice(l2SnmpDevice.getMapId(), deviceAddress);
                String ifIndexVal = portVsIfIndex != null ? portVsIfIndex.get(devicePort) : devicePort;
                Map fdbMap = new HashMap();
                fdbMap.put("mapId",l2SnmpDevice.getMapId());//No i18n
                fdbMap.put("level",l2SnmpDevice.getPollingLevel());//No i18n
                fdbMap.put("deviceAddress",l2SnmpDevice.getTargetHost());//No i18n
                fdbMap.put("devicePort",devicePort);//No i18n
                String ifName = "unknown";
                // When the port map has no entry for this port, ifIndex becomes -1 and ifName
                // stays "unknown". A null name from the interface map falls back to the index
                // string.
                if(ifIndexVal != null) {
                    Map<String, String> ifIndexVsName = Layer2Util.getInstance().getIntfMapForDevice(l2SnmpDevice.getMapId(), deviceAddress);
                    ifName = ifIndexVsName != null ? ifIndexVsName.get(ifIndexVal) : ifIndexVal;
                } else {
                    ifIndexVal = "-1";//No i18n
                }
                fdbMap.put("ifIndex",Layer2Util.getInstance().isNumeric(ifIndexVal) ? Integer.parseInt(ifIndexVal): -1);//No i18n
                fdbMap.put("ifName",ifName != null ? ifName : ifIndexVal);//No i18n
                fdbMap.put("endPhysAddress",endPhysAddress);//No i18n
                fdbMap.put("portStatus",fdbStatus.getVariable().toString());//No i18n
                fdbMapsList.add(fdbMap);
            } catch(Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+ "storeFdbVarBinds: Error Occurred While Storing Fdb Values in Map::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            }
        }
        // Only the final batch writes the list into dObj as type 5, and the map's remaining count
        // is always decremented.
        if(storeInDB) {
            try {
                Layer2DBHandler.getInstance().updateCacheToDO(fdbMapsList,5,l2SnmpDevice,dObj);
                OpManagerLogger.printLog(4,"Layer2DiscoveryPoller: "+"storeFdbVarBinds: Fdb Var Binds Updated to DO For :::: "+l2SnmpDevice.getTargetHost());//No i18n
            } catch (Exception ex) {
                OpManagerLogger.printErr(1,"Layer2DiscoveryPoller: "+"storeFdbVarBinds: Error Occurred While Updating DO For ::::"+l2SnmpDevice.getTargetHost(), ex);//No i18n
            } finally {
                Layer2Util.getInstance().decRemainingCount(l2SnmpDevice.getMapId());
            }
        }
    }
    /**
     * Returns ifindex to ifname map
     * @param l2SnmpDevice
     */
    public Map<String, String> getIfIndexVsName(Layer2SnmpDevice l2SnmpDevice) {
        // This map is returned as is when the target setup or the walk throws, since the exception
        // is only printed.
        Map<String, String> ifIndexVsName = new HashMap<>();
        try {
            SnmpTarget target = Layer2Util.getInstance().getSnmpTarget(l2SnmpDevice);
            target.setObjectIDList(Layer2Constants.IFMAPOIDLIST);
            // For SNMPv1 the whole table is fetched by snmpGetAllList. Column 0 of each row
            // becomes the key and column 1 the value, and rows with a null in either column are
            // skipped.
            if(target.getSnmpVersion() == 0) {
                String[][] result = target.snmpGetAllList();
                if(result == null) {
                    return ifIndexVsName;//empty map when nothing was fetched
                }
                for (int i=0; i<result.length; i++) {
                    if ((result[i][0] == null) || (result[i][1] == null)) {
                        continue;
                    }
                    ifIndexVsName.put(result[i][0], result[i][1]);
                }
            } else {
                // Other versions use the GETBULK loop in getBulkResultMap with the same two
                // columns.
                ifIndexVsName = getBulkResultMap(Layer2Constants.IFMAPOIDLIST,target);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ifIndexVsName;
    }
    /**
     * Fetches the port vs ifIndex map
     * @param l2SnmpDevice
     */
    public Map getPortVsIfIndex(Layer2SnmpDevice l2SnmpDevice) {
        // Same steps as getIfIndexVsName, but with the port-to-ifIndex columns. An empty map is
        // returned when nothing is fetched or an exception occurs.
        Map<String, String> portVsIfIndex = new HashMap<>();
        try {
            SnmpTarget target = Layer2Util.getInstance().getSnmpTarget(l2SnmpDevice);
            target.setObjectIDList(Layer2Constants.PORTVSIFINDEXOIDLIST);
            if(target.getSnmpVersion()==0) {
                String[][] result = target.snmpGetAllList();
                if(result == null) return portVsIfIndex;//empty map when nothing was fetched
                for (int i=0; i<result.length; i++) {
                    if ((result[i][0] == null) || (result[i][1] == null)) {
                        continue;
                    }
                    portVsIfIndex.put(result[i][0], result[i][1]);
                }
            } else {
                portVsIfIndex = getBulkResultMap(Layer2Constants.PORTVSIFINDEXOIDLIST,target);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return portVsIfIndex;
    }
    /**
     * Fetches the result of the Object ID List as the value pair in a Map
     * @param oidList
     * @param target
     */
    public Map<String, String> getBulkResultMap(String[] oidList,SnmpTarget target) {
        // Loops GETBULK with up to 50 rows per request. varBinds is indexed by column and then
        // row, and oidList needs at least two columns. The value of column 0 becomes the key and
        // the value of column 1 the map value. Only column 1 is checked against its original root
        // in rootOIDs.
        target.setObjectIDList(oidList);
        target.setMaxRepetitions(50);
        Map<String, String> resultMap = new HashMap();
        String[] rootOIDs = oidList;
        while(true) {
            boolean isInSubTree=true;
            SnmpVarBind[][] varBinds = target.snmpGetBulkVariableBindings();
            int maxLen=0;
            // The loop ends on a null reply, a nonzero error code or zero collected rows.
            if(varBinds==null || target.getErrorCode()!=0){
                break;
            }
            maxLen = Layer2Util.getInstance().getCollectedRowCount(varBinds,oidList.length);
            if(maxLen==0) break;
            SnmpVarBind lastVarBind = varBinds[1][maxLen-1];
            // If the last row has no error and is still inside the root, every row is kept. The
            // next request then starts from the OIDs of that last row.
            if(lastVarBind.getErrindex() == 0) {//no error
                SnmpOID lastOID = varBinds[1][maxLen-1].getObjectID();
                if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[1]), lastOID)) {
                    for(int i=0; i<maxLen; i++) {
                        resultMap.put(varBinds[0][i].getVariable().toString(),varBinds[1][i].getVariable().toString());
                    }
                    // oidList is replaced by the two continuation OIDs, while rootOIDs keeps the
                    // original roots for the subtree checks.
                    oidList = new String[2];
                    oidList[0] = varBinds[0][maxLen-1].getObjectID().toString();
                    oidList[1] = varBinds[1][maxLen-1].getObjectID().toString();
                    target.setObjectIDList(oidList);
                } else {
                    // The last row is outside the root, so rows are kept up to the first one that
                    // leaves the subtree or has an error. The last row always fails, so this path
                    // always ends the loop.
                    for(int j=0; j < maxLen; j++){
                        if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[1]), varBinds[1][j].getObjectID())) {
                            if(varBinds[1][j].getErrindex() == 0) {
                                resultMap.put(varBinds[0][j].getVariable().toString(),varBinds[1][j].getVariable().toString());
                            }else {
                                isInSubTree = false;
                                break;
                            }
                        }else {
                            isInSubTree = false;
                            break;
                        }
                    }
                }
            } else {
                // The last row has an error. The same row-by-row check applies and also always
                // ends the loop, since the last row fails either the subtree test or the error
                // test.
                for(int j=0; j < maxLen; j++){
                    if (SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[1]), varBinds[1][j].getObjectID())) {
                        if(varBinds[1][j].getErrindex() == 0) {
                            resultMap.put(varBinds[0][j].getVariable().toString(),varBinds[1][j].getVariable().toString());
                        }else {
                            isInSubTree = false;
                            break;
                        }
                    }else {
                        isInSubTree = false;
                        break;
                    }
                }
            }
            if(!isInSubTree) break;
        }
        return resultMap;
    }
}
