/*
 * Turns the server's structure packets into an on-screen title and a dimension subtitle, with an
 * enter sound. A Hello packet starts each join and wipes the server style and the per-join shown
 * set. StyleSync packets then fill serverStyle on remote servers. Each StructureData packet is
 * filtered by the current id, the enabled flag and the first-time mode before startTitle builds
 * both lines from merged settings. The client tick counts the lines down and the HUD callback
 * draws whatever is still set, so packet handling, ticking and rendering share title, subtitle and
 * subtitleBaseOffset.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_1074;
import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_9779;
import org.joml.Matrix3x2fStack;

/**
 * Client side. It receives the server's packets and shows the title of the structure the server
 * reports, with the dimension as subtitle, and plays the enter sound.
 */
public class FirstStepsClientMod implements ClientModInitializer {
    private static final String STYLE_PREFIX = "server_config.";

    /**
     * Set in onInitializeClient; getInstance returns null before that.
     */
    private static FirstStepsClientMod instance;

    /**
     * Structure ids already shown per world, for first-time mode 2. Kept for as long as the game
     * runs.
     */
    private static final Map<String, Set<String>> SHOWN_PER_WORLD = new HashMap<>();

    private String serverVersion;
    /**
     * Raw values from StyleSync packets, keyed with the server_config. prefix; filled only when no
     * integrated server exists, and cleared by each Hello.
     */
    private final Map<String, String> serverStyle = new HashMap<>();
    /**
     * Ids that already got a title since the last Hello, for first-time mode 1.
     */
    private final Set<String> shownThisJoin = new HashSet<>();
    /**
     * Id the last packet reported; a packet repeating it is ignored, so it must be cleared for the
     * same structure to show again.
     */
    private String currentStructureId;
    private TitleLine title;
    private TitleLine subtitle;
    /** How far below the title's base the subtitle's base lies: the title's offset and scaled height. */
    private int subtitleBaseOffset;

    public static FirstStepsClientMod getInstance() {
        return instance;
    }

    @Override
    public void onInitializeClient() {
        // Published before the receivers are registered, so their callbacks and other classes can
        // reach this instance.
        instance = this;
        ClientPlayNetworking.registerGlobalReceiver(NetworkPackets.HelloPacket.TYPE, (payload, context) -> onHello(payload));
        // In singleplayer the server's values are this client's own config as it stood at join, so the saved config is read.
        ClientPlayNetworking.registerGlobalReceiver(NetworkPackets.StyleSyncPacket.TYPE, (payload, context) -> {
            // A null method_1576 means there is no integrated server, and only then are values
            // stored; in singleplayer serverStyle stays empty, so getGlobalSettings falls through
            // to the config.
            if (context.client().method_1576() == null) {
                serverStyle.put(payload.key(), payload.value());
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(NetworkPackets.StructureDataPacket.TYPE,
            (payload, context) -> onStructureData(context.client(), payload));
        // Counts the lines down once per client tick, which is the unit of titleStay and
        // subtitleStay.
        ClientTickEvents.END_CLIENT_TICK.register(client -> tickTitles());
        // Added last in the HUD order, under the id firststeps:structure_title.
        HudElementRegistry.addLast(class_2960.method_60655("firststeps", "structure_title"), this::renderHud);
    }

    /**
     * Drops the current structure and any title on screen, so the next packet is judged with the
     * saved settings.
     */
    public void resetState() {
        // shownThisJoin and SHOWN_PER_WORLD are left alone, so a first-time mode still holds back
        // a structure that was already shown.
        currentStructureId = null;
        title = null;
        subtitle = null;
    }

    /**
     * In singleplayer, runs the server's detection at the player's position in the integrated
     * server's world, which records the radii of the structures around the player.
     */
    public void warmObservedStructureRadiiAroundPlayer() {
        class_310 client = class_310.method_1551();
        class_1132 server = client.method_1576();
        FirstStepsServerMod serverMod = FirstStepsServerMod.getInstance();
        if (server == null || serverMod == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        // Looks up the server world under the key of the client's current world, so detection runs
        // in the player's own dimension.
        class_3218 world = server.method_3847(client.field_1687.method_27983());
        if (world != null) {
            serverMod.detectStructureSnapshot(world, client.field_1724.method_24515());
        }
    }

    private void onHello(NetworkPackets.HelloPacket hello) {
        serverVersion = hello.version();
        // Because this clears the map, StyleSync values must arrive after the Hello; any sent
        // before it are lost.
        serverStyle.clear();
        // A fresh join makes every structure new again for first-time mode 1.
        shownThisJoin.clear();
        // Whatever was current before the join no longer counts, so the first packet of this join
        // is judged afresh.
        currentStructureId = null;
        FirstStepLog.info("connected to First Steps server {}", serverVersion);
    }

    private void onStructureData(class_310 client, NetworkPackets.StructureDataPacket packet) {
        String id = packet.structureId();
        // A null or empty id, or visible false, is a clearing packet; it never starts a title.
        if (id == null || id.isEmpty() || !packet.visible()) {
            // The current id survives only when both rules agree to keep it; a kept id makes a
            // later packet for the same structure return at the equality check below, so no title
            // repeats.
            if (!StructureFilterRules.shouldRetainStructureAfterServerClear(true, client.method_1576() != null)
                || !StructureFilterRules.shouldRetainStructureAfterLocalDetectionMiss(title != null, isStillWithinCurrentStructure(client))) {
                currentStructureId = null;
            }
            return;
        }
        if (id.equals(currentStructureId)) {
            return;
        }
        // Recorded before the enabled and first-time checks, so a structure entered while disabled
        // or held back does not show later while the player stays in it.
        currentStructureId = id;
        ModConfig cfg = ModConfig.getInstance();
        if (!cfg.enabled) {
            return;
        }
        // Set.add returns false for an id already present, which holds the repeat back; the add
        // itself marks the id as shown.
        if (cfg.firstTimeMode == 1 && !shownThisJoin.add(id)) {
            return;
        }
        // Keyed by getWorldName, so saves with the same level name share one set for as long as
        // the game runs.
        if (cfg.firstTimeMode == 2 && !SHOWN_PER_WORLD.computeIfAbsent(getWorldName(client), k -> new HashSet<>()).add(id)) {
            return;
        }
        startTitle(client, id, getStructureSettings(cfg, id));
    }

    /** Whether the integrated server's active structure for this player is still the current one. */
    private boolean isStillWithinCurrentStructure(class_310 client) {
        FirstStepsServerMod serverMod = FirstStepsServerMod.getInstance();
        FirstStepsServerMod.DetectedStructureSnapshot snapshot = serverMod != null && client.field_1724 != null
            ? serverMod.getCachedStructureSnapshot(client.field_1724.method_5667())
            : null;
        return snapshot != null && snapshot.id().equals(currentStructureId);
    }

    private String getWorldName(class_310 client) {
        // In singleplayer this is the integrated server's level name; otherwise it is field_3761
        // of method_1558(), or an empty string when that is null, so every such world shares one
        // key.
        if (client.method_1576() != null) {
            return client.method_1576().method_27728().method_150();
        }
        return client.method_1558() != null ? client.method_1558().field_3761 : "";
    }

    /**
     * The globals with the server's values over them, then the structure set parent's entry, then
     * the structure's own entry (its auto-disabled entry where it has one). A null field keeps the
     * value beneath.
     */
    ModConfig.Personalization getStructureSettings(ModConfig cfg, String id) {
        ModConfig.Personalization settings = getGlobalSettings(cfg);
        // An id without a colon takes the minecraft namespace, with the whole id as its path.
        int separator = id.indexOf(':');
        String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
        String path = separator >= 0 ? id.substring(separator + 1) : id;
        // A translation structure.<ns>.<path>.show that reads false, no or 0 (case and surrounding
        // spaces ignored) hides both lines and empties the sound; the entries merged below can
        // still turn them back on.
        if (Set.of("false", "no", "0").contains(class_1074.method_4662("structure." + ns + "." + path + ".show").trim().toLowerCase(Locale.ROOT))) {
            settings.showTitle = false;
            settings.showSubtitle = false;
            settings.sound = "";
        }
        String setParent = StructureFilterRules.getStructureSetParent(id);
        if (setParent != null) {
            settings = ModConfig.Personalization.merge(settings, cfg.customStructures.get(setParent));
        }
        // An auto-disabled entry replaces the custom entry rather than merging with it. With
        // village at colour 0x111111 and a custom village_plains at 0x222222, adding an
        // auto-disabled plains entry that only sets showTitle leaves the colour at the parent's
        // 0x111111.
        ModConfig.Personalization own = cfg.autoDisabledStructures.containsKey(id)
            ? cfg.autoDisabledStructures.get(id)
            : cfg.customStructures.get(id);
        return ModConfig.Personalization.merge(settings, own);
    }

    /**
     * Every field gets a value here, and merge only copies set fields over it, which is what lets
     * TitleLine unbox them.
     */
    private ModConfig.Personalization getGlobalSettings(ModConfig cfg) {
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.showTitle = serverBoolean("showtitle", cfg.showTitle);
        p.showSubtitle = serverBoolean("showsubtitle", cfg.showSubtitle);
        // A title-specific server key wins over the shared one, which wins over the client's own
        // value; stay, shadow and prefix settings never come from the server.
        p.titleColor = serverInt("title.color", serverInt("color", cfg.titleColor));
        p.titleOpacity = serverInt("title.opacity", serverInt("opacity", cfg.titleOpacity));
        p.titlePosX = serverInt("title.posx", serverInt("posx", cfg.titlePosX));
        p.titlePosY = serverInt("title.posy", serverInt("posy", cfg.titlePosY));
        p.titleScale = serverInt("title.scale", serverInt("scale", cfg.titleScale));
        p.titleStay = cfg.titleStay;
        p.titleShadow = cfg.titleShadow;
        p.subtitleColor = serverInt("subtitle.color", cfg.subtitleColor);
        p.subtitleOpacity = serverInt("subtitle.opacity", cfg.subtitleOpacity);
        p.subtitlePosX = serverInt("subtitle.posx", cfg.subtitlePosX);
        p.subtitlePosY = serverInt("subtitle.posy", cfg.subtitlePosY);
        p.subtitleScale = serverInt("subtitle.scale", cfg.subtitleScale);
        p.subtitleStay = cfg.subtitleStay;
        p.subtitleShadow = cfg.subtitleShadow;
        p.showPrefix = cfg.showPrefix;
        p.prefixColor = cfg.prefixColor;
        p.sound = serverStyle.getOrDefault(STYLE_PREFIX + "sound", cfg.enterSound);
        p.volume = serverInt("volume", cfg.soundVolume);
        return p;
    }

    private boolean serverBoolean(String key, boolean fallback) {
        String value = serverStyle.get(STYLE_PREFIX + key);
        // Boolean.parseBoolean reads anything but true, in any case, as false, so an unexpected
        // server value turns the setting off rather than keeping the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Colours come as "#RRGGBB"; a value that does not parse keeps the fallback.
     */
    private int serverInt(String key, int fallback) {
        String value = serverStyle.get(STYLE_PREFIX + key);
        if (value == null) {
            return fallback;
        }
        try {
            String trimmed = value.trim();
            // For example, #336699 parses in base 16 to 0x336699, and 3368601 without the hash
            // parses in base 10 to the same value.
            return trimmed.startsWith("#") ? Integer.parseInt(trimmed.substring(1), 16) : Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void startTitle(class_310 client, String id, ModConfig.Personalization s) {
        int separator = id.indexOf(':');
        String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
        String path = separator >= 0 ? id.substring(separator + 1) : id;
        // The translation key is built from the id with its path split by
        // pathToTranslationSegments, and the raw path is given as the fallback.
        class_2561 name = class_2561.method_48321(
            "structure." + ns + "." + StructureFilterRules.pathToTranslationSegments(path), path);
        // Boolean.TRUE.equals treats a null flag as off, here and for both lines.
        class_2561 prefix = Boolean.TRUE.equals(s.showPrefix) ? class_2561.method_43471("firststeps.prefix.entering") : null;
        title = Boolean.TRUE.equals(s.showTitle)
            ? new TitleLine(prefix, s.prefixColor, name, s.titleColor, s.titleOpacity, s.titlePosX, s.titlePosY, s.titleScale, s.titleShadow, s.titleStay)
            : null;

        // A world whose key path is overworld gives the key firststeps.overworld; a dimension
        // without a translation falls back to the translated firststeps.unknown.
        String dimension = client.field_1687 != null ? client.field_1687.method_27983().method_29177().method_12832() : "unknown";
        class_2561 dimensionName = class_2561.method_48321("firststeps." + dimension, class_1074.method_4662("firststeps.unknown"));
        subtitle = Boolean.TRUE.equals(s.showSubtitle)
            ? new TitleLine(null, 0, dimensionName, s.subtitleColor, s.subtitleOpacity, s.subtitlePosX, s.subtitlePosY, s.subtitleScale, s.subtitleShadow, s.subtitleStay)
            : null;
        // Computed even when the title is off, so the subtitle keeps its place. With titlePosY 10,
        // titleScale 200 and font height h, it is 10 + 2h + 4.
        subtitleBaseOffset = s.titlePosY + Math.round(client.field_1772.fontHeight * s.titleScale / 100.0F) + 4;

        int volume = s.volume != null ? s.volume : 0;
        // An id the game cannot parse gives null and plays nothing; the null check also keeps
        // isBlank below from running on a null sound.
        class_2960 soundId = s.sound != null ? class_2960.method_12829(s.sound.trim()) : null;
        if (client.field_1724 != null && soundId != null && !s.sound.isBlank() && !"minecraft:empty".equals(s.sound) && volume > 0) {
            // Volume is a percent, so the default 10 plays at 0.1, at pitch 1.
            client.field_1724.method_5783(class_3414.method_47908(soundId), volume / 100.0F, 1.0F);
        }
    }

    private void tickTitles() {
        // Pre-decrement: a stay of 60 removes the line on the 60th tick after it was set, and a
        // stay of 0 or less on the first tick. The two lines count separately, so with stays of 30
        // and 60 the subtitle shows alone for 30 ticks.
        if (title != null && --title.ticksLeft <= 0) {
            title = null;
        }
        if (subtitle != null && --subtitle.ticksLeft <= 0) {
            subtitle = null;
        }
    }

    /**
     * The title is centred at a third of the screen's height and the subtitle below it, each moved
     * by its own offsets and scaled by its scale percent.
     */
    private void renderHud(class_332 context, class_9779 tickCounter) {
        class_327 renderer = class_310.method_1551().field_1772;
        int centerX = context.method_51421() / 2;
        int titleY = context.method_51443() / 3;
        if (title != null) {
            drawLine(context, renderer, title, centerX, titleY);
        }
        if (subtitle != null) {
            drawLine(context, renderer, subtitle, centerX, titleY + subtitleBaseOffset);
        }
    }

    private void drawLine(class_332 context, class_327 renderer, TitleLine line, int centerX, int baseY) {
        // Negative scales draw at zero size; 200 gives 2.0.
        float scale = Math.max(0, line.scale) / 100.0F;
        // Opacity is clamped to 0..100 and scaled to an alpha byte: 50 gives round(127.5) = 128,
        // so colour 0x336699 is drawn as 0x80336699.
        int alpha = Math.round(Math.max(0, Math.min(100, line.opacity)) * 2.55F) << 24;
        int prefixWidth = line.prefix != null ? renderer.method_27525(line.prefix) : 0;
        // Half the unscaled width of prefix plus text, negated, centres the pair on the translated
        // origin; the scale is applied after the translate, so the pair stays centred at any size.
        int x = -(prefixWidth + renderer.method_27525(line.text)) / 2;
        Matrix3x2fStack matrices = context.method_51448();
        // Pushed and popped around the draw so the translate and scale do not reach later HUD
        // elements.
        matrices.pushMatrix();
        matrices.translate(centerX + line.posX, baseY + line.posY);
        matrices.scale(scale, scale);
        if (line.prefix != null) {
            // Colours are masked to 24 bits, so only the opacity decides the alpha.
            context.method_51439(renderer, line.prefix, x, 0, alpha | (line.prefixColor & 0xFFFFFF), line.shadow);
        }
        context.method_51439(renderer, line.text, x + prefixWidth, 0, alpha | (line.color & 0xFFFFFF), line.shadow);
        matrices.popMatrix();
    }

    /**
     * One line on screen and the ticks it has left.
     */
    private static final class TitleLine {
        final class_2561 prefix;
        final int prefixColor;
        final class_2561 text;
        final int color;
        final int opacity;
        final int posX;
        final int posY;
        final int scale;
        final boolean shadow;
        /**
         * Mutable, unlike the other fields, because tickTitles counts it down.
         */
        int ticksLeft;

        TitleLine(class_2561 prefix, Integer prefixColor, class_2561 text, Integer color, Integer opacity, Integer posX,
                  Integer posY, Integer scale, Boolean shadow, Integer stay) {
            this.prefix = prefix;
            // A null prefix colour becomes 0; the other boxed values are unboxed as they come,
            // relying on the merged settings having them filled.
            this.prefixColor = prefixColor != null ? prefixColor : 0;
            this.text = text;
            this.color = color;
            this.opacity = opacity;
            this.posX = posX;
            this.posY = posY;
            this.scale = scale;
            this.shadow = Boolean.TRUE.equals(shadow);
            this.ticksLeft = stay;
        }
    }
}
