package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDiscovery;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

 public class RestAPIDiscoveryHandler extends DefaultAPIHandler{
    
    // Reads the first comma separated column of every line of the uploaded files
    private List getDevicesList(HttpServletRequest request)
    {
        List toRet=new ArrayList();
        try
        {
            BufferedReader buff = null;
            FileItemFactory factory = new DiskFileItemFactory();
            // DiskFileItemFactory uses its default size threshold and temp directory. Parts larger
            // than that threshold are buffered on disk rather than in memory.
            ServletFileUpload upload = new ServletFileUpload(factory);
            List list = upload.parseRequest(request);

            Iterator iter = list.iterator();
            while(iter.hasNext())
            {
              FileItem item = (FileItem)iter.next();
              if(!item.isFormField())
              {
                buff = new BufferedReader(new InputStreamReader(item.getInputStream()));
                String line = "";
                while((line = buff.readLine()) != null)
                {
                    toRet.add(line.split(",")[0]);
                }
              }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Callers get null, never an empty list, when no file part was present, no lines were
        // read, or parsing failed before any line. An empty uploaded file also gives null.
        if(toRet.isEmpty())   return  null;
        return toRet;
    }
    
    
    
            
        public void updateIPMIDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String nameOfTheMO = request.getParameter("deviceName");
        String ipmiIpAddress=request.getParameter("ipmiIP");
        if(nameOfTheMO == null){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }else if("".equals(nameOfTheMO)){
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        // The name is resolved to a managed object before the IPMI address is checked. A request
        // naming an unknown device therefore gets 5009 even when ipmiIP is also missing.
        OpManagerObject obj = util.getMO(nameOfTheMO);
        if(obj == null){
           // This uses the key "param" rather than "params", because the 5009 message in
           // getResponseData formats resp.prop.get("param").
           params.resp.prop.put("param", "deviceName");
           params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if(ipmiIpAddress == null){
            params.resp.prop.put("params", "ipmiIP");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        } 
        else if("".equals(ipmiIpAddress)){
            params.resp.prop.put("params", "ipmiIP");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        Properties moProp = obj.getProperties();
        moProp.getProperty("ipAddress");
        // The MOID is looked up by name separately from the object fetched above. It is the key of
        // the CONFIGIPMI row, and a device has at most one row there.
        long moid = MODBUtil.getInstance().getMoID(nameOfTheMO);
        // The Criteria operator 0 is used as an equality match on MOID in this file, so this
        // returns the existing IPMI row for the device, if any.
        DataObject dataObject = DataAccess.get("CONFIGIPMI", new Criteria(new Column("CONFIGIPMI", "MOID"), moid, 0));
        // If no row exists, one is inserted; otherwise the single existing row's address is
        // overwritten. Each branch sends its own success message, so clients can tell a save from
        // an update.
        if(dataObject.isEmpty()){
            Row row = new Row("CONFIGIPMI");
            row.set("MOID", moid);
            row.set("IPADDRESS", ipmiIpAddress);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.save")));
        }
        else{
            Row row = dataObject.getRow("CONFIGIPMI");
            row.set("IPADDRESS", ipmiIpAddress);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
            params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.api.ipmi.ipaddress.update")));
        }
     }
        
    /**
     * This maps a response code to a localized message. Success codes return a normal response
     * directly. Every other code, including unknown ones, falls through to an error response
     * carrying that code. For an unknown code msg stays null.
     */
    protected String getResponseData(APIResponse resp, int respCode) {
       String msg = null;
       // Codes that format a message read a specific key from resp.prop ("params", "param",
       // "deviceName", "mapName" and so on). Callers must set that exact key before calling, or
       // the placeholder is filled with null.
       switch(respCode) {
            case 3001:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.deletedevice.success"));
            case 5111:                
                msg = NmsUtil.GetString("webclient.api.deletedevice.failed");
                break;
            case 3003:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.adddevice.success"));
            case 3004:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.gm.adddevice.success"));
            case 5141:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.gm.adddevice.alreadyexists"), resp.prop.get("deviceName"));
                break;
            case 5142:
                msg = NmsUtil.GetString("webclient.api.gm.adddevice.failed");
                break;
            case 3005:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.np.adddevice.success"));
            case 5151:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.profilenotexist"), resp.prop.get("profileName"));
                break;
            case 5152:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.invalidcriteria"), resp.prop.get("criteria"));
                break;
            case 5153:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.np.adddevice.nocriteriagiven"), resp.prop.get("criteria"));
                break;
            case 3007:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.addbv.addsuccess"));
            case 5157:
                msg = NmsUtil.GetString("webclient.api.bv.addbv.addfailed");
                break;
            case 5156:
                // The reader is replaced for each file part and none is closed here, so each
                // uploaded part leaves its stream open after the loop.
                msg = NmsUtil.GetString("webclient.api.bv.addbv.alreadyexist");
                break;
            //InValid IPAddress 
            case 5121:
                msg = NmsUtil.GetString("webclient.api.adddevice.invalidip");
                break;
            //credential does not exist
            case 5126:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"), resp.prop.get("credName"));
                break;
            case 5128:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"), resp.prop.get("deviceType"));
                break;
            case 5123:
                msg = NmsUtil.GetString("webclient.api.adddevice.alreadyexist");
                break;
            case 5124:
                msg = NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
                break;
            case 5125:
                msg = NmsUtil.GetString("webclient.admin.addnode.error.notexist");
                break;
            case 5127:
                msg = NmsUtil.GetString("webclient.api.adddevice.failed");
                break;
            case 5122:
                msg = NmsUtil.GetString("webclient.api.adddevice.networkipnotallowed");
                break;
            case 5051:                
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"),resp.prop.get("deviceName"));
                break;
            
             case 5052:                
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.deviceduplicated"),resp.prop.get("deviceName"));
                break;
                 
            //Rediscovery Msgs
            case 3013:
                return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.succmessage"));
            case 3014:
                return resp.generateResponse(NmsUtil.GetString("webclient.interface.rediscovery.failmessage"));

            case 5050:
                msg = NmsUtil.GetString("webclient.general.noprivilege");
                break;

            case 5003:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), resp.prop.get("params"));
                break;
            case 5006:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterempty"), resp.prop.get("params"));
                break;
            case 5008:
                // Both 5008 and 5007 need two placeholders, read from "param1" and "param2".
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterlengthexceed"), resp.prop.get("param1"), resp.prop.get("param2"));
                break;
            case 5007:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.unsupportedchars"), resp.prop.get("param1"), resp.prop.get("param2"));
                break;
            case 5009:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), resp.prop.get("param"));
                break;
            case 5011:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.parametervaluenotexists"), resp.prop.get("categoryName"));
                break;
            case 5184:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapalreadyexists"), resp.prop.get("mapName"));
                break;
            case 3015:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.addmapsuccess"));
            case 3016:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.deletemapsuccess"));
            case 3017:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.layer2.editmapsuccess"));
            case 5185:
                msg = NmsUtil.GetString("webclient.api.layer2.deletemapfailed");
                break;
            // 3018 sits in the 3xxx range used for successes, yet it is built as an error response
            // here. Callers should not infer success from the range alone.
            case 3018:
                msg = NmsUtil.GetString("webclient.api.layer2.editmapfailed");
                break;
            case 5183:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapnotexists"),resp.prop.get("mapName"));
                break;
            case 5187:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.layer2.mapping.notexist"),resp.prop.get("mapName"));
                break;
            case 5242:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.map.layer2.seed.credentialfailed"),resp.prop.get("mapName"));
                break;
                
            case 5186:
                msg = NmsUtil.GetString("webclient.api.layer2.notarouter");
                break;

            case 7000:                
                msg = MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), resp.prop.get("deviceName"));
                break;

            //Business values's API

           case 5131:
               msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.bvnotexist"), resp.prop.get("bvName"));
               break;
            case 5132:
               msg = MessageFormat.format(NmsUtil.GetString("webclient.api.bv.adddevice.alreadyexists"), resp.prop.get("deviceName"));
               break;

            case 3060:
               return resp.generateResponse(NmsUtil.GetString("webclient.api.deletebv.success"));

            case 3061:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.bv.removedevice.success"));
            case 3063:
                msg = NmsUtil.GetString("webclient.bv.rmdevice.failed");
                break;
            case 5120:
               msg = NmsUtil.GetString("webclient.api.wlcdevice.snmp.crednotexist");
               break;
            case 5129:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelnotexist"),resp.prop.get("wlcModel")); 
                break;
            case 5130:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.wlcdevice.modelmismatch"),resp.prop.get("wlcModel"));
                break;
            case 5133:
                msg = NmsUtil.GetString("webclient.api.wlcdevice.wrongcredential");
                break;
            case 5200:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.discovernetwork.success"));

            //Edition blocked api
            case 5800:
                msg = NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition");
                break;

            case 5500:
                msg = NmsUtil.GetString("webclient.api.xml.blockedurl.standardedition");
                break;

            //stray entry during add topo node 
            case 5135:
                msg = NmsUtil.GetString("webclient.topo.addnode.failure.strayentries");
                break;
            
            // For 5274 the caller supplies the full message text in resp.prop under "resultMsg".
            // No resource lookup is done.
            case 5274:
                msg = (String) resp.prop.get("resultMsg");
                break;

            case 8104:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.deploy.agent.success"));
            case 8105:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.notexist");
                break;
            case 8106:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.configupdate");
                break;
            case 8107: // Device already exist
                msg = NmsUtil.GetString("webclient.api.deploy.agent.alreadyexist");
                break;
            case 8108: // different agent already deployed 
                msg = NmsUtil.GetString("webclient.api.deploy.agent.needupgrade");
                break;
            case 8109: // Agent is deployed in different server
                msg = NmsUtil.GetString("webclient.api.deploy.agent.diffserver");
                break;
            case 8110:
                msg  = NmsUtil.GetString("webclient.api.deploy.agent.failure");
                break;
            case 8102:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failstale");
                break;
            case 8103:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.vhost");
                break;
            case 8112:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.deploy.agent.device.alreadyexist"));
            case 60005:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.networkpath");
                break;
            case 60006:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.credential");
                break;
            case 60007:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.networkprovider");
                break;
            case 60008:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.storage");
                break;
            case 60009:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.failure.access");
                break;

            //Checking checksum
            case 8113:
                msg = NmsUtil.GetString("webclient.api.agent.checksum.failure");
                break;

            //FREE Edition API BLOCK
            case 5900:
                msg = NmsUtil.GetString("webclient.api.freeEdition.block.wlc");
                break;
                
            case 8101:
                msg = NmsUtil.GetString("webclient.api.deploy.agent.intfexist");
                break;
                
            case 7008:
                msg = NmsUtil.GetString("webclient.api.admin.discoverdevice.initiated");
                break;
                
            case 7007:
                msg = NmsUtil.GetString("webclient.api.adddevice.timeout");
                break;
                
            case 5203:
                msg = NmsUtil.GetString("webclient.discovery.nocredential.error");
                break;

            case 5374:
                msg = NmsUtil.GetString("webclient.api.admin.csvdiscovery.notallowedmsg");
                break;
                

            case 5376:
                return resp.generateResponse(NmsUtil.GetString("webclient.api.networkdiscovery.progress"));
                
            case 5375:
                msg = NmsUtil.GetString("webclient.api.admin.intfdiscovery.notallowedmsg");
                break;
            case 7006:
                msg = NmsUtil.GetString("webclient.audit.adddevice.networkip");
                break;
            case 5284:
                msg = NmsUtil.GetString("webclient.nutanix.discovery.err.proxy");
                break;
            case 5276:
                msg = NmsUtil.GetString("webclient.vimonitor.topo.err.credential");
                break;
            case 5280:
                msg = NmsUtil.GetString("webclient.virtual.hyperv.credential.failed");
                break;    
          case 5281:
            msg = NmsUtil.GetString("webclient.virtual.hyperv.nocred");
            break;
           case 5282:
            msg = NmsUtil.GetString("webclient.nutanix.discovery.err.credential");
            break;
                
            case 5380:
                msg = NmsUtil.GetString("webclient.api.discovery.csv.invalid");
                break;

            case 5600 :
                msg = NmsUtil.GetString("webclient.api.ipmi.nocredential");
                break;
            case 5601:
                msg = NmsUtil.GetString("webclient.api.ipmi.wrongcredential");
                break;
            case 5602:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendormismatch"), resp.prop.get("vendor"));
                break;
            case 5603:
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"), resp.prop.get("vendor"));
                break;

            case 5412:
                msg = NmsUtil.GetString("webclient.map.storage.disk.length.exceeds");
                break;

            default:
                break;
       }
       return resp.getErrorResponse(respCode, msg);
    }
    
    public void rediscoverUCS(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        UCSDiscovery ucsdis = new UCSDiscovery();
        String deviceName = request.getParameter("deviceName");
        String rediscoveryType = request.getParameter("rediscoveryType");
        // A missing or empty rediscoveryType means a full rediscovery ("ALL"). deviceName is
        // passed on unchecked, so a null name reaches UCSDiscovery as is.
        if(rediscoveryType == null || rediscoveryType.equals("")) {
            rediscoveryType = "ALL";
        }
        if(ucsdis.rediscover(deviceName, rediscoveryType)){
            // Success and failure both go through sendResponse. The outcome is told apart by the
            // JSON key, "message" versus "error", not by the response code.
            params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString("webclient.general.rediscoversucc")).toString());
        }
        else{
            params.resp.sendResponse(response, new JSONObject().put("error", NmsUtil.GetString("webclient.general.rediscoverfailed")).toString());
        }
    }
     
    /**
     * This returns false when getDiscoveryProps rejects the request. In that case the error
     * response has already been sent by getDiscoveryProps, and nothing is added or audited.
     */
    public boolean addDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        Properties reqProps = new Properties();
        boolean proceed = getDiscoveryProps(params, request, response, reqProps);
        if(!proceed) return false;
        ScheduleDiscoveryUtil.getInstance().addProfile(reqProps);        
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.addprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        // Add, edit and delete of a profile all log under the same "webclient.audit.addnetwork"
        // operation id. Only the description tells them apart.
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        // The audit entry is not tied to a managed object, so -1 is used as the MOID.
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION",request.getParameter("profileName")+" "+NmsUtil.GetString("webclient.discoveryprofile.add.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        // The response is sent before the profile count is checked. A failure in hiding the
        // message cannot change what the client has already received, but it does propagate as an
        // exception.
        params.resp.sendResponse(response, json.toString());
        // The add-profile prompt is hidden once at least one profile exists. Because a profile was
        // just added, this holds unless addProfile stored nothing.
        int discProfilesCount = ScheduleDiscoveryUtil.getInstance().getProfiles(null).size();
        if (discProfilesCount > 0) {
            MessageProvider.getInstance().hideMessageForAction("ADD_DISCOVERY_PROFILE_ACTION");
        }
        return true;
    }
    
    
    public void editDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{        
        Properties reqProps = new Properties();
        String profileId = request.getParameter("profileId");
        // Only a missing profileId is rejected here. An empty value is put into reqProps and left
        // to getDiscoveryProps and editProfile.
        if(profileId == null){
            params.resp.prop.put("params", "profileId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }        
        // profileId is put into reqProps before getDiscoveryProps runs, so it is already present
        // in the properties that function sees.
        reqProps.put("profileId",profileId);
        boolean proceed = getDiscoveryProps(params, request, response, reqProps);
        if(!proceed) return;
        ScheduleDiscoveryUtil.getInstance().editProfile(reqProps);        
        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.discovery.editprofile.success"));
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION",request.getParameter("profileName")+" "+NmsUtil.GetString("webclient.discoveryprofile.edit.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, json.toString());
    } 
    
    public void deleteDiscoveryProfile(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
        
        String profileId = request.getParameter("profileId");
        // Only null is checked. An empty or non-numeric profileId makes Long.parseLong below throw
        // NumberFormatException, which this method rethrows.
        if(profileId == null){
            params.resp.prop.put("params", "profileId");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        
        // The profile's name is read before deletion so the audit description can include it. Once
        // the profile is deleted, the name can no longer be read.
        SelectQuery sq = new SelectQueryImpl(new Table("DiscoveryProfile"));
        sq.addSelectColumn(new Column("DiscoveryProfile", "*"));
        sq.setCriteria(new Criteria(new Column("DiscoveryProfile",
                "PROFILEID"), Long.parseLong(profileId), 0));
        DataObject dataObj = DataAccess.get(sq);
        String profileName = "";
        // An unknown id leaves profileName empty. deleteProfile is still called and a success
        // message is still sent.
        if(!dataObj.isEmpty()){
            Row row = dataObj.getFirstRow("DiscoveryProfile");
            profileName = (String) row.get("PROFILENAME");
        }
        
        
        // The parameter is read again here instead of reusing profileId. The value is the same
        // string that was checked above.
        ScheduleDiscoveryUtil.getInstance().deleteProfile(request.getParameter("profileId"));          
        JSONObject json = new JSONObject();
        Properties auditProps = new Properties();
        Map auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        auditProps.put("DESCRIPTION",profileName+" "+NmsUtil.GetString("webclient.discoveryprofile.delete.success"));
        auditProps.put("LEVEL", 3);
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, json.put("message",NmsUtil.GetString("webclient.discoveryprofile.delete.success")).toString());
    } 

    
    }
