/*
 * Adds a WS-Security Security header with a UsernameToken to each outbound SOAP message; inbound
 * messages and faults pass through unchanged. In text mode the password is written as it is. In
 * digest mode a fresh random nonce and a creation time are generated, hashed together with the
 * password, and sent alongside the digest so the receiver can recompute it. The credentials and
 * password type are fixed at construction, and the SecureRandom instance is reused for all
 * messages.
 */
package com.ixsarex.services.common.ws;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * Adds a WS-Security {@code UsernameToken} header with the credentials to outbound SOAP messages.
 */
public class WsCredentialsSoapHandler implements SOAPHandler<SOAPMessageContext> {
    private static final String WSSE_PREFIX = "wsse";
    private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_PREFIX = "wsu";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String TOKEN_PROFILE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0";
    private static final String BASE64_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
    private static final QName SECURITY_HEADER = new QName(WSSE_NS, "Security", WSSE_PREFIX);
    /**
     * Nonce size in bytes; a new nonce is drawn for every digest-mode message.
     */
    private static final int NONCE_LENGTH = 16;

    /**
     * Values written to the Password element's Type attribute, built from the username token
     * profile URI.
     */
    public enum PasswordType {
        PASSWORD_TEXT(TOKEN_PROFILE + "#PasswordText"),
        PASSWORD_DIGEST(TOKEN_PROFILE + "#PasswordDigest");

        private final String uri;

        PasswordType(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    /**
     * SecureRandom is safe to share between threads, so one instance serves concurrent messages.
     */
    private final SecureRandom random = new SecureRandom();
    private final String userName;
    private final String password;
    private final PasswordType passwordType;

    public WsCredentialsSoapHandler(String userName, String password) {
        this(userName, password, PasswordType.PASSWORD_TEXT);
    }

    public WsCredentialsSoapHandler(String userName, String password, PasswordType passwordType) {
        this.userName = userName;
        this.password = password;
        this.passwordType = passwordType;
    }

    /**
     * Declares the Security header as handled by this handler.
     */
    @Override
    public Set<QName> getHeaders() {
        return Collections.singleton(SECURITY_HEADER);
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Only outbound messages are changed; returning true lets the handler chain continue
        // either way.
        if (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY))) {
            try {
                addSecurityHeader(context);
            } catch (SOAPException e) {
                throw new WebServiceException(e);
            }
        }
        return true;
    }

    private void addSecurityHeader(SOAPMessageContext context) throws SOAPException {
        SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
        // Reuses the envelope's header when present and creates one otherwise.
        SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();

        SOAPElement security = header.addChildElement(SECURITY_HEADER);
        SOAPElement usernameToken = security.addChildElement("UsernameToken", WSSE_PREFIX);
        usernameToken.addChildElement("Username", WSSE_PREFIX).addTextNode(userName);
        SOAPElement passwordElement = usernameToken.addChildElement("Password", WSSE_PREFIX);
        passwordElement.setAttribute("Type", passwordType.getUri());

        if (passwordType == PasswordType.PASSWORD_DIGEST) {
            byte[] nonce = new byte[NONCE_LENGTH];
            random.nextBytes(nonce);
            // Instant.toString gives ISO-8601 UTC ending in Z, with truncation limiting it to
            // milliseconds. The same string is hashed and sent in Created, so both sides hash
            // identical bytes.
            String created = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
            // Children are added in the order Username, Password, Nonce, Created.
            passwordElement.addTextNode(digest(nonce, created));
            SOAPElement nonceElement = usernameToken.addChildElement("Nonce", WSSE_PREFIX);
            nonceElement.setAttribute("EncodingType", BASE64_ENCODING);
            nonceElement.addTextNode(Base64.getEncoder().encodeToString(nonce));
            // The wsu prefix and namespace are declared on the Created element itself.
            usernameToken.addChildElement("Created", WSU_PREFIX, WSU_NS).addTextNode(created);
        } else {
            passwordElement.addTextNode(password);
        }
        // Writes the edits back into the message before it is sent.
        context.getMessage().saveChanges();
    }

    /**
     * Base64(SHA-1(nonce + created + password))
     */
    private String digest(byte[] nonce, String created) {
        // Hashes the raw nonce bytes, not their Base64 form, then the UTF-8 created text and
        // password. SHA-1 produces 20 bytes, which is 28 Base64 characters.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this branch is reached only on a broken
            // runtime.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Faults pass through unchanged.
     */
    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
        // nothing to release
    }
}
