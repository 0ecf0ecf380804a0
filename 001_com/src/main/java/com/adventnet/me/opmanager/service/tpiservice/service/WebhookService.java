/*
 * Builds and sends one HTTP request per webhook call from WebhookParams: the URL with its query
 * parameters, the method, any headers, a body chosen by the request body type, and one time-out
 * used for both connecting and reading. The request is run by the client that getHttpClient()
 * returns, and the answer is wrapped by OpManagerResponse.read.
 */
package com.adventnet.me.opmanager.service.tpiservice.service;

import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookParams;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Sends webhook calls: the method to the URL with the query parameters, the headers, and as body
 * the form-urlencoded fields, the multipart form-data fields or the raw entity, by body type.
 */
public class WebhookService extends TPIService {

    public WebhookService() {
        super("webhook");
    }

    public OpManagerResponse invokeWebhook(WebhookParams params) throws Exception {
        // URIBuilder parses the stored URL, and addParameters appends the query parameters to any
        // the URL already carries.
        URIBuilder uri = new URIBuilder(params.getUrl());
        uri.addParameters(params.getQueryParams());
        // The method type is given by name, for example "POST", and the finished URI is set at
        // once.
        RequestBuilder builder = RequestBuilder.create(params.getMethodType()).setUri(uri.build());
        // A null header array means no extra headers are sent.
        if (params.getHeaderArray() != null) {
            for (org.apache.http.Header header : params.getHeaderArray()) {
                builder.addHeader(header);
            }
        }
        HttpEntity entity = null;
        String bodyType = params.getRequestBodyType();
        // Only the exact strings "form-urlencoded" and "form-data" build a body here. Any other
        // type, null included, uses params.getEntity() as given, and that entity may be null.
        if ("form-urlencoded".equals(bodyType)) {
            entity = new UrlEncodedFormEntity(params.getUrlEncodeParams(), "UTF-8");
        } else if ("form-data".equals(bodyType)) {
            MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
            List<NameValuePair> fields = params.getFormDataParams();
            for (NameValuePair pair : fields) {
                multipart.addTextBody(pair.getName(), pair.getValue());
            }
            entity = multipart.build();
        } else {
            entity = params.getEntity();
        }
        // The time-out is configured in seconds and converted to milliseconds, so 30 gives 30000.
        // The same value applies to connecting and to reading the socket; in HttpClient a value of
        // 0 means no limit.
        int timeOut = params.getTimeOut() * 1000;
        builder.setConfig(RequestConfig.custom().setConnectTimeout(timeOut).setSocketTimeout(timeOut).build());
        // Without an entity the request has no body, which is the case for a plain GET.
        if (entity != null) {
            builder.setEntity(entity);
        }
        HttpUriRequest request = builder.build();
        return OpManagerResponse.read(getHttpClient().execute(request));
    }
}
