// Stand-in for the host's communication layer between a Central server and its probes, Central side: the HTTP
// end on the Central's web server that a probe's SPPCommClient posts to. The probe's key (ProbeAuthKey) is checked,
// the probe's data (communication DataObjects, each object read back through the ItomUQDeserialization allow-list)
// goes to the module registered for its module ID with SPPNOCHandler, and the data queued for the probe in its
// SPPNOCSession is the answer to the probe's poll (header Poll: true). A probe is taken on at its first accepted
// exchange (its "Region" object in the topology, mirrored in RegionalServerInfo: its ID, name, address) and its last
// contact is stamped at each. A probe's first start asks for the tables the Central shares with its probes (module
// 310): the answer holds the rows of the tables listed in the Central's conf/download-do.conf (none when it is absent);
// and for the Central's users (module 3010), answered by DownloadUserMgmntDOUtil.
package com.adventnet.nms.extranet.comm;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ds.query.Criteria;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.noc.DownloadDOAtStartUp;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
        stamp(probeName, request);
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
                if (dataObject.getNotificationType() == DownloadDOAtStartUp.DOWNLOAD_DO_MODULE) {
                    answerDownload(probeName);
                } else if (dataObject.getNotificationType() == DataTransferID.USER_DO_MODULE) {
                    SPPNOCHandler.getInstance().sendDataToPeer(probeName, DownloadUserMgmntDOUtil.getInstance().getDataForProbe(probeName), DataTransferID.USER_DO_MODULE);
                } else {
                    SPPNOCHandler.getInstance().notifyListener(dataObject);
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("SPPCommServlet: module " + dataObject.getNotificationType() + " failed on the data of " + probeName, e);
            }
        }
        response.setContentType("application/octet-stream");
        boolean poll = "true".equals(request.getHeader("Poll"));
        write(poll ? SPPNOCHandler.getInstance().getSession(probeName).takePendingData() : new ArrayList<DataObject>(), response.getOutputStream());
    }

    // The probe's ID and its web server's protocol and port come in its headers (a sender without them, as the update
    // tool, only stamps a probe already taken on), its host is the request's source.
    static void stamp(String probeName, HttpServletRequest request)
    {
        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        ManagedObject probe = api.checkOut(probeName);
        boolean added = probe == null;
        if (added && request.getHeader("ProbeID") == null) {
            return;
        }
        if (added) {
            probe = new RegionalServerInfo();
            probe.setName(probeName);
        }
        Properties p = new Properties();
        p.setProperty("lastUpdateTime", String.valueOf(System.currentTimeMillis()));
        if (request.getHeader("ProbeID") != null) {
            p.setProperty("startID", request.getHeader("ProbeID"));
            p.setProperty("probeID", request.getHeader("ProbeID"));
            p.setProperty("natProtocol", request.getHeader("ProbeProtocol"));
            p.setProperty("natName", request.getRemoteAddr());
            p.setProperty("natPort", request.getHeader("ProbePort"));
        }
        probe.setProperties(p);
        if (!added) {
            api.updateObject(probe, false, true);
        } else if (api.addObject(probe, true, true) != null) {
            OpManagerLogger.DISTOUT.log("SPPCommServlet: probe " + probeName + " taken on", 1);
            OpmeeHandler.getInstance().reInitializeCache();
        }
    }

    static void answerDownload(String probeName) throws Exception
    {
        com.adventnet.persistence.DataObject rows = DataAccess.constructDataObject();
        File tables = new File(FileConstants.CONF_DIR + "download-do.conf");
        for (String table : tables.exists() ? Files.readAllLines(tables.toPath()) : new ArrayList<String>()) {
            if (!table.trim().isEmpty() && !table.trim().startsWith("#")) {
                rows.append(DataAccess.get(table.trim(), (Criteria) null));
            }
        }
        SPPNOCHandler.getInstance().sendDataToPeer(probeName, DataObjectUtil.getDataObject(rows), DownloadDOAtStartUp.DOWNLOAD_DO_MODULE);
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
