/*
 * Builds and sends an outbound HTTP call for a stored webhook definition, and stores, updates and
 * reads those definitions through WebhookDao. invokeWebhook turns the webhook's props into
 * headers, a request body and query parameters, and packs them into a WebhookParams. It hands that
 * to the shared static WebhookService and checks the response. setService must be called before
 * invokeWebhook, because the service field is static, starts null and is shared by every instance.
 * Every failure reaches the caller as a TPIException with code 7050.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.exception.TPIException;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookParams;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.WebhookDao;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;
import com.adventnet.me.opmanager.service.tpiservice.service.WebhookService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class WebhookTPIHandler implements TPIHandlerInterface {
    /**
     * Static state shared by all instances; setService and setLogger replace it for everyone, not
     * just for one handler object.
     */
    private static Map auditOperations;
    private static WebhookService service;
    private static Logger tpilogout;
    private static Logger tpilogerr;
    private static WebhookTPIHandler handle;
    
    static {
        WebhookTPIHandler.auditOperations = OpManagerServerUtil.auditOperations;
        WebhookTPIHandler.tpilogout = Logger.getLogger(SlackTPIHandler.class.getName());
        WebhookTPIHandler.tpilogerr = Logger.getLogger(SlackTPIHandler.class.getName());
        WebhookTPIHandler.handle = null;
    }
    
    @Override
    public void setService(final TPIService tpiService) {
        WebhookTPIHandler.service = (WebhookService) tpiService;
    }
    
    @Override
    public void setLogger(final Logger tpiLogout, final Logger tpiLogerr) {
    	WebhookTPIHandler.tpilogout = tpiLogout;
        WebhookTPIHandler.tpilogerr = tpiLogerr;
    }
    
    /**
     * Lazy singleton. The null test is repeated inside the lock, so two threads racing past the
     * outer check still end up with one instance.
     */
    public static WebhookTPIHandler getInstance() {
        if (WebhookTPIHandler.handle == null) {
            synchronized (WebhookTPIHandler.class) {
            	WebhookTPIHandler.handle = ((WebhookTPIHandler.handle == null) ? new WebhookTPIHandler() : WebhookTPIHandler.handle);
            }
        }
        return WebhookTPIHandler.handle;
    }
    
    public Webhook addWebhook(final Webhook webhook) throws TPIException {
        return WebhookDao.getInstance().addWebhook(webhook);
    }
    
    public Webhook updateWebhook(final Webhook webhook) throws TPIException {
        return WebhookDao.getInstance().updateWebHook(webhook);
    }
    
    public Webhook getWebhook(final Long id) throws TPIException {
        return WebhookDao.getInstance().getWebhookData(id);
    }
    
    /**
     * Returns the service's response only when it counts as success; any other outcome throws. The
     * caller's Webhook is changed in place, since its URL loses the query string before the
     * request is built.
     */
    public OpManagerResponse invokeWebhook(final Webhook data) throws TPIException {
        OpManagerResponse response = null;
        HttpEntity entity = null;
        String requestBodyType = "";
        String contentType = "";
        final ArrayList<Header> headerList = new ArrayList<Header>();
        final List<NameValuePair> formDataParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> urlEncodeParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        try {
            // A non-empty user agent on the webhook wins over any "User-Agent" header prop, which
            // the next loop then skips.
            if (!data.getUserAgent().isEmpty()) {
                headerList.add(new BasicHeader("User-Agent", data.getUserAgent()));
            }
            for (final WebhookProps prop : data.getWebhookProps()) {
                if (prop.getType().equals("header") && (!prop.getKey().equals("User-Agent") || data.getUserAgent().isEmpty())) {
                    // The Content-Type value is remembered even when it is not sent, because it is
                    // used later to work out the body type.
                    if (prop.getKey().equals("Content-Type")) {
                        contentType = prop.getValue();
                        // A multipart/form-data Content-Type is kept out of the header list, so no
                        // Content-Type header goes out for that case.
                        if (contentType.equalsIgnoreCase("multipart/form-data")) {
                            continue;
                        }
                    }
                    headerList.add(new BasicHeader(prop.getKey(), prop.getValue()));
                }
            }
            final int headerLength = headerList.size();
            final Header[] headerArray = headerList.toArray(new Header[headerLength]);
            // Bodies are only built for methods other than GET, HEAD and DELETE. For those three,
            // requestBodyType stays "" and entity stays null.
            if (!data.getMethodType().equals("GET") && !data.getMethodType().equals("HEAD") && !data.getMethodType().equals("DELETE")) {
                // Every prop is visited, header props included. The last prop decides
                // requestBodyType, and each prop that is not form data replaces the raw string
                // entity. For example, a trailing header prop sets the type to "header" and makes
                // the entity that header's value.
                for (final WebhookProps prop : data.getWebhookProps()) {
                    if (prop.getType().equals("form-urlencoded")) {
                        requestBodyType = prop.getType();
                        urlEncodeParams.add(new BasicNameValuePair(prop.getKey(), prop.getValue()));
                    }
                    else if (prop.getType().equals("form-data")) {
                        requestBodyType = prop.getType();
                        formDataParams.add(new BasicNameValuePair(prop.getKey(), prop.getValue()));
                    }
                    else {
                        requestBodyType = prop.getType();
                        entity = new StringEntity(prop.getValue(), "UTF-8");
                    }
                }
                // No body type given: derive it from the Content-Type header value
                if (requestBodyType.isEmpty() || requestBodyType.equals("header")) {
                    // Takes everything from the first 'f' onward: "multipart/form-data" gives
                    // "form-data" and "application/x-www-form-urlencoded" gives "form-urlencoded".
                    // A Content-Type with no 'f', or none at all, makes substring throw, and the
                    // catch below turns that into a 7050 TPIException.
                    requestBodyType = contentType.substring(contentType.indexOf("f"));
                }
            }
            // Move the query string of the URL into separate query parameters
            if (data.getUrl().contains("?") && data.getUrl().length() != data.getUrl().indexOf("?") + 1) {
                final String url = data.getUrl();
                final String tempURL = url.substring(url.indexOf("?") + 1);
                if (url.contains("&")) {
                    final String[] queryPairs = tempURL.split("&");
                    for (final String pair : queryPairs) {
                        String name = "";
                        String value = "";
                        if (pair.length() > 0 && pair.contains("=")) {
                            name = pair.substring(0, pair.indexOf("=")).trim();
                            value = pair.substring(pair.indexOf("=") + 1).trim();
                        }
                        else if (pair.length() > 0) {
                            name = pair;
                        }
                        queryParams.add(new BasicNameValuePair(name, value));
                    }
                }
                else {
                    String name = "";
                    String value = "";
                    // Single pair: split at the first '=' with no trimming, so "?x=5" gives
                    // (x,"5") and "?flag" gives (flag,"").
                    if (url.contains("=")) {
                        name = tempURL.substring(0, tempURL.indexOf("="));
                        value = tempURL.substring(tempURL.indexOf("=") + 1);
                    }
                    else {
                        name = tempURL;
                    }
                    queryParams.add(new BasicNameValuePair(name, value));
                }
                // Only the part before '?' is kept, because the pairs now travel as queryParams.
                data.setUrl(url.substring(0, url.indexOf("?")).trim());
            }
            final WebhookParams params = new WebhookParams();
            params.setUrl(data.getUrl());
            params.setMethodType(data.getMethodType());
            params.setEntity(entity);
            params.setFormDataParams(formDataParams);
            params.setUrlEncodeParams(urlEncodeParams);
            params.setQueryParams(queryParams);
            params.setRequestBodyType(requestBodyType);
            params.setHeaderArray(headerArray);
            params.setTimeOut(data.getTimeOut());
            // Logging goes through the service's own loggers, not this handler's tpilogout and
            // tpilogerr fields.
            response = WebhookTPIHandler.service.invokeWebhook(params);
            // Counts as success if the response says so or the status is 200 or 201. Anything else
            // is logged with its body and thrown with the status code added to the message.
            if (response.isSuccess() || response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 201) {
                WebhookTPIHandler.service.getTpilogout().log(Level.INFO, "Webhook has been invoked successfully " + data.getId());
            }
            else {
                WebhookTPIHandler.service.getTpilogerr().log(Level.SEVERE, (String) TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed") + ", Response Code : " + response.getStatusLine().getStatusCode() + ", Response : " + response.getContent());
                throw new TPIException((String) TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed") + "\n" + response.getStatusLine().getStatusCode(), 7050);
            }
        }
        catch (final TPIException e) {
            throw e;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            // Every other exception, including runtime ones from parsing above, is printed and
            // wrapped with its message under code 7050.
            throw new TPIException((String) TPIConstants.WEBHOOK_ERROR_CODES.get("invoke_failed") + "\n" + ex.getMessage(), 7050);
        }
        return response;
    }
}
