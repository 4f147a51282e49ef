/*
 * Groups the rate-limit count and its time unit. Both are object types, so an option that is not
 * given stays null instead of taking a primitive default.
 */
package com.pelvaro.console.runner.common.cmdparams.ratelimit;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import picocli.CommandLine.Option;

@Getter
@Setter
@Accessors(chain = true)
public class RateLimitingParameters {

	@Option(
			names = {"--rate-limit", "-rl"},
			description = "Rate limit for sending HTTP requests to System of Records. Default value is 0, which means no rate limiting."
	)
	private Integer rateLimit;

	/**
	 * Accepts the enum constant names SECOND or MINUTE.
	 */
	@Option(
			names = {"--rate-limit-time-unit", "-rltu"},
			description = "Time unit for rate limiting. Valid values: ${COMPLETION-CANDIDATES}, default: ${DEFAULT-VALUE}."
	)
	private TimeUnit rateLimitTimeUnit;

}
