// Stand-in for Minecraft's Registry (class_2378): ids to entries, both ways, kept in registration order.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class class_2378<T> {
    private final class_2960 registryId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new java.util.IdentityHashMap<>();

    public class_2378(class_2960 registryId) {
        this.registryId = registryId;
    }

    /**
     * No freezing here, while Minecraft refuses adds to a frozen registry.
     */
    public T add(class_2960 id, T entry) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        byId.put(id, entry);
        ids.put(entry, id);
        return entry;
    }

    public class_2960 method_10221(T entry) {
        return ids.get(entry);
    }

    public Stream<class_6880.class_6883<T>> method_42017() {
        return byId.keySet().stream().map(id -> new class_6880.class_6883<T>(class_5321.of(registryId, id)));
    }
}
