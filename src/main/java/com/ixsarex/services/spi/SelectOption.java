package com.ixsarex.services.spi;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One option of a choice parameter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelectOption {
    /**
     * Setters return this, so options can be built in one chained expression.
     */
    private String id;
    private String name;
}
