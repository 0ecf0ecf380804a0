// Stand-in for the host security filter's uploaded file of a multipart request: the name the client
// gave and the file it was stored in on the server.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem
{
    private final String fieldName;
    private final String fileName;
    private final File uploadedFile;

    public UploadedFileItem(String fieldName, String fileName, File uploadedFile)
    {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
    }

    public String getFieldName() { return fieldName; }

    public String getFileName() { return fileName; }

    public File getUploadedFile() { return uploadedFile; }

    /** The content type of the part, as its file name tells it. */
    public String getRequestContentType()
    {
        String type = java.net.URLConnection.guessContentTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }
}
