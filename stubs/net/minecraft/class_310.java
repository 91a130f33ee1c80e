// Stand-in for Minecraft's MinecraftClient (class_310): one client, its screen, the world and player it joined, the HUD
// and sounds it records, and the calls a run uses to join a world, tick and draw a frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.server.MinecraftServer;

public class class_310 {
    public record PlayedSound(class_2960 id, float volume, float pitch) {
    }

    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_327 field_1772 = new class_327();
    private final class_3300 resourceManager = new class_3300();
    private final List<PlayedSound> soundsPlayed = new ArrayList<>();
    private class_437 currentScreen;
    private int width = 400;
    private int height = 300;
    private MinecraftServer server;
    private class_642 serverEntry;
    private class_3222 serverPlayer;

    public static synchronized class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    public void setWindowSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void method_1507(class_437 screen) {
        currentScreen = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public class_437 currentScreen() {
        return currentScreen;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_1132 method_1576() {
        return server instanceof class_1132 integrated ? integrated : null;
    }

    public boolean method_1542() {
        return method_1576() != null;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public List<PlayedSound> soundsPlayed() {
        return soundsPlayed;
    }

    public boolean isLocalPlayer(class_3222 player) {
        return player != null && player == serverPlayer;
    }

    /** Joins the server as this player: a singleplayer world when the server is integrated, else at the address. */
    public void join(MinecraftServer server, String address, class_3222 player) {
        this.server = server;
        this.serverEntry = server instanceof class_1132 ? null : new class_642(address);
        this.serverPlayer = player;
        this.field_1687 = new class_638(player.method_51469().method_27983(), server.getRegistryManager());
        this.field_1724 = new class_746(this, player);
        server.connect(player);
    }

    /** Leaves the world; leaving a singleplayer world stops its integrated server. */
    public void leave() {
        if (server != null && serverPlayer != null) {
            server.disconnect(serverPlayer);
        }
        if (server instanceof class_1132) {
            server.stop();
        }
        server = null;
        serverEntry = null;
        serverPlayer = null;
        field_1687 = null;
        field_1724 = null;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws one frame, the HUD then the screen, and answers what was drawn. */
    public class_332 render(int mouseX, int mouseY) {
        class_332 context = new class_332(width, height);
        for (HudElement element : HudElementRegistry.elements()) {
            element.render(context, new class_9779() {
            });
        }
        if (currentScreen != null) {
            currentScreen.method_25394(context, mouseX, mouseY, 0f);
        }
        return context;
    }
}
