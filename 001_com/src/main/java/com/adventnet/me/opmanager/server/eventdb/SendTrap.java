/*
 * Forwards an alarm as an SNMPv2c trap over UDP: runAction fills the varbind template from the
 * alarm with parseStr, encodeTrap builds the whole BER message from the helpers integer, oid, tlv
 * and concat, and the bytes go out on a new socket to peername:trapPort. Settings come in through
 * setProperties and go out through getProperties under the same keys. The version setting is
 * stored and reported, while the encoded message always carries version 1, the SNMPv2c value.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.NmsLogMgr;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Notification action that forwards an alarm as an SNMP v2c trap to a trap receiver
 * (peername:trap_port, community). The varbind text is the profile's variables ($message,
 * $source, ...) taken from the alarm, sent as one string under the alarm trap OID.
 */
public class SendTrap extends FilterAction
{
	private static final String ALARM_TRAP_OID = "1.3.6.1.3.1.1";	//No I18N

	private String peername = null;
	private int trapPort = 162;
	private String version = "v2c";	//No I18N
	private String community = "public";	//No I18N
	private String varbind = "$message";	//No I18N

	public Properties getProperties()
	{
		Properties p = new Properties();
		p.put("name", name);
		if(peername != null)
		{
			p.put("peername", peername);
		}
		p.put("trap_port", String.valueOf(trapPort));
		p.put("version", version);
		p.put("community", community);
		p.put("varbind", varbind);
		return p;
	}

	public void setProperties(Properties p)
	{
		Enumeration e = p.propertyNames();
		while(e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = p.getProperty(key);
			if(key.equals("name"))
			{
				name = value;
			}
			else if(key.equals("peername"))
			{
				peername = value;
			}
			else if(key.equals("trap_port"))
			{
				trapPort = Integer.parseInt(value);
			}
			else if(key.equals("version"))
			{
				version = value;
			}
			else if(key.equals("community") && !value.equals("null"))
			{
				community = value;
			}
			else if(key.equals("varbind"))
			{
				varbind = value;
			}
		}
	}

	public Alert runAction(Alert alert)
	{
		// isErrorLogged is reset at the start of each run; any failure in building or sending goes
		// to addErrorLog and the alarm is still returned.
		isErrorLogged = false;
		try
		{
			String text = parseStr(varbind, alert);
			byte[] pdu = encodeTrap(community, ALARM_TRAP_OID, text);
			DatagramSocket socket = new DatagramSocket();
			try
			{
				socket.send(new DatagramPacket(pdu, pdu.length, InetAddress.getByName(peername), trapPort));
			}
			finally
			{
				socket.close();
			}
			NmsLogMgr.NOTIFICATION.log("Trap sent to " + peername + ":" + trapPort + " for " + alert.getEntity(), 3);
		}
		catch(Exception e)
		{
			addErrorLog(alert, e);
		}
		return alert;
	}

	private static byte[] encodeTrap(String community, String trapOid, String text) throws Exception
	{
		// sysUpTime.0 is sent as TimeTicks (tag 0x43), which count hundredths of a second: the JVM
		// uptime in milliseconds divided by 10, masked to 31 bits so integer() encodes it as a
		// positive number.
		byte[] uptime = tlv(0x30, concat(tlv(0x06, oid("1.3.6.1.2.1.1.3.0")), tlv(0x43, integer(java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime() / 10 & 0x7fffffffL))));
		// snmpTrapOID.0 names the trap; the third varbind carries the text as an OCTET STRING
		// under the trap OID with .1 appended.
		byte[] trapId = tlv(0x30, concat(tlv(0x06, oid("1.3.6.1.6.3.1.1.4.1.0")), tlv(0x06, oid(trapOid))));
		byte[] value = tlv(0x30, concat(tlv(0x06, oid(trapOid + ".1")), tlv(0x04, text.getBytes(StandardCharsets.UTF_8))));
		// Tag 0xa7 is the SNMPv2-Trap PDU: a request id from nanoTime masked to 31 bits, error
		// status and error index both 0, then the varbinds in the order sysUpTime, snmpTrapOID,
		// value.
		byte[] pdu = tlv(0xa7, concat(tlv(0x02, integer((int) (System.nanoTime() & 0x7fffffff))), tlv(0x02, integer(0)), tlv(0x02, integer(0)), tlv(0x30, concat(uptime, trapId, value))));
		// The outer message is the sequence version (1, meaning v2c), community, PDU.
		return tlv(0x30, concat(tlv(0x02, integer(1)), tlv(0x04, community.getBytes(StandardCharsets.UTF_8)), pdu));
	}

	private static byte[] integer(long v)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Minimal big-endian two's-complement form: a leading zero byte is dropped only while the
		// byte after it has its top bit clear, so the value stays positive. For example 0 gives
		// 00, 127 gives 7F and 200 gives 00 C8.
		int n = 8;
		while(n > 1 && ((v >> (8 * (n - 1))) & 0xff) == 0 && ((v >> (8 * (n - 2))) & 0x80) == 0)
		{
			n--;
		}
		for(int i = n - 1; i >= 0; i--)
		{
			out.write((int) (v >> (8 * i)) & 0xff);
		}
		return out.toByteArray();
	}

	private static byte[] oid(String dotted)
	{
		String[] parts = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two arcs share one byte as first * 40 + second, so "1.3" becomes 43 (0x2B).
		out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
		for(int i = 2; i < parts.length; i++)
		{
			long sub = Long.parseLong(parts[i]);
			// Each later arc is written in base 128, most significant group first, with the top
			// bit set on every byte but the last: 6 gives 06 and 200 gives 81 48.
			int shift = 28;
			while(shift > 0 && (sub >> shift) == 0)
			{
				shift -= 7;
			}
			for(; shift > 0; shift -= 7)
			{
				out.write((int) ((sub >> shift) & 0x7f) | 0x80);
			}
			out.write((int) (sub & 0x7f));
		}
		return out.toByteArray();
	}

	private static byte[] tlv(int tag, byte[] value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = value.length;
		// Lengths under 128 take one byte; longer values use 0x82 and two length bytes, so a
		// length of 300 gives 82 01 2C.
		if(len < 128)
		{
			out.write(len);
		}
		else
		{
			out.write(0x82);
			out.write(len >> 8);
			out.write(len & 0xff);
		}
		out.write(value, 0, len);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(byte[] p : parts)
		{
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}
}
