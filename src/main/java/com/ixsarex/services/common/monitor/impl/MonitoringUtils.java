/*
 * Helpers for monitoring HTTP traffic: mapping a method name to its enum, masking Authorization
 * header values, and previewing a body as text. The preview reads from a markable stream,
 * decompressing it when needed, then resets the stream so the caller can still read the whole
 * body.
 */
package com.ixsarex.services.common.monitor.impl;

import com.google.common.base.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.ixsarex.services.common.client.http.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class MonitoringUtils {

    private static final int ENTITY_MAX_LOG_BYTES = 8192;

    private MonitoringUtils() {

    }

    public static @Nullable HttpMethod getMethod(String method) {
        // The match is on the exact constant name, so a lowercase name yields null.
        return Enums.getIfPresent(HttpMethod.class, method).orNull();

    }

    public static String maskAuthorizationHeaderValue(Object value) {
        // Example: Bearer abc123 keeps its scheme and becomes Bearer ******; a null value, a
        // single word or more than two words becomes ******.
        String[] parts = Objects.toString(value, "").split("\\s+");
        if (parts.length == 2) {
            return parts[0] + " ******";
        }
        return "******";
    }


    public static String getEntityString(InputStream stream, @Nullable String contentEncoding, @Nullable Charset charset)
            throws IOException {
        Preconditions.checkArgument(stream.markSupported());
        // Reading one byte past the limit shows whether the body was cut off.
        stream.mark(ENTITY_MAX_LOG_BYTES + 1);

        byte[] entityBytes = new byte[ENTITY_MAX_LOG_BYTES + 1];

        int entitySize;

        if (StringUtils.isNotBlank(contentEncoding)) {
            entitySize = decompressInput(stream, contentEncoding).read(entityBytes);
        } else {
            entitySize = stream.readNBytes(entityBytes, 0, entityBytes.length);
        }

        StringBuilder stringBuilder = new StringBuilder();
        if (entitySize > 0) {
            // With no charset given, bytes are decoded as ISO-8859-1, which maps every byte to a
            // character.
            stringBuilder.append(new String(entityBytes, 0, Math.min(entitySize, ENTITY_MAX_LOG_BYTES),
                    MoreObjects.firstNonNull(charset, StandardCharsets.ISO_8859_1)));
        }
        // Example: a 10000-byte body reads 8193 bytes, decodes the first 8192 and appends
        // ...more...; a body of exactly 8192 bytes gets no marker.
        if (entitySize > ENTITY_MAX_LOG_BYTES) {
            stringBuilder.append("...more...");
        }

        // Rewinds to the mark so the caller can still read the body from the start.
        stream.reset();

        return stringBuilder.toString();
    }


    private static InputStream decompressInput(InputStream stream, String contentEncoding) throws IOException {
        // Only gzip, x-gzip and deflate are accepted; the match is case-sensitive, and any other
        // encoding throws.
        switch (contentEncoding) {
            case "gzip":
            case "x-gzip":
                return new GZIPInputStream(stream);
            case "deflate":
                return new InflaterInputStream(stream);
            default:
                throw new IllegalArgumentException("Unsupported Content-Encoding: " + contentEncoding);
        }
    }

}
