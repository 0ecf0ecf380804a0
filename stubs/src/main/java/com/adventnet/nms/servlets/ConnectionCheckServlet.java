// Stand-in for the host's connection-check page: served without sign-in, it answers one line while the server
// runs, so that tools outside it (the update service, the restore tool, the plug-in) can tell a running server
// from a stopped one.
package com.adventnet.nms.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionCheckServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain");
        response.getWriter().println("running");
    }
}
