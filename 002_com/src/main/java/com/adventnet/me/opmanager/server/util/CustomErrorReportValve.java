/*
 * Replaces Tomcat's error page with a JSON body sent under status 200 for 400 responses that carry
 * an IAMSecurityException request attribute; other responses go to ErrorReportValve.report
 * unchanged. The handler first logs any JSON parameter path found in the exception. It then gets
 * the caller's locale from the session or from an API-key cache entry and stores it in
 * APIThreadLocal while the localized message is built. The finally block always clears that
 * thread-local and the current user. Requests that reach neither a session locale nor a cached key
 * entry get APIError.authFailed instead.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.management.i18n.AdventNetResourceBundle;
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;
import org.json.JSONObject;

public class CustomErrorReportValve extends ErrorReportValve {

    @Override
    protected void report(Request request, Response response, Throwable throwable) {
        int statusCode = response.getStatus();
        if (statusCode == HttpServletResponse.SC_BAD_REQUEST) {
            try {
                Object IAMexp = request.getAttribute(IAMSecurityException.class.getName());
                if (IAMexp != null) {
                    if (IAMexp instanceof IAMSecurityException) {
                        final IAMSecurityException iamException = (IAMSecurityException) IAMexp;
                        response.setContentType("application/json");
                        response.setStatus(HttpServletResponse.SC_OK);
                        JSONObject responseData = new JSONObject();
                        JSONObject errorResponse = new JSONObject();
                        ParameterRule rule = iamException.getParameterRule();
                        // An embedded parameter rule, when present, replaces the top-level rule as
                        // the source of the limits quoted in the message.
                        if (iamException.getEmbedParameterRule() != null) {
                            rule = iamException.getEmbedParameterRule();
                        }
                        if (iamException.getJsonExceptionTrace() != null) {
                            List<JSONObject> exceptionTrace = iamException.getJsonExceptionTrace();
                            String errorMsg = "";
                            for (JSONObject obj : exceptionTrace) {
                                String type = (String) obj.get(JSONTemplateRule.JSON_EXCEPTION_TRACE.TYPE.name());
                                String value = (String) obj.get(JSONTemplateRule.JSON_EXCEPTION_TRACE.VALUE.name());
                                if (type.equals(JSONTemplateRule.JSON_ELEMENT_TYPE_INDICATOR.INDEX.name())) {
                                    errorMsg = errorMsg.trim();
                                    errorMsg += "[" + value + "] ";
                                } else {
                                    errorMsg += value + " ";
                                }
                            }
                            errorMsg = errorMsg.trim().replaceAll(" ", "->");
                            OpManagerLogger.printErr(1, iamException.getUri() + " call failed due to error in JSON parameter " + errorMsg, null);
                        }
                        HttpSession session = request.getSession(false);
                        Properties props = new Properties();
                        String userLocale = null;
                        String probeAuthKey = request.getParameter("authKey");
                        String xCommKey = request.getParameter("probeApiKey");
                        // A session supplies the locale only when no apiKey parameter is sent.
                        // Otherwise the apiKey, or in probe mode the probeApiKey or authKey,
                        // selects an apicache entry; probeApiKey wins over authKey, and either one
                        // wins over apiKey.
                        if (session != null && request.getParameter("apiKey") == null) {
                            userLocale = (String) session.getAttribute("sellang");
                        } else if (request.getParameter("apiKey") != null || (NmsUtil.isOPMProbe && (probeAuthKey != null || xCommKey != null))) {
                            OpManagerAPICache apicache;
                            // When apiKey is absent, this result is always replaced by one of the
                            // probe-key lookups below, because reaching this branch then requires
                            // probe mode and a probe key.
                            apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", request.getParameter("apiKey"));
                            if (NmsUtil.isOPMProbe && xCommKey != null) {
                                apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", xCommKey);
                            } else if (NmsUtil.isOPMProbe && probeAuthKey != null) {
                                apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache", probeAuthKey);
                            }
                            if (apicache == null) {
                                APIError.authFailed(request, response);
                                // Returning here still runs the finally block, so the thread-local
                                // and current user are cleared.
                                return;
                            }
                            long userId = apicache.getUserId();
                            Properties client = OpManagerDBUtil.getInstance().getWebClientStateProps(userId);
                            // The user's stored sellang preference wins; the server's language and
                            // country joined by an underscore is the fallback.
                            userLocale = client.getProperty("sellang", NmsUtil.language + "_" + NmsUtil.country);
                            AdventNetResourceBundle.getInstance().loadBundleForLocale(userLocale);
                        } else {
                            APIError.authFailed(request, response);
                            return;
                        }

                        if (userLocale == null) {
                            userLocale = NmsUtil.language + "_" + NmsUtil.country;
                        }
                        props.setProperty("userLocale", userLocale);
                        APIThreadLocal.set(props);
                        // A missing rule turns every placeholder value into an empty string or 0,
                        // so the message still formats.
                        String parameterName =  rule == null? "" : rule.getParamName();
                        String parameterRegex =  rule == null? "" : rule.getAllowedValueRegex();
                        String paramDataType =  rule == null? "" : rule.getDataType();
                        int minOccurences =  rule == null? 0 : rule.getMinOccurrences();
                        int maxOccurrences = rule == null? 0 : rule.getMaxOccurrences();
                        int minLength =  rule == null? 0 : rule.getMinLength();
                        int maxLength =  rule == null? 0 : rule.getMaxLength();
                        String maxSize =  rule == null? "" : rule.getArraySize();

                        responseData.put("errorcode", iamException.getErrorCode());
                        // Placeholders {0} to {7} map in order to parameter name, allowed regex,
                        // data type, minimum and maximum occurrences, minimum and maximum length,
                        // and array size.
                        Object[] msgArgs = new Object[]{parameterName, parameterRegex, paramDataType, minOccurences, maxOccurrences, minLength, maxLength, maxSize};
                        String errorMsgKey ="webclient.api.security." + iamException.getErrorCode();
                        String message =  MessageFormat.format(NmsUtil.GetString(errorMsgKey),msgArgs);
                        // A formatted text equal to the bare key is treated as having no entry for
                        // this error code, so the generic INVALID_VALUE_NOT_ALLOWED text is used
                        // instead.
                        if(message.equals(errorMsgKey)){
                            message =  MessageFormat.format(NmsUtil.GetString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED"),msgArgs);
                        }
                        responseData.put("message", message);
                        errorResponse.put("error", responseData);
                        // The body has the shape {"error":{"errorcode":...,"message":...}} and
                        // goes out with the status 200 set earlier.
                        response.getWriter().println(errorResponse.toString());
                    }
                } else {
                    super.report(request, response, throwable);
                }
            } catch (Exception ex) {
                // Any failure while building the reply is printed and answered with
                // APIError.genError instead.
                ex.printStackTrace();
                APIError.genError(request, response);
            } finally {
                APIThreadLocal.remove();
                CurrentUserDetails.removeCurrentUser();
            }
        } else {
            super.report(request, response, throwable);
        }

    }

}
