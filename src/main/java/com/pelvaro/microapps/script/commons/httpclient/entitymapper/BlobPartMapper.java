/*
 * Adds a Blob form value to a multipart body as one field. Its content pieces are joined with no
 * separator, and its media type comes from the blob's type, falling back to text/plain when that
 * type cannot be parsed.
 */
package com.pelvaro.microapps.script.commons.httpclient.entitymapper;

import com.pelvaro.microapps.script.execution.util.convert.polyglot.Blob;

import java.util.Arrays;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public class BlobPartMapper extends PartMapper<Blob> {

    public BlobPartMapper() {
        super(Blob.class);
    }

    @Override
    public void map(String formFieldName, Object part, FormDataMultiPart multiPart) {
        Blob blob = (Blob) part;
        MediaType mediaType = getMediaType(blob.getType());
        String content = String.join("", Arrays.asList(blob.getContent()));

        multiPart.field(formFieldName, content, mediaType);
    }

}
