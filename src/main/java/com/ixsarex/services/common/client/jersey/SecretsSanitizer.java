/*
 * Masks secrets in URIs, bodies, maps, collections, JSON trees and single values by replacing them
 * with MASK. Most masking depends on names: isSecretName normalizes a header, parameter or field
 * name and checks it against the three name lists. Values without a name are masked by their form
 * in sanitizeValue, which looks for authorization scheme prefixes and JWT-like tokens.
 * sanitizeObject dispatches on runtime type, and maps and collections recurse through
 * sanitizeNestedValue, which routes other types back to sanitizeObject. Bodies are routed by
 * content type, or by their first characters, to a JSON tree walk, form pair splitting or an XML
 * regex.
 */
package com.ixsarex.services.common.client.jersey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.ixsarex.services.common.monitor.impl.MonitoringUtils;
import com.ixsarex.services.common.utils.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.core.Form;

import org.apache.commons.lang3.StringUtils;

/**
 * Masks secrets (passwords, tokens, keys, codes...) in URIs, bodies, maps, collections and header values before they
 * are logged or monitored. Stateless and thread-safe.
 */
public class SecretsSanitizer {
    /**
     * Text that replaces every masked value; in the textual JSON fallback it is also wrapped in
     * quotes.
     */
    public static final String MASK = "******";

    /** Normalized names (lower case, letters and digits only) containing one of these are secret. */
    private static final List<String> SECRET_NAME_PARTS = List.of("password", "passwd", "secret", "token", "apikey",
            "privatekey", "accesskey", "credential", "assertion", "signature", "cookie", "authorization", "sessionid");
    /** Normalized names equal to one of these are secret. */
    private static final Set<String> SECRET_NAMES = Set.of("code", "pwd", "pass", "sig", "auth", "session", "otp", "pin");
    /** Normalized names ending with one of these only describe a secret and are not secret themselves. */
    private static final List<String> NON_SECRET_SUFFIXES = List.of("url", "uri", "type", "expiresin", "expiresat");

    /**
     * Compared with the lower-cased first word of a value, and only when a space follows it, so a
     * lone "Bearer" is not treated as a scheme.
     */
    private static final List<String> AUTH_SCHEMES = List.of("basic", "bearer", "digest", "ntlm", "negotiate", "oauth");
    /**
     * Three dot-separated base64url segments, the first starting with eyJ; the middle segment must
     * be non-empty. Matches are searched anywhere in a value, so "x eyJa.b.c y" becomes "x ******
     * y".
     */
    private static final Pattern JWT_PATTERN = Pattern.compile("eyJ[A-Za-z0-9_-]*\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*");
    /**
     * Group 1 is the qualified tag name, group 2 the local name, group 3 the attributes with their
     * leading space, group 4 the text. The \1 backreference requires the same closing tag, and
     * [^<]* excludes child elements, so only leaf elements match.
     */
    private static final Pattern XML_ELEMENT_PATTERN =
            Pattern.compile("<((?:[\\w.-]+:)?([\\w.-]+))(\\s[^>]*)?>([^<]*)</\\1\\s*>");
    /**
     * Group 1 is an unescaped key, group 2 the colon with its spacing, group 3 either a quoted
     * string (escapes allowed) or a bare token ending at whitespace, comma, } or ]. It is used
     * only when the JSON cannot be parsed.
     */
    private static final Pattern JSON_PAIR_PATTERN =
            Pattern.compile("\"([^\"\\\\]*)\"(\\s*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s,}\\]]+)");

    public SecretsSanitizer() {
        // stateless
    }

    /**
     * Masks only the user info and query parameters whose names pass isSecretName.
     */
    public URI sanitizeUri(URI uri) {
        return sanitizeUri(uri, Collections.emptySet());
    }

    /**
     * Masks the user info and the values of secret query parameters.
     *
     * @param extraSecretQueryParams names of further query parameters to mask (e.g. API keys)
     */
    public URI sanitizeUri(URI uri, Set<String> extraSecretQueryParams) {
        // Returns the input for null, for opaque URIs such as mailto:, and when there is neither
        // user info nor a query, because there is nothing to mask.
        if (uri == null || uri.isOpaque() || (uri.getRawUserInfo() == null && uri.getRawQuery() == null)) {
            return uri;
        }
        // Rebuilds from the raw components so that percent-encoding in the path, query and
        // fragment is kept as it was.
        StringBuilder result = new StringBuilder();
        if (uri.getScheme() != null) {
            result.append(uri.getScheme()).append(':');
        }
        if (uri.getRawAuthority() != null) {
            result.append("//");
            if (uri.getRawUserInfo() != null) {
                result.append(MASK).append('@');
            }
            if (uri.getHost() != null) {
                result.append(uri.getHost());
                if (uri.getPort() != -1) {
                    result.append(':').append(uri.getPort());
                }
            } else {
                // A registry-based authority has no host, so the raw authority is copied, without
                // its user-info part when one is present.
                result.append(uri.getRawUserInfo() != null
                        ? StringUtils.substringAfter(uri.getRawAuthority(), "@") : uri.getRawAuthority());
            }
        }
        result.append(StringUtils.defaultString(uri.getRawPath()));
        if (uri.getRawQuery() != null) {
            // Names in extraSecretQueryParams are compared case-insensitively, in addition to the
            // isSecretName check.
            result.append('?').append(sanitizeUrlEncoded(uri.getRawQuery(), extraSecretQueryParams));
        }
        if (uri.getRawFragment() != null) {
            result.append('#').append(uri.getRawFragment());
        }
        // If the rebuilt text does not parse as a URI, the input URI is returned.
        try {
            return URI.create(result.toString());
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }

    /**
     * Masks secret fields of a JSON, form (URL encoded) or XML body.
     *
     * @param contentType the media type of the body, may be empty (the kind is then guessed from the body)
     */
    @Nullable
    public String sanitizeBody(@Nullable String body, @Nullable String contentType) throws IOException {
        // Null, empty and whitespace-only bodies are returned as they are.
        if (StringUtils.isBlank(body)) {
            return body;
        }
        // A null content type becomes "", which turns on guessing. JSON is checked first, then
        // form, then XML. With no type, "a=1&password=x" is a form, while "a = 1" contains
        // whitespace, skips the form branch and is returned unchanged.
        String type = StringUtils.lowerCase(StringUtils.defaultString(contentType), Locale.ROOT);
        String trimmed = body.trim();
        if (type.contains("json") || (type.isEmpty() && (trimmed.startsWith("{") || trimmed.startsWith("[")))) {
            return sanitizeJson(body);
        } else if (type.contains("x-www-form-urlencoded")
                || (type.isEmpty() && trimmed.contains("=") && !StringUtils.containsWhitespace(trimmed))) {
            return sanitizeUrlEncoded(body, Collections.emptySet());
        } else if (type.contains("xml") || (type.isEmpty() && trimmed.startsWith("<"))) {
            return sanitizeXml(body);
        }
        return body;
    }

    /**
     * Sanitizes a request entity: maps, forms, collections, strings (as bodies) and beans (through their JSON form).
     */
    @Nullable
    public Object sanitizeObject(@Nullable Object entity) {
        // Scalars, byte arrays and streams are returned without being read, so a stream is not
        // consumed.
        if (entity == null || entity instanceof Number || entity instanceof Boolean || entity instanceof Enum
                || entity instanceof byte[] || entity instanceof InputStream) {
            return entity;
        } else if (entity instanceof String) {
            try {
                // A top-level string is parsed as a body whose kind is guessed; on IOException the
                // whole value becomes MASK.
                return sanitizeBody((String) entity, "");
            } catch (IOException e) {
                return MASK;
            }
        } else if (entity instanceof Form) {
            // Form.asMap values are lists, so each value goes through sanitizeValues unless the
            // key is secret.
            return sanitizeMap(((Form) entity).asMap());
        } else if (entity instanceof Map) {
            return sanitizeMap((Map<?, ?>) entity);
        } else if (entity instanceof Collection) {
            return sanitizeValues((Collection<?>) entity);
        } else if (entity instanceof JsonNode) {
            // sanitizeJsonNode edits the tree in place, so a copy is sanitized and the caller's
            // node stays unchanged.
            return sanitizeJsonNode(((JsonNode) entity).deepCopy());
        }
        try {
            // Beans are converted to a JsonNode tree, and the result has that type. A value-node
            // result (a bean that serializes to a scalar) returns the original entity. If the
            // conversion fails, only the simple class name is returned.
            JsonNode node = JsonUtil.objectMapper().valueToTree(entity);
            return node.isValueNode() ? entity : sanitizeJsonNode(node);
        } catch (IllegalArgumentException e) {
            return entity.getClass().getSimpleName();
        }
    }

    /**
     * Builds a new list in the same iteration order; the input collection is not changed.
     */
    public Collection<?> sanitizeValues(Collection<?> values) {
        List<Object> result = new ArrayList<>(values.size());
        for (Object value : values) {
            result.add(sanitizeNestedValue(value));
        }
        return result;
    }

    /**
     * Keys keep the input's iteration order, and non-string keys are checked through
     * String.valueOf. A secret key masks its whole value, even a nested map. Null values stay null
     * because sanitizeObject(null) returns null.
     */
    public <K> Map<K, Object> sanitizeMap(Map<K, ?> map) {
        Map<K, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key,
                value != null && isSecretName(String.valueOf(key)) ? MASK : sanitizeNestedValue(value)));
        return result;
    }

    /**
     * Masks a value which looks like a secret (an authorization header value, a JWT).
     */
    public String sanitizeValue(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // When the value has no space, substringBefore returns the whole trimmed value. For
        // "Bearer abc" the scheme is "bearer", so the value goes to
        // MonitoringUtils.maskAuthorizationHeaderValue.
        String scheme = StringUtils.substringBefore(value.trim(), " ").toLowerCase(Locale.ROOT);
        if (AUTH_SCHEMES.contains(scheme) && value.trim().contains(" ")) {
            return MonitoringUtils.maskAuthorizationHeaderValue(value.trim());
        }
        // The first find only decides; replaceAll then masks every JWT-looking match in the value.
        if (JWT_PATTERN.matcher(value).find()) {
            return JWT_PATTERN.matcher(value).replaceAll(MASK);
        }
        return value;
    }

    /**
     * Masks the value when the name (header, parameter or field) is secret, otherwise see {@link #sanitizeValue(String)}.
     */
    public String sanitizeValue(String name, @Nullable String value) {
        // A secret name masks any non-null value, including an empty string; null stays null.
        if (value != null && isSecretName(name)) {
            return MASK;
        }
        return sanitizeValue(value);
    }

    /**
     * Strings here are treated as values, not bodies, so JSON text nested in a map or list is not
     * parsed, unlike a top-level string in sanitizeObject.
     */
    @Nullable
    private Object sanitizeNestedValue(@Nullable Object value) {
        if (value instanceof String) {
            return sanitizeValue((String) value);
        } else if (value instanceof Map) {
            return sanitizeMap((Map<?, ?>) value);
        } else if (value instanceof Collection) {
            return sanitizeValues((Collection<?>) value);
        }
        return sanitizeObject(value);
    }

    /**
     * Re-serialization goes through the shared mapper, so the output follows its formatting rather
     * than the input's. In the textual fallback, {"token": 12, becomes {"token": "******",.
     */
    private String sanitizeJson(String body) {
        try {
            JsonNode node = JsonUtil.objectMapper().readTree(body);
            return JsonUtil.objectMapper().writeValueAsString(sanitizeJsonNode(node));
        } catch (IOException e) {
            // not parsable, mask "name": value pairs textually
            return replaceAll(JSON_PAIR_PATTERN, body,
                    m -> isSecretName(m.group(1)) ? "\"" + m.group(1) + "\"" + m.group(2) + "\"" + MASK + "\"" : m.group());
        }
    }

    /**
     * Secret-named fields with non-null values, objects and arrays included, become the text MASK.
     * Arrays are handled element by element, and text nodes go through sanitizeValue. Other value
     * nodes are returned as they are.
     */
    private JsonNode sanitizeJsonNode(JsonNode node) {
        if (node instanceof ObjectNode) {
            ObjectNode objectNode = (ObjectNode) node;
            // Values are replaced through the iterator's entries, not objectNode.set, so the map
            // is not structurally changed during iteration.
            Iterator<Map.Entry<String, JsonNode>> fields = objectNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (!field.getValue().isNull() && isSecretName(field.getKey())) {
                    field.setValue(TextNode.valueOf(MASK));
                } else {
                    field.setValue(sanitizeJsonNode(field.getValue()));
                }
            }
        } else if (node instanceof ArrayNode) {
            ArrayNode arrayNode = (ArrayNode) node;
            for (int i = 0; i < arrayNode.size(); i++) {
                arrayNode.set(i, sanitizeJsonNode(arrayNode.get(i)));
            }
        } else if (node.isTextual()) {
            // A new TextNode is created only when sanitizeValue changed the text.
            String sanitized = sanitizeValue(node.textValue());
            return sanitized.equals(node.textValue()) ? node : TextNode.valueOf(sanitized);
        }
        return node;
    }

    /**
     * Extra names are lower-cased once. Pairs without '=' are kept, and only the value is replaced
     * while the raw name stays: "client_secret=abc&x=1" becomes "client_secret=******&x=1".
     * splitAsStream drops trailing empty segments, so "a=1&" becomes "a=1".
     */
    private String sanitizeUrlEncoded(String encoded, Set<String> extraSecretNames) {
        Set<String> extraNames = extraSecretNames.stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        return Pattern.compile("&").splitAsStream(encoded)
                .map(pair -> {
                    int separator = pair.indexOf('=');
                    if (separator < 0) {
                        return pair;
                    }
                    // The name is decoded before the check, so an encoded name such as "api%5Fkey"
                    // is checked as "api_key".
                    String name = decode(pair.substring(0, separator));
                    if (isSecretName(name) || extraNames.contains(name.toLowerCase(Locale.ROOT))) {
                        return pair.substring(0, separator + 1) + MASK;
                    }
                    return pair;
                })
                .collect(Collectors.joining("&"));
    }

    /**
     * A leaf element is masked when its local name is secret and its text is non-empty (whitespace
     * counts). The prefix and attributes are kept: <ns:Password Type="x">p</ns:Password> becomes
     * <ns:Password Type="x">******</ns:Password>.
     */
    private String sanitizeXml(String body) {
        return replaceAll(XML_ELEMENT_PATTERN, body, m -> isSecretName(m.group(2)) && !m.group(4).isEmpty()
                ? "<" + m.group(1) + StringUtils.defaultString(m.group(3)) + ">" + MASK + "</" + m.group(1) + ">"
                : m.group());
    }

    private static String replaceAll(Pattern pattern, String text, Function<Matcher, String> replacer) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement keeps $ and \ in the replacement from being read as group
            // references; a replacer that returns m.group() leaves the match unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacer.apply(matcher)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * '+' decodes to a space; malformed escapes such as "%zz" throw IllegalArgumentException, and
     * the raw text is then used.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static boolean isSecretName(@Nullable String name) {
        if (name == null) {
            return false;
        }
        // Normalizing makes "X-Api-Key" into "xapikey", which contains "apikey".
        String normalized = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // The suffix rule runs first, so "password_url" ("passwordurl") is not secret; a name that
        // normalizes to empty, such as "--", is not secret either.
        if (normalized.isEmpty() || NON_SECRET_SUFFIXES.stream().anyMatch(normalized::endsWith)) {
            return false;
        }
        // Exact names match only whole: "code" is secret, "zipcode" is not; parts match anywhere,
        // so "access_token" is secret.
        return SECRET_NAMES.contains(normalized) || SECRET_NAME_PARTS.stream().anyMatch(normalized::contains);
    }
}
