/*
 * Authorization-result type with no fields, used by authentications that keep no result.
 */
package com.ixsarex.services.spi.auth;

public class EmptyResult {
}
