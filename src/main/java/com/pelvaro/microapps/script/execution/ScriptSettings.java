/*
 * Loads the script API versions and the script time zone once, from a scripting.properties file
 * found relative to this class's package, into a single shared instance. If the file is missing or
 * cannot be read, the error is logged and the defaults ("UNKNOWN" versions, "UTC" time zone)
 * remain.
 */
package com.pelvaro.microapps.script.execution;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class ScriptSettings {

    private static final Logger logger = LoggerFactory.getLogger(ScriptSettings.class);

    public static final ScriptSettings INSTANCE = new ScriptSettings();

    private final static String PROPERTY_FILE_NAME = "scripting.properties";
    private String scriptApiVersion = "UNKNOWN";
    private String scriptApiImplementationVersion = "UNKNOWN";
    private String scriptTimezone = "UTC";

    private ScriptSettings() {
        try {
            Properties prop = new Properties();
            InputStream propStream = this.getClass().getResourceAsStream(PROPERTY_FILE_NAME);
            if (propStream == null) {
                throw new FileNotFoundException("property file '" + PROPERTY_FILE_NAME + "' not found in the classpath");
            }
            // try-with-resources closes the stream even when loading throws, and the outer catch
            // then logs it.
            try (propStream) {
                prop.load(propStream);
            }
            // Once loading succeeds, each field takes the property's value, and getProperty
            // returns null for a key the file lacks.
            this.scriptApiVersion = prop.getProperty("script.api.version");
            this.scriptApiImplementationVersion = prop.getProperty("script.api.implementation.version");
            this.scriptTimezone = prop.getProperty("script.timezone");
        } catch (Exception e) {
            logger.error("Failed to load scripting properties", e);
        }
    }
}
