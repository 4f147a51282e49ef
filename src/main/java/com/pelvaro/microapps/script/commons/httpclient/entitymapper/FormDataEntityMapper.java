/*
 * Builds a multipart/form-data body from a script FormData. It walks every value of every field
 * and hands each value to the part mappers, which append fields or body parts to one shared
 * FormDataMultiPart.
 */
package com.pelvaro.microapps.script.commons.httpclient.entitymapper;

import com.pelvaro.microapps.script.execution.util.convert.polyglot.FormData;

import java.util.Set;

import javax.ws.rs.client.Entity;

import lombok.RequiredArgsConstructor;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@RequiredArgsConstructor
public class FormDataEntityMapper implements EntityMapper<FormData> {

    private final Set<PartMapper<?>> partMappers;

    @Override
    public Entity<?> map(FormData formData) {

        FormDataMultiPart multiPart = new FormDataMultiPart();

        formData.forEach((fieldName, fieldValue) -> {
            fieldValue.forEach(value -> {
                // Every mapper whose supports test passes receives the value. A value that no
                // mapper accepts is dropped from the body, and one accepted by two mappers is
                // added twice.
                partMappers.forEach(partMapper -> {
                    if (partMapper.supports(value)) {
                        partMapper.map(fieldName, value, multiPart);
                    }
                });
            });
        });

        // The entity takes the multipart's own media type, so the body is sent as multipart form
        // data rather than with a type from the request headers.
        return Entity.entity(multiPart, multiPart.getMediaType());
    }

}
