package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Hands a client request to the request handler of its group: request IDs 100-199 go to
 * RequestHandler1, 400-499 to RequestHandler4, and so on. One handler instance a group.
 */
public class RequestDispatcher {

    private static RequestDispatcher dispatcher = null;

    private Hashtable groupVsHandler = new Hashtable();

    private RequestDispatcher() {
    }

    public static synchronized RequestDispatcher getInstance() {
        if (dispatcher == null) {
            dispatcher = new RequestDispatcher();
        }
        return dispatcher;
    }

    private synchronized Object getHandler(int group) throws Exception {
        Object handler = groupVsHandler.get(Integer.valueOf(group));
        if (handler == null) {
            Constructor cons = Class.forName("com.adventnet.me.opmanager.server.commlayer.RequestHandler" + group).getDeclaredConstructor();
            cons.setAccessible(true);
            handler = cons.newInstance();
            groupVsHandler.put(Integer.valueOf(group), handler);
        }
        return handler;
    }

    /**
     * The handler's reply to the request; an empty reply when no handler answers the request's
     * group or the handler fails.
     */
    public Properties getResultForRequest(Properties props, int requestID, int source) {
        int group = requestID / 100;
        try {
            Object handler = getHandler(group);
            Method method = handler.getClass().getDeclaredMethod("getResultForRequest", Properties.class, int.class);
            method.setAccessible(true);
            Properties result = (Properties) method.invoke(handler, props, Integer.valueOf(requestID));
            return result == null ? new Properties() : result;
        } catch (ClassNotFoundException cnfe) {
            OpManagerLogger.printLog(2, "RequestDispatcher: no handler for the request " + requestID);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "RequestDispatcher: request " + requestID + " failed", e);
        }
        return new Properties();
    }
}
