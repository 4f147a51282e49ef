/*
 * Sends a script File as a whole request body. Subclasses resolve the file's data id to an input
 * stream, which is sent with the file's MIME type.
 */
package com.pelvaro.microapps.script.commons.httpclient.entitymapper;

import com.pelvaro.microapps.script.execution.spi.definition.File;

import java.io.InputStream;

import javax.ws.rs.client.Entity;

public abstract class FileEntityMapper implements EntityMapper<File> {

    @Override
    public Entity<?> map(File body) {
        return Entity.entity(getFileInputStream(body.getDataId()), body.getMimeType());
    }

    protected abstract InputStream getFileInputStream(String dataId);

}
