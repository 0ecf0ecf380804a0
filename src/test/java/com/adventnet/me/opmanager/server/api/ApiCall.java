/*
 * Stands in for the API servlet after its checks pass: it looks up the named operation, builds a
 * request, session and response as dynamic proxies over plain maps, and calls the operation's
 * handler directly. Parameters come as name, value pairs; for a multipart call the same pairs also
 * become the body of a multipart/form-data request. Before the handler runs, a user's Properties
 * are put in APIThreadLocal and the operation's name and internal flag are set in APIUtil. The
 * thread-local is removed when the handler returns or throws. The answer is whatever the handler
 * wrote, to the writer or else to the output stream.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.util.APIContainer;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.ApiOperation;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Runs an API operation the way OpManagerAPIServlet does once its key, licence and permission checks have passed
 * (with no licence they refuse every key): the operation from APIContainer, the operation name set in APIUtil, the
 * user held in APIThreadLocal, then getHandler().processRequest on a request and response made here.
 */
public class ApiCall
{
    /** Runs {version}{modulePath}/{name} (version "/v2" or null) with the given parameters (a name given twice has two values); returns the response text. */
    public static String run(String method, String version, String modulePath, String name, String... params) throws Exception
    {
        return call(false, null, method, version, modulePath, name, params);
    }

    /** As run, by another user: its properties as the API cache gives them (USERNAME, USERID, LOGIN_ID, the flags). */
    public static String runAs(Properties as, String method, String version, String modulePath, String name, String... params) throws Exception
    {
        return call(false, as, method, version, modulePath, name, params);
    }

    /** As run, with the parameters sent as the fields of a multipart form (multipart/form-data). */
    public static String runMultipart(String method, String version, String modulePath, String name, String... params) throws Exception
    {
        return call(true, null, method, version, modulePath, name, params);
    }

    private static String call(boolean multipart, Properties as, String method, String version, String modulePath, String name, String... params) throws Exception
    {
        // A null operation means nothing is registered under that module, name and version; the
        // call stops here before any request is built.
        ApiOperation operation = APIContainer.getInstance().getOperation(modulePath, name, version);
        if (operation == null) {
            throw new IllegalStateException("no operation " + modulePath + "/" + name);
        }
        // Pairs are read two at a time, and a trailing name without a value is dropped. A repeated
        // name keeps its first value and the latest: "moID","1","moID","2" gives {"1","2"}, and a
        // third "moID","3" would give {"1","3"}. LinkedHashMap keeps the names in the order given.
        Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            String[] values = parameters.get(params[i]);
            parameters.put(params[i], values == null ? new String[]{params[i + 1]} : new String[]{values[0], params[i + 1]});
        }
        StringBuilder form = new StringBuilder();
        // The loop runs only for a multipart call; each pair becomes one part delimited by the
        // boundary "apicall", the same boundary getContentType reports.
        for (int i = 0; multipart && i + 1 < params.length; i += 2) {
            form.append("--apicall\r\nContent-Disposition: form-data; name=\"").append(params[i]).append("\"\r\n\r\n").append(params[i + 1]).append("\r\n");
        }
        // The closing delimiter ends the multipart body; a plain call gets an empty body of length
        // 0.
        byte[] body = (multipart ? form + "--apicall--\r\n" : "").getBytes("UTF-8");
        java.io.ByteArrayInputStream bodyIn = new java.io.ByteArrayInputStream(body);
        // The input stream reads the built body; it counts as finished once no bytes are left, it
        // is always ready, and read listeners are ignored.
        javax.servlet.ServletInputStream in = new javax.servlet.ServletInputStream() {
            public int read() { return bodyIn.read(); }
            public boolean isFinished() { return bodyIn.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(javax.servlet.ReadListener l) { }
        };
        // With version "/v2", module "/alarm" and name "listAlarms" the URI is
        // "/api/json/v2/alarm/listAlarms"; with a null version it is "/api/json/alarm/listAlarms".
        String uri = "/api/json" + (version == null ? "" : version) + modulePath + "/" + name;
        Map<String, Object> attributes = new HashMap<String, Object>();
        Map<String, Object> sessionAttributes = new HashMap<String, Object>();
        // The session keeps attributes in its own map and reports the id "apitest". Every other
        // method returns null, and a proxy that returns null from a method with a primitive return
        // type throws NullPointerException.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(ApiCall.class.getClassLoader(), new Class[]{HttpSession.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getAttribute": return sessionAttributes.get(a[0]);
                case "setAttribute": sessionAttributes.put((String) a[0], a[1]); return null;
                case "removeAttribute": sessionAttributes.remove(a[0]); return null;
                case "getId": return "apitest";
                default: return null;
            }
        });
        // Every getSession call, with or without arguments, returns the one session above.
        // getParameter gives a name's first value, or null when the name was not given. Headers
        // and attribute names are empty enumerations, and any method not listed returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ApiCall.class.getClassLoader(), new Class[]{HttpServletRequest.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getParameter": return parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
                case "getParameterValues": return parameters.get(a[0]);
                case "getParameterMap": return parameters;
                case "getParameterNames": return Collections.enumeration(parameters.keySet());
                case "getMethod": return method;
                case "getRequestURI": return uri;
                case "getRequestURL": return new StringBuffer("http://localhost" + uri);
                case "getServletPath": return "/api";
                case "getContextPath": return "";
                case "getRemoteAddr": case "getRemoteHost": return "127.0.0.1";
                case "getServerName": return "localhost";
                case "getScheme": return "http";
                case "getSession": return session;
                case "getAttribute": return attributes.get(a[0]);
                case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                case "removeAttribute": attributes.remove(a[0]); return null;
                case "getHeaders": case "getHeaderNames": case "getAttributeNames": return Collections.emptyEnumeration();
                case "isSecure": return false;
                case "getContentType": return multipart ? "multipart/form-data; boundary=apicall" : null;
                case "getContentLength": return body.length;
                case "getContentLengthLong": return (long) body.length;
                case "getInputStream": return in;
                // A plain call reports no content type and no encoding; a multipart call reports
                // UTF-8, the charset its body was encoded with.
                case "getCharacterEncoding": return multipart ? "UTF-8" : null;
                default: return null;
            }
        });
        // The handler may answer through getWriter or getOutputStream, so both are captured and
        // the method chooses between them at the end.
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { bytes.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        // The response claims it is never committed and has no headers, and setters such as
        // setStatus or setContentType are accepted and ignored.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(ApiCall.class.getClassLoader(), new Class[]{HttpServletResponse.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getWriter": return writer;
                case "getOutputStream": return out;
                case "isCommitted": return false;
                case "containsHeader": return false;
                case "getCharacterEncoding": return "UTF-8";
                default: return null;
            }
        });
        // The default caller is admin with user and login id 1 and the authorized flag set. A
        // given Properties object replaces it whole, so it must carry every key the handler reads.
        Properties user = new Properties();
        user.setProperty("USERNAME", "admin");
        user.setProperty("USERID", "1");
        user.setProperty("LOGIN_ID", "1");
        user.setProperty("clientAddress", "127.0.0.1");
        user.put("isCustomer", Boolean.FALSE);
        user.put("isUserAuthorized", Boolean.TRUE);
        if (as != null) {
            user = as;
        }
        // The user and the API name must be in place before processRequest, because the handler
        // runs on this thread. Removing the user in finally keeps it from reaching a later call on
        // the same thread even when the handler throws.
        APIThreadLocal.set(user);
        APIUtil.getInstance().setAPIName(operation.getName());
        APIUtil.getInstance().setInternalAPI(operation.getInternalAPI());
        try {
            operation.getHandler().processRequest(request, response);
        } finally {
            APIThreadLocal.remove();
        }
        // The writer is flushed so that all its text is in the StringWriter before the length is
        // checked.
        writer.flush();
        // Writer text takes precedence; only when nothing was written there are the stream's bytes
        // decoded as UTF-8.
        return text.getBuffer().length() > 0 ? text.toString() : bytes.toString("UTF-8");
    }
}
