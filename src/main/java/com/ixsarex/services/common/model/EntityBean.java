/*
 * Runtime type annotation marking a class as an entity bean, carrying its name, display name,
 * description, naming style, filtering and selection flags, mandatory flag and loading type.
 */
package com.ixsarex.services.common.model;

import com.ixsarex.services.common.utils.NamingUtils;
import com.ixsarex.services.spi.model.EntityLoadingType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityBean {

    String value() default "";

    String displayName() default "";

    String description() default "";

    NamingStyle namingStyle() default NamingStyle.UNDERSCORE;

    boolean filterable() default false;

    boolean preselected() default true;

    boolean selectableAttributes() default false;

    boolean mandatory() default true;

    EntityLoadingType loadingType() default EntityLoadingType.PULL;

    /**
     * AS_IS returns the name unchanged; UNDERSCORE, the default style, delegates to
     * NamingUtils.convertToUnderscore.
     */
    enum NamingStyle {

        AS_IS(s -> s),
        UNDERSCORE(NamingUtils::convertToUnderscore);

        private Function<String, String> convertFnc;

        NamingStyle(final Function<String, String> convertFnc) {
            this.convertFnc = convertFnc;
        }

        /**
         * Applies the function each constant received in its constructor.
         */
        public String convert(final String name) {
            return convertFnc.apply(name);
        }
    }
}
