// Stand-in for the host framework's update installer (com.adventnet.tools.update.installer.UpdateManager), run by the
// smart update service as "UpdateManager -u conf -h HOME -c": applies the service pack(s) (.ppm, a zip archive) found in
// HOME/Patch/sum by unpacking them over HOME, printing "N% Completed" progress lines; exit 0 on success, 1 otherwise.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Takes the home from the last -h pair and unpacks each .ppm in Patch/sum over it as a zip,
 * skipping entries that would land outside the home; each entry prints done*100/total, so 3
 * entries print 33, 66, 100, and any failure exits 1 at once.
 */
public class UpdateManager
{
    public static void main(String[] args)
    {
        String home = ".";
        for (int i = 0; i < args.length - 1; i++)
        {
            if (args[i].equals("-h"))
            {
                home = args[i + 1];
            }
        }
        File homeDir = new File(home);
        File[] packs = new File(homeDir, "Patch" + File.separator + "sum").listFiles((d, n) -> n.toLowerCase().endsWith(".ppm"));
        if (packs == null || packs.length == 0)
        {
            System.out.println("Update failed : no service pack found");
            System.exit(1);
        }
        try
        {
            String base = homeDir.getCanonicalPath() + File.separator;
            for (File pack : packs)
            {
                System.out.println("Applying " + pack.getName());
                ZipFile zip = new ZipFile(pack);
                int total = Math.max(1, zip.size());
                int done = 0;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(homeDir, entry.getName());
                    if (!target.getCanonicalPath().startsWith(base))
                    {
                        continue;
                    }
                    if (entry.isDirectory())
                    {
                        target.mkdirs();
                    }
                    else
                    {
                        target.getParentFile().mkdirs();
                        InputStream in = zip.getInputStream(entry);
                        FileOutputStream out = new FileOutputStream(target);
                        in.transferTo(out);
                        out.close();
                        in.close();
                    }
                    done++;
                    System.out.println("Applying " + (done * 100 / total) + "% Completed");
                }
                zip.close();
            }
            System.out.println("UpgradeCompleted");
            System.exit(0);
        }
        catch (Exception e)
        {
            System.out.println("Update failed : " + e.getMessage());
            System.exit(1);
        }
    }
}
