/*
 * Plugs the console's file lookup into the shared entity mapper: a data id is opened as an input
 * stream through FileUtils.
 */
package com.pelvaro.console.runner.common.client;

import com.pelvaro.console.runner.common.utils.FileUtils;
import com.pelvaro.microapps.script.commons.httpclient.entitymapper.FileEntityMapper;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConsoleFileEntityMapper extends FileEntityMapper {

    @Override
    protected InputStream getFileInputStream(String dataId) {
        return FileUtils.getFileInputStream(dataId);
    }

}
