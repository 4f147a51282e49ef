/*
 * Validates NTLM credentials and adds no request handling beyond what RequestAuthentication
 * provides.
 */
package com.ixsarex.services.spi.auth.ntlm;

import com.ixsarex.services.common.utils.ValidateUtil;
import com.ixsarex.services.spi.auth.EmptyResult;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import org.apache.commons.lang3.Validate;

public class NtlmRequestAuthentication extends RequestAuthentication<EmptyResult> {
    private final NtlmSecurityConfiguration configuration;

    public NtlmRequestAuthentication(NtlmSecurityConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public NtlmRequestAuthentication validateConfiguration(boolean values) {
        Validate.notBlank(configuration.getUsername(), "Missing user name for NTLM Authentication.");
        Validate.notBlank(configuration.getPassword(), "Missing password for NTLM Authentication.");
        // Workstation and domain skip the blank checks, but when values is true they go through
        // the whitespace check together with the username.
        if (values) {
            ValidateUtil.validateWhiteSpaces(configuration.getUsername(), "Username");
            ValidateUtil.validateWhiteSpaces(configuration.getWorkstation(), "Workstation");
            ValidateUtil.validateWhiteSpaces(configuration.getDomain(), "Domain");
        }
        return this;
    }

}
