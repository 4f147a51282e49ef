/*
 * Gives each rate-limit time unit its length in seconds, for example MINUTE is 60.
 */
package com.pelvaro.console.runner.common.cmdparams.ratelimit;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TimeUnit {

	SECOND(1),
	MINUTE(60);

	private final int seconds;

}
