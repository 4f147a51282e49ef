/*
 * Immutable runtime copy of a SecurityParam's values, keyed by parameter id inside
 * ServiceSecurity. There, value is filled into configurations that lack the key and is advertised
 * as the default. If visible is false, getParameters hides the parameter, and mandatory sets its
 * required flag.
 */
package com.ixsarex.services.spi.auth.annotations;

public class SecurityParamCustomization {
    private final String paramId;
    private final String value;
    private final boolean visible;
    private final boolean mandatory;

    public SecurityParamCustomization(String paramId, String value, boolean visible, boolean mandatory) {
        this.paramId = paramId;
        this.value = value;
        this.visible = visible;
        this.mandatory = mandatory;
    }

    public String getParamId() {
        return paramId;
    }

    public String getValue() {
        return value;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * Copies all four annotation elements unchanged, so an omitted value arrives as an empty
     * string, not null.
     */
    public static SecurityParamCustomization fromAnnotation(SecurityParam annotation) {
        return new SecurityParamCustomization(annotation.paramId(), annotation.value(), annotation.visible(), annotation.mandatory());
    }
}
