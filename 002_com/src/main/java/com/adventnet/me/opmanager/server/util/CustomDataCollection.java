package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Vector;

/**
 * The graphs (monitors) defined here rather than shipped (request 403): each entry of a Vector is
 * one graph's Properties keyed by its GRAPHDETAILS columns, as CustomGraphInfoParser hands them
 * out (GRAPHNAME, DISPLAYNAME, YAXISTEXT; GRAPHID optional when adding).
 */
public class CustomDataCollection {

	private static CustomDataCollection customDataCollection = null;

	private CustomDataCollection() {
	}

	public static synchronized CustomDataCollection getInstance() {
		if (customDataCollection == null) {
			customDataCollection = new CustomDataCollection();
		}
		return customDataCollection;
	}

	/** Adds each graph; one without a GRAPHID takes the next free one. */
	public void addDataToPolls(Vector graphs) {
		run("insert into GRAPHDETAILS (GRAPHID, GRAPHNAME, DISPLAYNAME, YAXISTEXT) values (coalesce(?, (select coalesce(max(GRAPHID), 0) + 1 from GRAPHDETAILS)), ?, ?, ?)", graphs, true);
	}

	/** Sets each named graph's display name and y-axis text, those given. */
	public void editDataToPolls(Vector graphs) {
		run("update GRAPHDETAILS set DISPLAYNAME = coalesce(?, DISPLAYNAME), YAXISTEXT = coalesce(?, YAXISTEXT) where GRAPHNAME = ?", graphs, false);
	}

	/** Deletes each named graph. */
	public void deleteDataToPolls(Vector graphs) {
		for (Object graph : graphs) {
			try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("delete from GRAPHDETAILS where GRAPHNAME = ?")) {
				ps.setString(1, ((Properties) graph).getProperty("GRAPHNAME"));
				ps.executeUpdate();
			} catch (Exception e) {
				OpManagerLogger.printErr(2, "CustomDataCollection: cannot delete the graph " + graph, e);
			}
		}
	}

	private void run(String sql, Vector graphs, boolean add) {
		for (Object graph : graphs) {
			Properties props = (Properties) graph;
			try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(sql)) {
				int i = 1;
				if (add) {
					String id = props.getProperty("GRAPHID");
					ps.setObject(i++, id == null ? null : Long.valueOf(id.trim()), java.sql.Types.BIGINT);
					ps.setString(i++, props.getProperty("GRAPHNAME"));
				}
				ps.setString(i++, props.getProperty("DISPLAYNAME"));
				ps.setString(i++, props.getProperty("YAXISTEXT"));
				if (!add) {
					ps.setString(i, props.getProperty("GRAPHNAME"));
				}
				ps.executeUpdate();
			} catch (Exception e) {
				OpManagerLogger.printErr(2, "CustomDataCollection: cannot store the graph " + props, e);
			}
		}
	}
}
