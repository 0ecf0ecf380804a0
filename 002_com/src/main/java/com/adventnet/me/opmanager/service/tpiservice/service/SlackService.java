/*
 * Talks to the chat service's Web API by POSTing to SERVER_URL/api/<method>, or to DEFAULT_URL
 * when no server URL is set. Calls are form-encoded with the stored API key as the bearer token;
 * sendMessage is the one call that sends JSON. callMethod builds the request and execute runs it,
 * reads the body, parses it as JSON and throws TPIException unless the reply says ok, so every
 * public method either returns parsed data or throws. The three list calls page with the service's
 * cursors. After each page they store the next cursor in a static field shared by all instances,
 * and the getters expose it until the next call of the same list overwrites it.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackChannel;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackFile;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackMessage;
import com.adventnet.me.opmanager.service.tpiservice.model.slack.SlackUser;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the chat workspace's Web API (methods under SERVER_URL/api, the workspace token of the
 * SLACK settings as bearer): channels, users, direct-message channels, messages, files, token checks.
 * The next page cursor of the last channel/user list is kept for the handler's paging.
 */
public class SlackService extends TPIService {

    /**
     * Used whenever the settings are missing or carry a null or empty server URL.
     */
    private static final String DEFAULT_URL = "https://slack.com";

    /**
     * Next-page cursors of the last public channel, private channel and user list calls. They are
     * static, so every instance shares them, and each is empty when its last page was reached or
     * no list call has run yet.
     */
    private static String publicChannelCursor = "";
    private static String privateChannelCursor = "";
    private static String userListCursor = "";

    public SlackService() {
        super("slack");
    }

    public static String getPublicChannelCursor() {
        return publicChannelCursor;
    }

    public static String getPrivateChannelCursor() {
        return privateChannelCursor;
    }

    public static String getUserListCursor() {
        return userListCursor;
    }

    /**
     * Strips one trailing slash so the path gets a single separator: a server URL of X/ with
     * method auth.test gives X/api/auth.test.
     */
    private String getApiURL(String method) {
        String url = (getTpiSettings() != null && getTpiSettings().getServerURL() != null && !getTpiSettings().getServerURL().isEmpty()) ? getTpiSettings().getServerURL() : DEFAULT_URL;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url + "/api/" + method;
    }

    /**
     * Null when no settings are loaded; callMethod then sends no Authorization header at all.
     */
    private String getToken() {
        return getTpiSettings() == null ? null : getTpiSettings().getApikey();
    }

    /** Calls a Web API method with form fields; answers the JSON reply, which must say ok. */
    private JSONObject callMethod(String method, String token, List<NameValuePair> fields) throws TPIException {
        HttpPost post = new HttpPost(getApiURL(method));
        try {
            if (token != null) {
                post.setHeader("Authorization", "Bearer " + token);
            }
            post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
            return execute(method, post);
        } catch (TPIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("connection_err"), 5404);
        }
    }

    private JSONObject execute(String method, HttpPost post) throws TPIException {
        String content;
        try {
            // The response is closed in the finally block even when reading the body fails; an
            // empty entity becomes an empty string, which then fails JSON parsing below.
            CloseableHttpResponse response = getHttpClient().execute(post);
            try {
                content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            } finally {
                response.close();
            }
        } catch (Exception ex) {
            getTpilogerr().log(Level.INFO, "Unable to reach the chat service for " + method + " : " + ex);
            throw new TPIException(TPIConstants.SLACK_ERROR_CODES.get("connection_err"), 5404);
        }
        JSONObject reply;
        try {
            // A body that is not a JSON object, such as an HTML error page, maps to the generic
            // unexpected error with code 7010.
            reply = new JSONObject(content);
        } catch (Exception ex) {
            getTpilogerr().log(Level.INFO, "Unreadable reply of the chat service for " + method + " : " + content);
            throw new TPIException(TPIConstants.TPI_ERROR_CODES.get("unexpected_error"), 7010);
        }
        // optBoolean yields false when ok is missing, so such a reply counts as refused; the
        // service's error string serves as both message and detail of the TPIException.
        if (!reply.optBoolean("ok")) {
            String error = reply.optString("error");
            getTpilogerr().log(Level.INFO, "The chat service refused " + method + " : " + error);
            throw new TPIException(error, 7010, error);
        }
        return reply;
    }

    /**
     * Returns true or throws: an invalid token surfaces as the TPIException from execute, never as
     * false.
     */
    public boolean checkValidAuth(String authtoken) throws TPIException {
        callMethod("auth.test", authtoken, new ArrayList<NameValuePair>());
        return true;
    }

    /** Exchanges the code of the app installation for the workspace token (client id/secret from the server parameters). */
    public String getAuthTokenFromSlack(String authCode) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("code", authCode));
        fields.add(new BasicNameValuePair("client_id", NmsUtil.getParameter("SLACK_CLIENT_ID")));
        fields.add(new BasicNameValuePair("client_secret", NmsUtil.getParameter("SLACK_CLIENT_SECRET")));
        // No bearer token is sent here; the code and the client credentials travel as form fields.
        // A reply without access_token yields an empty string.
        JSONObject reply = callMethod("oauth.v2.access", null, fields);
        return reply.optString("access_token");
    }

    public boolean revokeToken() throws TPIException {
        JSONObject reply = callMethod("auth.revoke", getToken(), new ArrayList<NameValuePair>());
        // False when the reply lacks revoked, even though it said ok.
        return reply.optBoolean("revoked");
    }

    public TPIModelList<SlackChannel> getPublicChannelsList(String cursor, int limit) throws TPIException {
        JSONObject reply = listPage("conversations.list", "public_channel", cursor, limit);
        // Overwritten on every call, with an empty string on the last page, so the getter reflects
        // only the most recent public channel page.
        publicChannelCursor = nextCursor(reply);
        return toChannels(reply.optJSONArray("channels"));
    }

    public TPIModelList<SlackChannel> getPrivateChannelsList(String cursor, int limit) throws TPIException {
        JSONObject reply = listPage("conversations.list", "private_channel", cursor, limit);
        privateChannelCursor = nextCursor(reply);
        return toChannels(reply.optJSONArray("channels"));
    }

    public TPIModelList<SlackUser> getUsersList(String cursor, int limit) throws TPIException {
        // users.list takes no types, so listPage adds neither types nor exclude_archived here.
        JSONObject reply = listPage("users.list", null, cursor, limit);
        userListCursor = nextCursor(reply);
        TPIModelList<SlackUser> users = new TPIModelList<SlackUser>();
        JSONArray members = reply.optJSONArray("members");
        // A missing members array gives an empty list; the profile image is copied only when a
        // profile object is present.
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            SlackUser user = new SlackUser();
            user.setId(member.optString("id"));
            user.setReal_name(member.optString("real_name"));
            user.setIs_bot(member.optBoolean("is_bot"));
            user.setDeleted(member.optBoolean("deleted"));
            JSONObject profile = member.optJSONObject("profile");
            if (profile != null) {
                user.getProfile().setImage_72(profile.optString("image_72"));
            }
            users.add(user);
        }
        return users;
    }

    /**
     * Builds the common paging form: types and exclude_archived only for channel lists, limit
     * always, and cursor only when non-empty, so a null or empty cursor asks for the first page.
     * Example: private_channel, empty cursor and limit 100 send types=private_channel,
     * exclude_archived=true and limit=100.
     */
    private JSONObject listPage(String method, String types, String cursor, int limit) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        if (types != null) {
            fields.add(new BasicNameValuePair("types", types));
            fields.add(new BasicNameValuePair("exclude_archived", "true"));
        }
        fields.add(new BasicNameValuePair("limit", String.valueOf(limit)));
        if (cursor != null && !cursor.isEmpty()) {
            fields.add(new BasicNameValuePair("cursor", cursor));
        }
        return callMethod(method, getToken(), fields);
    }

    private String nextCursor(JSONObject reply) {
        JSONObject meta = reply.optJSONObject("response_metadata");
        // Empty when the reply has no response_metadata or no next_cursor, because optString
        // answers an empty string for a missing key.
        return meta == null ? "" : meta.optString("next_cursor");
    }

    private TPIModelList<SlackChannel> toChannels(JSONArray array) {
        TPIModelList<SlackChannel> channels = new TPIModelList<SlackChannel>();
        // A null array yields an empty list; missing fields become empty strings or false.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            SlackChannel channel = new SlackChannel();
            channel.setId(object.optString("id"));
            channel.setName(object.optString("name"));
            channel.setIs_private(object.optBoolean("is_private"));
            channels.add(channel);
        }
        return channels;
    }

    /** The direct-message channel with a user. */
    public SlackChannel openMessageChannel(SlackUser user) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("users", user.getId()));
        JSONObject reply = callMethod("conversations.open", getToken(), fields);
        SlackChannel channel = new SlackChannel();
        // Unlike the opt calls elsewhere, getJSONObject requires a channel object in the reply;
        // is_private is set to true without being read from the reply.
        channel.setId(reply.getJSONObject("channel").optString("id"));
        channel.setIs_private(true);
        return channel;
    }

    /** Posts the message (channel and attachments as JSON); answers the service's reply. */
    public String sendMessage(SlackMessage slackMessage) throws TPIException {
        // Bypasses callMethod because the body is JSON rather than a form, so only execute's error
        // handling applies; the whole reply is returned as a JSON string.
        HttpPost post = new HttpPost(getApiURL("chat.postMessage"));
        post.setHeader("Authorization", "Bearer " + getToken());
        post.setEntity(new StringEntity(slackMessage.toJSONObject().toString(), ContentType.APPLICATION_JSON));
        return execute("chat.postMessage", post).toString();
    }

    public String sendFile(SlackFile file) throws TPIException {
        List<NameValuePair> fields = new ArrayList<NameValuePair>();
        // The content goes as a plain form field rather than a multipart upload, and channels is
        // passed exactly as the SlackFile holds it.
        fields.add(new BasicNameValuePair("channels", file.getChannels()));
        fields.add(new BasicNameValuePair("filename", file.getFilename()));
        fields.add(new BasicNameValuePair("title", file.getTitle()));
        fields.add(new BasicNameValuePair("content", file.getContent()));
        return callMethod("files.upload", getToken(), fields).toString();
    }
}
