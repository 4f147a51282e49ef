/*
 * Base for types backed by a JSONObject held in a package-visible field.
 */
package com.oracle.truffle.tools.dap.types;

import com.oracle.truffle.tools.utils.json.JSONObject;

public abstract class JSONBase {

    final JSONObject jsonData;

    JSONBase(JSONObject jsonData) {
        this.jsonData = jsonData;
    }
}
