package com.adventnet.me.opmanager.message.handler;

import com.adventnet.me.opmanager.message.MsgHandler;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The messages of the configuration manager (NCM) module: they are shown as they are stored.
 */
public class NCMMsgHandler extends MsgHandler {

    @Override
    public boolean modifyMsgProperty(MsgContent msgContent, Map<String, Object> requiredParams, HttpServletRequest request) throws Exception {
        return true;
    }
}
