/*
 * Adds reading back a previously kept auth map to the auth store contract.
 */
package com.pelvaro.console.runner.common.context.auth;

import com.ixsarex.services.spi.auth.AuthStore;

import java.util.Map;

public interface RecoverableAuthStore extends AuthStore {
    Map<String, Object> load();
}
