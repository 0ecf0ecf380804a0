// Stand-in for the host framework's trap receiver: takes the SNMP v1 and v2c traps sent to the trap port (TRAP_PORT,
// on the server's bind address) and hands each to the trap input, as the host does; started by the start
// ("thread com.adventnet.nms.eventdb.TrapReceiver" in conf/registrations.conf). A port it cannot bind is logged.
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

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class TrapReceiver implements Runnable
{
    public void run()
    {
        String port = TrapUtil.getInstance().getTrapPort();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(SocketUtil.getServerHost(), Integer.parseInt(port)))) {
            byte[] buf = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                try {
                    SnmpPDU pdu = decode(ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength())));
                    if (pdu != null) {
                        pdu.setRemoteHost(packet.getAddress().getHostAddress());
                        EventMgr.emgr.getTrapInput().processTrap(pdu);
                    }
                } catch (Exception e) {
                    NmsLogMgr.EVENTERR.fail("Cannot read the trap from " + packet.getAddress().getHostAddress(), e);
                }
            }
        } catch (Exception e) {
            NmsLogMgr.EVENTERR.fail("The trap receiver cannot take traps on port " + port, e);
        }
    }

    /** The trap of an SNMP message (BER): a v1 Trap-PDU (tag 0xA4) or a v2c SNMPv2-Trap-PDU (0xA7); null for any other PDU. */
    static SnmpPDU decode(ByteBuffer in)
    {
        ByteBuffer message = value(in, 0x30);
        int version = (int) number(value(message, 0x02));
        value(message, 0x04); // community
        int tag = message.get(message.position()) & 0xff;
        if (tag != 0xa4 && tag != 0xa7) {
            return null;
        }
        ByteBuffer body = value(message, tag);
        SnmpPDU pdu = new SnmpPDU();
        pdu.setVersion(version);
        if (tag == 0xa4) {
            pdu.setEnterprise(oid(value(body, 0x06)));
            pdu.setAgentAddr(new SnmpIpAddress(bytes(value(body, 0x40))).toString());
            pdu.setTrapType((int) number(value(body, 0x02)));
            pdu.setSpecificType((int) number(value(body, 0x02)));
            value(body, 0x43); // time stamp
        } else {
            for (int i = 0; i < 3; i++) {
                value(body, 0x02); // request id, error status, error index
            }
        }
        ByteBuffer bindings = value(body, 0x30);
        while (bindings.hasRemaining()) {
            ByteBuffer binding = value(bindings, 0x30);
            SnmpOID oid = new SnmpOID(oid(value(binding, 0x06)));
            int type = binding.get(binding.position()) & 0xff;
            ByteBuffer v = value(binding, type);
            SnmpVar var;
            if (type == 0x04) {
                var = new SnmpString(bytes(v));
            } else if (type == 0x06) {
                var = new SnmpOID(oid(v));
            } else if (type == 0x40) {
                var = new SnmpIpAddress(bytes(v));
            } else if (type == 0x02 || type == 0x41 || type == 0x42 || type == 0x43 || type == 0x46) {
                // integers, counters, gauges and time ticks; a value beyond an int is kept as its text
                long n = type == 0x02 ? number(v) : unsigned(v);
                var = n == (int) n ? new SnmpInt((int) n) : new SnmpString(String.valueOf(n));
            } else {
                var = new SnmpString(""); // NULL and the no-such exceptions
            }
            pdu.addVariableBinding(new SnmpVarBind(oid, var));
        }
        return pdu;
    }

    /** The contents of the next TLV, which must have the tag; the buffer moves past it. */
    private static ByteBuffer value(ByteBuffer in, int tag)
    {
        int got = in.get() & 0xff;
        if (got != tag) {
            throw new IllegalArgumentException("BER tag " + Integer.toHexString(got) + " where " + Integer.toHexString(tag) + " was expected");
        }
        int length = in.get() & 0xff;
        if (length > 0x80) {
            int octets = length & 0x7f;
            length = 0;
            for (int i = 0; i < octets; i++) {
                length = (length << 8) | (in.get() & 0xff);
            }
        }
        ByteBuffer v = in.slice();
        v.limit(length);
        in.position(in.position() + length);
        return v;
    }

    private static byte[] bytes(ByteBuffer v)
    {
        byte[] b = new byte[v.remaining()];
        v.get(b);
        return b;
    }

    private static long number(ByteBuffer v)
    {
        long n = v.hasRemaining() && v.get(v.position()) < 0 ? -1 : 0;
        while (v.hasRemaining()) {
            n = (n << 8) | (v.get() & 0xff);
        }
        return n;
    }

    private static long unsigned(ByteBuffer v)
    {
        long n = 0;
        while (v.hasRemaining()) {
            n = (n << 8) | (v.get() & 0xff);
        }
        return n;
    }

    private static String oid(ByteBuffer v)
    {
        StringBuilder sb = new StringBuilder();
        long sub = 0;
        boolean first = true;
        while (v.hasRemaining()) {
            int b = v.get() & 0xff;
            sub = (sub << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                if (first) {
                    sb.append(sub < 80 ? sub / 40 : 2).append('.').append(sub < 80 ? sub % 40 : sub - 80);
                    first = false;
                } else {
                    sb.append('.').append(sub);
                }
                sub = 0;
            }
        }
        return "." + sb;
    }
}
