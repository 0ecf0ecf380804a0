package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.ProbeRequestConstants;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProbeRequestGenerator {
    
    private long requestId;
    private List<String> probeNames;
    private Map<String,Long> probeNameVsProbeRequestId;
    private long requestType;
    private List<String> downProbes;

    /**
     * Probes are split at construction time by their current up state. Only the probes that are up
     * get request rows or can be sent data later.
     */
    public ProbeRequestGenerator(long requestType, List<String> probeNames) {
        this.requestType = requestType;
        this.probeNames = new ArrayList<>();
        this.downProbes = new ArrayList<>();
        this.probeNameVsProbeRequestId = new HashMap<>();
        for(String probeName : probeNames) {
            if(DistributedNocUtil.getInstance().isProbeUp(probeName)){
                this.probeNames.add(probeName);
            } else {
                downProbes.add(probeName);
            }
        }
    }
    
    /**
     * returns the list of probes which are down
     * @return List<String>
     */
    public List<String> getDownProbes(){
        return this.downProbes;
    }
    
    /**
     * sets the list of probes which are down
     * @param downProbes
     */
    public void setDownProbes(List<String> downProbes) {
        this.downProbes = downProbes;
    }

    public long getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }
    
    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }
    
    public List<String> getProbeNames() {
        return probeNames;
    }

    public void setProbeNames(List<String> probeNames) {
        this.probeNames = probeNames;
    }
    
    /**
     * initialize the request generation process. On the successful call of this function, all the tables related to request generation will be populated. This call would return a request id by which all data related to the request can be obtained
     * @return status of the request generation. if the status is greater than 0, then it is a request id with which the other methods can be called. However, if request id is less than 0, then it is one of the error status
     */
    public Long startRequestGeneration() {
        
        try{
            // An empty list means every given probe was down, so no rows are written. If
            // probeNames has been set to null, however, the list is iterated later and that error
            // ends up as INTERNAL_ERROR.
            if(this.probeNames!=null && this.probeNames.isEmpty()){
                return ProbeRequestConstants.ALL_PROBES_DOWN;
            }
            DataObject dataObject = new WritableDataObject();
            // The generated REQUESTID value from the unsaved row is reused as the foreign key in
            // the child rows. All the rows are added to one data object so they are persisted
            // together by a single DataAccess.add.
            Object requestIdInUVH = createRequestId(dataObject);
            mapRequestIdToRequestType(requestIdInUVH, dataObject);
            mapRequestToProbes(requestIdInUVH, dataObject);
            DataObject requestDetails = DataAccess.add(dataObject);
            Row requestIdRow = requestDetails.getFirstRow("REQUESTID");
            Iterator probeRequestDetailsIterator = requestDetails.getRows("PROBEREQUESTDETAILS");
            while(probeRequestDetailsIterator.hasNext()) {
                Row eachProbeRequestDetail = (Row) probeRequestDetailsIterator.next();
                // The ids are read from the data object that add returns, which holds the values
                // as persisted rather than the placeholders set before saving.
                Long probeRequestId=Long.parseLong(eachProbeRequestDetail.get("PROBEREQUESTID").toString());
                String probeId =eachProbeRequestDetail.get("PROBEID").toString();
                String probeName = OpmeeHandler.getInstance().getProbeName(probeId);
                probeNameVsProbeRequestId.put(probeName,probeRequestId);
            }
            
            // On success this returns a positive request id, while error constants such as
            // ALL_PROBES_DOWN and INTERNAL_ERROR share the same return type.
            return Long.parseLong(requestIdRow.get("REQUESTID").toString());
            
        }catch(Exception e){
            e.printStackTrace();
            return ProbeRequestConstants.INTERNAL_ERROR;
        }
    }

    /**
     * This returns and inserts row in REQUESTID table. This REQUESTID later acts as a foreign key to follow up the request
     * @param dataObject
     * @return REQUESTID
     * @throws Exception
     */
    private Object createRequestId(DataObject dataObject) throws Exception {
        Row row = new Row("REQUESTID");
        dataObject.addRow(row);
        return row.get("REQUESTID");
    }

    /**
     * Inserts a new row in REQUESTTYPEDETAILS table to store for which request type the new request is generated.
     * @param requestIdInUVH
     * @param dataObject
     * @throws Exception
     */
    private void mapRequestIdToRequestType(Object requestIdInUVH, DataObject dataObject) throws Exception {

        Row requestTypeRow = new Row("REQUESTTYPEDETAILS");
        requestTypeRow.set("REQUESTID",requestIdInUVH);
        // The stored type is always 28, regardless of the requestType passed to the constructor,
        // which goes only into PROBEREQUESTDETAILS.
        requestTypeRow.set("REQUESTTYPE", 28); //to read the request type and perform corresponding action
        dataObject.addRow(requestTypeRow);

    }

    /**
     * Inserts multiple rows to the tables PROBEREQUESTDETAILS and REQUESTTOPROBEMAPPING. The no of rows added depends on the number of probes to which the request has to be sent.
     * PROBEREQUESTDETAILS table has rows for each probe where the request has to be sent. All the rows are unique. multiple rows are added to this table depending on the number of probes. 
     * REQUESTTOPROBEMAPPING table acts as the mapping table between REQUESTID table and PROBEREQUESTDETAILS, so inorder for separate values to reflect for each probe, multiple entry is required.
     * @param requestIdInUVH
     * @param dataObject
     * @throws Exception
     */
    private void mapRequestToProbes(Object requestIdInUVH, DataObject dataObject) throws Exception
    {
        
        for (String probeName : probeNames) {
            Row probeRequestDetailsRow = new Row("PROBEREQUESTDETAILS");
            long probeIDForProbeName = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
            probeRequestDetailsRow.set("PROBEID", probeIDForProbeName);
            probeRequestDetailsRow.set("REQUESTTYPE", requestType);
            probeRequestDetailsRow.set("STARTTIME", System.currentTimeMillis());
            // An ENDTIME of -1 marks each probe request as still open.
            probeRequestDetailsRow.set("ENDTIME", -1);
            dataObject.addRow(probeRequestDetailsRow);
            Object probeRequestId = probeRequestDetailsRow.get("PROBEREQUESTID");

            Row requestToProbeMappingRow = new Row("REQUESTTOPROBEMAPPING");
            requestToProbeMappingRow.set("REQUESTID", requestIdInUVH);
            requestToProbeMappingRow.set("PROBEREQUESTID", probeRequestId);
            dataObject.addRow(requestToProbeMappingRow);
        }
    }

    /**
     * used to send the request to the probe.
     * @param probeName
     * @param probeRequestData
     * @return returns whether the request has been sent.
     * @throws Exception
     */
    public boolean sendObjectToProbes(String probeName, OnDemandReportBuilder probeRequestData) throws Exception {
        // Sends only to probes that were up at construction time; down or unknown names return
        // false without sending anything.
        if(this.probeNames != null && this.probeNames.contains(probeName)) {
            GetModuleListener.getInstance().sendData("add", probeRequestData, 28, probeName, 1);
            return true;
        }
        OpManagerLogger.printLog(1, "This Probe Name doesn't exist in the existing probe names, Probe may be down at the moment");
        return false;
    }

    /**
     * returns a hash map of the probe name and the corresponding probe request id. the returned hash map is a copy of the original value
     * @return Map of the probe name as the key and the corresponding probe request id as the value for each key
     */
    public Map<String,Long> getAllProbeRequestIds() {
        // A copy, so callers cannot change the generator's own map.
        Map<String,Long> idMap = new HashMap<>(this.probeNameVsProbeRequestId);
        return  idMap;
    }
    
    /**
     * get the probe request id corresponding to the given probe name
     * @param probeName
     * @return probe request id corresponding to the given probe name
     */
    public Long getProbeRequestId(String probeName) {
        return this.probeNameVsProbeRequestId.get(probeName);
    }
    
}
