/*
 * Loads a service's bundled classpath files from a folder named after the service class, and keeps
 * custom resources keyed by type. The nested Builder sets the sapp file name and collects
 * resources, starting from a default HELP entry. build() passes them to the private constructor.
 * template() reads the sapp, optionally from a major.minor folder, adds any i18n JSON bundles it
 * finds, and returns both zipped in memory. resources() keeps HELP entries and the other custom
 * resources that can be read, and caches them.
 */
package com.ixsarex.services.spi.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.ixsarex.services.spi.ReactiveService;
import com.ixsarex.services.spi.ServiceResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicServiceResources implements ServiceResources {

	private static final Logger log = LoggerFactory.getLogger(BasicServiceResources.class.getName());

	/**
	 * Sapp file name used when withSapp is not called; it is resolved under the application/
	 * folder.
	 */
	private static final String DEFAULT_SAPP_PATH = "template.sapp";
	private static final String DEFAULT_HELP_PATH = "https://docs.pelvaro.com/en-us/citrix-microapps.html";

	private static final String FILE_SEPARATOR = "/";
	private static final String APPLICATION_RESOURCE_PREFIX = "application/";
	private static final String STATIC_RESOURCE_PREFIX = "static/";

	public static final String I18N_RESOURCE_PREFIX = "i18n/";
	public static final String I18N_RESOURCE_EXT = ".json";
	public static final String SAPP_NAME_IN_ZIP_STREAM = "file.sapp";

	/**
	 * Seeds every Builder, so each built instance has a HELP entry unless another HELP resource
	 * replaces it.
	 */
	private static final Set<CustomResource> DEFAULT_ROOT_RESOURCES = Sets
			.newHashSet(new BasicCustomResource(ResourceType.HELP, DEFAULT_HELP_PATH));

	private final Class<? extends ReactiveService> serviceClass;
	private final String sapp;
	private final Map<ResourceType, CustomResource> resources;
	private final Map<ResourceType, CustomResource> validResources = new HashMap<>();

	public static class Builder {
		private final Class<? extends ReactiveService> serviceClass;
		private String sapp = DEFAULT_SAPP_PATH;
		/**
		 * Keyed by type, so a later resource of the same type replaces the earlier one.
		 */
		private final Map<ResourceType, CustomResource> resourcesMap;

		public Builder(Class<? extends ReactiveService> serviceClass) {
			this.serviceClass = Preconditions.checkNotNull(serviceClass);
			resourcesMap = DEFAULT_ROOT_RESOURCES.stream()
					.collect(Collectors.toMap(CustomResource::getType, Function.identity()));
		}

		public Builder withSapp(String sapp) {
			// Rejects null and "" with IllegalArgumentException.
			Preconditions.checkArgument(StringUtils.isNotEmpty(sapp));
			this.sapp = sapp;

			return this;
		}

		public Builder withResource(CustomResource resource) {
			Preconditions.checkNotNull(resource);
			resourcesMap.put(resource.getType(), resource);

			return this;
		}

		public Builder withResources(Set<CustomResource> resources) {
			Preconditions.checkNotNull(resources);
			resources.forEach(this::withResource);

			return this;
		}

		public BasicServiceResources build() {
			// The builder's map is passed without copying, so withResource calls made after
			// build() also change the built instance.
			return new BasicServiceResources(serviceClass, sapp, resourcesMap);
		}
	}

	public static Builder builder(Class<? extends ReactiveService> serviceClass) {
		return new Builder(serviceClass);
	}

	private BasicServiceResources(Class<? extends ReactiveService> serviceClass, String sapp,
			Map<ResourceType, CustomResource> resources) {

		this.serviceClass = serviceClass;
		this.sapp = sapp;
		this.resources = resources;
	}

	@Override
	@Nullable
	public InputStream template() {
		return getTemplateWithPrefix("");
	}

	@Override
	@Nullable
	public InputStream template(int ixsarexMajorVersion, int ixsarexMinorVersion) {
		return getTemplateWithPrefix(String.format("%d.%d%s", ixsarexMajorVersion, ixsarexMinorVersion, FILE_SEPARATOR));
	}

	@Override
	public Map<ResourceType, CustomResource> resources() {
		// Filled on the first call. An empty result is not cached, so it is recomputed on the next
		// call.
		if (validResources.isEmpty()) {
			for (CustomResource resource : resources.values()) {
				// Help resources are not verified, all others must be accessible
				if (ServiceResources.ResourceType.HELP == resource.getType() || checkResourceIsAccessible(resource)) {
					validResources.put(resource.getType(), resource);
				}
			}
		}

		return validResources;
	}

	@Override
	@Nullable
	public InputStream resource(String path) {
		return resource(STATIC_RESOURCE_PREFIX, path);
	}

	@Override
	@Nullable
	public InputStream resource(ResourceType resourceType) {
		// SAPP_TEMPLATE is read from application/ using the sapp name. Other types use the
		// registered resource's path under static/, or return null if no resource of that type is
		// registered.
		if (resourceType == ResourceType.SAPP_TEMPLATE) {
			return resource(APPLICATION_RESOURCE_PREFIX, sapp);
		} else {
			CustomResource resource = resources.get(resourceType);
			if (resource != null) {
				return resource(resource.getPath());
			}
		}
		return null;
	}

	@Nullable
	private InputStream resource(String prefix, String path) {
		if (path == null) {
			return null;
		}

		// Builds "<class name>/<prefix>/<path>", then deletes runs of two or more dots and
		// collapses repeated slashes. For example, "static/" plus "img/a.png" gives
		// "com.example.Svc/static//img/a.png", which becomes "com.example.Svc/static/img/a.png".
		String sanitized = serviceResource(prefix + FILE_SEPARATOR + path).replaceAll("\\.{2,}", "")
				.replaceAll("/{2,}", "/");
		return serviceClass.getClassLoader().getResourceAsStream(sanitized);
	}

	private String serviceResource(String name) {
		return serviceClass.getName() + FILE_SEPARATOR + name;
	}

	@Nullable
	private InputStream getTemplateWithPrefix(String versionPath) {
		// For version 1.2 the prefixes are "application/1.2//" and "application/1.2/i18n/". The
		// doubled slashes are collapsed later, so the sapp is read from
		// "<class>/application/1.2/template.sapp".
		String templatePrefixFullPath = String.format("%s%s%s", APPLICATION_RESOURCE_PREFIX, versionPath,
				FILE_SEPARATOR);
		String translationBundlePrefixFullPath = String.format("%s%s%s", APPLICATION_RESOURCE_PREFIX, versionPath,
				I18N_RESOURCE_PREFIX);

		InputStream sapp = resource(templatePrefixFullPath, this.sapp);
		// With no sapp file, null is returned and no bundle is opened.
		if (sapp == null) {
			return null;
		} else {
			Map<String, InputStream> bundles = getTranslationBundleWithPrefix(translationBundlePrefixFullPath);
			return zipSappAndBundlesToMapp(sapp, bundles);
		}
	}

	/**
	 * NOTE: This method only supports parsing translation bundle resources from the
	 * local service jar.
	 */
	@Nonnull
	private Map<String, InputStream> getTranslationBundleWithPrefix(String prefix) {
		// Probes one "<language tag>.json" per locale that DateFormat supports, such as
		// "en-US.json". Files named for other tags are ignored.
		Locale[] availableLocales = DateFormat.getAvailableLocales();
		Map<String, InputStream> result = new HashMap<>();
		for (Locale locale : availableLocales) {
			String language = locale.toLanguageTag();
			String resourceFileName = language + I18N_RESOURCE_EXT;
			InputStream in = resource(prefix, resourceFileName);
			if (in != null) {
				result.put(language, in);
			}
		}
		return result;
	}

	@Nullable
	private InputStream zipSappAndBundlesToMapp(InputStream sapp, Map<String, InputStream> bundles) {
		try (ByteArrayOutputStream zippedBytesOS = new ByteArrayOutputStream()) {
			ZipOutputStream out = new ZipOutputStream(zippedBytesOS);
			addStreamToZipOutput(out, sapp, SAPP_NAME_IN_ZIP_STREAM);
			for (String language : bundles.keySet()) {
				// Bundles become "i18n/<tag>.json" entries beside "file.sapp" at the archive root.
				addStreamToZipOutput(out, bundles.get(language), I18N_RESOURCE_PREFIX + language + I18N_RESOURCE_EXT);
			}
			// finish() writes the zip's central directory, which completes the archive without
			// closing the byte stream.
			out.finish();

			return new ByteArrayInputStream(zippedBytesOS.toByteArray());
		} catch (IOException e) {
			log.warn("Zip sapp and resource bundle failed", e);
			return null;
		}
	}

	private void addStreamToZipOutput(ZipOutputStream out, InputStream in, String entryPath) throws IOException {
		ZipEntry entry = new ZipEntry(entryPath);
		out.putNextEntry(entry);
		// Closes the source stream even if the copy fails.
		try (in) {
			out.write(IOUtils.toByteArray(in));
		}
		out.closeEntry();
	}

	private boolean checkResourceIsAccessible(CustomResource resource) {
		boolean accessible = false;
		try (InputStream stream = resource(resource.getPath())) {
			// An empty file counts as inaccessible because available() is 0. An IOException is
			// logged and also counts as inaccessible.
			accessible = stream != null && stream.available() > 0;
		} catch (IOException e) {
			log.warn("Cannot access resource {}", resource, e);
		}
		return accessible;
	}
}
