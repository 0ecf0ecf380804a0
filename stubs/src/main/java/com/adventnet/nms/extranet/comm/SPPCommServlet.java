// Stand-in for the host's communication layer between a Central server and its probes, Central side: the HTTP
// end on the Central's web server that a probe's SPPCommClient posts to. The probe's key (ProbeAuthKey) is checked,
// the probe's data (communication DataObjects, each object read back through the ItomUQDeserialization allow-list)
// goes to the module registered for its module ID with SPPNOCHandler, and the data queued for the probe in its
// SPPNOCSession is the answer to the probe's poll (header Poll: true).
package com.adventnet.nms.extranet.comm;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SPPCommServlet extends HttpServlet
{
    public static final String PATH = "/servlet/SPPCommServlet";

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String probeName = request.getHeader("ProbeName");
        Boolean valid = ProbeAuthenticationHandler.getInstance().validateAuthKey(probeName, request.getHeader("authKey"));
        if (NmsUtil.getServerRole() != 1 || valid == null || !valid) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
            return;
        }
        List<DataObject> incoming;
        try {
            incoming = read(request.getInputStream());
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("SPPCommServlet: data of the probe " + probeName + " refused", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Data refused.");
            return;
        }
        for (DataObject dataObject : incoming) {
            dataObject.setRegionID(probeName);
            try {
                SPPNOCHandler.getInstance().notifyListener(dataObject);
            } catch (RuntimeException e) {
                OpManagerLogger.DISTERR.fail("SPPCommServlet: module " + dataObject.getNotificationType() + " failed on the data of " + probeName, e);
            }
        }
        response.setContentType("application/octet-stream");
        boolean poll = "true".equals(request.getHeader("Poll"));
        write(poll ? SPPNOCHandler.getInstance().getSession(probeName).takePendingData() : new ArrayList<DataObject>(), response.getOutputStream());
    }

    // Each communication DataObject travels as its own serialized bytes, read in a stream that admits no other class of
    // the program; one that cannot be written or is refused (its object data outside the allow-list) is logged and left out.
    static List<DataObject> read(InputStream in) throws Exception
    {
        List<byte[]> frames;
        try (ITOMObjectInputStream ois = new ITOMObjectInputStream(in)) {
            frames = (List<byte[]>) ois.readObject();
        }
        List<DataObject> data = new ArrayList<DataObject>();
        for (byte[] frame : frames) {
            try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(frame))) {
                ois.setClassName(DataObject.class.getName());
                data.add((DataObject) ois.readObject());
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("SPPCommServlet: a DataObject is refused", e);
            }
        }
        return data;
    }

    static void write(List<DataObject> data, OutputStream out) throws IOException
    {
        ArrayList<byte[]> frames = new ArrayList<byte[]>();
        for (DataObject dataObject : data) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(frame)) {
                oos.writeObject(dataObject);
                oos.flush();
                frames.add(frame.toByteArray());
            } catch (IOException e) {
                OpManagerLogger.DISTERR.fail("SPPCommServlet: the data of module " + dataObject.getNotificationType() + " cannot be sent", e);
            }
        }
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(frames);
        }
    }
}
