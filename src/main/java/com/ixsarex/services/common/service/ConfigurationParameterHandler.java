/*
 * Describes a parameter class by reflection and parses raw parameter maps into instances of it.
 * The constructor scans the class once: it collects the declared groups first, then walks the
 * fields of the class and, optionally, its superclasses to build an ordered map from each field to
 * its parameter description. getParameters and getParameterGroups publish those descriptions.
 * parse uses the same field map to check mandatory values, convert each raw value by field type
 * through ParameterHandler, and set it on a new instance. All per-field errors are gathered and
 * thrown together as one ValidationFailedServiceException.
 */
package com.ixsarex.services.common.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsarex.services.common.EntityAttributesParameter;
import com.ixsarex.services.common.ParameterHandler;
import com.ixsarex.services.common.utils.PropertyUtils;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.StandardParameterGroup;
import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.impl.ConfigurationParameterBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationParameterHandler<T> {

    private final Class<T> parameterClass;

    /**
     * Insertion-ordered, so the class's own fields are listed before inherited ones, each in the
     * order getDeclaredFields returns them.
     */
    private final Map<Field, com.ixsarex.services.spi.ConfigurationParameter> fieldMap = new LinkedHashMap<>();

    /**
     * Keyed by group id, so a repeated id keeps its first position but takes the later name.
     */
    private final Map<String, com.ixsarex.services.spi.ConfigurationParameterGroup> groupMap = new LinkedHashMap<>();

    public ConfigurationParameterHandler(Class<T> parameterClass) {
        this(parameterClass, true, true);
    }

    public ConfigurationParameterHandler(Class<T> parameterClass, boolean useOnlyAnnotatedFields) {
        this(parameterClass, useOnlyAnnotatedFields, true);
    }

    public ConfigurationParameterHandler(Class<T> parameterClass, boolean useOnlyAnnotatedFields, boolean includeParentFields) {
        this.parameterClass = parameterClass;
        buildGroupMap(parameterClass);
        buildFieldMap(parameterClass, useOnlyAnnotatedFields, includeParentFields);
    }

    private void buildGroupMap(Class<? super T> parameterClass) {
        ConfigurationParameterGroup[] groupAnnotations = parameterClass.getAnnotationsByType(ConfigurationParameterGroup.class);
        if (groupAnnotations != null) {
            for (ConfigurationParameterGroup annotation : groupAnnotations) {
                groupMap.put(annotation.id(), new com.ixsarex.services.spi.ConfigurationParameterGroup(annotation.id(), annotation.name()));
            }
        }
        // Added last. If a declared group already used the default id, its entry is replaced by
        // the standard one but keeps its earlier position in the ordered map.
        groupMap.put(StandardParameterGroup.DEFAULT.getId(), StandardParameterGroup.DEFAULT.toGroup());
    }

    private void buildFieldMap(Class<? super T> parameterClass, boolean useOnlyAnnotatedFields, boolean includeParentFields) {
        for (Field field : parameterClass.getDeclaredFields()) {
            // Static constants and compiler-generated fields are never treated as parameters.
            if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) {
                // ignore
            } else {
                ConfigurationParameter annotation = getAnnotation(field);
                if (annotation != null) {
                    com.ixsarex.services.spi.ConfigurationParameter parameter = getBasicConfigurationParameterFromAnnotation(annotation);
                    fieldMap.put(field, parameter);
                } else if (!useOnlyAnnotatedFields) {
                    com.ixsarex.services.spi.ConfigurationParameter parameter = getBasicConfigurationParameterFromField(field);
                    fieldMap.put(field, parameter);
                }
            }
        }
        if (includeParentFields && parameterClass.getSuperclass() != null) {
            // Superclass fields are appended after the subclass's fields. The recursion passes
            // true, so once enabled, every ancestor up to Object is scanned.
            buildFieldMap(parameterClass.getSuperclass(), useOnlyAnnotatedFields, true);
        }
    }

    @Nullable
    private ConfigurationParameter getAnnotation(Field field) {
        if (field.isAnnotationPresent(ConfigurationParameter.class)) {
            return field.getAnnotation(ConfigurationParameter.class);
        } else {
            // Meta-annotation case: the first field annotation whose own type carries
            // ConfigurationParameter supplies the values. As a result, every field using that
            // custom annotation shares the same id, name and data type.
            for (Annotation a : field.getAnnotations()) {
                if (a.annotationType().isAnnotationPresent(ConfigurationParameter.class)) {
                    return a.annotationType().getAnnotation(ConfigurationParameter.class);
                }
            }
        }
        return null;
    }

    private com.ixsarex.services.spi.ConfigurationParameter getBasicConfigurationParameterFromField(Field field) {
        // Enums are described as strings, and double and Double map to FLOAT just as float does.
        // EntityAttributesParameter has a converter but no entry here, so an unannotated field of
        // that type throws below.
        BaseDataType baseDataType = field.getType().isEnum() ? BaseDataType.STRING : BASE_DATA_TYPE_CONVERSIONS.get(field.getType());
        if (baseDataType == null) {
            throw new NullPointerException("Base data type does not exist for type: " + field.getType().getSimpleName());
        }
        // The field name serves as both id and name, and the parameter is optional. The
        // description is the fully qualified type name, for example java.lang.Integer for an
        // Integer field.
        return new ConfigurationParameterBuilder(field.getName(), field.getName(), baseDataType, false)
            .setDescription(field.getType().getName())
            .build();
    }

    private com.ixsarex.services.spi.ConfigurationParameter getBasicConfigurationParameterFromAnnotation(ConfigurationParameter parameter) {
        return new ConfigurationParameterBuilder(parameter.id(), parameter.name(), parameter.dataType(), parameter.mandatory())
            .setRole(parameter.role())
            .setDescription(parameter.description())
            .setPlaceholder(parameter.placeholder())
            .setGroup(parameter.group())
            .build();
    }

    public List<com.ixsarex.services.spi.ConfigurationParameter> getParameters() {
        // Copies into an immutable list, so callers cannot change the handler's state.
        return ImmutableList.copyOf(fieldMap.values());
    }

    public List<com.ixsarex.services.spi.ConfigurationParameterGroup> getParameterGroups() {
        return ImmutableList.copyOf(groupMap.values());
    }

    public T parse(Map<String, Object> executionParameters) {
        T params;
        try {
            // Requires an accessible no-argument constructor, and any reflective failure is
            // wrapped in ServiceException.
            params = parameterClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServiceException(e);
        }

        ParameterHandler parameterHandler = new ParameterHandler(executionParameters);
        Map<String, String> parameterIdErrorMap = new HashMap<>();

        for (Map.Entry<Field, com.ixsarex.services.spi.ConfigurationParameter> entry : fieldMap.entrySet()) {
            com.ixsarex.services.spi.ConfigurationParameter parameter = entry.getValue();
            String parameterId = parameter.getId();
            // The mandatory check looks at the raw map value, before any conversion takes place.
            Object parameterValue = executionParameters.get(parameterId);

            if (!checkParameterValueValid(parameter, parameterValue)) {
                parameterIdErrorMap.put(parameterId, "Value missing for mandatory parameter");
            } else {
                Field field = entry.getKey();
                // Throws IllegalArgumentException for an unsupported field type. That exception is
                // not caught below and ends the whole parse.
                ConfigurationParameterHandler.ParameterConverter parameterConverter = getParameterConverter(field, parameterHandler);

                Object value;
                try {
                    value = parameterConverter.convert(parameterHandler, parameterId);
                    // A null cannot be stored in a primitive field, so when the parameter is
                    // absent the field keeps its default, for example 0 for an int or false for a
                    // boolean.
                    if (value != null || !field.getType().isPrimitive())
                        PropertyUtils.setProperty(params, field.getName(), value);
                } catch (ServiceException ex) {
                    // Conversion errors are recorded under the parameter id and parsing continues,
                    // so one call reports every bad parameter.
                    parameterIdErrorMap.put(parameterId, ex.getMessage());
                }

            }
        }

        // The error map is a HashMap, so the order of entries in the resulting message is
        // unspecified.
        if (!parameterIdErrorMap.isEmpty()) {
            throw new ValidationFailedServiceException(parameterIdErrorMap);
        }
        return params;
    }

    /**
     * Maps each supported field type to a reader on ParameterHandler. Primitive and wrapper types
     * share the same reader, and an empty Optional becomes null.
     */
    private static final Map<Class<?>, ParameterConverter> TYPE_CONVERSIONS = ImmutableMap.<Class<?>, ParameterConverter>builder()
        .put(String.class, (parameterHandler, param) -> parameterHandler.getString(param).orElse(null))
        .put(Date.class, (parameterHandler, param) -> parameterHandler.getDate(param).orElse(null))
        .put(Boolean.class, (parameterHandler, param) -> parameterHandler.getBoolean(param).orElse(null))
        .put(boolean.class, (parameterHandler, param) -> parameterHandler.getBoolean(param).orElse(null))
        .put(Integer.class, (parameterHandler, param) -> parameterHandler.getInteger(param).orElse(null))
        .put(int.class, (parameterHandler, param) -> parameterHandler.getInteger(param).orElse(null))
        .put(Long.class, (parameterHandler, param) -> parameterHandler.getLong(param).orElse(null))
        .put(long.class, (parameterHandler, param) -> parameterHandler.getLong(param).orElse(null))
        .put(Double.class, (parameterHandler, param) -> parameterHandler.getDouble(param).orElse(null))
        .put(double.class, (parameterHandler, param) -> parameterHandler.getDouble(param).orElse(null))
        .put(Float.class, (parameterHandler, param) -> parameterHandler.getFloat(param).orElse(null))
        .put(float.class, (parameterHandler, param) -> parameterHandler.getFloat(param).orElse(null))
        .put(byte[].class, (parameterHandler, param) -> parameterHandler.getBinary(param).orElse(null))
        .put(EntityAttributesParameter.class,
            (parameterHandler, param) -> parameterHandler.getEntityAttributesParameter(param).orElse(null))
        .build();

    /**
     * Gives the data type used to describe an unannotated field, and is consulted only by
     * getBasicConfigurationParameterFromField.
     */
    private static final Map<Class<?>, BaseDataType> BASE_DATA_TYPE_CONVERSIONS = ImmutableMap.<Class<?>, BaseDataType>builder()
        .put(String.class, BaseDataType.STRING)
        .put(Date.class, BaseDataType.DATE)
        .put(Boolean.class, BaseDataType.BOOLEAN)
        .put(boolean.class, BaseDataType.BOOLEAN)
        .put(Integer.class, BaseDataType.INTEGER)
        .put(int.class, BaseDataType.INTEGER)
        .put(Long.class, BaseDataType.LONG)
        .put(long.class, BaseDataType.LONG)
        .put(Double.class, BaseDataType.FLOAT)
        .put(double.class, BaseDataType.FLOAT)
        .put(Float.class, BaseDataType.FLOAT)
        .put(float.class, BaseDataType.FLOAT)
        .put(byte[].class, BaseDataType.BINARY)
        .build();

    private interface ParameterConverter {
        @Nullable
        Object convert(ParameterHandler parameterHandler, String param);
    }

    /**
     * Looks up the exact type first. Enums are handled separately because each enum class is its
     * own type and cannot be listed in the map.
     */
    private static ParameterConverter getParameterConverter(Field field, ParameterHandler parameterHandler) {
        ParameterConverter parameterConverter = TYPE_CONVERSIONS.get(field.getType());
        if (parameterConverter == null) {
            if (field.getType().isEnum()) {
                @SuppressWarnings("rawtypes") Class enumType = field.getType();
                parameterConverter = (ParameterHandler handler, String param) -> parameterHandler.getEnum(enumType, param).orElse(null);
            } else {
                throw new IllegalArgumentException("Type conversion does not exist for type: " + field.getType().getSimpleName());
            }
        }
        return parameterConverter;
    }

    private static boolean checkParameterValueValid(com.ixsarex.services.spi.ConfigurationParameter parameter, @Nullable Object value) {
        // Optional parameters always pass. A mandatory one fails on null or on a value whose
        // string form is blank, so an empty or whitespace string fails while the number 0 passes
        // because its text is "0".
        return !parameter.isMandatory() || value != null && !StringUtils.isBlank(value.toString());
    }
}
