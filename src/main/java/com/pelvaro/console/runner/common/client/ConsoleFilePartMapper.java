/*
 * Plugs the console's file lookup into multipart form data: a file part's data id is opened as an
 * input stream through FileUtils.
 */
package com.pelvaro.console.runner.common.client;

import com.pelvaro.console.runner.common.utils.FileUtils;
import com.pelvaro.microapps.script.commons.httpclient.entitymapper.FilePartMapper;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConsoleFilePartMapper extends FilePartMapper {

    @Override
    protected InputStream getFileInputStream(String dataId) {
        return FileUtils.getFileInputStream(dataId);
    }

}
