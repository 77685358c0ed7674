package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's plug-in settings store: keeps its values in memory.
 */
public class PluginSettings {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * Stores any object, unlike SAL, which rejects values other than String, List, Properties or
     * Map.
     */
    public Object put(String key, Object value) {
        return values.put(key, value);
    }

}
