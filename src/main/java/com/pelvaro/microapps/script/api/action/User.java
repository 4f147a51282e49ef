/*
 * Holds a user's identity fields and shows them to guest scripts as a read-only object whose
 * members are found by reflection over the class's fields.
 */
package com.pelvaro.microapps.script.api.action;

import java.lang.reflect.Field;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;

public class User implements ProxyObject {

    @Getter
    @Setter
    @Accessors(chain = true)
    private String email;

    @Getter
    @Setter
    @Accessors(chain = true)
    private String emailHash;

    @Getter
    @Setter
    @Accessors(chain = true)
    private String displayName;

    @Getter
    @Setter
    @Accessors(chain = true)
    private String oid;

    @Override
    public Object getMember(String key) {
        try {
            // Reads the named private field by forcing access, and an access failure gives the
            // script null.
            return FieldUtils.readField(this, key, true);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    @Override
    public Object getMemberKeys() {
        // Keys come from every declared field, inherited ones included, here email, emailHash,
        // displayName and oid, so a newly added field becomes visible automatically.
        return ProxyArray.fromList(FieldUtils.getAllFieldsList(this.getClass())
                .stream()
                .map(Field::getName)
                .collect(Collectors.toList()));
    }

    @Override
    public boolean hasMember(String key) {
        return FieldUtils.getAllFieldsList(this.getClass()).stream().anyMatch(field -> field.getName().equals(key));
    }

    @Override
    public void putMember(String key, Value value) {
        // Scripts cannot change a user, so Java code uses the chained setters instead.
        throw new IllegalArgumentException(String.format("Could not set parameter %s to %s.", key, User.class.getSimpleName()));
    }
}
