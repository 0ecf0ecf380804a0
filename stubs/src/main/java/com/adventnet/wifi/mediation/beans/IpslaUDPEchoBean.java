// Stand-in for the mediation library's UDP echo IP SLA operation: operation id, source and target
// host and port, owner, reactions and schedule, with the echo settings table; the target host and
// the ports are checked.
package com.adventnet.wifi.mediation.beans;

import com.adventnet.wifi.mediation.exception.InvalidInputsException;

import java.util.ArrayList;
import java.util.List;

public class IpslaUDPEchoBean extends AbstractBean
{
    protected ConfigTable ipslaMonEchoTable = new ConfigTable();
    private int operationId;
    private String sourceHost;
    private int sourcePort;
    private String targetHost;
    private int targetPort;
    private String owner;
    private List reactionTriggers = new ArrayList();
    private IpslaMonitorScheduler operationScheduler;

    public void setOperationId(int operationId) { this.operationId = operationId; }
    public int getOperationId() { return operationId; }
    public void setSourceHost(String sourceHost) { this.sourceHost = sourceHost; }
    public void setSourcePort(int sourcePort) { this.sourcePort = sourcePort; }
    public void setTargetHost(String targetHost) { this.targetHost = targetHost; }
    public void setTargetPort(int targetPort) { this.targetPort = targetPort; }
    public void setOwner(String owner) { this.owner = owner; }
    public void setReactionTriggers(List reactionTriggers) { this.reactionTriggers = reactionTriggers; }
    public void setOperationScheduler(IpslaMonitorScheduler operationScheduler) { this.operationScheduler = operationScheduler; }

    /** The IP SLA operation type (5: UDP echo). */
    public int getIpslaOperationType() { return 5; }

    @Override
    public List<Integer> validate()
    {
        List<Integer> errors = super.validate();
        if (targetHost == null || targetHost.trim().isEmpty()) {
            errors.add(InvalidInputsException.NO_TARGET_HOST);
        }
        if (sourcePort < 0 || sourcePort > 65535 || targetPort <= 0 || targetPort > 65535) {
            errors.add(InvalidInputsException.INVALID_PORT);
        }
        return errors;
    }
}
