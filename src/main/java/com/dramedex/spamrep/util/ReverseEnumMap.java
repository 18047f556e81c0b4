package com.dramedex.spamrep.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility for mapping EnumConverter enum values to their associated values
 * 
 * Example: 
 *   new ReverseEnumMap<BorderStyle, BorderStyleEnum>(BorderStyle.class)
 * where BorderStyle is an enum implementing EnumConverter<BorderStyle, BorderStyleEnum>
 */
public class ReverseEnumMap<V extends Enum<V> & EnumConverter<V, T>, T> {
    private Map<T, V> map = new HashMap<T, V>();

    /**
     * Builds the reverse lookup once. If two constants convert to equal values, the later one in
     * declaration order wins.
     */
    public ReverseEnumMap(Class<V> valueType) {
        for (V v : valueType.getEnumConstants()) {
          map.put(v.convert(), v);
        }
    }

    /**
     * Returns null for a value that no constant maps to.
     */
    public V get(T num) {
        return map.get(num);
    }
}
