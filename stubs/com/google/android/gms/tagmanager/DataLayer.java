// Stand-in for Google Play services (com.google.android.gms.tagmanager.DataLayer; not served by any
// registry here): the Tag Manager data layer: pushed events are kept in order.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {
    private final List<Map<String, Object>> aEvents = new ArrayList<>();

    DataLayer() {
    }

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void pushEvent(String eventName, Map<String, Object> update) {
        final Map<String, Object> event = new HashMap<>(update);
        event.put("event", eventName);
        aEvents.add(event);
    }
}
