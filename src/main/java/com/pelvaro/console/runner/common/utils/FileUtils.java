package com.pelvaro.console.runner.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Static helpers only; the private constructor prevents instances.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FileUtils {

    /**
     * Opens the content of a script file. The input stream must be closed after using.
     *
     * @param dataId path of the file, absolute or relative to the working directory
     * @return the file content
     */
    public static InputStream getFileInputStream(String dataId) {
        try {
            // A relative path resolves against the working directory of the process. The caller
            // owns the stream and must close it.
            return Files.newInputStream(Path.of(dataId));
        } catch (IOException e) {
            log.error("Error while reading file '{}'.", dataId, e);
            // Unchecked, so callers need no IOException handling. The path is both logged and kept
            // in the message.
            throw new IllegalStateException(String.format("File '%s' cannot be read.", dataId), e);
        }
    }
}
