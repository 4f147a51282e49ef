/*
 * Holds one client's identity as an immutable value. A constructor sets all eight fields once, and
 * Lombok generates a getter for each field. equals, hashCode and toString each walk the same eight
 * fields, so two principals built from equal arguments compare equal and hash alike.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.ClientPrincipal;

import java.util.TimeZone;

import lombok.Getter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Final, so the instanceof test in equals never meets a subclass that adds state, which keeps
 * equals symmetric.
 */
public final class BasicClientPrincipal implements ClientPrincipal {
    @Getter
    private int id;
    @Getter
    private String externalId;
    @Getter
    private String login;
    @Getter
    private String email;
    @Getter
    private String displayName;
    @Getter
    private String userOid;
    @Getter
    private TimeZone timeZone;
    @Getter
    private boolean real;

    /**
     * Arguments are stored as given, with no null checks or copies. userOid is the sixth parameter
     * but is assigned last, which does not change the result.
     */
    public BasicClientPrincipal(int id, String externalId, String login, String email, String displayName, String userOid, TimeZone timeZone, boolean real) {
        this.id = id;
        this.externalId = externalId;
        this.login = login;
        this.email = email;
        this.displayName = displayName;
        this.timeZone = timeZone;
        this.real = real;
        this.userOid = userOid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument also fails this test, so equals(null) returns false without a separate
        // check.
        if (!(o instanceof BasicClientPrincipal)) return false;

        BasicClientPrincipal that = (BasicClientPrincipal) o;

        // Each field is compared with its own equals, and two nulls count as equal: two principals
        // with id 7 and a null email match on those fields.
        return new EqualsBuilder()
                .append(id, that.id)
                .append(real, that.real)
                .append(externalId, that.externalId)
                .append(login, that.login)
                .append(email, that.email)
                .append(displayName, that.displayName)
                .append(timeZone, that.timeZone)
                .append(userOid, that.userOid)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same eight fields as equals, in a different order. Equal principals
        // therefore always get equal hash codes; the order only changes the value.
        return new HashCodeBuilder()
                .append(id)
                .append(externalId)
                .append(login)
                .append(email)
                .append(displayName)
                .append(timeZone)
                .append(real)
                .append(userOid)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("externalId", externalId)
                .append("login", login)
                .append("email", email)
                .append("displayName", displayName)
                .append("timeZone", timeZone)
                .append("real", real)
                .append("userOid", userOid)
                .toString();
    }
}
