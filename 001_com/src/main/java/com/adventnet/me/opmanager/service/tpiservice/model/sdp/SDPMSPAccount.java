/*
 * Holds one account of the MSP help desk, its id and name, together with the sites listed under
 * it. The site list is a TPIModelList, so the sites can turn into a JSON array.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdp;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;

/**
 * An account of the MSP help desk (id and name) with its sites.
 */
public class SDPMSPAccount implements TPIModelInterface {
    private long accountId;
    private String accountName;
    /**
     * Starts empty rather than null, so sites can be added at once.
     */
    private TPIModelList<SDPMSPSite> siteList = new TPIModelList<SDPMSPSite>();

    public long getAccountId() { return accountId; }
    public void setAccountId(long accountId) { this.accountId = accountId; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
    public TPIModelList<SDPMSPSite> getSiteList() { return siteList; }
    public void setSiteList(TPIModelList<SDPMSPSite> siteList) { this.siteList = siteList; }
}
