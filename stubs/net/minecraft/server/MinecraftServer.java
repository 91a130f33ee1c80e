// Stand-in for Minecraft's MinecraftServer: a tick counter, worlds, a player list, and the calls a run uses to
// connect a player, tick once, disconnect and stop, firing the Fabric events the real server fires.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_5455;

/**
 * Keeps worlds, players and their handlers, and fires Fabric's join, tick, disconnect and stop
 * events only when a run calls it.
 */
public class MinecraftServer {
    private final class_5455 registries = new class_5455();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324();
    private final Map<class_3222, class_3244> handlers = new HashMap<>();
    private final class_5219 saveProperties;
    private int ticks;

    public MinecraftServer(String levelName) {
        this.saveProperties = new class_5219(levelName);
    }

    public class_5455 getRegistryManager() {
        return registries;
    }

    public void addWorld(class_3218 world) {
        worlds.put(world.method_27983(), world);
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_5219 method_27728() {
        return saveProperties;
    }

    public int method_3780() {
        return ticks;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public void connect(class_3222 player) {
        class_3244 handler = new class_3244(player);
        handlers.put(player, handler);
        playerManager.method_14571().add(player);
        PacketSender sender = payload -> ServerPlayNetworking.send(player, payload);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, this);
    }

    public void tick() {
        ticks++;
        // Only END_SERVER_TICK fires here, whereas Minecraft also fires START_SERVER_TICK and
        // ticks its worlds.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void disconnect(class_3222 player) {
        playerManager.method_14571().remove(player);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handlers.remove(player), this);
    }

    /** Disconnects the players still on, then reports the server stopped. */
    public void stop() {
        new ArrayList<>(playerManager.method_14571()).forEach(this::disconnect);
        // SERVER_STOPPING is never fired here, unlike a real server under Fabric.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
