package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The report exports' (PDF) helpers.
 */
public class PDFUtil {

    private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

    /**
     * A date and time in the default (English) format with its words (month, AM/PM) in the
     * server's language: "Mar 4, 2026 10:15:00 AM" keeps its numbers and takes each word's
     * translation.
     */
    public String I18nDataAndTime(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        Matcher m = WORD.matcher(dateTime);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(NmsUtil.GetString(m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Positions of the row values that the export leaves out (SKIPCOLUMNS). */
    private java.util.List skipColumns = new java.util.ArrayList();

    /** Positions of the headers that the export leaves out (SKIPHEADERS). */
    private java.util.List skipTableHeader = new java.util.ArrayList();

    /** Headers spanning the headers below them, each a map of "name" and "colspan"; or a plain name spanning one. */
    public java.util.List parentHeaders = null;

    public void setSkipColumns(java.util.List skipColumns) {
        this.skipColumns = skipColumns;
    }

    public void setSkipTableHeader(java.util.List skipTableHeader) {
        this.skipTableHeader = skipTableHeader;
    }

    /**
     * The report as XML for convertXML2PDF: a "report" element (name) with a "headers" element (one "header" a
     * column, skipped headers left out) and one "row" a row of the report (one "col" a value, skipped positions
     * left out); a report whose data is grouped (a map) has a "group" (name) holding its rows.
     */
    public org.w3c.dom.Element getPDFRootElementForReport(String reportName, com.adventnet.me.opmanager.server.reports.ReportResponse resp) throws Exception {
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        org.w3c.dom.Element root = doc.createElement("report");
        root.setAttribute("name", reportName);
        doc.appendChild(root);
        org.w3c.dom.Element headers = doc.createElement("headers");
        root.appendChild(headers);
        java.util.List headerList = resp.headers instanceof java.util.List ? (java.util.List) resp.headers : new java.util.ArrayList();
        for (int i = 0; i < headerList.size(); i++) {
            if (!skipTableHeader.contains(i)) {
                org.w3c.dom.Element header = doc.createElement("header");
                header.setTextContent(NmsUtil.GetString(String.valueOf(headerList.get(i))));
                headers.appendChild(header);
            }
        }
        if (resp.reportData instanceof java.util.Map) {
            for (Object entry : ((java.util.Map) resp.reportData).entrySet()) {
                org.w3c.dom.Element group = doc.createElement("group");
                group.setAttribute("name", String.valueOf(((java.util.Map.Entry) entry).getKey()));
                root.appendChild(group);
                addRows(doc, group, ((java.util.Map.Entry) entry).getValue(), headerList);
            }
        } else {
            addRows(doc, root, resp.reportData, headerList);
        }
        return root;
    }

    private void addRows(org.w3c.dom.Document doc, org.w3c.dom.Element parent, Object data, java.util.List headerList) {
        for (java.util.List values : getTableRows(data, headerList)) {
            org.w3c.dom.Element row = doc.createElement("row");
            for (int i = 0; i < values.size(); i++) {
                if (!skipColumns.contains(i)) {
                    org.w3c.dom.Element col = doc.createElement("col");
                    col.setTextContent(values.get(i) == null ? "" : String.valueOf(values.get(i)));
                    row.appendChild(col);
                }
            }
            parent.appendChild(row);
        }
    }

    /**
     * The rows of report data: each row's values in order (a row that is a list as it is; a map by the headers
     * when it has them as keys, else its values). Data that is not a collection has no rows.
     */
    public static java.util.List<java.util.List> getTableRows(Object data, java.util.List headers) {
        java.util.List<java.util.List> rows = new java.util.ArrayList<java.util.List>();
        if (!(data instanceof java.util.Collection)) {
            return rows;
        }
        for (Object row : (java.util.Collection) data) {
            if (row instanceof java.util.List) {
                rows.add((java.util.List) row);
            } else if (row instanceof java.util.Map) {
                java.util.Map map = (java.util.Map) row;
                java.util.List values = new java.util.ArrayList();
                boolean byHeaders = headers != null && !headers.isEmpty() && map.containsKey(headers.get(0));
                if (byHeaders) {
                    for (Object header : headers) {
                        values.add(map.get(header));
                    }
                } else {
                    values.addAll(map.values());
                }
                rows.add(values);
            } else if (row instanceof Object[]) {
                rows.add(java.util.Arrays.asList((Object[]) row));
            } else {
                rows.add(java.util.Arrays.asList(row));
            }
        }
        return rows;
    }

    /**
     * Writes the report XML (getPDFRootElementForReport) to a PDF: the page header as title, the header details
     * (hdrMap, name: value a line), then a table of the headers and rows (each group under its name). With
     * imgReqd, the charts the report names (resp.additionalRespData "ImagePath", a file or a list of files)
     * come before the table.
     */
    public void convertXML2PDF(String pageHdr, org.w3c.dom.Element root, String fileName, com.adventnet.me.opmanager.server.reports.ReportResponse resp, java.util.Map hdrMap, boolean imgReqd) throws Exception {
        com.lowagie.text.Document doc = openPDF(fileName, pageHdr, hdrMap);
        try {
            if (imgReqd && resp != null && resp.additionalRespData != null) {
                Object images = resp.additionalRespData.get("ImagePath");
                for (Object image : images instanceof java.util.List ? (java.util.List) images : java.util.Arrays.asList(images)) {
                    addImage(doc, image);
                }
            }
            org.w3c.dom.NodeList headerNodes = root.getElementsByTagName("header");
            java.util.List headers = new java.util.ArrayList();
            for (int i = 0; i < headerNodes.getLength(); i++) {
                headers.add(headerNodes.item(i).getTextContent());
            }
            org.w3c.dom.NodeList children = root.getChildNodes();
            java.util.List rows = new java.util.ArrayList();
            for (int i = 0; i < children.getLength(); i++) {
                org.w3c.dom.Node node = children.item(i);
                if ("row".equals(node.getNodeName())) {
                    rows.add(getCols(node));
                } else if ("group".equals(node.getNodeName())) {
                    doc.add(new com.lowagie.text.Paragraph(((org.w3c.dom.Element) node).getAttribute("name"), BOLD));
                    java.util.List groupRows = new java.util.ArrayList();
                    org.w3c.dom.NodeList groupChildren = node.getChildNodes();
                    for (int j = 0; j < groupChildren.getLength(); j++) {
                        groupRows.add(getCols(groupChildren.item(j)));
                    }
                    addTable(doc, headers, groupRows);
                }
            }
            if (!rows.isEmpty() || root.getElementsByTagName("group").getLength() == 0) {
                addTable(doc, headers, rows);
            }
        } finally {
            doc.close();
        }
    }

    private static java.util.List getCols(org.w3c.dom.Node row) {
        java.util.List values = new java.util.ArrayList();
        org.w3c.dom.NodeList cols = row.getChildNodes();
        for (int i = 0; i < cols.getLength(); i++) {
            values.add(cols.item(i).getTextContent());
        }
        return values;
    }

    private static final com.lowagie.text.Font BOLD = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 10, com.lowagie.text.Font.BOLD);
    private static final com.lowagie.text.Font NORMAL = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 8, com.lowagie.text.Font.NORMAL);

    /** Opens a landscape A4 PDF at fileName (its folder made) with the title and the header details (name: value a line). */
    private static com.lowagie.text.Document openPDF(String fileName, String title, java.util.Map hdrMap) throws Exception {
        java.io.File file = new java.io.File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        com.lowagie.text.Document doc = new com.lowagie.text.Document(com.lowagie.text.PageSize.A4.rotate());
        // an image that does not fit the page goes to the next one before the lines that follow it, not after them
        com.lowagie.text.pdf.PdfWriter.getInstance(doc, new java.io.FileOutputStream(file)).setStrictImageSequence(true);
        doc.open();
        doc.add(new com.lowagie.text.Paragraph(title == null ? "" : title, new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 14, com.lowagie.text.Font.BOLD)));
        if (hdrMap != null) {
            for (Object entry : hdrMap.entrySet()) {
                java.util.Map.Entry e = (java.util.Map.Entry) entry;
                doc.add(new com.lowagie.text.Paragraph(NmsUtil.GetString(String.valueOf(e.getKey())) + " : " + e.getValue(), NORMAL));
            }
        }
        doc.add(new com.lowagie.text.Paragraph(" "));
        return doc;
    }

    private static void addTable(com.lowagie.text.Document doc, java.util.List headers, java.util.List rows) throws Exception {
        int columns = headers.size();
        for (Object row : rows) {
            columns = Math.max(columns, ((java.util.List) row).size());
        }
        if (columns == 0) {
            doc.add(new com.lowagie.text.Paragraph(NmsUtil.GetString("webclient.reports.tags.noDataAvailable"), NORMAL));
            return;
        }
        com.lowagie.text.pdf.PdfPTable table = new com.lowagie.text.pdf.PdfPTable(columns);
        table.setWidthPercentage(100);
        for (int i = 0; i < columns; i++) {
            table.addCell(new com.lowagie.text.Phrase(i < headers.size() ? String.valueOf(headers.get(i)) : "", BOLD));
        }
        for (Object row : rows) {
            java.util.List values = (java.util.List) row;
            for (int i = 0; i < columns; i++) {
                table.addCell(new com.lowagie.text.Phrase(i < values.size() && values.get(i) != null ? String.valueOf(values.get(i)) : "", NORMAL));
            }
        }
        doc.add(table);
    }

    /** The properties a graph's data holds its image file (imageFileName, FileStr) and its values (data) under. */
    private static final java.util.List GRAPH_PROPERTIES = java.util.Arrays.asList("imageFileName", "FileStr", "data");

    private static void addImage(com.lowagie.text.Document doc, Object image) throws Exception {
        if (image != null && new java.io.File(String.valueOf(image)).isFile()) {
            com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(String.valueOf(image));
            img.scaleToFit(700, 400);
            doc.add(img);
        }
    }

    /**
     * Writes data to the open PDF: a map's entries each under its name (a nested map, a table or a value); a list
     * of rows as a table (headers: the keys of its first map row); anything else as a line; a value naming an
     * image file as the image. A graph's own properties (GRAPH_PROPERTIES) are not printed as lines: their image or
     * values alone.
     */
    private static void addData(com.lowagie.text.Document doc, Object data) throws Exception {
        if (data instanceof java.util.Map) {
            for (Object entry : ((java.util.Map) data).entrySet()) {
                java.util.Map.Entry e = (java.util.Map.Entry) entry;
                Object value = e.getValue();
                boolean named = !GRAPH_PROPERTIES.contains(e.getKey());
                if (value instanceof java.util.Map || value instanceof java.util.Collection) {
                    if (named) {
                        doc.add(new com.lowagie.text.Paragraph(NmsUtil.GetString(String.valueOf(e.getKey())), BOLD));
                    }
                    addData(doc, value);
                } else if (value != null && String.valueOf(value).matches(".*\\.(png|jpg|jpeg|gif)") && new java.io.File(String.valueOf(value)).isFile()) {
                    if (named) {
                        doc.add(new com.lowagie.text.Paragraph(NmsUtil.GetString(String.valueOf(e.getKey())), BOLD));
                    }
                    addImage(doc, value);
                } else if (named) {
                    doc.add(new com.lowagie.text.Paragraph(NmsUtil.GetString(String.valueOf(e.getKey())) + " : " + (value == null ? "" : value), NORMAL));
                }
            }
        } else if (data instanceof java.util.Collection) {
            java.util.Collection rows = (java.util.Collection) data;
            Object first = rows.isEmpty() ? null : rows.iterator().next();
            java.util.List headers = first instanceof java.util.Map ? new java.util.ArrayList(((java.util.Map) first).keySet()) : new java.util.ArrayList();
            addTable(doc, headers, getTableRows(rows, headers));
        } else if (data != null) {
            doc.add(new com.lowagie.text.Paragraph(String.valueOf(data), NORMAL));
        }
    }

    /** Writes a PDF of the title, the header details and the data (see addData). */
    public static void writePDF(String fileName, String title, java.util.Map hdrMap, Object data) throws Exception {
        com.lowagie.text.Document doc = openPDF(fileName, title, hdrMap);
        try {
            addData(doc, data);
        } finally {
            doc.close();
        }
    }

    /** The overview report: its charts (chart name to the chart's image file, or its data) under the header details. */
    public void generateOverviewPDF(java.util.LinkedHashMap charts, java.util.Map hdrMap, String repName, String fileName, String pageHdr) throws Exception {
        writePDF(fileName, pageHdr, hdrMap, charts == null ? new java.util.LinkedHashMap() : charts);
    }

    /** The virtual machine reports' page: its rows under its headers. */
    public void generateViMonitorPDF(com.adventnet.me.opmanager.server.reports.ReportResponse resp, String fileName) throws Exception {
        convertXML2PDF(resp.pageHeader, getPDFRootElementForReport(resp.pageHeader, resp), fileName, resp, null, false);
    }

    /** The storage summary report: each of its sections (the report data by section) under the header details. */
    public void generatePDFForStorage(String pageHdr, String fileName, com.adventnet.me.opmanager.server.reports.ReportResponse resp, java.util.Map hdrMap, boolean isSchedule) throws Exception {
        if (resp.reportData instanceof java.util.Map) {
            writePDF(fileName, NmsUtil.GetString(pageHdr), hdrMap, resp.reportData);
        } else {
            convertXML2PDF(NmsUtil.GetString(pageHdr), getPDFRootElementForReport(pageHdr, resp), fileName, resp, hdrMap, false);
        }
    }

    /**
     * Puts the graph data of a monitor's or interface's graph (graphData: each series' data as [time, value]
     * pairs) in the form the PDF chart is drawn from (each pair's time as the date text), and gives the number
     * of values (0: nothing to draw).
     */
    public int formatJSONDataForPDF(java.util.Map dataMap) {
        int count = 0;
        Object graphData = dataMap.get("graphData");
        if (graphData instanceof java.util.List) {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd MMM yyyy HH:mm");
            for (Object series : (java.util.List) graphData) {
                Object data = series instanceof java.util.Map ? ((java.util.Map) series).get("data") : null;
                if (!(data instanceof java.util.List)) {
                    continue;
                }
                java.util.List formatted = new java.util.ArrayList();
                for (Object point : (java.util.List) data) {
                    java.util.List pair = (java.util.List) point;
                    formatted.add(java.util.Arrays.asList(pair.get(0) instanceof Number ? format.format(new java.util.Date(((Number) pair.get(0)).longValue())) : pair.get(0), pair.get(1)));
                    count++;
                }
                ((java.util.Map) series).put("data", formatted);
            }
        } else if (dataMap.get("hardwareData") instanceof java.util.List) {
            count = ((java.util.List) dataMap.get("hardwareData")).size();
        }
        return count;
    }

    /** The advanced report: its description and data (see addData) under its name. */
    public void createPdfForAdvReports(java.util.Map advancedReportData, String reportName, String reportDescription, String fileName) {
        java.util.Map hdrMap = new java.util.LinkedHashMap();
        hdrMap.put("webclient.reports.description", reportDescription);
        try {
            com.lowagie.text.Document doc = openPDF(fileName, reportName, hdrMap);
            try {
                addTable(doc, getAdvReportHeaders(advancedReportData), getAdvReportRows(advancedReportData));
            } finally {
                doc.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The column names of an advanced report's data (its "headers"), as its exports show them. */
    public static java.util.List getAdvReportHeaders(java.util.Map advancedReportData) {
        java.util.List names = new java.util.ArrayList();
        if (advancedReportData.get("headers") instanceof java.util.List) {
            for (Object header : (java.util.List) advancedReportData.get("headers")) {
                String[] parts = String.valueOf(header).split("\\$\\-\\$");
                names.add(parts.length > 1 ? NmsUtil.GetString(parts[0]) + " " + parts[1] : NmsUtil.GetString(parts[0]));
            }
        }
        return names;
    }

    /** The rows of an advanced report's data (its "result"), each row's values in the order of its headers, "-" for a missing one. */
    public static java.util.List<java.util.List> getAdvReportRows(java.util.Map advancedReportData) {
        java.util.List<java.util.List> rows = new java.util.ArrayList<java.util.List>();
        java.util.List headers = advancedReportData.get("headers") instanceof java.util.List ? (java.util.List) advancedReportData.get("headers") : new java.util.ArrayList();
        if (advancedReportData.get("result") instanceof java.util.List) {
            for (Object row : (java.util.List) advancedReportData.get("result")) {
                java.util.List values = new java.util.ArrayList();
                for (Object header : headers) {
                    Object value = ((java.util.Map) row).get(header);
                    values.add(value == null ? "-" : value);
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /** A scheduled process monitor report: the process's values (imgProp's data) under its title. */
    public void getProcessStatisticsGraphPDF(String fileName, java.util.Properties imgProp) throws Exception {
        java.util.Map data = new java.util.LinkedHashMap();
        data.put("webclient.devices.snapshot.processmonitor.graph.title", imgProp.get("data"));
        writePDF(fileName, NmsUtil.GetString("webclient.devices.snapshot.processmonitor.graph.title") + " " + imgProp.getProperty("title", ""), null, data);
    }

    /** A scheduled monitor graph report: the graph's values (or images) under the header and title. */
    public void generateMonitorGraphPDF(java.util.Properties graphDetails, String header, String title, String fileName) throws Exception {
        java.util.Map hdrMap = new java.util.LinkedHashMap();
        hdrMap.put("webclient.reports.title", title);
        writePDF(fileName, header, hdrMap, new java.util.LinkedHashMap(graphDetails));
    }

    /** A scheduled interface graph report: the graph (imageFileName) and its rows (dataList under headers) under its title. */
    public void generateIntfZoomGraphPDF(java.util.Properties imgProps, String graphTitle, String title, String fileName) throws Exception {
        com.lowagie.text.Document doc = openPDF(fileName, graphTitle, java.util.Collections.singletonMap("webclient.reports.title", title));
        try {
            addImage(doc, imgProps.getProperty("imageFileName"));
            java.util.List headers = imgProps.get("headers") instanceof java.util.List ? (java.util.List) imgProps.get("headers") : new java.util.ArrayList();
            addTable(doc, headers, imgProps.get("dataList") instanceof java.util.List ? (java.util.List) imgProps.get("dataList") : new java.util.ArrayList());
        } finally {
            doc.close();
        }
    }

    /** The interface at-a-glance report: the interface's details and each chart's series under the title; gives the file. */
    public String createAtAGlancePdfForInterface(String header, java.util.Properties imgProps, String interfaceCategory, String title, String fileName) throws Exception {
        java.util.Map hdrMap = new java.util.LinkedHashMap();
        hdrMap.put("webclient.reports.title", title);
        hdrMap.put("InterfaceCategory", interfaceCategory);
        java.util.Map data = new java.util.LinkedHashMap(imgProps);
        data.remove("title");
        data.remove("InterfaceCategory");
        writePDF(fileName, header, hdrMap, data);
        return fileName;
    }

    /** The device at-a-glance report: its charts' values, the snapshot graphs and its interfaces under the header and period; gives the file. */
    public String getCustomPDF(String fileName, java.util.LinkedHashMap nameVsImageProps, java.util.TreeMap nameSetMap, String timePeriod, String header, java.util.Hashtable interfaceProps) throws Exception {
        java.util.Map data = new java.util.LinkedHashMap();
        if (nameVsImageProps != null) {
            data.putAll(nameVsImageProps);
        }
        if (interfaceProps != null && !interfaceProps.isEmpty()) {
            data.put("Interfaces", new java.util.TreeMap(interfaceProps));
        }
        writePDF(fileName, header, java.util.Collections.singletonMap("webclient.reports.ataglance.reportperiod", timePeriod), data);
        return fileName;
    }

    /** A scheduled custom graph report: each graph (name to its values) in one PDF under the header details; gives the file. */
    public String getCustomPDF(String fileName, java.util.TreeMap customMap, String dirName, java.util.Map hdrMap) throws Exception {
        writePDF(fileName, NmsUtil.GetString("Custom Reports"), hdrMap, customMap);
        return fileName;
    }

    /** The interface bandwidth and outage report: the details, the traffic samples and the state history under the header; gives the file. */
    public String generateIntfBWUtilPDF(java.util.Properties imgProps, java.util.LinkedList stateHistoryProps, java.util.Map details, String header, String title, String fileName) throws Exception {
        java.util.Map hdrMap = new java.util.LinkedHashMap(details);
        hdrMap.put("webclient.reports.title", title);
        hdrMap.put("Availability", imgProps.getProperty("ImagePath"));
        java.util.Map data = new java.util.LinkedHashMap();
        if (imgProps.get("ImgProp") != null) {
            data.put("Traffic", imgProps.get("ImgProp"));
        }
        if (stateHistoryProps != null) {
            data.put("State History", stateHistoryProps);
        }
        writePDF(fileName, header, hdrMap, data);
        return fileName;
    }

    /** The advanced report tables' fonts: header cells bold, data cells plain. */
    public com.lowagie.text.Font newHeaderFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 9, com.lowagie.text.Font.BOLD);
    public com.lowagie.text.Font newCellFont = new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 8, com.lowagie.text.Font.NORMAL);

    /** The disclaimer's text size (points) in the PDF and XLSX exports. */
    public short getDisclaimerFontSize() {
        return 8;
    }

    /** Sets the header of each page (before the document is opened): the report kind. */
    public void addHeader(com.lowagie.text.Document doc) {
        com.lowagie.text.HeaderFooter header = new com.lowagie.text.HeaderFooter(new com.lowagie.text.Phrase(NmsUtil.GetString("webclient.common.advancedReport"), NORMAL), false);
        header.setBorder(com.lowagie.text.Rectangle.BOTTOM);
        doc.setHeader(header);
    }

    /** Sets the footer of each page (before the document is opened): its page number, counted on from the document's page count. */
    public void addFooter(com.lowagie.text.Document doc) {
        com.lowagie.text.HeaderFooter footer = new com.lowagie.text.HeaderFooter(new com.lowagie.text.Phrase(NmsUtil.GetString("Page") + " ", NORMAL), true);
        footer.setAlignment(com.lowagie.text.Element.ALIGN_CENTER);
        footer.setBorder(com.lowagie.text.Rectangle.NO_BORDER);
        doc.setFooter(footer);
    }

    /** Writes the title block on the open document: the title, then the lines of text. */
    public void addPageHeader(com.lowagie.text.Document doc, String title, String text) throws Exception {
        doc.add(new com.lowagie.text.Paragraph(title == null ? "" : title, new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, 14, com.lowagie.text.Font.BOLD)));
        doc.add(new com.lowagie.text.Paragraph(text == null ? "" : text, NORMAL));
        doc.add(new com.lowagie.text.Paragraph(" "));
    }

    /** Writes the disclaimer below the content when the system setting DisclaimerText is "true". */
    public void addDisclaimerForPdf(com.lowagie.text.Document doc, com.lowagie.text.pdf.PdfWriter writer) throws Exception {
        Object needed = OpManagerServerUtil.systemSettingsProps.get("DisclaimerText");
        if (needed != null && "true".equalsIgnoreCase(needed.toString())) {
            doc.add(new com.lowagie.text.Paragraph(" "));
            doc.add(new com.lowagie.text.Paragraph(NmsUtil.GetString("webclient.pdfxls.disclaimer"), new com.lowagie.text.Font(com.lowagie.text.Font.HELVETICA, getDisclaimerFontSize(), com.lowagie.text.Font.NORMAL)));
        }
    }
}
