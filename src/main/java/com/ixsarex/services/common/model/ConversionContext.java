/*
 * Marker type for state passed through entity conversion; it declares no members.
 */
package com.ixsarex.services.common.model;

public interface ConversionContext {

}
