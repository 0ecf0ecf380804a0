/*
 * Imports device templates placed in the devicepack folder under NmsUtil.AIM_ROOT. When run and
 * the folder is present and non-empty, it parses each .odp file as XML, hands it to
 * DevicePackageHandler and deletes the file. If isRuleAdded is true, it then refreshes the OID
 * filter data once, and finally it passes each .csv file name to a single ImportDeviceTemplate.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.devicetype.ImportDeviceTemplate;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FilenameFilter;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;

public class DeviceTemplateUpdation implements Runnable{
    
    /**
     * Only read in this class; when true after the .odp imports, it triggers one refreshOIDData
     * call.
     */
    public static boolean isRuleAdded = false;
    @Override
    public void run() {
        if(isDeviceTemplatePresent()){
            initialize();
        }
    }

    private boolean isDeviceTemplatePresent() {
        try{
            File file = new File(NmsUtil.AIM_ROOT + "devicepack");
            if(!file.exists()){
                return false;
            }
            // File.list returns null when the path is not a directory. The resulting exception is
            // caught and the method returns false.
            if(file.list().length == 0){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    private void initialize(){
        try{
            String dir = NmsUtil.AIM_ROOT + "devicepack";
            File file = new File(dir);
            // The suffix match is case-sensitive, so a file ending in ".ODP" is ignored.
            String [] odpList = file.list(new FilenameFilter(){
                @Override
                public boolean accept(File file, String filename) {
                   return filename.endsWith(".odp");
                }
            });
            for(int i = 0; i < odpList.length; i++){
                Document esxDoc = getXmlDocument(dir, odpList[i]);
                DevicePackageHandler devHandler = DevicePackageHandler.getInstance();
                devHandler.importDeviceTemplate(esxDoc);
                // The file is deleted after its import call returns. An exception aborts the loop,
                // leaving that file and the ones after it in place.
                removeTemplate(odpList[i]);
            }
            if(isRuleAdded) DBServer.filterList.refreshOIDData();
            String [] fileList = file.list(new FilenameFilter(){
                @Override
                public boolean accept(File file, String filename) {
                   return filename.endsWith(".csv");
                }
            });
            // One importer handles every .csv file and gets the bare file name rather than a path.
            // CSV files are not deleted here.
            ImportDeviceTemplate importDT = new ImportDeviceTemplate("CSV",Boolean.FALSE);
            for(int i = 0; i < fileList.length; i++){
                importDT.importDT(fileList[i]);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private  Document getXmlDocument(String dir, String xmlName) {
        File file = new File(dir,xmlName);
        Document doc = null;
        try {
            // Parse errors go to SAXErrorHandler; any exception is printed and null is returned.
            DocumentBuilder builder = XmlUtil.getSafeDocumentBuilder();
            ErrorHandler eh = new SAXErrorHandler();
            builder.setErrorHandler(eh);
            doc = builder.parse(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }
    
    private void removeTemplate(String temp){
        // The result of delete is ignored, so a file that cannot be removed stays silently.
        File file = new File(NmsUtil.AIM_ROOT + "devicepack" + File.separator + temp);
        if(file.exists()) file.delete();
    }
    
}
