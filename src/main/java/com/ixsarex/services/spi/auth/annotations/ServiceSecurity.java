/*
 * Annotation-driven description of how a service or a user authenticates, with C as the
 * configuration type and R as the stored result type. Each type is parsed from maps by its own
 * ConfigurationParameterHandler. One instance serves either the service or a user, and that choice
 * selects the user__ or service__ key prefix for both the advertised parameters and the
 * configuration read back. The usual order is setParameterCustomizations and setForUser, then
 * getParameters to publish fields, then withContext to parse configuration and result, and finally
 * createAuthentication.
 */
package com.ixsarex.services.spi.auth.annotations;

import com.google.common.collect.Maps;
import com.ixsarex.services.common.service.ConfigurationParameterHandler;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.impl.BasicConfigurationParameter;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("HiddenField")
public abstract class ServiceSecurity<C, R> {
    /**
     * Keys in a shared configuration map carry one of these prefixes so user and service values
     * can sit side by side, e.g. user__apiKey next to service__apiKey.
     */
    public static final String USER_PARAM_PREFIX = "user__";
    public static final String SERVICE_PARAM_PREFIX = "service__";

    /**
     * Keyed by the unprefixed parameter id; setParameterCustomizations replaces the whole map
     * instead of merging into it.
     */
    protected Map<String, SecurityParamCustomization> parameterCustomizations = Maps.newHashMap();

    protected Map<String, Object> context;
    protected C configuration;
    protected R authResult;

    /**
     * False by default, so an instance uses the service prefix until setForUser(true) is called.
     */
    private boolean forUser;

    private final ConfigurationParameterHandler<C> configParameterHandler;
    private final ConfigurationParameterHandler<R> resultParameterHandler;

    public ServiceSecurity(Class<C> configurationClass, Class<R> resultClass) {
        this.configParameterHandler = new ConfigurationParameterHandler<>(configurationClass, false);
        this.resultParameterHandler = new ConfigurationParameterHandler<>(resultClass, false);
    }

    public abstract RequestAuthentication<R> createAuthentication();

    /**
     * Publishes the configuration class's parameters with role-prefixed ids and drops the hidden
     * ones. A customization supplies the default value and the mandatory flag; without one, the
     * value is null and the parameter is mandatory. For example, on a user instance, parameter
     * password with customization value x and mandatory false becomes user__password with default
     * x, optional.
     */
    public List<ConfigurationParameter> getParameters() {
        return this.configParameterHandler.getParameters()
                .stream()
                .filter(this::shouldIncludeParameter)
                .map(param -> new BasicConfigurationParameter(
                        (isForUser()?USER_PARAM_PREFIX:SERVICE_PARAM_PREFIX) + param.getId(),
                        param.getName(),
                        param.getDescription(),
                        param.getDataType(),
                        param.getRole(),
                        //overriding value from the customization
                        Optional.ofNullable(this.parameterCustomizations.get(param.getId())).map(SecurityParamCustomization::getValue).orElse(null),
                        Optional.ofNullable(this.parameterCustomizations.get(param.getId())).map(SecurityParamCustomization::isMandatory).orElse(true),
                        param.getPlaceholder(),
                        param.visibilityRules(),
                        param.selectOptions(),
                        param.groupId()))
                .collect(Collectors.toList());
    }

    /**
     * Parameters without a customization are always included; customized ones are included only
     * when marked visible.
     */
    protected boolean shouldIncludeParameter(ConfigurationParameter parameter) {
        return !this.parameterCustomizations.containsKey(parameter.getId()) || this.parameterCustomizations.get(parameter.getId()).isVisible();
    }

    public void validateConfiguration(Map<String, Object> configuration) {
        // Parses the same way as withContext but only validates, leaving this instance's fields
        // untouched.
        C parsedConfig = configParameterHandler.parse(applyDefaults(filterSecurityParams(configuration, isForUser()?USER_PARAM_PREFIX:SERVICE_PARAM_PREFIX)));
        validateConfiguration(parsedConfig);
    }

    protected void validateConfiguration(C configuration) {}

    public ServiceSecurity<C, R> withContext(Map<String, Object> configuration, Map<String, Object> context) {
        // Keeps only keys with this instance's prefix and strips it, so ids line up with the
        // handler's and the customization map's keys.
        Map<String, Object> filtered = filterSecurityParams(configuration, isForUser()?USER_PARAM_PREFIX:SERVICE_PARAM_PREFIX);
        // Defaults are applied after filtering, so they match unprefixed ids and never replace a
        // value the caller supplied.
        filtered = applyDefaults(filtered);

        this.configuration = configParameterHandler.parse(filtered);
        validateConfiguration(this.configuration);

        // The raw context map is kept alongside the typed result parsed from it.
        this.context = context;
        this.authResult = resultParameterHandler.parse(context);
        return this;
    }

    /**
     * Drops entries without the prefix; with prefix service__, service__token becomes token and
     * user__token is ignored. It returns a new mutable HashMap that applyDefaults can add to.
     * HashMap.put accepts null values, which Collectors.toMap would reject.
     */
    private Map<String, Object> filterSecurityParams(Map<String, Object> configuration, String prefix) {
        return configuration.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(prefix))
                .map(entry -> new AbstractMap.SimpleImmutableEntry<>(StringUtils.removeStart(entry.getKey(), prefix), entry.getValue()))
                .collect(Maps::newHashMap, (map, entry) -> map.put(entry.getKey(), entry.getValue()), Map::putAll);
    }

    /**
     * Mutates and returns the given map, adding each absent customized id with its customization
     * value, which may be an empty string. A key that is already present keeps its value, even
     * when that value is null.
     */
    protected Map<String, Object> applyDefaults(Map<String, Object> configuration) {
        for(Map.Entry<String, SecurityParamCustomization> entry : parameterCustomizations.entrySet()) {
            if(!configuration.containsKey(entry.getKey())) {
                configuration.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        return configuration;
    }

    public C getConfiguration() {
        return configuration;
    }

    /**
     * Stores the given map as is, so later changes to it are seen by this instance.
     */
    public ServiceSecurity<C, R> setParameterCustomizations(Map<String, SecurityParamCustomization> parameterCustomizations) {
        this.parameterCustomizations = parameterCustomizations;
        return this;
    }

    public boolean isForUser() {
        return forUser;
    }

    public ServiceSecurity<C, R> setForUser(boolean forUser) {
        this.forUser = forUser;
        return this;
    }
}
