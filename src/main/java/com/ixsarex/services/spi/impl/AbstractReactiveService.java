/*
 * Base for services that derive their metadata and resources from annotations on the concrete
 * subclass. getMetadata reads ConnectorService, including its logger configuration, through a
 * supplier built once per instance. getResources reads ConnectorServiceHelp on each call and, when
 * present, adds a help resource with its placeholders filled in from both annotations. Subclasses
 * supply service updates by overriding getUpdates.
 */
package com.ixsarex.services.spi.impl;

import com.google.common.collect.ImmutableList;
import com.ixsarex.services.common.utils.CachedUtil;
import com.ixsarex.services.spi.ReactiveService;
import com.ixsarex.services.spi.ServiceMetadata;
import com.ixsarex.services.spi.ServiceResources;
import com.ixsarex.services.spi.annotation.ConnectorService;
import com.ixsarex.services.spi.annotation.ConnectorServiceHelp;
import com.ixsarex.services.spi.annotation.LoggerConfiguration;
import com.ixsarex.services.spi.update.ServiceUpdate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Abstract class to provide basic reactive service.
 *
 * This abstraction provides following features:
 * - It reads default service metadata from annotations such as {@link ConnectorService}, {@link LoggerConfiguration} and {@link ConnectorServiceHelp}.
 * - It provides simpler integration of resources - {@link ServiceResources}.
 * - It provides simpler way to configure service update - {@link ServiceUpdate}.
 * Use interface {@link ReactiveService} if more control is needed.
 */
public abstract class AbstractReactiveService implements ReactiveService {

    /**
     * Created from the runtime class, so log lines are attributed to the concrete subclass.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Wraps the annotation reading in CachedUtil.cached; getMetadata always goes through this
     * supplier.
     */
    private final Supplier<ServiceMetadata> serviceMetadata = CachedUtil.cached(this::getMetadataFromAnnotations);


    @Override
    public ServiceMetadata getMetadata() {
        return serviceMetadata.get();
    }

    private ServiceMetadata getMetadataFromAnnotations() {
        ConnectorService service = getClass().getAnnotation(ConnectorService.class);
        // Validate.notNull throws NullPointerException when the subclass lacks ConnectorService.
        Validate.notNull(service);
        // Blank descriptions become null via trimToNull, and an empty categories array becomes an
        // empty immutable list.
        BasicServiceMetadata.Builder builder =
                BasicServiceMetadata
                        .builder(service.name(), service.version())
                        .setDescription(StringUtils.trimToNull(service.description()))
                        .setCategories(
                                ArrayUtils.isEmpty(service.categories()) ? ImmutableList.of() :
                                        ImmutableList.copyOf(service.categories()))
                        .setSupportsCustomization(service.supportsCustomization())
                        .setSupportsOnPremConnectivity(service.supportsOnPremConnectivity());
        // Optional attributes are set only when non-empty, so empty annotation strings leave the
        // builder's own values in place.
        if (StringUtils.isNotEmpty(service.ngsDisplayName())) {
            builder.setNgsDisplayName(service.ngsDisplayName());
        }
        if (StringUtils.isNotEmpty(service.iconUrl())) {
            builder.setIconUrl(service.iconUrl());
        }
        if (StringUtils.isNotEmpty(service.trackingUuid())) {
            builder.setTrackingUuid(service.trackingUuid());
        }
        final var loggerConfigs = service.loggerConfiguration();
        // Without any LoggerConfiguration entries, the default is DEBUG for the concrete class's
        // package; for example, a subclass in a.b.c yields {a.b.c=DEBUG}.
        if (!CollectionUtils.sizeIsEmpty(loggerConfigs)) {
            Map<String, org.slf4j.event.Level> levelMap = readLoggerConfiguration(loggerConfigs);
            builder.setDefaultCustomLoggerConfiguration(levelMap);
        } else {
            builder.setDefaultCustomLoggerConfiguration(Collections.singletonMap(getClass().getPackage().getName(), Level.DEBUG));
        }
        return builder.build();
    }

    /**
     * Reads default logger configuration from annotations.
     */
    private Map<String, org.slf4j.event.Level> readLoggerConfiguration(LoggerConfiguration[] loggerConfigs) {
        // Each entry names its logger by loggerClass when that is not void.class, otherwise by a
        // non-blank loggerName; entries with neither are skipped.
        final var levelMap = new HashMap<String, org.slf4j.event.Level>();
        for (LoggerConfiguration loggerConfig : loggerConfigs) {
            String loggerName = null;
            if (!loggerConfig.loggerClass().equals(void.class)) {
                loggerName = loggerConfig.loggerClass().getName();
            } else if (StringUtils.isNotBlank(loggerConfig.loggerName())) {
                loggerName = loggerConfig.loggerName();
            }
            if (loggerName != null) {
                // Later entries win for duplicate names; for example, INFO then DEBUG for the same
                // logger keeps DEBUG and logs the replaced INFO.
                var previousValue = levelMap.put(loggerName, loggerConfig.level());
                if (previousValue != null) {
                    logger.info("Overriding already configured level {} configured for logger {}.", previousValue, loggerName);
                }
            }
        }
        return levelMap;
    }

    /**
     * Provides resources from {@link ConnectorServiceHelp} annotation.
     */
    @Override
    public ServiceResources getResources() {
        // Reads the help annotation on each call; without it, the result is an empty builder for
        // this class.
        ConnectorServiceHelp annotation = getClass().getAnnotation(ConnectorServiceHelp.class);
        if (annotation != null) {
            ConnectorService serviceAnnotation = getClass().getAnnotation(ConnectorService.class);
            // Help requires ConnectorService because its name fills the {{name}} placeholder; a
            // missing annotation throws NullPointerException with this message.
            Validate.notNull(serviceAnnotation, "Must use ExternalService annotation When using ExternalServiceHelp.");
            BasicServiceResources.Builder builder =
                    BasicServiceResources.builder(getClass()).withResource(createHelpResource(annotation, serviceAnnotation));
            return builder.build();
        } else {
            return BasicServiceResources.builder(getClass()).build();
        }
    }

    private BasicCustomResource createHelpResource(ConnectorServiceHelp helpAnnotation, @Nullable ConnectorService serviceAnnotation) {
        // Substitutes the url first, then the name; for example, "See {{url}} for {{name}}" with
        // url "u" and name "Svc" becomes "See u for Svc".
        String description = StringUtils.replace(helpAnnotation.description(), "{{url}}", helpAnnotation.url());
        if (serviceAnnotation != null) {
            description = StringUtils.replace(description, "{{name}}", serviceAnnotation.name());
        }
        return new BasicCustomResource(ServiceResources.ResourceType.HELP, helpAnnotation.url(), description);
    }

    /**
     * Override and provide any service updates here.
     */
    @Override
    public List<ServiceUpdate> getUpdates() {
        // Collections.emptyList is immutable, so subclasses override this method rather than
        // adding to the returned list.
        return Collections.emptyList();
    }
}
