/*
 * Static value list whose primary-key id is a text column of length 32; a key read from text is
 * just the trimmed string, so parsing it never throws.
 */
package com.ixsarex.services.common.model.staticlist;

import com.ixsarex.services.spi.data.type.TypeMetadata;
import com.ixsarex.services.spi.model.impl.BasicAttribute;

public class StringStaticListEntity extends StaticListEntity<String> {
    public StringStaticListEntity(String entityName) {
        super(entityName, new BasicAttribute.Builder(StaticListEntity.ATTRIBUTE_ID, TypeMetadata.text(32)).primaryKey().build());
    }

    @Override
    public String parseKeyFromText(String text) {
        return text.trim();
    }
}
