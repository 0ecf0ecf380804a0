/*
 * Ties one customer to one help desk account and pairs each of the customer's probes with a site
 * of that account. toJSONObject flattens this into account fields plus a probeSiteMapping array
 * with one entry per map entry.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.model.opmmsp;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPAccount;
import com.adventnet.me.opmanager.service.tpiservice.model.sdp.SDPMSPSite;

/**
 * The mapping of an MSP customer to an account of the MSP help desk, and of each of the
 * customer's probes to a site of that account.
 */
public class OPMMSPSDPMSPMapping implements TPIModelInterface {
    private OPMMSPCustomer customer;
    private SDPMSPAccount account;
    /**
     * The keys are OPMMSPProbe objects, which compare by siteId alone, so two probe objects with
     * the same ID occupy a single key.
     */
    private Map<OPMMSPProbe, SDPMSPSite> probeSiteMap;

    public OPMMSPCustomer getCustomer() { return customer; }
    public void setCustomer(OPMMSPCustomer customer) { this.customer = customer; }
    public SDPMSPAccount getAccount() { return account; }
    public void setAccount(SDPMSPAccount account) { this.account = account; }
    public Map<OPMMSPProbe, SDPMSPSite> getProbeSiteMap() { return probeSiteMap; }
    public void setProbeSiteMap(Map<OPMMSPProbe, SDPMSPSite> probeSiteMap) { this.probeSiteMap = probeSiteMap; }

    /** The mapping in the form it is submitted in: customerId, accountId, accountName, probeSiteMapping. */
    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        // In org.json, putting a null value removes the key, so a missing customer or account
        // leaves the field out instead of writing JSON null.
        object.put("customerId", customer == null ? null : customer.getCustomerId());
        object.put("accountId", account == null ? null : account.getAccountId());
        object.put("accountName", account == null ? null : account.getAccountName());
        JSONArray probeSiteArray = new JSONArray();
        // A null map still produces probeSiteMapping, as an empty array.
        if (probeSiteMap != null) {
            for (Map.Entry<OPMMSPProbe, SDPMSPSite> entry : probeSiteMap.entrySet()) {
                JSONObject probeSite = new JSONObject();
                // probeId is the probe's own ID; the site fields come from the mapped value, which
                // must not be null. The array follows the map's iteration order.
                probeSite.put("probeId", entry.getKey().getSiteId());
                probeSite.put("siteId", entry.getValue().getSiteId());
                probeSite.put("siteName", entry.getValue().getSiteName());
                probeSiteArray.put(probeSite);
            }
        }
        object.put("probeSiteMapping", probeSiteArray);
        return object;
    }
}
