/*
 * Passes POST requests to the inherited GetSSOTicket handler only when NmsUtil.isRMMCentral is
 * true. Otherwise doPost returns without writing anything to the response.
 */
package com.adventnet.me.itom.framework.rmm;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.ads.fw.servlet.GetSSOTicket;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMGetSSOTicket extends GetSSOTicket {
    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {
        if (NmsUtil.isRMMCentral) {
            super.doPost(request,response);
        }
    }
}
