// Stand-in for the headless-browser export library (com.phantomjs.export.api.CustomExportUtil, outside code
// no registry serves). No browser runs here: the export writes the requested file with nothing rendered on
// it, a PDF of one blank page of the configured size, or a blank image of the view port's width.
package com.phantomjs.export.api;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class CustomExportUtil
{
    /** Starts the renderer with its settings file: nothing to start here. */
    public static void startCustomExport(Object options, String propertyFile)
    {
    }

    public static Object exportFromPhantomjs(CustomExport ce) throws Exception
    {
        File out = new File(ce.fileName);
        if ("pdf".equalsIgnoreCase(ce.outType)) {
            PDDocument doc = new PDDocument();
            try {
                PDRectangle size = ce.pdfParams != null ? new PDRectangle((float) (ce.pdfParams.width * 72), (float) (ce.pdfParams.height * 72)) : PDRectangle.A4;
                doc.addPage(new PDPage(size));
                doc.save(out);
            } finally {
                doc.close();
            }
        } else {
            ImageIO.write(new BufferedImage(Math.max(ce.viewPortWidth, 1), 1, BufferedImage.TYPE_INT_RGB), "jpg".equalsIgnoreCase(ce.outType) ? "jpg" : "png", out);
        }
        return out;
    }
}
