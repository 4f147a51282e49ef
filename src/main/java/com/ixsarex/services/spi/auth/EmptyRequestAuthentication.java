/*
 * Authentication that adds nothing to requests: it inherits each no-op default from
 * RequestAuthentication and uses EmptyResult as its context type.
 */
package com.ixsarex.services.spi.auth;

public class EmptyRequestAuthentication extends RequestAuthentication<EmptyResult> {
}
