// Stand-in for the host framework's trap receiver: takes the SNMP v1 and v2c traps sent to the trap port (TRAP_PORT,
// on the server's bind address), read by SNMP4J, and hands each to the trap input, as the host does; started by the
// start ("thread com.adventnet.nms.eventdb.TrapReceiver" in conf/registrations.conf). A port it cannot bind is logged.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.SocketUtil;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpIpAddress;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpString;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.net.InetAddress;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class TrapReceiver implements Runnable, CommandResponder
{
    public void run()
    {
        String port = TrapUtil.getInstance().getTrapPort();
        try {
            Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(SocketUtil.getServerHost()), Integer.parseInt(port))));
            snmp.addCommandResponder(this);
            snmp.listen();
        } catch (Exception e) {
            NmsLogMgr.EVENTERR.fail("The trap receiver cannot take traps on port " + port, e);
        }
    }

    /** A v1 trap or a v2c notification becomes the trap input's PDU: its version, v1 header, source, agent address and variables. */
    public <A extends Address> void processPdu(CommandResponderEvent<A> event)
    {
        PDU in = event.getPDU();
        if (in == null || (in.getType() != PDU.V1TRAP && in.getType() != PDU.TRAP)) {
            return;
        }
        SnmpPDU pdu = new SnmpPDU();
        pdu.setVersion(event.getMessageProcessingModel());
        pdu.setRemoteHost(((UdpAddress) event.getPeerAddress()).getInetAddress().getHostAddress());
        pdu.setAgentAddr(pdu.getRemoteHost()); // a v2c notification's agent is its sender; a v1 trap names its own
        if (in instanceof PDUv1) {
            PDUv1 v1 = (PDUv1) in;
            pdu.setEnterprise("." + v1.getEnterprise());
            pdu.setAgentAddr(v1.getAgentAddress().toString());
            pdu.setTrapType(v1.getGenericTrap());
            pdu.setSpecificType(v1.getSpecificTrap());
        }
        for (VariableBinding vb : in.getVariableBindings()) {
            Variable v = vb.getVariable();
            SnmpVar var;
            if (v instanceof OctetString) {
                var = new SnmpString(((OctetString) v).getValue());
            } else if (v instanceof OID) {
                var = new SnmpOID("." + v);
            } else if (v instanceof IpAddress) {
                var = new SnmpIpAddress(((IpAddress) v).getInetAddress().getAddress());
            } else if (v instanceof Integer32 || v instanceof UnsignedInteger32 || v instanceof Counter64) {
                // integers, counters, gauges and time ticks; a value beyond an int is kept as its text
                long n = v.toLong();
                var = n == (int) n ? new SnmpInt((int) n) : new SnmpString(String.valueOf(n));
            } else {
                var = new SnmpString(""); // NULL and the no-such exceptions
            }
            pdu.addVariableBinding(new SnmpVarBind(new SnmpOID("." + vb.getOid()), var));
        }
        try {
            EventMgr.emgr.getTrapInput().processTrap(pdu);
        } catch (Exception e) {
            NmsLogMgr.EVENTERR.fail("Cannot read the trap from " + pdu.getRemoteHost(), e);
        }
    }
}
