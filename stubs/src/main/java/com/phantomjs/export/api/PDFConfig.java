// Stand-in for the headless-browser export library's PDF settings (com.phantomjs.export.api.PDFConfig,
// outside code no registry serves): page size in inches, margins in inches, and a footer script.
package com.phantomjs.export.api;

public class PDFConfig
{
    double width;
    double height;
    double[] margin = {0, 0, 0, 0};
    double footerHeight;
    String footerFunction;

    public PDFConfig(double width, double height)
    {
        this.width = width;
        this.height = height;
    }

    public void addMargin(double margin)
    {
        addMargin(margin, margin, margin, margin);
    }

    public void addMargin(double top, double right, double bottom, double left)
    {
        this.margin = new double[] {top, right, bottom, left};
    }

    public void addFooter(double height, String functionContent)
    {
        this.footerHeight = height;
        this.footerFunction = functionContent;
    }
}
