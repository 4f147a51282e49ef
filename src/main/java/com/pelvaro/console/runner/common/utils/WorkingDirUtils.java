/*
 * Keeps file paths inside a working directory and creates files on demand. Check and resolve a
 * path first, then create it.
 */
package com.pelvaro.console.runner.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class WorkingDirUtils {

    public static Path prepareWorkingDirectoryPath(Path workDir, Path path) {
        Path filePath;
        if (path.isAbsolute()) {
            // Path.startsWith compares whole name elements, so with workDir /data the path /data/a
            // passes while /data2/a and /etc/a throw.
            if (path.normalize().toAbsolutePath().startsWith(workDir.normalize().toAbsolutePath())) {
                filePath = path.normalize();
            } else {
                throw new IllegalArgumentException(String.format("Could not store file outside the work dir %s.", workDir.toAbsolutePath()));
            }
        } else {
            // Normalizing after resolving removes ".." steps before the check, so with workDir
            // /data the path "../etc/x" becomes /etc/x and throws.
            filePath = workDir.resolve(path).normalize();
            if (!filePath.toAbsolutePath().startsWith(workDir.normalize().toAbsolutePath())) {
                throw new IllegalArgumentException(String.format("Could not store file outside the work dir %s.", workDir.toAbsolutePath()));
            }
        }
        return filePath;
    }

    public static Path createIfMissing(Path path) {
        File file = path.toFile();
        if (!file.exists()) {
            log.warn("The path {} does not exist - let's create it", file.getAbsolutePath());
            try {
                File parentDir = file.getParentFile();
                // Missing parent directories are made first, because creating the file would fail
                // without them.
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                file.createNewFile();
            } catch (IOException e) {
                // An IO failure is rethrown unchecked, and otherwise the same path is returned.
                throw new IllegalStateException(e);
            }
        }
        return path;
    }
}
