/*
 * Picks a data-store directory, derives a file path inside it and creates that file, logging
 * rather than throwing when creation fails.
 */
package com.pelvaro.console.runner.common.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DataStoreUtils {

    public static Path createFilesDirectory(String dataStoreDirectory) {
        // A null or blank setting falls back to the process's current directory.
        Path filesDirectoryPath = StringUtils.isNotBlank(dataStoreDirectory)
                ? Paths.get(dataStoreDirectory)
                : FileSystems.getDefault().getPath(".");
        // The mkdirs result is ignored, so an existing directory passes silently.
        filesDirectoryPath.toFile().mkdirs();
        return filesDirectoryPath;
    }

    public static Path createFileStoragePath(Path filesDirectoryPath, String existingFileName) {
        if (StringUtils.isNotBlank(existingFileName)) {
            return Path.of(filesDirectoryPath.toString(), existingFileName);
        }
        // Without a name, the current epoch millisecond makes a fresh name, so 1234 gives
        // "file-storage-1234.txt".
        return Path.of(filesDirectoryPath.toString(), "file-storage-" + Instant.now().toEpochMilli() + ".txt");
    }

    public static void createFileStorage(Path specifiedStoragePath) {
        try {
            Files.createFile(specifiedStoragePath);
            log.info("Storage file has been created: {}", specifiedStoragePath);
        } catch (IOException e) {
            // A file that already exists also ends up here, where the error is logged and not
            // thrown.
            log.error("Fail to create storage file", e);
        }
    }
}
