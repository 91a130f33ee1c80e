// Stand-in for Fabric API's ServerPlayNetworking: each payload is encoded with its registered codec and decoded again,
// kept on the player, and handed to the client's receivers when the player is the local client's.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return class_310.method_1551().isLocalPlayer(player) && ClientPlayNetworking.hasReceiver(type);
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_9139<? super class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(payload.method_56479());
        class_2540 buf = new class_2540();
        codec.encode(buf, payload);
        class_8710 decoded = codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.method_56479().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        player.received().add(decoded);
        if (class_310.method_1551().isLocalPlayer(player)) {
            ClientPlayNetworking.receive(decoded);
        }
    }
}
