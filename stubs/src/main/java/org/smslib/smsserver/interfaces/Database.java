// Stand-in for SMSLib's SMS server database interface (org.smslib.smsserver.interfaces.Database): reads the
// unsent messages (STATUS 'U') of the SMSServer_OUT table over JDBC and marks them sent ('S') or failed ('F').
package org.smslib.smsserver.interfaces;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.smslib.OutboundMessage;
import org.smslib.smsserver.SMSServer;

public class Database extends Interface
{
	private String id;
	private Properties props;
	private Connection con = null;
	private final Map<OutboundMessage, Long> messageIds = new HashMap<OutboundMessage, Long>();

	/**
	 * This stub ignores the server and type arguments, unlike SMSLib, whose Interface base class
	 * keeps both for the interface to use.
	 */
	public Database(String id, Properties props, SMSServer server, InterfaceTypes type)
	{
		this.id = id;
		this.props = props;
	}

	public void start() throws Exception
	{
		Class.forName(props.getProperty(id + ".driver"));
		con = DriverManager.getConnection(props.getProperty(id + ".url"), props.getProperty(id + ".username"), props.getProperty(id + ".password"));
	}

	public void stop() throws Exception
	{
		if (con != null) {
			con.close();
			con = null;
		}
	}

	public Collection<OutboundMessage> getMessagesToSend() throws Exception
	{
		Collection<OutboundMessage> msgs = new ArrayList<OutboundMessage>();
		try (PreparedStatement ps = con.prepareStatement("SELECT ID, RECIPIENT, TEXT FROM SMSServer_OUT WHERE STATUS = 'U' ORDER BY ID LIMIT " + Integer.parseInt(props.getProperty(id + ".batch_size", "50")))) {
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				OutboundMessage msg = new OutboundMessage(rs.getString(2), rs.getString(3));
				messageIds.put(msg, rs.getLong(1));
				msgs.add(msg);
			}
		}
		return msgs;
	}

	public void markMessage(OutboundMessage msg) throws Exception
	{
		Long msgId = messageIds.remove(msg);
		try (PreparedStatement ps = con.prepareStatement("UPDATE SMSServer_OUT SET STATUS = ?, SENT_DATE = CASE WHEN ? = 'S' THEN CURRENT_TIMESTAMP END, ERRORS = ERRORS + ? WHERE ID = ?")) {
			String status = msg.isSent() ? "S" : "F";
			ps.setString(1, status);
			ps.setString(2, status);
			ps.setInt(3, msg.isSent() ? 0 : 1);
			ps.setLong(4, msgId == null ? -1 : msgId);
			ps.executeUpdate();
		}
	}
}
