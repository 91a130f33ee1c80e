// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, registered once.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Only the play server-to-client registry is stubbed, while Fabric also offers client-to-server
 * and configuration ones.
 */
public final class PayloadTypeRegistry<B extends class_2540> {
    private static final PayloadTypeRegistry<class_2540> PLAY_S2C = new PayloadTypeRegistry<>();
    private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_2540> playS2C() {
        return PLAY_S2C;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.containsKey(id.id())) {
            throw new IllegalArgumentException("payload id " + id.id() + " registered twice");
        }
        codecs.put(id.id(), codec);
    }

    @SuppressWarnings("unchecked")
    <T extends class_8710> class_9139<? super B, T> codec(class_8710.class_9154<?> id) {
        class_9139<? super B, T> codec = (class_9139<? super B, T>) codecs.get(id.id());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id.id() + " is not registered");
        }
        return codec;
    }
}
