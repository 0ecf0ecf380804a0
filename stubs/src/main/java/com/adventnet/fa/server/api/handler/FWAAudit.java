// Stand-in for the firewall-analysis product's audit trail (com.adventnet.fa.server.api.handler.FWAAudit): keeps the
// audit entries of its operations in memory and in the log.
package com.adventnet.fa.server.api.handler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class FWAAudit
{
    private static final Logger LOG = Logger.getLogger(FWAAudit.class.getName());
    private static FWAAudit instance = null;
    private final List<String[]> entries = Collections.synchronizedList(new ArrayList<String[]>());

    public static synchronized FWAAudit getInstance()
    {
        if (instance == null)
        {
            instance = new FWAAudit();
        }
        return instance;
    }

    // operationKey, resource, message key (with its arguments), status (1 success).
    public void putAudit(String operationKey, String resourceName, String messageKey, int status, Object[] args)
    {
        String message = MessageFormat.format(messageKey, args);
        entries.add(new String[] {operationKey, resourceName, message, String.valueOf(status), String.valueOf(System.currentTimeMillis())});
        LOG.info("FWA audit: " + operationKey + " " + resourceName + " " + message + " status=" + status);
    }

    public List<String[]> getAudits()
    {
        return new ArrayList<String[]>(entries);
    }
}
