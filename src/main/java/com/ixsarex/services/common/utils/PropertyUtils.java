/*
 * Reflection helpers over JavaBean properties. setProperty, describe and copyProperties go through
 * one shared commons-beanutils instance that also recognizes fluent setters. getPropertyValues
 * uses the JDK Introspector with a per-class descriptor cache. Reflection failures are rethrown
 * unchecked, as IllegalStateException or, for copyProperties, as ServiceException.
 */
package com.ixsarex.services.common.utils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsarex.services.spi.ServiceException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.beanutils.FluentPropertyBeanIntrospector;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {

    private static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class);

    /**
     * Holds descriptors per class. An entry is dropped 30 minutes after last access, or earlier
     * under memory pressure because values are soft, and is then recomputed.
     */
    private static final Cache<Class, List<PropertyDescriptor>> beanPropertiesCache = CacheBuilder.newBuilder().expireAfterAccess(30, TimeUnit.MINUTES).softValues().build();

    private PropertyUtils() {

    }

    private static final PropertyUtilsBean PROPERTY_UTILS = getInstance();

    /**
     * name follows the beanutils property syntax; failures are logged and then rethrown as
     * IllegalStateException.
     */
    public static void setProperty(Object bean, String name, @Nullable Object value) {
        try {
            PROPERTY_UTILS.setProperty(bean, name, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.error("Unable to set property {} to a bean {}.", name, bean, e);
            throw new IllegalStateException(String.format("Unable to set property %s to a bean %s.", name, bean), e);
        }
    }

    public static Map<String, Object> getPropertyValues(Object bean) {
        try {
            // Check-then-put without locking, so concurrent first calls for one class may each
            // introspect, which only repeats work.
            List<PropertyDescriptor> propertyDescriptors = beanPropertiesCache.getIfPresent(bean.getClass());
            if (propertyDescriptors == null) {
                // Using Object.class as the stop class leaves out properties declared by Object,
                // such as class.
                final BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass(), Object.class);
                propertyDescriptors = Arrays.asList(beanInfo.getPropertyDescriptors());
                beanPropertiesCache.put(bean.getClass(), propertyDescriptors);
            }
            Map<String, Object> ret = new HashMap<>();
            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                // Properties without a read method are skipped, and null property values are
                // stored as null.
                if (propertyDescriptor.getReadMethod() != null) {
                    Object value = propertyDescriptor.getReadMethod().invoke(bean);
                    ret.put(propertyDescriptor.getName(), value);
                }
            }
            return ret;
        } catch (InvocationTargetException | IllegalAccessException | IntrospectionException e) {
            throw new IllegalStateException(String.format("Unable to describe bean %s.", bean), e);
        }
    }

    public static Map<String, Object> describe(Object bean) {
        try {
            return PROPERTY_UTILS.describe(bean);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException(String.format("Unable to describe bean %s.", bean), e);
        }
    }

    /**
     * The destination comes first and the source second; any exception, checked or not, is wrapped
     * in ServiceException.
     */
    public static void copyProperties(Object dest, Object orig) {
        try {
            PROPERTY_UTILS.copyProperties(dest, orig);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private static PropertyUtilsBean getInstance() {
        final PropertyUtilsBean propertyUtilsBean = new PropertyUtilsBean();
        // This introspector enables support of setter methods in Fluent API style
        propertyUtilsBean.addBeanIntrospector(new FluentPropertyBeanIntrospector());
        return propertyUtilsBean;
    }

}
