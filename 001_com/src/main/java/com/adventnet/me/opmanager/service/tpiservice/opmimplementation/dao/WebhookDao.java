/*
 * Reads and writes webhook definitions through JDBC on a connection taken from the shared
 * ConnectionPool, behind one lazily created instance. A webhook is one settings row plus any
 * number of prop rows that point back to it through WEBHOOKID. Adding inserts the settings row
 * first, because each prop row needs the generated ID. Updating rewrites the settings row, deletes
 * every prop row and inserts the current props again. Reading loads the props sorted by ID, then
 * the settings row. Failures come back as TPIException with code 7051 (add), 7052 (update) or 7053
 * (any read).
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores webhooks: the call settings in WebHookSettings, their headers and body parts in
 * WebHookProps, and the profile each belongs to in NPWebHookMapping.
 */
public class WebhookDao
{
    /**
     * The single shared instance; it stays null until the first getInstance call creates it.
     */
    private static WebhookDao handle;

    public static WebhookDao getInstance() {
        // Once the instance exists, this unlocked check lets callers skip the lock.
        if (WebhookDao.handle == null) {
            synchronized (WebhookDao.class) {
                // The check is repeated under the lock so that two threads racing on the first
                // call cannot both create an instance.
                WebhookDao.handle = ((WebhookDao.handle == null) ? new WebhookDao() : WebhookDao.handle);
            }
        }
        return WebhookDao.handle;
    }

    /**
     * Answers the same object it was given, with its ID set to the key the database generated for
     * the new settings row.
     */
    public Webhook addWebhook(Webhook webhook) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            // RETURN_GENERATED_KEYS is needed, or getGeneratedKeys would have no new ID to read.
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO WebHookSettings (URL, METHODTYPE, USERAGENT, TIMEOUT) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                setSettings(ps, webhook);
                ps.executeUpdate();
                ResultSet keys = ps.getGeneratedKeys();
                keys.next();
                // The ID must be set before addProps runs, because addProps writes webhook.getId()
                // into every prop row.
                webhook.setId(keys.getLong(1));
            }
            addProps(con, webhook);
            return webhook;
        } catch (Exception e) {
            // Any failure, whether from SQL or from reading the model, becomes code 7051 and keeps
            // only the cause's message.
            throw new TPIException("Unable to add the webhook : " + e.getMessage(), 7051);
        }
    }

    /**
     * The props are replaced as a whole, so a prop removed from the model disappears from the
     * table. An ID with no settings row updates nothing, and the call still succeeds, because the
     * update count is not checked.
     */
    public Webhook updateWebHook(Webhook webhook) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("UPDATE WebHookSettings SET URL = ?, METHODTYPE = ?, USERAGENT = ?, TIMEOUT = ? WHERE ID = ?")) {
                setSettings(ps, webhook);
                // The ID is parameter 5 because setSettings fills parameters 1 to 4.
                ps.setLong(5, webhook.getId());
                ps.executeUpdate();
            }
            // The old props must be deleted before addProps runs, or they would stay alongside the
            // new ones as duplicates.
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM WebHookProps WHERE WEBHOOKID = ?")) {
                ps.setLong(1, webhook.getId());
                ps.executeUpdate();
            }
            addProps(con, webhook);
            return webhook;
        } catch (Exception e) {
            throw new TPIException("Unable to update the webhook " + webhook.getId() + " : " + e.getMessage(), 7052);
        }
    }

    public Webhook getWebhookData(Long id) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            List<WebhookProps> props = new ArrayList<WebhookProps>();
            // The props are read first and sorted by their row ID, so the list comes back in a
            // stable order.
            try (PreparedStatement ps = con.prepareStatement("SELECT TYPE, PROPKEY, PROPVALUE FROM WebHookProps WHERE WEBHOOKID = ? ORDER BY ID")) {
                ps.setLong(1, id);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // The selected columns TYPE, PROPKEY and PROPVALUE are passed to the
                    // constructor in that order.
                    props.add(new WebhookProps(rs.getString(1), rs.getString(2), rs.getString(3)));
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT URL, METHODTYPE, USERAGENT, TIMEOUT FROM WebHookSettings WHERE ID = ?")) {
                ps.setLong(1, id);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    // This exception reaches the TPIException clause below and is rethrown as it
                    // is, not wrapped a second time by the generic handler.
                    throw new TPIException("No webhook " + id, 7053);
                }
                // getInt gives 0 for a NULL TIMEOUT.
                return new Webhook(id, rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), props);
            }
        } catch (TPIException e) {
            throw e;
        } catch (Exception e) {
            throw new TPIException("Unable to get the webhook " + id + " : " + e.getMessage(), 7053);
        }
    }

    /** The webhook of the notification profile, or null when it has none. */
    public Long getWebhookID(Long profileID) throws TPIException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            try (PreparedStatement ps = con.prepareStatement("SELECT WEBHOOKID FROM NPWebHookMapping WHERE PROFILEID = ?")) {
                // A null profileID fails when it is unboxed here, and the catch below reports it
                // as code 7053.
                ps.setLong(1, profileID);
                ResultSet rs = ps.executeQuery();
                // Only the first mapping row is read, even if the profile has several.
                return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
            }
        } catch (Exception e) {
            throw new TPIException("Unable to get the webhook of profile " + profileID + " : " + e.getMessage(), 7053);
        }
    }

    /**
     * Fills parameters 1 to 4 in the order URL, METHODTYPE, USERAGENT, TIMEOUT. Both the INSERT
     * and the UPDATE list their columns in that order so that they can share this method.
     */
    private void setSettings(PreparedStatement ps, Webhook webhook) throws Exception {
        ps.setString(1, webhook.getUrl());
        ps.setString(2, webhook.getMethodType());
        ps.setString(3, webhook.getUserAgent());
        ps.setInt(4, webhook.getTimeOut());
    }

    /**
     * Uses one prepared statement and executes it once per prop. An empty prop list inserts
     * nothing.
     */
    private void addProps(Connection con, Webhook webhook) throws Exception {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO WebHookProps (WEBHOOKID, TYPE, PROPKEY, PROPVALUE) VALUES (?, ?, ?, ?)")) {
            for (WebhookProps prop : webhook.getWebhookProps()) {
                ps.setLong(1, webhook.getId());
                ps.setString(2, prop.getType());
                ps.setString(3, prop.getKey());
                ps.setString(4, prop.getValue());
                ps.executeUpdate();
            }
        }
    }
}
