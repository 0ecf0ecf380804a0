// Stand-in for the flow-analysis product's SNMP credential cache (com.adventnet.netflow.snmp.SNMPCredentialManager):
// the SNMP credentials in memory by name; set adds or replaces one, delete forgets it.
package com.adventnet.netflow.snmp;

import java.util.concurrent.ConcurrentHashMap;

public class SNMPCredentialManager {

    private static final SNMPCredentialManager instance = new SNMPCredentialManager();

    private final ConcurrentHashMap<String, SNMPCredentialBean> credentials = new ConcurrentHashMap<>();

    public static SNMPCredentialManager getInstance() {
        return instance;
    }

    public void set(SNMPCredentialBean bean) {
        if (bean != null && bean.getCredentialName() != null) {
            credentials.put(bean.getCredentialName(), bean);
        }
    }

    public void delete(String credentialName) {
        if (credentialName != null) {
            credentials.remove(credentialName);
        }
    }
}
