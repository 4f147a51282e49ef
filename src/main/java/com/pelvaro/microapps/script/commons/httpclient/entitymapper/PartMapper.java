/*
 * Base for mappers that add one form value to a multipart body. The Class given to the constructor
 * decides which values supports accepts, and getMediaType parses a content type with a text/plain
 * fallback.
 */
package com.pelvaro.microapps.script.commons.httpclient.entitymapper;

import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@RequiredArgsConstructor
public abstract class PartMapper<T> {

    protected final Class<T> typeClass;

    public abstract void map(String formFieldName, Object part, FormDataMultiPart multiPart);

    protected boolean supports(Object part) {
        return typeClass.isInstance(part);
    }

    /**
     * A value such as "text/csv" parses as is. Text that MediaType.valueOf rejects with
     * IllegalArgumentException yields text/plain instead of failing the request.
     */
    protected MediaType getMediaType(String contentType) {
        MediaType mediaType;
        try {
            mediaType = MediaType.valueOf(contentType);
        } catch (IllegalArgumentException e) {
            mediaType = MediaType.TEXT_PLAIN_TYPE;
        }
        return mediaType;
    }

}
