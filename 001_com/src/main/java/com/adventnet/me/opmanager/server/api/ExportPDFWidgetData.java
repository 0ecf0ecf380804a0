/*
 * Renders widgets to PDF with a PhantomJS-based exporter. The exporter loads an HTML page from the
 * local web server, runs injected JavaScript that holds the widget data, and waits for
 * window.canvasLoded. The three generate methods differ in page, draw call, port choice, footer
 * alignment and wait limit. All of them size the page from a fixed 900 by 1200 content area and a
 * dpi value, and they return the exported file path or null on failure.
 * getFWAScheduledOutputStream and downloadFile stream a produced file to an output stream or an
 * HTTP response.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.phantomjs.export.api.CustomExport;
import com.phantomjs.export.api.CustomExportUtil;
import com.phantomjs.export.api.PDFConfig;

import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ExportPDFWidgetData {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.netflow");
    private static ExportPDFWidgetData exportPdfUtil = null;
    public static final String FS = File.separator;
    public static final String OPM_HOME = PureUtils.rootDir;
    /**
     * Receives every temporary PDF; File.createTempFile throws if this directory is absent, and
     * the generators catch that and return null.
     */
    public static File exportLocation = new File(OPM_HOME+FS+"Export"+FS+"output");

    public ExportPDFWidgetData() {
        
    }

    /**
     * Synchronized so that concurrent first calls still create one shared instance.
     */
    public synchronized static ExportPDFWidgetData getInstance(){
        if(exportPdfUtil == null) {
            exportPdfUtil = new ExportPDFWidgetData();
        }
        return exportPdfUtil;
    }

    public String generateFWASchedulePdf(JSONObject compExportData) throws Exception{
        // JSONObject.toString already yields JSON object text, so it is embedded directly as a
        // JavaScript literal without toJSONLiteral.
        String widData = compExportData.toString();
        String pageURL = "";
        String callBckfunction = "";
        try {
            boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
            double contentWidth = 900;
            double contentheight = 1200;
            // Windows uses the screen resolution reported by the toolkit; elsewhere the fixed 71.8
            // is used without querying the display.
            double dpi = (isWindows)?Toolkit.getDefaultToolkit().getScreenResolution():71.8;
            // Example with 71.8: width 900/71.8 ≈ 12.53 plus 0.5 gives about 13.03, and height
            // 1200/71.8 ≈ 16.71 plus 1 gives about 17.71; these become the PDFConfig page size.
            double pageWidth = (contentWidth / dpi)+0.5;
            double pageHeight = (contentheight / dpi)+1;
            pageURL = NmsUtil.getProtocolName()+"://localhost:" + NmsUtil.getWebServerPort()+"/apiclient/fluidicv2/scheduleFWA.html";
            // Script run in the loaded page: it defines widData and calls drawFWAPDFWidgets with
            // the content size, and the export then waits for window.canvasLoded below.
            callBckfunction = "var widData="+widData+";"+"drawFWAPDFWidgets(widData,"+contentWidth+","+contentheight+")";
            LOGGER.log(Level.FINER, "URL : " + pageURL + "\n" + callBckfunction);
            // Only this temp file's path is handed to the exporter; deleteOnExit removes it when
            // the JVM stops, so callers must stream it before then.
            File outFile = File.createTempFile("chart", "tmp.pdf",exportLocation);
            outFile.deleteOnExit();
            CustomExport ce = new CustomExport();
            ce.addViewPortWidth((int)contentWidth);
            ce.addFileName(outFile.getAbsolutePath());
            ce.addURL(pageURL);
            ce.addJSExecution(null, callBckfunction);
            ce.addOutType("pdf");
            // Only the #zchartgraph2 element of the page is rendered into the PDF.
            ce.addSelector("#zchartgraph2");
            ce.addWaitFor("window.canvasLoded");
            ce.addMaxWaitingTimeForCondition(10000000);
            ce.addMaxWaitForAllResourcesToLoad(180000);
            // Footer is JavaScript source evaluated per page with pageNum and numPages supplied,
            // giving for example "2 / 5" right-aligned under a rule.
            String footerFunctionContent = "return \"<hr style='margin:10px 0px 5px 0px'><div style='margin-right:15px;text-align:right;'><small>\" + pageNum +\" / \" + numPages + \"</small></div>\"";
            PDFConfig pdfConfig = new PDFConfig(pageWidth, pageHeight);
            pdfConfig.addMargin(0.5, 0.25, 0.5, 0.25);
            pdfConfig.addFooter(0.5, footerFunctionContent);
            ce.addPdfParams(pdfConfig);
            // The path of the File returned by the exporter is what callers receive and must later
            // stream.
            File exportedFile = (File) CustomExportUtil.exportFromPhantomjs(ce);
            return exportedFile.getAbsolutePath();
        } catch(Exception e) {
           e.printStackTrace();
           return null;
        }
    }

    /**
     * Copies the file to bos in 1 KB chunks and then closes bos, so the caller's stream cannot be
     * reused; a missing file is only logged, the open then throws, the exception is printed, and
     * nothing is written.
     */
    public void getFWAScheduledOutputStream(String fileName, OutputStream bos){
        FileInputStream is = null;
        InputStream bis = null;
        File file = new File(fileName);
        if(!file.exists()){
            LOGGER.log(Level.WARNING, "Export to PDF File does not exist"+fileName);
        }
        try {
            LOGGER.log(Level.FINER, "Started downloading the file in export PDF"+fileName);
            bis = new FileInputStream(file);
            byte[] input = new byte[1024];
            int lgth=0; int cnt =0;
            while ((lgth = bis.read(input)) > 0) {
                bos.write(input, 0, lgth);
                cnt+=lgth;
            }
            bos.flush();
            LOGGER.log(Level.FINER, "Ended downloading the file in export PDF "+ fileName+" and File Size is "+cnt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(bis!=null){bis.close();}
                if (is != null) {is.close();}
                if(bos!=null){bos.close();}
            } catch(Exception ee){
                ee.printStackTrace();
            }
        }
    }

    public String generateZChart(String data,Properties threadVal,HttpServletRequest request) throws Exception {
        // Properties become JSON object text so the page receives them as a JavaScript object
        // named threadVal.
        String threadValStr = (com.adventnet.ncm.api.APIUtil.getInstance().propertyToJSON(threadVal)).toString();
        String pageURL = "";
        String callBckfunction = "";
        try {
            boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
            double contentWidth = 900;
            double contentheight = 1200;
            double dpi = (isWindows)?Toolkit.getDefaultToolkit().getScreenResolution():71.8;
            
            double pageWidth = (contentWidth / dpi)+0.5;
            double pageHeight = (contentheight / dpi)+1;
            HashMap portMap = NmsUtil.getWebServerPortDetails();
            // The port follows the incoming request's scheme so the local page is fetched over the
            // same protocol; any scheme other than https uses HTTP_PORT.
            String port = request.getScheme().equals("https")? (String)portMap.get("HTTPS_PORT") : (String)portMap.get("HTTP_PORT");
            LOGGER.log(Level.FINER," Protocol Value = "+request.getScheme());
            pageURL = request.getScheme()+"://localhost:" + port+"/apiclient/fluidicv2/nfaExportPDF.html";
            // Here data is a raw string, so toJSONLiteral turns it into a valid JavaScript literal
            // before embedding.
            callBckfunction = "var widData="+toJSONLiteral(data)+";"+"var threadVal="+threadValStr+";"+"drawPDFWidgets(widData,threadVal,"+contentWidth+","+contentheight+")";
            LOGGER.log(Level.FINER, "URL : " + pageURL + "\n" + callBckfunction);
            File outFile = File.createTempFile("chart", "tmp.pdf",exportLocation);
            outFile.deleteOnExit();
            CustomExport ce = new CustomExport();
            ce.addViewPortWidth((int)contentWidth);
            ce.addFileName(outFile.getAbsolutePath());
            ce.addURL(pageURL);
            ce.addJSExecution(null, callBckfunction);
            ce.addOutType("pdf");
            ce.addSelector("#zchartgraph2");
            ce.addWaitFor("window.canvasLoded");
            // The condition wait limit in this variant is 100000, a hundredth of the limit set in
            // the two FWA methods.
            ce.addMaxWaitingTimeForCondition(100000);
            ce.addMaxWaitForAllResourcesToLoad(180000);
            String footerFunctionContent = "return \"<hr style='margin:10px 0px 5px 0px'><div style='margin-right:15px;text-align:right;'><small>\" + pageNum +\" / \" + numPages + \"</small></div>\"";
            PDFConfig pdfConfig = new PDFConfig(pageWidth, pageHeight);
            pdfConfig.addMargin(0.5, 0.25, 0.5, 0.25);
            pdfConfig.addFooter(0.5, footerFunctionContent);
            ce.addPdfParams(pdfConfig);
            File exportedFile = (File) CustomExportUtil.exportFromPhantomjs(ce);
            return exportedFile.getAbsolutePath();
        } catch(Exception e) {
           e.printStackTrace();
           // Only this variant also logs the URL and script at SEVERE with the exception, which
           // shows exactly what the page was asked to run.
           LOGGER.log(Level.SEVERE, "URL : " + pageURL + "\n" + callBckfunction, e);
           return null;
        }
    }


     /**
      * Returns true only when the file exists and at least one byte was written; a missing file,
      * an empty file or an I/O error gives false.
      */
     public boolean downloadFile(String fileName, HttpServletResponse response, String defaultFileName){
        FileInputStream is = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File file = new File(fileName);
        if(!file.exists()){
            LOGGER.log(Level.WARNING, "Export to PDF File does not exist"+fileName);
            return false;
        }
        try {
            LOGGER.log(Level.FINER, "Started downloading the file in export PDF"+fileName);
            // URL-encodes as UTF-8 and then decodes as ISO-8859-1, so each non-ASCII character
            // becomes its UTF-8 bytes read as Latin-1 (é becomes Ã©), while spaces go to + and
            // back to spaces.
            defaultFileName = URLEncoder.encode(defaultFileName, "UTF-8");
            defaultFileName = URLDecoder.decode(defaultFileName, "ISO8859_1");
            bis = new BufferedInputStream(new FileInputStream(file));
            response.setContentType("application/pdf");
            // The length is taken from the file size before any bytes are written, and the int
            // cast only holds for files under 2 GB.
            response.setContentLength((int) file.length());
            response.setHeader("Content-disposition", "attachment; filename="+ defaultFileName + ".pdf");
            bos = new BufferedOutputStream(response.getOutputStream());
            byte[] input = new byte[1024];
            int lgth=0; int cnt =0;
            while ((lgth = bis.read(input)) > 0) {
                bos.write(input, 0, lgth);
                cnt+=lgth;
            }
            bos.flush();
            LOGGER.log(Level.FINER, "Ended downloading the file in export PDF "+ fileName+" and File Size is "+cnt);
            if(cnt > 0){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(bis!=null){bis.close();}
                if (is != null) {is.close();}
                if(bos!=null){bos.close();}
            } catch(Exception ee){
                ee.printStackTrace();
            }
        }
        return false;
    }
     
    public String generateFWAZChart(String data, Properties threadVal, HttpServletRequest request) throws Exception{
        String threadValStr = (com.adventnet.ncm.api.APIUtil.getInstance().propertyToJSON(threadVal)).toString();
        String pageURL = "";
        String callBckfunction = "";
        try {
            boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
            double contentWidth = 900;
            double contentheight = 1200;
            double dpi = (isWindows)?Toolkit.getDefaultToolkit().getScreenResolution():71.8;
            
            double pageWidth = (contentWidth / dpi)+0.5;
            double pageHeight = (contentheight / dpi)+1;
            LOGGER.log(Level.FINER," Protocol Value = "+request.getScheme());
            // Unlike generateZChart, the port comes from NmsUtil.getWebServerPort, whatever the
            // request scheme is.
            pageURL = request.getScheme()+"://localhost:" + NmsUtil.getWebServerPort()+"/apiclient/fluidicv2/exportFWA.html";
            callBckfunction = "var widData="+toJSONLiteral(data)+";"+"var threadVal="+threadValStr+";"+"drawFWAPDFWidgets(widData,threadVal,"+contentWidth+","+contentheight+")";
            LOGGER.log(Level.FINER, "URL : " + pageURL + "\n" + callBckfunction);
            File outFile = File.createTempFile("chart", "tmp.pdf",exportLocation);
            outFile.deleteOnExit();
            CustomExport ce = new CustomExport();
            ce.addViewPortWidth((int)contentWidth);
            ce.addFileName(outFile.getAbsolutePath());
            ce.addURL(pageURL);
            ce.addJSExecution(null, callBckfunction);
            ce.addOutType("pdf");
            ce.addSelector("#zchartgraph2");
            ce.addWaitFor("window.canvasLoded");
            ce.addMaxWaitingTimeForCondition(10000000);
            ce.addMaxWaitForAllResourcesToLoad(180000);
            // Same footer as the other methods, but centered.
            String footerFunctionContent = "return \"<hr style='margin:10px 0px 5px 0px'><div style='margin-right:15px;text-align:center;'><small>\" + pageNum +\" / \" + numPages + \"</small></div>\"";
            PDFConfig pdfConfig = new PDFConfig(pageWidth, pageHeight);
            pdfConfig.addMargin(0.5, 0.25, 0.5, 0.25);
            pdfConfig.addFooter(0.5, footerFunctionContent);
            ce.addPdfParams(pdfConfig);
            File exportedFile = (File) CustomExportUtil.exportFromPhantomjs(ce);
            return exportedFile.getAbsolutePath();
        } catch(Exception e) {
           e.printStackTrace();
           return null;
        }
    }

    /**
     * Turns JSON text into a JavaScript literal: null gives null, a JSON string is re-quoted with
     * escapes, and any other value uses its toString.
     */
    private static String toJSONLiteral(String data) throws Exception {
        if(data == null) {
            return "null";
        }
        // Only the first value is read, so any trailing text is dropped; for example, {"x":1}
        // comes back as an equivalent object literal.
        Object value = new JSONTokener(data).nextValue();
        if(value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }

}
