// Stand-in for the host framework's trap parser: turns a trap it matches into an event; null when it
// does not match.
package com.adventnet.nms.eventdb;

import com.adventnet.snmp.snmp2.SnmpPDU;

public interface TrapParser
{
    Event parse(SnmpPDU pdu);
}
