/*
 * Exposes a Java Map to guest code as an object whose members are the map's keys. The map is held
 * by reference, so guest writes land in the caller's map. Reads wrap nested maps and lists on each
 * access so guest code can walk them. getUnwrappedMap copies the data back into plain Java maps
 * and lists, unwrapping polyglot values and proxies at any depth.
 */
package com.pelvaro.microapps.script.execution.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;

public class ProxyMapObject implements ProxyObject {

    private final Map<String, Object> map;

    private ProxyMapObject(Map<String, Object> map) {
        this.map = map;
    }

    public static ProxyMapObject wrapMap(Map<String, Object> values) {
        return new ProxyMapObject(values);
    }

    @Override
    public void putMember(String key, Value value) {
        // Host objects are stored as their Java object; other guest values are stored as Value and
        // converted later by unwrapResult.
        map.put(key, value.isHostObject() ? value.asHostObject() : value);
    }

    @Override
    public boolean hasMember(String key) {
        return map.containsKey(key);
    }

    @Override
    public Object getMemberKeys() {
        // Returns a snapshot of the keys at call time as a proxy array.
        return ProxyArray.fromArray(map.keySet().toArray());
    }

    @Override
    public Object getMember(String key) {
        Object v = map.get(key);
        // A new wrapper is created on each read, but it shares the nested map, so guest writes
        // through it reach the original.
        if (v instanceof Map) {
            return new ProxyMapObject((Map<String, Object>) v);
        }
        if (v instanceof List) {
            return ProxyArray.fromList((List<Object>) v);
        }
        return v;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public Map<String, Object> getUnwrappedMap() {
        // Builds new collections and leaves the backing map untouched; for example, {"a": [Value
        // 1, Value 2]} becomes a fresh HashMap whose "a" is a List.
        return unwrapResult(map);
    }

    @SuppressWarnings("unchecked")
    private static <T> T unwrapResult(T object) {
        Object result;
        if (object instanceof List) {
            result = ((List<T>) object).stream().map(ProxyMapObject::unwrapResult).collect(Collectors.toList());
        } else if (object instanceof Map) {
            result = ((Map<String, T>) object).entrySet().stream()
                    .collect(HashMap::new, (m, e) -> m.put(e.getKey(), unwrapResult(e.getValue())), HashMap::putAll);
        } else if (object instanceof ProxyMapObject) { // wrapped by this class
            result = unwrapResult(((ProxyMapObject) object).getMap());
        } else if (object instanceof ProxyArray) { // from polyglot lib
            ProxyArray array = (ProxyArray) object;
            List<Object> arrayData = new ArrayList<>();
            for (int i = 0; i < array.getSize(); i++) {
                // Elements are read by index and each is unwrapped again, so nested proxies inside
                // the array are converted too.
                arrayData.add(unwrapResult(array.get(i)));
            }
            result = arrayData;
        } else if (object instanceof Value) { // from polyglot lib
            // arrays become lists, everything else is converted to a plain object
            Class<?> targetClass;
            if (((Value) object).hasArrayElements()) {
                targetClass = List.class;
            } else {
                targetClass = Object.class;
            }
            // A guest array becomes a List, and any other Value is converted with
            // as(Object.class).
            result = ((Value) object).as(targetClass);
        } else {
            result = object;
        }
        return (T) result;
    }
}
