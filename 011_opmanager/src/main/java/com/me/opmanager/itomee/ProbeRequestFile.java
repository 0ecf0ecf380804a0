/*
 * Tracks the files expected for one probe request. setCacheData flattens a map from file type to
 * file names into one list plus a name-to-type lookup, and sets both counters to the list size.
 * reduceFileCount then lowers only the outstanding count as each file is received, while the
 * requested total stays unchanged.
 */
package com.me.opmanager.itomee;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ProbeRequestFile {
    
    private Long probeRequestId;
    private int totalNumberOfFiles; // number of files that have not be transferred yet (not received from the Probe) of the above probe request Id
    private int totalFilesToSendInRequest; //total number of files that are requested to send for the above probe request id.
    private Long requestId;
    private Vector<String> fileNames;
    private Map<String, String> fileNameVsFileType = new HashMap<String, String>();
    
    public Long getProbeRequestId() {
        return probeRequestId;
    }

    public void setProbeRequestId(Long probeRequestId) {
        this.probeRequestId = probeRequestId;
    }

    public int getTotalNumberOfFiles() {
        return totalNumberOfFiles;
    }
    
    public String getFileType(String fileName) {
        return fileNameVsFileType.get(fileName);
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Vector<String> getFileNames() {
        return fileNames;
    }
    
    public int getTotalFilesToSendInRequest() {
        return totalFilesToSendInRequest;
    }
    
    public void setTotalFilesToSendInRequest(int totalFilesToSendInRequest) {
        this.totalFilesToSendInRequest = totalFilesToSendInRequest;
    }
    
    /**
     * A name listed under two types is kept twice in fileNames and counted twice, but the type
     * lookup keeps whichever type the key iteration reaches last; an empty map gives zero files.
     */
    public void setCacheData(Map<String, Vector<String>> fileTypeVsFileNames) {
        Vector<String> fileNames = new Vector<>();
        for (String fileType : fileTypeVsFileNames.keySet()) {
            Vector<String> allFileNamesForType = fileTypeVsFileNames.get(fileType);
            fileNames.addAll(allFileNamesForType);
            for(String fileName : allFileNamesForType) {
                fileNameVsFileType.put(fileName, fileType);
            }
        }
        // The name list is replaced on each call, but fileNameVsFileType keeps entries from
        // earlier calls.
        this.fileNames = fileNames;
        totalNumberOfFiles = this.fileNames.size();
        totalFilesToSendInRequest = totalNumberOfFiles;
    }
    
    /**
     * There is no lower bound, so calling this more times than there are files makes the count
     * negative.
     */
    public void reduceFileCount() {
        totalNumberOfFiles--;
    }
    
    
}
