// Stand-in for the headless-browser export library's export request (com.phantomjs.export.api.CustomExport,
// outside code no registry serves): the page to render, the script to run on it, and the output file.
package com.phantomjs.export.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the request's settings in package-private fields that CustomExportUtil reads directly
 * when it writes the file; every add method overwrites its field, except addJSExecution, which
 * appends.
 */
public class CustomExport
{
    int viewPortWidth;
    String fileName;
    String url;
    List<String> jsExecutions = new ArrayList<String>();
    String outType;
    String selector;
    String waitFor;
    long maxWaitingTimeForCondition;
    long maxWaitForAllResourcesToLoad;
    int quality = 100;
    PDFConfig pdfParams;

    public void addViewPortWidth(int width)
    {
        this.viewPortWidth = width;
    }

    public void addFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void addURL(String url)
    {
        this.url = url;
    }

    public void addJSExecution(String selector, String script)
    {
        jsExecutions.add(script);
    }

    public void addOutType(String outType)
    {
        this.outType = outType;
    }

    public void addSelector(String selector)
    {
        this.selector = selector;
    }

    public void addWaitFor(String condition)
    {
        this.waitFor = condition;
    }

    public void addMaxWaitingTimeForCondition(long millis)
    {
        this.maxWaitingTimeForCondition = millis;
    }

    public void addMaxWaitForAllResourcesToLoad(long millis)
    {
        this.maxWaitForAllResourcesToLoad = millis;
    }

    public void addQuality(int quality)
    {
        this.quality = quality;
    }

    public void addPdfParams(PDFConfig pdfParams)
    {
        this.pdfParams = pdfParams;
    }
}
