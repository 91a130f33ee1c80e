package com.example.firststeps;

import com.example.firststeps.network.NetworkPackets;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.server.MinecraftServer;

/**
 * Test helper: the mod started from its entrypoints as the host starts it, and a small flat overworld on a fresh
 * stand-in server.
 */
final class StandInGame {
    private static boolean booted;

    final MinecraftServer server;
    final class_3218 world;

    StandInGame() {
        this("Test World");
    }

    /** A singleplayer save of this name. */
    StandInGame(String levelName) {
        this(new class_1132(levelName));
    }

    /**
     * A world on this server, which the client joins as a singleplayer save where it is integrated and by address
     * otherwise, with grass at y 63 from x -48 to 143 and z -48 to 48.
     */
    StandInGame(MinecraftServer server) {
        boot();
        this.server = server;
        world = new class_3218(server, class_1937.field_25179);
        world.fill(-48, 63, -48, 143, 63, 48, class_2246.field_10219);
    }

    static synchronized void boot() {
        if (!booted) {
            booted = true;
            FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        }
    }

    /** Registers the structure and places it as one piece, with stone side walls on the box's outer faces. */
    void structure(String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        world.fill(minX, minY, minZ, maxX, maxY, minZ, class_2246.STONE);
        world.fill(minX, minY, maxZ, maxX, maxY, maxZ, class_2246.STONE);
        world.fill(minX, minY, minZ, minX, maxY, maxZ, class_2246.STONE);
        world.fill(maxX, minY, minZ, maxX, maxY, maxZ, class_2246.STONE);
        world.placeStructure(world.registerStructure(id), List.of(new class_3341(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** The local client's player, joined at x, 64, z. */
    class_3222 join(String name, double x, double z) {
        class_3222 player = new class_3222(world, name);
        player.setPos(x, 64, z);
        class_310.method_1551().join(server, "", player);
        return player;
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
            class_310.method_1551().tick();
        }
    }

    static List<NetworkPackets.StructureDataPacket> structurePackets(class_3222 player) {
        return player.received().stream()
            .filter(NetworkPackets.StructureDataPacket.class::isInstance)
            .map(NetworkPackets.StructureDataPacket.class::cast)
            .toList();
    }
}
