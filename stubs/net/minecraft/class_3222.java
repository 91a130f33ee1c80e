// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on the stand-in server, with the payloads it received.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3222 extends class_1297 {
    private final class_3218 world;
    private final List<class_8710> received = new ArrayList<>();

    public class_3222(class_3218 world, String name) {
        super(name, UUID.nameUUIDFromBytes(("player:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        this.world = world;
    }

    public class_3218 method_51469() {
        return world;
    }

    /** Every payload sent to this player, decoded, in order. */
    public List<class_8710> received() {
        return received;
    }
}
