/*
 * Process-wide lookup from a file name to the ProbeRequestFile it belongs to. addIntoCache builds
 * one ProbeRequestFile per request and maps every file name to that shared object. Calling
 * removeFromCache on a name drops the key and lowers the outstanding count on the shared object,
 * so the count tracks the whole request. deleteFromDB separately removes the REPORTSFILETOTRANSFER
 * rows that match both the file name and the probe request id.
 */
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ProbeRequestFilesCache {
    private static ProbeRequestFilesCache cache = null;
    private Map<String, ProbeRequestFile> fileNameVsObject; 
    
    private ProbeRequestFilesCache(){
        
        fileNameVsObject = new HashMap<String, ProbeRequestFile>();
    }
    
    /**
     * The instance is created on the first call and reused on every later call.
     */
    public static ProbeRequestFilesCache getInstance() {
        
        if(cache == null) {
            cache = new ProbeRequestFilesCache();
        }
        return cache;
    }
    
    public void addIntoCache(Map<String, Vector<String>> fileTypeVsFileNames, long probeRequestId, long requestId) {
        
        ProbeRequestFile filesData = new ProbeRequestFile();
        filesData.setProbeRequestId(probeRequestId);
        filesData.setRequestId(requestId);
        filesData.setCacheData(fileTypeVsFileNames);
        Collection<Vector<String>> files = fileTypeVsFileNames.values();
        // A name already cached for another request is overwritten and points at the new request's
        // object.
        for(Vector<String> filesForEachType : files) {
            for(String fileName : filesForEachType) {
                fileNameVsObject.put(fileName, filesData);
            }
        }
        
    }
    
    public ProbeRequestFile getCacheData(String fileName) {
        
        return fileNameVsObject.get(fileName);
    }
    
    public void removeFromCache(String fileName) {
        
        // The name must be cached; otherwise get returns null and the reduceFileCount call throws
        // NullPointerException.
        ProbeRequestFile probeRequestFile = fileNameVsObject.get(fileName);
        probeRequestFile.reduceFileCount();
        fileNameVsObject.remove(fileName);
        
    }
    
    public void deleteFromDB(String fileName, ProbeRequestFile cacheData) {
        
        try {
            // Unboxing the Long id throws if it was never set; that exception, like any failure of
            // the delete, is only logged and not rethrown.
            long probeRequestId = cacheData.getProbeRequestId();
            DeleteQuery query = new DeleteQueryImpl("REPORTSFILETOTRANSFER");
            Criteria deleteCriteria = new Criteria(new Column("REPORTSFILETOTRANSFER", "FILENAME"), fileName, 0);
            deleteCriteria =  deleteCriteria.and(new Criteria(new Column("REPORTSFILETOTRANSFER", "PROBEREQUESTID"), probeRequestId, 0));
            query.setCriteria(deleteCriteria);
            DataAccess.delete(deleteCriteria);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception in ProbeRequestFilesCache:::deleteFromDB, Message :: " +e.getMessage(), e);
        }
    }
    
}
