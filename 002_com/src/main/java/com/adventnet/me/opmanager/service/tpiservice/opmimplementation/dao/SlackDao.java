/*
 * Reads and writes the chat channels picked for notifications in the SlackSelectedChannels table,
 * and reads the channel ids that notification profiles post to from ChatIntegration. Each method
 * takes a connection from ConnectionPool and turns any failure into a TPIException with code 7010,
 * so callers see one exception type. The error text comes from SLACK_ERROR_CODES:
 * fetch_channels_failed for reads and update_channels_failed for writes. To replace the selection,
 * call removeSelectedChannels before populateSlackSelectedChannels, because the insert only adds
 * rows.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackChannel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat channels chosen for notifications (SlackSelectedChannels) and the channels the
 * notification profiles post to (ChatIntegration rows of receiver type "channel").
 */
public class SlackDao
{
    private static SlackDao handle;

    /**
     * Creates the shared instance on first use. The null check is repeated inside the lock, so a
     * thread that waited there keeps the instance another thread already made.
     */
    public static SlackDao getInstance() {
        if (SlackDao.handle == null) {
            synchronized (SlackDao.class) {
                SlackDao.handle = ((SlackDao.handle == null) ? new SlackDao() : SlackDao.handle);
            }
        }
        return SlackDao.handle;
    }

    /**
     * Answers every selected channel in name order, or an empty list when the table has no rows.
     * Any SQL or pool error becomes fetch_channels_failed.
     */
    public TPIModelList<SlackChannel> getAllSelectedSlackChannels() throws TPIException {
        TPIModelList<SlackChannel> channels = new TPIModelList<SlackChannel>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // Columns are read by position, so the SELECT order (id, name, private flag) must stay
            // in step with the getters at indexes 1 to 3.
            try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT CHANNELID, CHANNELNAME, ISPRIVATE FROM SlackSelectedChannels ORDER BY CHANNELNAME")) {
                while (rs.next()) {
                    SlackChannel channel = new SlackChannel();
                    channel.setId(rs.getString(1));
                    channel.setName(rs.getString(2));
                    channel.setIs_private(rs.getBoolean(3));
                    channels.add(channel);
                }
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), 7010);
        }
        return channels;
    }

    /**
     * Clears the whole selection, with no filter. populateSlackSelectedChannels relies on this to
     * replace the selection rather than add to it.
     */
    public void removeSelectedChannels() throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (Statement st = con.createStatement()) {
                st.executeUpdate("DELETE FROM SlackSelectedChannels");
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("update_channels_failed"), 7010);
        }
    }

    /**
     * Queues one insert per channel and sends them together in a single executeBatch. An empty
     * list sends an empty batch and adds nothing.
     */
    public void populateSlackSelectedChannels(TPIModelList<SlackChannel> channels) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO SlackSelectedChannels (CHANNELID, CHANNELNAME, ISPRIVATE) VALUES (?, ?, ?)")) {
                for (SlackChannel channel : channels) {
                    ps.setString(1, channel.getId());
                    ps.setString(2, channel.getName());
                    ps.setBoolean(3, channel.getIs_private());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("update_channels_failed"), 7010);
        }
    }

    /** Channel ids the notification profiles' chat actions post to. */
    public List<String> getChannelIDsFromNPTable() throws TPIException {
        List<String> ids = new ArrayList<String>();
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // DISTINCT makes a channel used by several profiles appear once. The receiver type
            // filter leaves out rows for other kinds of receiver.
            try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT RECEIVERID FROM ChatIntegration WHERE RECEIVERTYPE = ?")) {
                ps.setString(1, "channel");
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
            }
        } catch (Exception e) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("fetch_channels_failed"), 7010);
        }
        return ids;
    }

    /** Channel ids the workflows post to: no workflow task of this program posts to the chat service. */
    public List<String> getChannelIDsFromWorkflow() throws TPIException {
        // Always answers an empty list and never throws, so callers can merge it with the profile
        // ids without a check.
        return new ArrayList<String>();
    }
}
