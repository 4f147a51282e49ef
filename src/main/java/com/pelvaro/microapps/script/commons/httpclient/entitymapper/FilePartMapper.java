/*
 * Adds a script File to a multipart body as a streamed part. Subclasses supply the stream for the
 * file's data id, and the part carries the form field name and the file name.
 */
package com.pelvaro.microapps.script.commons.httpclient.entitymapper;

import com.pelvaro.microapps.script.execution.spi.definition.File;

import java.io.InputStream;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;

public abstract class FilePartMapper extends PartMapper<File> {

    public FilePartMapper() {
        super(File.class);
    }

    @Override
    public void map(String formFieldName, Object part, FormDataMultiPart multiPart) {
        File file = (File) part;

        InputStream inputStream = getFileInputStream(file.getDataId());

        // MediaType.valueOf here throws IllegalArgumentException for an unparseable MIME type,
        // with no text/plain fallback as in getMediaType. The file name becomes the part's
        // filename.
        StreamDataBodyPart bodyPart = new StreamDataBodyPart(formFieldName, inputStream, file.getName(),
                MediaType.valueOf(file.getMimeType()));

        multiPart.bodyPart(bodyPart);
    }

    protected abstract InputStream getFileInputStream(String dataId);

}
