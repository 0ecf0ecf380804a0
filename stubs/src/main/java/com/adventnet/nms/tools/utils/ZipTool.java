// Stand-in for the host framework's ZipTool (com.adventnet.nms.tools.utils): writes files into a zip archive.
package com.adventnet.nms.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTool
{
    private final ZipOutputStream out;

    // type: the archive format; "zip" is the one written.
    public ZipTool(String archiveName, String type) throws IOException
    {
        if (!"zip".equalsIgnoreCase(type))
        {
            throw new IOException("Unsupported archive type " + type);
        }
        out = new ZipOutputStream(new FileOutputStream(archiveName));
    }

    // Adds the file under the given folder of the archive ("" for its top level).
    public void addFile(String filePath, String folderInArchive) throws IOException
    {
        File file = new File(filePath);
        String prefix = folderInArchive == null || folderInArchive.isEmpty() ? "" : (folderInArchive.endsWith("/") ? folderInArchive : folderInArchive + "/");
        out.putNextEntry(new ZipEntry(prefix + file.getName()));
        try (InputStream in = new FileInputStream(file))
        {
            in.transferTo(out);
        }
        out.closeEntry();
    }

    public void stopZipProcess() throws IOException
    {
        out.close();
    }
}
