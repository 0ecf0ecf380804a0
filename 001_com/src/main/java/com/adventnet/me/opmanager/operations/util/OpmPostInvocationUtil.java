package com.adventnet.me.opmanager.operations.util;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * File steps run after an install or restore: copying a file or a folder over to its place.
 */
public class OpmPostInvocationUtil {

    private static OpmPostInvocationUtil util = null;

    public static synchronized OpmPostInvocationUtil getInstance() {
        if (util == null) {
            util = new OpmPostInvocationUtil();
        }
        return util;
    }

    /** Copies the file; an existing destination is replaced only when overwrite is set. A failure is logged. */
    public void copyFile(String srcFile, String destFile, boolean overwrite) {
        OpmCommonUtil.copyFile(srcFile, destFile, overwrite);
    }

    /** Copies the folder with all it holds, replacing files of the same name. */
    public void copyDirectory(String srcDir, String destDir) throws Exception {
        Path src = new File(srcDir).toPath();
        Path dest = new File(destDir).toPath();
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = dest.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
