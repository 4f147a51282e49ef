/*
 * Wraps a GraalVM polyglot Value so that callers get back the same wrapper type. Through Lombok
 * delegation, the Value methods are exposed unchanged, except those that return another Value;
 * those are rewritten to wrap their result. Added accessors accept a fallback and return it
 * instead of throwing when the value has the wrong kind, is empty or is undefined. Key and
 * presence checks raise IllegalStateException with readable messages.
 */
package com.pelvaro.microapps.script.execution.util;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.experimental.Delegate;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.TypeLiteral;
import org.graalvm.polyglot.Value;

@FieldDefaults(level = AccessLevel.PROTECTED, makeFinal = true)
public class PolyglotValue {

    /**
     * Captures the generic Map<String, String> type for Value.as, which a plain Class object
     * cannot express; getAsStringMap relies on it.
     */
    public static final TypeLiteral<Map<String, String>> STRING_MAP = new TypeLiteral<Map<String, String>>() {
    };

    /**
     * Lombok generates forwarding methods for every public Value method except the signatures
     * listed in ExcludedMethods, so calls such as isNull, hasArrayElements, getArraySize and
     * asString in this class go to the wrapped value.
     */
    @Delegate(excludes = ExcludedMethods.class)
    protected final Value wrapped;

    /**
     * A null input gives null rather than an exception; otherwise the value is re-wrapped through
     * its own context.
     */
    public static PolyglotValue asValue(Value value) {

        if (value == null) {
            return null;
        }

        return asValue(value, value.getContext());
    }

    public static PolyglotValue asValue(Object o, Context context) {
        // Validate.notNull throws NullPointerException when the context is missing.
        Validate.notNull(context, "The context must not be null");
        return new PolyglotValue(context.asValue(o));
    }

    protected PolyglotValue(Value wrapped) {
        Validate.notNull(wrapped, "The wrapped value must not be null for PolyglotValue");
        this.wrapped = wrapped;
    }

    /**
     * Converts using the context that owns the wrapped value, so the result belongs to the same
     * context.
     */
    public PolyglotValue asValue(Object o) {
        return new PolyglotValue(getContext().asValue(o));
    }

    public boolean isNotNull() {
        return !wrapped.isNull();
    }

    public boolean isUndefined() {
        // A value counts as undefined only when it maps to a null host object and its string form
        // is exactly "undefined"; a plain null fails the string test.
        return wrapped.as(Object.class) == null && wrapped.toString().equals("undefined");
    }

    public boolean isPresent() {
        return !isNull() && !isUndefined();
    }

    public Value asValue() {
        return wrapped;
    }

    public PolyglotValue getArrayElement(long index) {
        return new PolyglotValue(wrapped.getArrayElement(index));
    }

    public void doOnArrayElements(Consumer<PolyglotValue> consumer) {
        if (hasArrayElements()) {
            // Does nothing for non-arrays; the size is read again on each pass and the index is an
            // int.
            for (int i = 0; i < getArraySize(); i++) {
                PolyglotValue value = getArrayElement(i);
                consumer.accept(value);
            }
        }
    }

    public PolyglotValue getMember(String identifier) {
        Value value = wrapped.getMember(identifier);

        // Value.getMember returns null for a missing member, and that null is passed through
        // unwrapped.
        if (value == null) {
            return null;
        }

        return new PolyglotValue(value);
    }

    public PolyglotValue execute(Object... arguments) {
        return new PolyglotValue(wrapped.execute(arguments));
    }

    public PolyglotValue newInstance(Object... arguments) {
        return new PolyglotValue(wrapped.newInstance(arguments));
    }

    public PolyglotValue invokeMember(String identifier, Object... arguments) {
        return new PolyglotValue(wrapped.invokeMember(identifier, arguments));
    }

    public String asString(String defaultValue) {
        // An undefined value, a null string or an empty string all give the fallback; for example,
        // "" with fallback "x" gives "x".
        String val;
        if (isUndefined()) {
            val = defaultValue;
        } else {
            val = asString();
        }
        return StringUtils.defaultIfEmpty(val, defaultValue);
    }

    @Override
    public String toString() {
        // Strings come out without quotes; other values use the Value's own text form.
        return wrapped.isString() ? wrapped.asString() : String.valueOf(wrapped);
    }

    public String toString(String defaultValue) {
        if (wrapped == null) {
            return defaultValue;
        }
        String val = toString();
        // The text is compared with "null", which is what String.valueOf gives for a null
        // reference, so a value rendering as "null" also returns the fallback.
        if (String.valueOf((Object) null).equals(val)) {
            return defaultValue;
        }
        return StringUtils.defaultIfEmpty(val, defaultValue);
    }

    public Boolean asBoolean(Boolean defaultValue) {
        Boolean val;
        // A non-boolean value returns the fallback instead of letting asBoolean throw.
        if (isBoolean()) {
            val = asBoolean();
        } else {
            val = null;
        }
        return ObjectUtils.defaultIfNull(val, defaultValue);
    }

    public Integer asInt(Integer defaultValue) {
        // Guarded by fitsInInt so that, for example, 3.5 or 2^40 returns the fallback rather than
        // failing in asInt.
        if (fitsInInt()) {
            Integer val = asInt();
            return ObjectUtils.defaultIfNull(val, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public Double asDouble(Double defaultValue) {
        // Guarded by fitsInDouble in the same way as asInt.
        if (fitsInDouble()) {
            Double val = asDouble();
            return ObjectUtils.defaultIfNull(val, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public Map<String, String> getAsStringMap() {
        return as(STRING_MAP);
    }

    public void checkKeys(String objectName, String... expectedKeys) {
        // Only extra keys are reported; expected keys that are absent pass. For keys {a, b, c}
        // with expected a and b, the message ends "Unexpected keys for object 'x': c".
        ImmutableSet<String> allowedValues = ImmutableSet.copyOf(expectedKeys);

        List<String> unexpectedKeys = getMemberKeys().stream()
                .filter(Predicate.not(allowedValues::contains))
                .collect(Collectors.toList());

        if (!unexpectedKeys.isEmpty()) {
            throw new IllegalStateException("Unexpected keys for object '" + objectName + "': " + Joiner.on(", ").join(unexpectedKeys));
        }
    }

    public PolyglotValue assertIsPresent(String invalidMessage) {
        // Throws IllegalStateException formatted as "message: value text"; it returns this so
        // calls can be chained.
        Validate.validState(isPresent(), "%s: %s", invalidMessage, this.toString());
        return this;
    }

    /*
     * Value methods that are not delegated, because this class wraps their results itself
     */
    private interface ExcludedMethods {
        /**
         * Exclusion matches by exact signature; if a signature here stopped matching Value, Lombok
         * would generate a forwarding method that collides with the hand-written wrapper of the
         * same name and parameters.
         */
        Value getArrayElement(long index);

        Value getMember(String identifier);

        Value execute(Object... arguments);

        Value newInstance(Object... arguments);

        Value invokeMember(String identifier, Object... arguments);
    }
}
