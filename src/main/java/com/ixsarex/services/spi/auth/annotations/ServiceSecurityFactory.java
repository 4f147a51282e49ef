package com.ixsarex.services.spi.auth.annotations;

import com.google.common.collect.Maps;
import com.ixsarex.services.spi.ServiceException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ServiceSecurityFactory {

    /**
     * Only static helpers are offered, so instances are not created.
     */
    private ServiceSecurityFactory() {
    }

    public static ServiceSecurity getServiceInstance(Object object) {
        ServiceSecurityStruct definition = readServiceAnnotation(object);

        Map<String, Object> serviceParameters = Maps.newHashMap();
        // If two params share a paramId, the later one replaces the earlier.
        for(SecurityParam param : definition.params) {
            serviceParameters.put(param.paramId(), SecurityParamCustomization.fromAnnotation(param));
        }

        return instantiate(definition.securityClass)
                .setParameterCustomizations(serviceParameters);
    }

    public static ServiceSecurity getUserInstance(Object object) {
        ServiceSecurityStruct definition = readUserAnnotation(object);

        Map<String, Object> userParameters = Maps.newHashMap();
        for(SecurityParam param : definition.params) {
            userParameters.put(param.paramId(), SecurityParamCustomization.fromAnnotation(param));
        }

        return instantiate(definition.securityClass)
                .setParameterCustomizations(userParameters)
                .setForUser(true);
    }

    private static ServiceSecurity instantiate(Class<? extends ServiceSecurity> securityClass) {
        try {
            // getConstructor finds only public constructors, so a security class without a public
            // no-argument constructor fails with NoSuchMethodException.
            Constructor<? extends ServiceSecurity> constructor = securityClass.getConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            // Any reflective failure, including an exception thrown by the constructor itself, is
            // rethrown as ServiceException with the cause attached.
            throw new ServiceException("Failed to instantiate :" + securityClass, e);
        }
    }

    private static ServiceSecurityStruct readServiceAnnotation(Object object) {
        ServiceSecurityStruct result = new ServiceSecurityStruct();
        if(object.getClass().isAnnotationPresent(WithServiceSecurity.class)) {
            WithServiceSecurity annotation = object.getClass().getAnnotation(WithServiceSecurity.class);
            result.securityClass = annotation.value();
            result.params = annotation.parameters();
        } else {
            // When nothing is declared, the result is no security and an empty parameter list.
            result.securityClass = NoSecurity.class;
            result.params = new SecurityParam[0];
        }
        return result;
    }

    private static ServiceSecurityStruct readUserAnnotation(Object object) {
        ServiceSecurityStruct result = new ServiceSecurityStruct();
        if(object.getClass().isAnnotationPresent(WithUserSecurity.class)) {
            WithUserSecurity annotation = object.getClass().getAnnotation(WithUserSecurity.class);
            result.securityClass = annotation.value();
            result.params = annotation.parameters();
        } else {
            result.securityClass = NoSecurity.class;
            result.params = new SecurityParam[0];
        }
        return result;
    }

    /**
     * Pairs the chosen security class with its parameter annotations while a definition is read.
     */
    private static class ServiceSecurityStruct {
        Class<? extends ServiceSecurity> securityClass;
        SecurityParam[] params;
    }
}
