/*
 * Script data store that must be given the model defining its tables before use.
 */
package com.pelvaro.microapps.script.execution.api.helpers;

import com.pelvaro.microapps.script.api.ScriptDataStore;
import com.pelvaro.microapps.script.execution.spi.definition.model.ModelDefinition;

public interface ValidatingDataStore extends ScriptDataStore {
    public void setModel(ModelDefinition model);
}
