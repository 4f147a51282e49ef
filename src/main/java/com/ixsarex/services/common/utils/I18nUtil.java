/*
 * Derives a supported language tag from the name of a JSON resource file and checks tags against a
 * fixed set of supported languages.
 */
package com.ixsarex.services.common.utils;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.util.TextUtils;

public class I18nUtil {

    public static final String DEFAULT_LANGUAGE = "en";
    private static final String SIMPLIFIED_CHINESE_LANGUAGE_TAG = "zh-CN";

    private static final Set<String> supportedLanguageTagSet =
            new ImmutableSet.Builder<String>()
                    .add(DEFAULT_LANGUAGE)
                    .add("de")
                    .add("nl")
                    .add("es")
                    .add("fr")
                    .add("ja")
                    .add("pt-BR")
                    .add("it")
                    .add(SIMPLIFIED_CHINESE_LANGUAGE_TAG)
                    .build();

    private I18nUtil() {

    }

    /**
     * Returns null for a null or empty name, a name not ending in .json, a file outside an i18n
     * folder, or a tag not in the set. For example "i18n/de.json" gives de and
     * "web/i18n/pt-BR.json" gives pt-BR, while "web/de.json" and "i18n/xx.json" give null.
     */
    public static String getLanguageFromFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        String resourceFile = FilenameUtils.getName(fileName);
        if (!resourceFile.endsWith(".json")) {
            return null;
        }

        String resourcePath = FilenameUtils.getFullPath(fileName);
        String language = null;
        // only a file without path or directly inside an "i18n" folder is named after its language
        if (TextUtils.isEmpty(resourcePath) || resourcePath.equals("i18n/") || resourcePath.endsWith("/i18n/")) {
            language = FilenameUtils.removeExtension(resourceFile);
        }

        return isAvailableLanguage(language) ? language : null;
    }

    public static boolean isAvailableLanguage(String language) {
        // Matching is exact and case-sensitive, so DE or pt-br is rejected.
        return !TextUtils.isEmpty(language) && supportedLanguageTagSet.contains(language);
    }
}
