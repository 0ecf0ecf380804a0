// Stand-in for the host framework's trap filter interface: each received trap passes through the
// registered filters; a filter returns the (possibly changed) PDU, or null to drop the trap.
package com.adventnet.nms.eventdb;

import com.adventnet.snmp.snmp2.SnmpPDU;

public interface TrapFilter
{
    Object applyTrapFilter(SnmpPDU pdu);
}
