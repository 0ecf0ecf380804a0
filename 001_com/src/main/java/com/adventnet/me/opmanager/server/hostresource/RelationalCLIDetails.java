/*
 * Stores a host's CLI access settings in a CLIDetails table, on top of the parent class's
 * host-resource record. Add, update and delete first call the parent's matching operation, and
 * they touch CLIDetails only when that call returns true. Reads start from the parent's properties
 * and add the CLI columns to them. One shared instance registers a prepared-statement ID for the
 * per-agent select when it is built, and getObject borrows that statement from NmsUtil.relapi and
 * hands it back after use.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalCLIDetails extends RelationalHRDetails {

	/**
	 * Created on the first call to getCLIInstance and reused after that.
	 */
	private static RelationalCLIDetails handle = null;

	/**
	 * Set once by initialize, then used by getObject to fetch a pooled copy of the select-by-agent
	 * statement.
	 */
	private static int idForGetCLIDetails;

	private RelationalCLIDetails() {
		initialize();
	}

	private void initialize() {
		String sqlForGetCLIDetails = new String("select * from CLIDetails where AGENTNAME = ?");
		idForGetCLIDetails = NmsUtil.relapi.getPreparedStatementID(sqlForGetCLIDetails);
	}

	public static RelationalCLIDetails getCLIInstance() {
		if (handle == null) {
			handle = new RelationalCLIDetails();
		}
		return handle;
	}

	public boolean addObject(CLIDetails cli) {
		if (cli == null) {
			return false;
		}
		if (super.addObject(cli)) {
			PreparedStatement stmt = null;

			try {
				// The eight positional values must follow the CLIDetails column order: agent name,
				// prompt, login prompt, password prompt, protocol, port, key file, timeout.
				String sql = "insert into CLIDetails values (?,?,?,?,?,?,?,?)";
				stmt = ConnectionPool.getInstance().getPreparedStatement(sql);
				// Every value is bound as text through String.valueOf, whatever its getter
				// returns, so port and timeout are stored as their string form.
				stmt.setString(1, String.valueOf(cli.getAgentName()));
				stmt.setString(2, String.valueOf(cli.getPrompt()));
				stmt.setString(3, String.valueOf(cli.getLoginPrompt()));
				stmt.setString(4, String.valueOf(cli.getPasswordPrompt()));
				stmt.setString(5, String.valueOf(cli.getProtocol()));
				stmt.setString(6, String.valueOf(cli.getPort()));
				stmt.setString(7, String.valueOf(cli.getKeyFile()));
				stmt.setString(8, String.valueOf(cli.getTimeout()));
				stmt.executeUpdate();
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				}
				catch (Exception e) {
				}
			}

		}
		return true;
	}

	@Override
	public boolean updateObject(Properties prop) {
		// agentName is the key in the WHERE clause, so without it nothing is changed and false is
		// returned.
		if (prop.getProperty("agentName") == null) {
			return false;
		}
		if (super.updateObject(prop)) {
			// If none of the three prompt keys is present, the CLI row is left alone and true is
			// returned, even when protocol, port, timeout or key file were given.
			if (prop.getProperty("prompt") == null && prop.getProperty("loginPrompt") == null && prop.getProperty("passWordPrompt") == null) {
				return true;
			}
			PreparedStatement stmt = null;

			try {
				StringBuffer sql = new StringBuffer("update CLIDetails set ");
				// Values are added in the same order as their placeholders, so entry i binds to
				// placeholder i+1, and agentName is always last for the WHERE clause.
				List<String> params = new ArrayList<String>();
				if (prop.getProperty("prompt") != null) {
					sql.append(" PROMPT =?");
					params.add(prop.getProperty("prompt"));
				}
				if (prop.getProperty("loginPrompt") != null) {
					sql.append(", LOGINPROMPT =?");
					params.add(prop.getProperty("loginPrompt"));
				}
				if (prop.getProperty("passWordPrompt") != null) {
					sql.append(", PASSWORDPROMPT =?");
					params.add(prop.getProperty("passWordPrompt"));
				}
				if (prop.getProperty("protocol") != null) {
					sql.append(", PROTOCOL =?");
					params.add(prop.getProperty("protocol"));
				}
				if (prop.getProperty("port") != null) {
					sql.append(", PORTNUMBER =?");
					params.add(prop.getProperty("port"));
				}				
				String timeout = prop.getProperty("cliTimeout");
				// Unlike the other keys, an empty timeout string is skipped as well as a missing
				// one.
				if (timeout != null && !timeout.equals("")) {
					sql.append(", TIMEOUT =?");
					params.add(timeout);
				}
				String sshKeyFile = null;
				if ((sshKeyFile = prop.getProperty("sshKeyFile")) != null ){
					sql.append(", FILENAME =? ");
					params.add(sshKeyFile);
				}
				sql.append(" where AGENTNAME=?");
				params.add(prop.getProperty("agentName"));
				stmt = ConnectionPool.getInstance().getPreparedStatement(sql.toString());
				for (int i = 0; i < params.size(); i++) {
					stmt.setString(i + 1, params.get(i));
				}
				stmt.executeUpdate();
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				}
				catch (Exception e) {
				}
			}
		}
		return true;
	}

	@Override
	public boolean deleteObject(String agentName) {

		// The CLI row is deleted only after the parent delete succeeds.
		if (super.deleteObject(agentName)) {
			PreparedStatement stmt = null;

			try {
				String sql = "delete from CLIDetails where AGENTNAME =?";
				stmt = ConnectionPool.getInstance().getPreparedStatement(sql);
				stmt.setString(1, agentName);
				stmt.executeUpdate();
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				}
				catch (Exception e) {
				}
			}
		}
		return true;

	}

	@Override
	public Object getObject(String agentName) {
		CLIDetails cli = new CLIDetails();
		// A null result from the parent means no such agent, and getObject then returns null.
		Properties prop = super.getObjectProperties(agentName);
		if (prop == null) {
			return null;
		}
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(idForGetCLIDetails);
		ResultSet rs = null;
		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();

			preparedStmt.setString(1, agentName);

			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			// Only the first matching row is read; with no row, the result holds just the parent's
			// properties.
			if (rs.next()) {
				prop.put("prompt", rs.getString("PROMPT"));
				prop.put("protocol", rs.getString("PROTOCOL"));
				prop.put("port", rs.getString("PORTNUMBER"));
				// TIMEOUT is read as an int, so a SQL NULL becomes the string "0".
				prop.put("cliTimeout",String.valueOf(rs.getInt("TIMEOUT")));
				String loginPrompt = rs.getString("LOGINPROMPT");
				String passPrompt = rs.getString("PASSWORDPROMPT");
				String fileName = rs.getString("FILENAME");
				// Properties is a Hashtable and rejects null values, so these optional columns are
				// copied only when present.
				if (loginPrompt != null) {
					prop.put("loginPrompt", loginPrompt);
				}
				if (passPrompt != null) {
					prop.put("passWordPrompt", passPrompt);
				}				
				if (fileName != null){
					prop.put("sshKeyFile",fileName);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (Exception e) {
			}
			// Runs in finally, so the pooled statement goes back to the pool even when the query
			// throws.
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		cli.setProperties(prop);
		return cli;
	}

}
