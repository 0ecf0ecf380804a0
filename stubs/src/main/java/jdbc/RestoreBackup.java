// Stand-in for the host's database restore tool: whether a restore is running, and the restore of the backup it is
// handed ("-filename" ZIP) into the database of conf/database_params.conf. The backup's .sql files are PostgreSQL's own
// plain dumps (pg_dump), run through psql; with "-LEEMigration" the backup's other files are unpacked under LEEMigration/
// in the server's folder, where the program reads them after the restore.
package jdbc;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestoreBackup
{
    public static boolean restoreInProgress = false;

    /** Restores the backup named by "-filename"; true when every dump in it was restored. */
    public boolean restoreDB(String[] args)
    {
        String fileName = null;
        boolean leeMigration = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-filename") && i + 1 < args.length) {
                fileName = args[++i];
            } else if (args[i].equals("-LEEMigration")) {
                leeMigration = true;
            }
        }
        if (fileName == null || !new File(fileName).isFile()) {
            System.err.println("RestoreBackup: no backup file " + fileName);
            return false;
        }
        restoreInProgress = true;
        try {
            Path dest = leeMigration ? new File(PureUtils.rootDir, "LEEMigration").toPath() : Files.createTempDirectory("restore");
            List<Path> dumps = new ArrayList<>();
            try (ZipFile zip = new ZipFile(fileName)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    Path target = dest.resolve(entry.getName()).normalize();
                    if (entry.isDirectory() || !target.startsWith(dest)) {
                        continue;
                    }
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (entry.getName().endsWith(".sql")) {
                        dumps.add(target);
                    }
                }
            }
            Properties db = BackupDBUtil.getInstance().getDBProps(PureUtils.confDir + "database_params.conf");
            URI url = URI.create(db.getProperty("url").substring("jdbc:".length()));
            for (Path dump : dumps) {
                ProcessBuilder pb = new ProcessBuilder("psql", "-X", "-q", "-v", "ON_ERROR_STOP=1", "-h", url.getHost(),
                        "-p", String.valueOf(url.getPort() == -1 ? 5432 : url.getPort()), "-U", db.getProperty("userName"),
                        "-d", db.getProperty("dbName"), "-f", dump.toString()).inheritIO();
                if (!db.getProperty("password", "").isEmpty()) {
                    pb.environment().put("PGPASSWORD", db.getProperty("password"));
                }
                if (pb.start().waitFor() != 0) {
                    System.err.println("RestoreBackup: restoring " + dump + " failed");
                    return false;
                }
            }
            return !dumps.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            restoreInProgress = false;
        }
    }
}
