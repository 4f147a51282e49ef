/*
 * Adds a String form value as a text/plain field under its form field name. Because supports
 * accepts only String, other value types are left to other mappers.
 */
package com.pelvaro.microapps.script.commons.httpclient.entitymapper;

import java.util.Objects;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class TextPartMapper extends PartMapper<String> {

    public TextPartMapper() {
        super(String.class);
    }

    @Override
    public void map(String formFieldName, Object part, FormDataMultiPart multiPart) {
        String content = Objects.toString(part);
        multiPart.field(formFieldName, content, MediaType.TEXT_PLAIN_TYPE);
    }

}
