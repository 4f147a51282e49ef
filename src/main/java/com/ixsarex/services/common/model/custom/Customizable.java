package com.ixsarex.services.common.model.custom;

import java.util.Map;

/**
 * Interface that provides customization of entity bean with additional (custom) properties. No plain properties should be set in particular customization implementation, only single Map<String, Object> setter and getter for custom properties.
 */
public interface Customizable {
    
    /**
     * Get custom properties stored in the Map<String, Object>.
     * 
     * @return map of custom properties
     */
    Map<String, Object> getCustomProperties();

    /**
     * Store custom properties in the bean.
     * 
     * @param customProperties values to be stored in the bean
     */
    void setCustomProperties(Map<String, Object> customProperties);
}
