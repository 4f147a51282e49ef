package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ConnectorCategory;
import com.ixsarex.services.spi.ServiceMetadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.event.Level;

/**
 * Identifying information of a single service.
 */
public class BasicServiceMetadata implements ServiceMetadata {
    private final String name;
    private final String version;
    private final String trackingUuid;
    private final String description;
    private Map<String, Level> defaultCustomLoggerConfiguration;
    private final boolean supportsCustomization;

    private final boolean supportsOnPremConnectivity;
    private final List<ConnectorCategory> categories;
    private final String ngsDisplayName;
    private final String iconUrl;

    /**
     * Protected, so instances come from the Builder or a subclass. Values are stored without
     * checks or copies, so the logger map and category list stay the caller's own objects.
     */
    protected BasicServiceMetadata(String name, String version, String trackingUuid, String description,
                                   Map<String, Level> defaultCustomLoggerConfiguration, List<ConnectorCategory> categories,
                                   boolean supportsCustomization, boolean supportsOnPremConnectivity, @Nullable String ngsDisplayName,
                                   @Nullable String iconUrl) {
        this.name = name;
        this.version = version;
        this.trackingUuid = trackingUuid;
        this.description = description;
        this.defaultCustomLoggerConfiguration = defaultCustomLoggerConfiguration;
        this.categories = categories;

        this.supportsCustomization = supportsCustomization;
        this.supportsOnPremConnectivity = supportsOnPremConnectivity;
        this.ngsDisplayName = ngsDisplayName;
        this.iconUrl = iconUrl;
    }

    /**
     * The local to service unique name for the service.
     */
    @Override
    public String name() {
        return name;
    }

    /**
     * The version of the service.
     */
    @Override
    public String version() {
        return version;
    }

    /**
     * A tracking UUID of the service.
     */
    @Override
    public String trackingUuid() {
        return trackingUuid;
    }

    /**
     * @return Connector categories ordered by priority.
     * See {@link ConnectorCategory}.
     */
    @Override
    public List<ConnectorCategory> categories() {
        return categories;
    }

    /**
     * Amongst other fields used to show a popup help tip on UI when hovering over a service.
     */
    @Override
    public String description() {
        return description;
    }

    @Override
    public Map<String, Level> defaultCustomLoggerConfiguration() {
        return defaultCustomLoggerConfiguration;
    }

    /**
     * Indicates whether the given connector can be customized by the client.
     * {@code true} indicates that client can create own copies of the connector,
     * otherwise the connector is marked as immutable and will be used by clients as-is for any project.
     *
     * @return {@code true} for client customizable connectors
     */
    @Override
    public boolean supportsCustomization() {
        return supportsCustomization;
    }

    /**
     * Indicates whether the given connector can establish connection to a private resource that resides on client's premise.
     *
     * @return true if the connector supports on-premise connectivity
     */
    @Override
    public boolean supportsOnPremConnectivity() {
        return supportsOnPremConnectivity;
    }

    /**
     * The alias for the connector used for UI display in NGS.
     */
    @Override
    public String ngsDisplayName() {
        return ngsDisplayName;
    }

    /**
     * URL to the connector's icon image, may be null.
     */
    @Nullable
    @Override
    public String iconUrl() {
        return iconUrl;
    }

    /**
     * Create a Builder for service metadata.
     */
    public static Builder builder(String name, String version) {
        return new Builder(name, version);
    }

    public static class Builder {
        private String name;
        private String version;
        private String trackingUuid;
        private String description;
        /**
         * Starts as an empty map, so metadata built without calling the setter gets an empty
         * logger configuration rather than null. The setter replaces the map, and null is
         * accepted.
         */
        private Map<String, Level> defaultCustomLoggerConfiguration = new HashMap<>();
        private boolean supportsCustomization;
        private boolean supportsOnPremConnectivity;
        /**
         * Unlike the logger map, categories stay null until a setter is called. trackingUuid,
         * description, ngsDisplayName and iconUrl are also null by default, and both flags default
         * to false.
         */
        private List<ConnectorCategory> categories;
        private String ngsDisplayName;
        private String iconUrl;

        /**
         * name and version are required up front, but setName and setVersion can still replace
         * them before build, with null included.
         */
        public Builder(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setTrackingUuid(String trackingUuid) {
            this.trackingUuid = trackingUuid;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDefaultCustomLoggerConfiguration(Map<String, Level> defaultCustomLoggerConfiguration) {
            this.defaultCustomLoggerConfiguration = defaultCustomLoggerConfiguration;
            return this;
        }

        public Builder setSupportsCustomization(boolean supportsCustomization) {
            this.supportsCustomization = supportsCustomization;
            return this;
        }

        public Builder setSupportsOnPremConnectivity(boolean supportsOnPremConnectivity) {
            this.supportsOnPremConnectivity = supportsOnPremConnectivity;
            return this;
        }

        public Builder setCategories(List<ConnectorCategory> categories) {
            this.categories = categories;
            return this;
        }

        public Builder setCategories(ConnectorCategory... categories) {
            // Arrays.asList gives a fixed-size list backed by the varargs array: set works, but
            // add or remove throws UnsupportedOperationException. A call with no arguments yields
            // an empty list, not null.
            this.categories = Arrays.asList(categories);
            return this;
        }

        public Builder setNgsDisplayName(String ngsDisplayName) {
            this.ngsDisplayName = ngsDisplayName;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        /**
         * May be called more than once. Every result shares this builder's logger map and category
         * list, so changing either afterwards shows through all built instances.
         */
        public BasicServiceMetadata build() {
            return new BasicServiceMetadata(
                    name,
                    version,
                    trackingUuid,
                    description,
                    defaultCustomLoggerConfiguration,
                    categories,
                    supportsCustomization,
                    supportsOnPremConnectivity,
                    ngsDisplayName,
                    iconUrl
            );
        }
    }

}
