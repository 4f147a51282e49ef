/*
 * Holds the connection settings for a console script run: the base URL, two security
 * configurations, a service-action user and rate limiting. load reads them, or a subclass of them,
 * from a JSON file. Jackson picks each concrete security class from that object's "type" property.
 * With a blank path, load instead builds an empty instance of the requested type through its
 * no-argument constructor. File problems surface as ParameterParsingException with messages meant
 * for the command line.
 */
package com.pelvaro.console.runner.common.config;

import com.pelvaro.console.runner.common.cmdparams.ParameterParsingException;
import com.pelvaro.console.runner.common.cmdparams.ratelimit.RateLimitingParameters;
import com.pelvaro.console.runner.common.config.auth.ConsoleOAuth2Configuration;
import com.pelvaro.microapps.script.api.action.User;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.ixsarex.services.spi.auth.EmptySecurityConfiguration;
import com.ixsarex.services.spi.auth.SecurityConfiguration;
import com.ixsarex.services.spi.auth.apikey.BaseApiKeyConfiguration;
import com.ixsarex.services.spi.auth.basic.BaseBasicConfiguration;
import com.ixsarex.services.spi.auth.bearer.BaseBearerTokenConfiguration;
import com.ixsarex.services.spi.auth.ntlm.BaseNtlmConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@Getter
@Setter
@Accessors(chain = true)
public class CommonConsoleScriptConfiguration {

	/**
	 * Base API endpoint
	 */
	private String baseUrl;

	/**
	 * A JSON object such as {"type": "BASIC", ...} becomes BaseBasicConfiguration. An unknown type
	 * name makes deserialization fail.
	 */
	@JsonTypeInfo(use = Id.NAME, property = "type")
	@JsonSubTypes({
			@Type(value = EmptySecurityConfiguration.class, name = "NONE"),
			@Type(value = BaseBasicConfiguration.class, name = "BASIC"),
			@Type(value = BaseNtlmConfiguration.class, name = "NTLM"),
			@Type(value = BaseBearerTokenConfiguration.class, name = "BEARER"),
			@Type(value = ConsoleOAuth2Configuration.class, name = "OAUTH2"),
			@Type(value = BaseApiKeyConfiguration.class, name = "APIKEY")
	})
	/**
	 * Security configuration
	 */
	private SecurityConfiguration security;

	/**
	 * Uses the same type names as security, so both fields accept the same JSON shapes.
	 */
	@JsonTypeInfo(use = Id.NAME, property = "type")
	@JsonSubTypes({
			@Type(value = EmptySecurityConfiguration.class, name = "NONE"),
			@Type(value = BaseBasicConfiguration.class, name = "BASIC"),
			@Type(value = BaseNtlmConfiguration.class, name = "NTLM"),
			@Type(value = BaseBearerTokenConfiguration.class, name = "BEARER"),
			@Type(value = ConsoleOAuth2Configuration.class, name = "OAUTH2"),
			@Type(value = BaseApiKeyConfiguration.class, name = "APIKEY")
	})
	/**
	 * Service action security configuration
	 */
	private SecurityConfiguration serviceActionSecurity;


	private User serviceActionUser;

	/**
	 * Rate limiting parameters
	 */
	private RateLimitingParameters rateLimiting;


	/**
	 * configurationType needs an accessible no-argument constructor for the blank-path case, and
	 * Jackson must be able to build it for the file case.
	 */
	public static <T extends CommonConsoleScriptConfiguration> T load(String filePath, Class<T> configurationType) {

		// A null, empty or whitespace-only path all mean that no configuration file is used.
		if (StringUtils.isBlank(filePath)) {
			try {
				return configurationType.getDeclaredConstructor().newInstance();
			} catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
				throw new ConfigCreationException("Failed to create ConsoleScriptConfiguration " + e.getMessage());
			}
		}

		log.info("Loading configuration from {}", filePath);

		final Path configFile = Path.of(filePath);

		try {
			// A fresh ObjectMapper with default settings is used, so JSON property names that the
			// class does not declare make reading fail.
			return new ObjectMapper().readValue(Files.readString(configFile), configurationType);
		} catch (NoSuchFileException e) {
			throw new ParameterParsingException(String.format("Configuration file '%s' not found", configFile));
		} catch (MismatchedInputException e) {
			throw new ParameterParsingException(String.format("Configuration file '%s' has invalid format", configFile));
		} catch (IOException e) {
			// Remaining failures keep their cause, for example malformed JSON with a missing
			// closing brace or a file that cannot be read.
			throw new ParameterParsingException("Failed to load configuration: " + filePath, e);
		}
	}

}
