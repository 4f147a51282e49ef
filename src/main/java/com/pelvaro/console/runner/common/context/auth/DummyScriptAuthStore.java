/*
 * Implements an auth store that never restores a context and, on persist, only logs the auth
 * result through a replaceable formatter labelled with the store name.
 */
package com.pelvaro.console.runner.common.context.auth;

import com.pelvaro.console.runner.common.context.formatter.ContextFormatter;
import com.pelvaro.console.runner.common.context.formatter.ContextOutputDecorator;
import com.pelvaro.console.runner.common.context.formatter.JsonContextFormatter;

import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DummyScriptAuthStore implements RecoverableAuthStore {

    /**
     * Defaults to JSON framed by header and footer lines, and the chained setter returns this
     * store.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private ContextFormatter contextFormatter = new ContextOutputDecorator(new JsonContextFormatter());

    @Getter
    private final String storeName;

    public DummyScriptAuthStore(String storeName) {
        Objects.requireNonNull(storeName);
        this.storeName = storeName;
    }

    @Override
    public Map<String, Object> load() {
        log.info("Returning no security context.");

        // Callers must handle null, since nothing is ever restored here.
        return null;
    }

    @Override
    public void persist(Map<String, Object> authResult) {
        log.info(contextFormatter.format(storeName, authResult));
    }
}
