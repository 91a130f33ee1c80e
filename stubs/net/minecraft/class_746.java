// Stand-in for Minecraft's ClientPlayerEntity (class_746): the client's view of its server player, whose position and
// look it follows; sounds it plays are recorded on the client.
package net.minecraft;

public class class_746 extends class_1297 {
    private final class_3222 serverPlayer;
    private final class_310 client;

    public class_746(class_310 client, class_3222 serverPlayer) {
        super(serverPlayer.method_5477().getString(), serverPlayer.method_5667());
        this.client = client;
        this.serverPlayer = serverPlayer;
    }

    @Override
    public class_243 getPos() {
        return serverPlayer.getPos();
    }

    @Override
    public class_243 method_5720() {
        return serverPlayer.method_5720();
    }

    @Override
    public void method_5783(class_3414 sound, float volume, float pitch) {
        client.soundsPlayed().add(new class_310.PlayedSound(sound.id(), volume, pitch));
    }
}
