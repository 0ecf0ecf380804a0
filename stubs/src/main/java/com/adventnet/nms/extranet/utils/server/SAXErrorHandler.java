// Stand-in for the host framework's XML parser error handler (com.adventnet.nms.extranet.utils.server.SAXErrorHandler):
// warnings are ignored, errors and fatal errors are thrown.
package com.adventnet.nms.extranet.utils.server;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXErrorHandler implements ErrorHandler
{
    public void warning(SAXParseException e) { }

    public void error(SAXParseException e) throws SAXException { throw e; }

    public void fatalError(SAXParseException e) throws SAXException { throw e; }
}
