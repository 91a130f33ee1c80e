// Stand-in for Minecraft's DynamicRegistryManager (class_5455): the registries of one server, by key.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

    public class_5455() {
        // Only this one registry exists here; Minecraft's manager holds every dynamic registry of
        // the server.
        registries.put(class_7924.field_41246, new class_2378<class_3195>(class_7924.field_41246.method_29177()));
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<class_2378<E>> method_46759(class_5321<? extends class_2378<? extends E>> key) {
        return Optional.ofNullable((class_2378<E>) registries.get(key));
    }

    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return this.<E>method_46759(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }
}
