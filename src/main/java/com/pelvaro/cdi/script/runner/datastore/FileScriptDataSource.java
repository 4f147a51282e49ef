package com.pelvaro.cdi.script.runner.datastore;

import com.pelvaro.cdi.script.runner.cmdparameters.datastore.DataStoreParameters;
import com.pelvaro.console.runner.common.utils.DataStoreUtils;
import com.pelvaro.console.runner.common.utils.PolyglotValueUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess.Export;
import org.graalvm.polyglot.Value;

/**
 * File based implementation of {@link ScriptDataSource}. Data is kept in memory
 * and written to the storage file on close.
 */
@Slf4j
public class FileScriptDataSource implements ScriptDataSource {

    /**
     * Only the key is escaped. The value is written verbatim, so everything after the first
     * unescaped colon is the value: key "a:b" and value "x:y" are stored as a\:b:x:y.
     */
    private static final String SEPARATOR = ":";
    /** A stored line: the key, in which a backslash or a separator is escaped by a backslash, the separator and the value. */
    private static final Pattern STORED_LINE = Pattern.compile("((?:\\\\[\\\\:]|[^:])*):(.*)", Pattern.DOTALL);
    private final Path fileStoragePath;
    private final Context context;

    /**
     * Insertion order is kept so that entries are written back in the order they were read or
     * first added.
     */
    private final Map<String, String> inMemoryStorage;

    /**
     * Creates the underlying file storage if it does not exist yet
     * @param storeParameters contains directory where the file should be created and file name
     * @param context current GraalVM execution context
     */
    public FileScriptDataSource(DataStoreParameters storeParameters, Context context) {
        this.context = context;
        Path filesDirectoryPath = DataStoreUtils.createFilesDirectory(storeParameters.getDataStoreDirectory());
        String dataStoreFileName = storeParameters.getDataStoreFileName();
        this.fileStoragePath = DataStoreUtils.createFileStoragePath(filesDirectoryPath, dataStoreFileName);

        // The file is created up front because close writes with WRITE and TRUNCATE_EXISTING but
        // without CREATE, which needs an existing file.
        if (!Files.exists(fileStoragePath)) {
            inMemoryStorage = new LinkedHashMap<>();
            DataStoreUtils.createFileStorage(fileStoragePath);
        } else {
            inMemoryStorage = createLinkedMapFromFile();
        }
    }

    /**
     * Retrieves data by key
     *
     * @param jsKey js value object that holds key object
     * @return js value object that holds value object or Undefined js value object
     */
    @Export
    @Override
    public Value get(Value jsKey) {
        String key = PolyglotValueUtils.getJsKeyAsString(jsKey, "get");

        if (inMemoryStorage.containsKey(key)) {
            String retrievedData = inMemoryStorage.get(key);
            log.info("Retrieved data from storage with Key: {} and Value: {}", key, retrievedData);
            // Values are stored and returned as strings. What save stringified comes back as a
            // string and is not parsed again.
            return context.asValue(retrievedData);
        }

        log.info("There is no such Key: {} in the storage", key);
        return PolyglotValueUtils.createUndefined(context);
    }

    /**
     * Saves or updates data by key
     *
     * @param jsKey js value object that holds key object
     * @param jsValue js value object that holds value object
     */
    @Export
    @Override
    public void save(Value jsKey, Value jsValue) {
        String key = PolyglotValueUtils.getJsKeyAsString(jsKey, "save");
        String data = PolyglotValueUtils.stringify(context, jsValue);

        // Blank data is skipped with only a warning. This check runs before the key check, so a
        // blank key with blank data throws nothing.
        if (StringUtils.isBlank(data)) {
            log.warn("No data provided for saving");
            return;
        }

        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("No key was provided or it is empty.");
        }

        // Replacing an existing key keeps its original position in the file order.
        inMemoryStorage.put(key, data);
        log.info("Saved data with Key: {} and Value: {}", key, data);
    }

    /**
     * Deletes data by key
     *
     * @param jsKey js value object that holds key object
     */
    @Export
    @Override
    public void delete(Value jsKey) {
        String key = PolyglotValueUtils.getJsKeyAsString(jsKey, "delete");

        if (inMemoryStorage.containsKey(key)) {
            String deletedValue = inMemoryStorage.remove(key);
            log.info("Delete data for Key: {} and Value: {}", key, deletedValue);
        }
    }

    @Override
    public void close() {
        // Backslashes and colons in the key get a backslash prefix, e.g. key a:b becomes a\:b
        // before the separator.
        List<String> lines = inMemoryStorage.entrySet().stream()
                .map(entry -> entry.getKey().replaceAll("[\\\\:]", "\\\\$0") + SEPARATOR + entry.getValue())
                .collect(Collectors.toList());
        // The whole file is rewritten here. Changes made since opening are only persisted by this
        // call, so skipping close loses them.
        writeLinesToFile(lines);
    }

    private LinkedHashMap<String, String> createLinkedMapFromFile() {
        LinkedHashMap<String, String> storageMap = new LinkedHashMap<>();
        try {
            // readAllLines and Files.write both default to UTF-8, so reading and writing use the
            // same charset.
            Files.readAllLines(fileStoragePath).forEach(line -> {
                Matcher matcher = STORED_LINE.matcher(line);
                // Lines without an unescaped colon do not match and are dropped silently.
                if (matcher.matches()) {
                    // This reverses the escaping in close: \\ becomes \ and \: becomes a colon.
                    // The value is taken as it stands.
                    storageMap.put(matcher.group(1).replaceAll("\\\\([\\\\:])", "$1"), matcher.group(2));
                }
            });
            return storageMap;
        } catch (IOException e) {
            log.error("Error while reading storage file.", e);
            // A read failure aborts construction, so no store is created over an unreadable file.
            throw new IllegalStateException(e);
        }
    }

    private void writeLinesToFile(List<String> lines) {
        try {
            Files.write(
                    fileStoragePath,
                    lines,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            log.error("Error saving data to storage", e);
            throw new IllegalStateException(e);
        }
    }
}
