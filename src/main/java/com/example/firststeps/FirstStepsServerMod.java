/*
 * Runs on the server each tick to work out which generated structure every non-spectator player is
 * in or near and whether they can see it, and tells that player's client only when the structure
 * id or its visibility changes. Detection first tries the structure start at the player's own
 * position, then cached candidate lists for the player's chunk, then for the eight chunks around
 * it, and picks the lowest priority number. Visibility is decided by one look ray and then by
 * sampled raycasts against the nearest piece boxes. Per-player maps hold what was last sent, the
 * last check, the chunk section being watched and the active structure. These maps are cleared on
 * disconnect, on config change and on server stop, and a join also sends a hello packet and the
 * server's style settings.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5138;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Holds all detection caches and per-player state as instance fields that the tick, join and
 * disconnect callbacks registered in onInitialize read and write. getInstance exposes the one
 * instance that was set there.
 */
public class FirstStepsServerMod implements ModInitializer {
    private static final String MOD_ID = "firststeps";

    /**
     * Assigned at the start of onInitialize, so getInstance returns null until the mod has
     * initialized.
     */
    private static FirstStepsServerMod instance;

    /**
     * Candidate lists that are not empty stay cached for 20 * 60 = 1200 ticks. Empty lists expire
     * after only 40 ticks, so a chunk that produced nothing is rebuilt much sooner.
     */
    private static final int STRUCTURE_CANDIDATE_CACHE_TICKS = 20 * 60;
    private static final int EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS = 40;
    /**
     * Limit on the total number of chunk entries across all dimensions. It is enforced only when
     * pruning runs, every 200 ticks, so the cache can grow past it between prunes.
     */
    private static final int MAX_CHUNK_CACHE_ENTRIES = 512;
    /**
     * A radius of 1 makes detectStructure search a 3x3 chunk area: the player's chunk plus its
     * eight neighbours.
     */
    private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 1;
    /**
     * After a player enters a new chunk section, at least 4 ticks must pass before a full
     * detection runs there.
     */
    private static final int SERVER_CHUNK_STABLE_TICKS = 4;
    /**
     * Length in blocks of the single ray cast along the player's look direction in
     * hasDirectLookAtStructure.
     */
    private static final double STRUCTURE_VISIBILITY_TRACE_DISTANCE = 128.0;
    /**
     * At most this many of the piece boxes nearest the player are used for visibility tests, in
     * the underground and the above-ground style alike.
     */
    private static final int UNDERGROUND_VISIBILITY_BOX_LIMIT = 4;
    private static final int ABOVEGROUND_VISIBILITY_BOX_LIMIT = 4;
    /**
     * Cap on the piece boxes collectPieceBoxes keeps per structure start. buildChunkCandidates
     * stops adding candidates for a chunk once it has 32.
     */
    private static final int MAX_RECORDED_PIECE_BOXES = 96;
    private static final int MAX_CANDIDATES_PER_CHUNK = 32;

    /**
     * When a player moves fast, the detection interval is raised to at least 100 ticks, or to at
     * least 180 ticks when very fast. The grace constant skips players entirely for 100 ticks
     * after they join.
     */
    private static final int FAST_MOVE_CHECK_INTERVAL = 100;
    private static final int VERY_FAST_MOVE_CHECK_INTERVAL = 180;
    private static final int JOIN_DETECTION_GRACE_TICKS = 100;

    /**
     * Ticks between visibility rechecks of a structure that is already active. Faster movement
     * stretches this from 20 to 40 or 60 ticks.
     */
    private static final int ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 20;
    private static final int FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 40;
    private static final int VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 60;

    /**
     * Thresholds compared against the squared horizontal velocity. 0.35 * 0.35 = 0.1225
     * corresponds to 0.35 per tick, and 0.81 corresponds to 0.9 per tick.
     */
    private static final double FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.35 * 0.35;
    private static final double VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.81;
    private static final long CHUNK_CACHE_PRUNE_INTERVAL_TICKS = 200L;
    /**
     * Read once from a JVM system property when the class loads. Per-ray log lines also pass
     * through logServer, so they appear only when FirstStepLog debug output is enabled too.
     */
    private static final boolean DETAILED_VISIBILITY_LOGGING = Boolean.getBoolean("firststeps.debugVisibilityLogs");
    /**
     * Budget shared by all players: at most 16 full detections per tick, over at most 20 players
     * visited per tick.
     */
    private static final int MAX_DETECTIONS_PER_TICK = 16;
    private static final int MAX_PLAYERS_PER_TICK = 20;
    /**
     * Counts full detections in the current tick and is reset at the start of each tick.
     * playerScanOffset is the list index where the next tick's batch of players starts.
     */
    private int serverDetectionCount = 0;
    private int playerScanOffset = 0;
    /**
     * The filter caches are keyed by "namespace:path". invalidateStructureFilterCaches drops
     * single entries from the small and disabled caches, and onConfigChanged clears all three
     * caches.
     */
    private final Map<String, Boolean> smallStructureCache = new HashMap<>();
    private final Map<String, Boolean> disabledStructureCache = new HashMap<>();
    private final Map<String, Integer> priorityCache = new HashMap<>();
    /**
     * Dimension id mapped to a packed chunk key (see toChunkKey), mapped to that chunk's sorted
     * candidates and their expiry time.
     */
    private final Map<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> chunkStructureCache = new HashMap<>();
    /**
     * Holds the structure id and visibility last actually sent to each player.
     * syncPlayerDetectionState compares against them to suppress repeat packets.
     */
    private final Map<UUID, String> playerLastStructure = new HashMap<>();
    private final Map<UUID, Boolean> playerLastVisibility = new HashMap<>();
    /**
     * Position at the player's last full detection. The tick handler compares it against the
     * current position using 16.0 to force a new detection after moving while nothing visible was
     * found.
     */
    private final Map<UUID, class_2338> playerLastPos = new HashMap<>();
    /**
     * The last detection result per player, with the chunk key and section it belongs to and the
     * tick it was checked. The tick handler reuses it until the check interval runs out.
     */
    private final Map<UUID, PlayerDetectionState> playerDetectionState = new HashMap<>();
    /**
     * The chunk section each player currently occupies and the tick it was first seen there, used
     * by the stability check.
     */
    private final Map<UUID, PlayerChunkObservation> playerChunkObservations = new HashMap<>();
    /**
     * The structure a player was last detected in, with its last recheck tick and visibility. This
     * lets the tick handler skip full searches while the player stays in range.
     */
    private final Map<UUID, ActiveStructureState> playerActiveStructures = new HashMap<>();
    private final Map<UUID, Integer> playerJoinTicks = new HashMap<>();
    /**
     * Zero makes the first call to maybePruneChunkStructureCache prune immediately.
     */
    private long nextChunkCachePruneGameTime = 0L;
    /**
     * Maps a structure object to its registry id, including null when the lookup failed.
     * onConfigChanged does not clear this map.
     */
    private final Map<class_3195, class_2960> structureRLCache = new HashMap<>();

    private String describePlayer(class_3222 player) {
        return player.method_5477().getString() + "(" + player.method_5667() + ")";
    }

    /**
     * A null position formats as "null"; otherwise the output is "x,y,z".
     */
    private String describePos(class_2338 pos) {
        return pos == null ? "null" : pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    private String describeChunk(String dimensionId, int chunkX, int chunkZ, int sectionY) {
        return dimensionId + " chunk(" + chunkX + "," + chunkZ + ") sectionY=" + sectionY;
    }

    /**
     * Prints the box as its min corner, then its max corner, followed by the candidate's priority.
     */
    private String describeStructureCandidate(StructureCandidate candidate) {
        if (candidate == null) {
            return "null";
        }
        class_3341 box = candidate.boundingBox();
        return candidate.id() + " box=[" + box.method_35415() + "," + box.method_35416() + "," + box.method_35417() + " -> "
            + box.method_35418() + "," + box.method_35419() + "," + box.method_35420() + "]"
            + " priority=" + candidate.priority();
    }

    private String describeDetectionState(PlayerDetectionState state) {
        if (state == null) {
            return "null";
        }
        return "dim=" + state.dimensionId()
            + ", chunkKey=" + state.chunkKey()
            + ", sectionY=" + state.sectionY()
            + ", structure=" + state.structureId()
            + ", checkedTick=" + state.checkedTick();
    }

    /**
     * The message is passed on only while FirstStepLog debug output is on. Errors are logged
     * through logServerError regardless of that setting.
     */
    private void logServer(String message, Object... args) {
        if (FirstStepLog.isDebugEnabled()) {
            FirstStepLog.info("server " + message, args);
        }
    }

    private void logServerError(String message, Throwable throwable) {
        FirstStepLog.error("server " + message, throwable);
    }

    /**
     * Reads the mod's version from Fabric's metadata for this mod id, and falls back to "dev" when
     * no container is found.
     */
    private String getHelloVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("dev");
    }

    /**
     * containsKey is used rather than a null check on get because null results are cached too. A
     * structure whose registry lookup failed once, whether the registry was absent or a call
     * threw, is never looked up again.
     */
    private class_2960 getCachedStructureId(class_3218 level, class_3195 structure) {
        if (structureRLCache.containsKey(structure)) {
            return structureRLCache.get(structure);
        }
        try {
            Optional<class_2378<class_3195>> opt = level.method_30349().method_46759(class_7924.field_41246);
            if (opt.isPresent()) {
                class_2960 res = opt.get().method_10221(structure);
                structureRLCache.put(structure, res);
                return res;
            }
        } catch (Exception ignored) {
        }
        structureRLCache.put(structure, null);
        return null;
    }

    // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits.
    private long toChunkKey(int chunkX, int chunkZ) {
        // Example: chunkX=1, chunkZ=-1 gives 0x00000001_FFFFFFFF. Masking Z stops its sign bits
        // from overwriting the X half.
        return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Example: any sound id with volume 0 counts as disabled, as do null, blank and
     * "minecraft:empty" ids at any volume.
     */
    private boolean isSoundDisabled(String soundId, int volume) {
        return soundId == null
            || soundId.isBlank()
            || "minecraft:empty".equals(soundId)
            || volume <= 0;
    }

    private String toStructureId(String ns, String path) {
        // Both parts are lowercased with Locale.ROOT, so the result does not depend on the default
        // locale. Example: (null, "Igloo") gives "minecraft:igloo", and a null path gives
        // "minecraft:".
        String namespace = (ns == null || ns.isBlank()) ? "minecraft" : ns.toLowerCase(Locale.ROOT);
        String structurePath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return namespace + ":" + structurePath;
    }

    private boolean isAutoDisabledSmallStructureBySetting(String ns, String path) {
        return StructureFilterRules.isAutoDisabledSmallStructureId(toStructureId(ns, path));
    }

    /**
     * True only if the merged personalization explicitly turns the title or subtitle on, or names
     * a playable sound. Volume falls back to the global soundVolume when the personalization
     * leaves it null.
     */
    private boolean hasEnabledStructurePersonalization(String ns, String path) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg == null || cfg.customStructures == null) {
            return false;
        }

        ModConfig.Personalization p = getStructurePersonalization(cfg, ns + ":" + path);
        if (p == null) {
            return false;
        }

        int effectiveVolume = p.volume != null ? p.volume : cfg.soundVolume;
        boolean soundEnabled = p.sound != null
            && !p.sound.isBlank()
            && !"minecraft:empty".equals(p.sound)
            && effectiveVolume > 0;
        return Boolean.TRUE.equals(p.showTitle)
            || Boolean.TRUE.equals(p.showSubtitle)
            || soundEnabled;
    }

    /**
     * The structure's own entry over its structure set parent's, as the screen and the client lay
     * them.
     */
    private static ModConfig.Personalization getStructurePersonalization(ModConfig cfg, String id) {
        // When the id has no structure set parent, the structure's own entry is returned unchanged
        // and may be null. Otherwise the parent's entry is passed to merge first and the
        // structure's own entry second.
        String setParent = StructureFilterRules.getStructureSetParent(id);
        ModConfig.Personalization own = cfg.customStructures.get(id);
        return setParent == null ? own : ModConfig.Personalization.merge(cfg.customStructures.get(setParent), own);
    }

    private boolean isStructureDisabledByDefault(String ns, String path) {
        return isAutoDisabledSmallStructureBySetting(ns, path);
    }

    /**
     * Each of title, subtitle and sound is resolved in this order: the personalization's explicit
     * value, then off if the structure is disabled by default, then the global config value. The
     * result is true only when all three end up off. Example: no personalization and disabled by
     * default gives false, false and "", so it returns true.
     */
    private boolean isStructureDetectionDisabled(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (disabledStructureCache.containsKey(cacheKey)) {
            return disabledStructureCache.get(cacheKey);
        }

        ModConfig cfg = ModConfig.getInstance();
        ModConfig.Personalization p = cfg != null && cfg.customStructures != null
            ? getStructurePersonalization(cfg, cacheKey)
            : null;

        boolean disabledByDefault = isStructureDisabledByDefault(ns, path);

        boolean shouldShowTitle;
        if (p != null && p.showTitle != null) {
            shouldShowTitle = p.showTitle;
        } else if (disabledByDefault) {
            shouldShowTitle = false;
        } else {
            shouldShowTitle = cfg != null ? cfg.showTitle : false;
        }

        boolean shouldShowSubtitle;
        if (p != null && p.showSubtitle != null) {
            shouldShowSubtitle = p.showSubtitle;
        } else if (disabledByDefault) {
            shouldShowSubtitle = false;
        } else {
            shouldShowSubtitle = cfg != null ? cfg.showSubtitle : false;
        }

        // Any non-null personalized sound is taken as is, even an empty string. isSoundDisabled
        // then treats that as off.
        boolean hasPersonalizedSound = p != null && p.sound != null;
        String soundId;
        if (hasPersonalizedSound) {
            soundId = p.sound;
        } else if (disabledByDefault) {
            soundId = "";
        } else {
            soundId = cfg != null ? cfg.enterSound : "";
        }

        // Unlike title, subtitle and sound, the volume ignores disabledByDefault: it is the
        // personalization volume, else the global soundVolume, else 0 without a config.
        int effectiveVolume = p != null && p.volume != null
            ? p.volume
            : (cfg != null ? cfg.soundVolume : 0);
        boolean soundEnabled = !isSoundDisabled(soundId, effectiveVolume);

        boolean result = !shouldShowTitle && !shouldShowSubtitle && !soundEnabled;
        disabledStructureCache.put(cacheKey, result);
        return result;
    }

    /**
     * Called when recordObservedStructureRadius reports a change, so the next small or disabled
     * lookup for this id is recomputed. The priority cache is left alone because priority depends
     * only on the id.
     */
    private void invalidateStructureFilterCaches(class_2960 id) {
        if (id == null) {
            return;
        }
        String cacheKey = id.toString().toLowerCase(Locale.ROOT);
        smallStructureCache.remove(cacheKey);
        disabledStructureCache.remove(cacheKey);
    }

    /**
     * An explicit personalization that shows something overrides the size-based auto-hide rule.
     */
    private boolean isAutoHiddenSmallStructure(class_2960 id, class_3341 boundingBox, List<class_3341> pieceBoxes) {
        if (id != null && hasEnabledStructurePersonalization(id.method_12836(), id.method_12832())) {
            return false;
        }
        return StructureFilterRules.isAutoHiddenSmallStructure(id != null ? id.toString() : null, boundingBox, pieceBoxes);
    }

    /**
     * Resolution order: detection disabled gives true, an enabled personalization gives false, and
     * anything else follows the auto-disable setting. The result is cached per id until
     * invalidated.
     */
    private boolean isSmallStructure(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (smallStructureCache.containsKey(cacheKey)) {
            return smallStructureCache.get(cacheKey);
        }

        boolean result = false;
        if (isStructureDetectionDisabled(ns, path)) {
            result = true;
        } else if (hasEnabledStructurePersonalization(ns, path)) {
            result = false;
        } else {
            result = isAutoDisabledSmallStructureBySetting(ns, path);
        }
        smallStructureCache.put(cacheKey, result);
        return result;
    }

    private boolean isUndergroundStructure(String path) {
        return StructureFilterRules.isUndergroundStructure(path);
    }

    private boolean isUndergroundStructure(class_1937 level, class_3341 boundingBox, String path) {
        // The depth threshold comes from the current config each call, so a config reload takes
        // effect at once.
        return StructureFilterRules.isUndergroundStructure(level, boundingBox, path, ModConfig.getInstance().undergroundDepthThreshold);
    }

    /**
     * Lower numbers win everywhere candidates are compared. The value is cached by the id's full
     * string form.
     */
    private int getStructurePriority(class_2960 id) {
        String cacheKey = id.toString();
        if (priorityCache.containsKey(cacheKey)) {
            return priorityCache.get(cacheKey);
        }
        int result = calculateStructurePriority(id);
        priorityCache.put(cacheKey, result);
        return result;
    }

    /**
     * The first two branches handle two specific namespaces, with fixed values for listed paths,
     * 20 for paths containing a keyword, and 45 otherwise. Every other namespace is matched on
     * path alone, so any namespace with path "stronghold" gets 2. Example: a path "desert_village"
     * in the first branch falls to the default, contains "village", and yields 20.
     */
    private int calculateStructurePriority(class_2960 id) {
        String path = id.method_12832();
        String ns = id.method_12836();

        if (ns.equals("qraftyfied")) {
            return switch (path) {
                case "plains", "plains_village", "plains_fort" -> 15;
                case "desert_outpost", "desert_watchtower" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "snowy_camp", "snowy_outpost" -> 16;
                case "taiga_camp", "taiga_outpost" -> 16;
                case "jungle_tree_village", "jungle_village", "tree_village" -> 15;
                case "farmer_fort", "farmers_fort" -> 15;
                case "orbital_station", "space_station", "station" -> 14;
                default -> {
                    if (path.contains("village") || path.contains("fort") || path.contains("station") || path.contains("outpost")) {
                        yield 20;
                    }
                    yield 45;
                }
            };
        }

        if (ns.equals("qrafty")) {
            return switch (path) {
                case "plains", "plains_village" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "jungle_tree_village", "jungle_village" -> 15;
                case "farmer_fort", "farmers_fort" -> 15;
                case "orbital_station", "space_station" -> 14;
                default -> {
                    if (path.contains("village") || path.contains("fort") || path.contains("station")) {
                        yield 20;
                    }
                    yield 45;
                }
            };
        }

        return switch (path) {
            case "ancient_city" -> 1;
            case "stronghold" -> 2;
            case "monument" -> 3;
            case "mansion" -> 4;
            case "mineshaft", "mineshaft_mesa" -> 5;
            case "trial_chambers" -> 6;
            case "buried_treasure" -> 7;
            case "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain",
                 "ruined_portal_nether", "ruined_portal_ocean", "ruined_portal_swamp" -> 8;
            case "shipwreck", "shipwreck_beached" -> 9;
            case "ocean_ruin_cold", "ocean_ruin_warm" -> 10;
            case "igloo" -> 11;
            case "desert_pyramid" -> 12;
            case "jungle_pyramid" -> 13;
            case "swamp_hut" -> 14;
            case "pillager_outpost" -> 15;
            case "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga", "village" -> 16;
            case "nether_fossil" -> 17;
            case "bastion_remnant" -> 18;
            case "fortress" -> 19;
            case "end_city" -> 20;
            default -> 50;
        };
    }

    private boolean isWithinDetectionRange(class_3218 level, class_2338 pos, class_3341 boundingBox, List<class_3341> pieceBoxes, boolean isUnderground, int surfaceY) {
        return StructureFilterRules.isWithinDetectionRange(level, pos, boundingBox, pieceBoxes, isUnderground, surfaceY);
    }

    /**
     * Order of decisions: inside the structure and not allowed by the inside rule gives false;
     * inside with the inside short-circuit gives true. Otherwise the single look ray is tried, and
     * the sampled line-of-sight rays run only if that ray misses, because the && on the next line
     * short-circuits.
     */
    private boolean canPlayerSeeStructure(class_3218 level, class_3222 player, StructureCandidate candidate) {
        if (candidate == null) {
            return false;
        }

        // The style (underground or not) depends on the player's position relative to the surface,
        // not only on the candidate's own underground flag. The same style picks both the
        // visibility boxes and the inside test.
        int surfaceY = getSurfaceYForDetection(level, player.method_24515());
        boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(level, player.method_24515(), candidate.underground(), surfaceY);
        List<class_3341> visibilityBoxes = getVisibilityBoxes(candidate, player.method_24515(), undergroundStyle);
        boolean playerInsideStructure = isPlayerInsideStructureBounds(player.method_24515(), candidate.boundingBox(), candidate.pieceBoxes(), undergroundStyle);
        if (playerInsideStructure && !StructureFilterRules.shouldAllowInsideStructureVisibility(undergroundStyle, candidate.boundingBox(), candidate.pieceBoxes())) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer("visibility summary id={} player={} pos={} inside=true underground={} blockedByFallbackBox=true structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
                    candidate.id(),
                    describePlayer(player),
                    describePos(player.method_24515()),
                    undergroundStyle,
                    candidate.boundingBox().method_35415(),
                    candidate.boundingBox().method_35416(),
                    candidate.boundingBox().method_35417(),
                    candidate.boundingBox().method_35418(),
                    candidate.boundingBox().method_35419(),
                    candidate.boundingBox().method_35420(),
                    candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size());
            }
            return false;
        }
        if (StructureFilterRules.shouldShortCircuitVisibilityWhenInside(playerInsideStructure)) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer("visibility summary id={} player={} pos={} inside=true underground={} surfaceY={} result=true reason=inside structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
                    candidate.id(),
                    describePlayer(player),
                    describePos(player.method_24515()),
                    undergroundStyle,
                    surfaceY,
                    candidate.boundingBox().method_35415(),
                    candidate.boundingBox().method_35416(),
                    candidate.boundingBox().method_35417(),
                    candidate.boundingBox().method_35418(),
                    candidate.boundingBox().method_35419(),
                    candidate.boundingBox().method_35420(),
                    candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size());
            }
            return true;
        }

        boolean directVisible = hasDirectLookAtStructure(level, player, visibilityBoxes);
        boolean lineVisible = !directVisible && hasLineOfSightToStructure(level, player, visibilityBoxes, undergroundStyle, playerInsideStructure);
        if (FirstStepLog.isDebugEnabled()) {
            logServer("visibility summary id={} player={} pos={} inside={} underground={} surfaceY={} boxes={} pieceBoxes={} direct={} line={} structureBox=[{}, {}, {} -> {}, {}, {}]",
                candidate.id(),
                describePlayer(player),
                describePos(player.method_24515()),
                playerInsideStructure,
                undergroundStyle,
                surfaceY,
                visibilityBoxes.size(),
                candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size(),
                directVisible,
                lineVisible,
                candidate.boundingBox().method_35415(),
                candidate.boundingBox().method_35416(),
                candidate.boundingBox().method_35417(),
                candidate.boundingBox().method_35418(),
                candidate.boundingBox().method_35419(),
                candidate.boundingBox().method_35420());
        }
        return directVisible || lineVisible;
    }

    private boolean isPlayerInsideStructureBounds(class_2338 pos, class_3341 structureBox, List<class_3341> pieceBoxes, boolean undergroundStyle) {
        return StructureFilterRules.isInsideStructureBounds(pos, structureBox, pieceBoxes, undergroundStyle);
    }

    /**
     * For each of the nearest boxes, samples are generated around it and returns true as soon as
     * requiredVisibleSamples have counted. Samples outside the view cone (dot below minDot) are
     * skipped without a raycast. Rays whose result type is not field_1332 never count.
     */
    private boolean hasLineOfSightToStructure(class_3218 level, class_3222 player, List<class_3341> visibilityBoxes, boolean isUnderground, boolean playerInsideStructure) {
        class_243 eyePos = player.method_33571();
        class_243 lookVec = player.method_5720();

        double minDot = StructureFilterRules.getVisibilityMinDot(isUnderground, playerInsideStructure);

        int visibleSamples = 0;
        int requiredVisibleSamples = StructureFilterRules.getRequiredVisibleSamples(isUnderground, playerInsideStructure);

        for (class_3341 visibilityBox : visibilityBoxes) {
            for (class_243 sample : buildStructureVisibilitySamples(eyePos, visibilityBox, isUnderground, playerInsideStructure)) {
                class_243 toSample = sample.method_1020(eyePos);
                double distanceSq = toSample.method_1027();
                // A sample within 0.01 blocks of the eye (squared 1.0e-4) counts as visible
                // without a ray. It is skipped before normalizing because the direction to it
                // would be near zero length.
                if (distanceSq < 1.0e-4) {
                    visibleSamples++;
                    if (visibleSamples >= requiredVisibleSamples) {
                        return true;
                    }
                    continue;
                }

                double dot = lookVec.method_1026(toSample.method_1029());
                if (dot < minDot) {
                    continue;
                }

                // The ray runs from the eye to the sample and passes the player as the context
                // entity. Only where it stops is judged by isVisibilityRayHitVisible.
                class_3965 hit = level.method_17742(new class_3959(
                    eyePos,
                    sample,
                    class_3959.class_3960.field_17559,
                    class_3959.class_242.field_1348,
                    player
                ));

                if (hit.method_17783() == class_239.class_240.field_1332) {
                    class_2338 hitPos = hit.method_17777();
                    boolean visible = StructureFilterRules.isVisibilityRayHitVisible(hitPos, visibilityBox, playerInsideStructure);
                    if (DETAILED_VISIBILITY_LOGGING) {
                        logServer("visibility ray block hit player={} hit={} visible={} inside={} underground={} dot={} visibleSamples={}/{} box=[{}, {}, {} -> {}, {}, {}] sample=({}, {}, {})",
                            describePlayer(player),
                            describePos(hitPos),
                            visible,
                            playerInsideStructure,
                            isUnderground,
                            dot,
                            visibleSamples,
                            requiredVisibleSamples,
                            visibilityBox.method_35415(),
                            visibilityBox.method_35416(),
                            visibilityBox.method_35417(),
                            visibilityBox.method_35418(),
                            visibilityBox.method_35419(),
                            visibilityBox.method_35420(),
                            sample.field_1352,
                            sample.field_1351,
                            sample.field_1350);
                    }
                    if (visible) {
                        visibleSamples++;
                        if (visibleSamples >= requiredVisibleSamples) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Casts one ray 128 blocks along the look direction. It counts only if the hit block lies on
     * the outer shell of one of the visibility boxes, so hits on blocks inside a box do not count.
     */
    private boolean hasDirectLookAtStructure(class_3218 level, class_3222 player, List<class_3341> visibilityBoxes) {
        class_243 eyePos = player.method_33571();
        class_243 traceEnd = eyePos.method_1019(player.method_5720().method_1021(STRUCTURE_VISIBILITY_TRACE_DISTANCE));
        class_3965 hit = level.method_17742(new class_3959(
            eyePos,
            traceEnd,
            class_3959.class_3960.field_17559,
            class_3959.class_242.field_1348,
            player
        ));

        boolean visible = hit.method_17783() == class_239.class_240.field_1332
            && isOnAnyBoundingBoxSurface(hit.method_17777(), visibilityBoxes);
        if (DETAILED_VISIBILITY_LOGGING) {
            logServer("visibility direct hit player={} type={} hit={} visible={} boxes={}",
                describePlayer(player),
                hit.method_17783(),
                hit.method_17783() == class_239.class_240.field_1332 ? describePos(hit.method_17777()) : "none",
                visible,
                visibilityBoxes.size());
        }
        return visible;
    }

    /**
     * Without piece boxes the whole bounding box is the only visibility box. Otherwise a copy of
     * the piece boxes is sorted by squared distance to the player and at most 4 nearest are kept.
     * Example: 10 piece boxes give the 4 closest.
     */
    private List<class_3341> getVisibilityBoxes(StructureCandidate candidate, class_2338 playerPos, boolean isUnderground) {
        if (candidate.pieceBoxes() == null || candidate.pieceBoxes().isEmpty()) {
            return List.of(candidate.boundingBox());
        }

        ArrayList<class_3341> orderedBoxes = new ArrayList<>(candidate.pieceBoxes());
        orderedBoxes.sort(Comparator.comparingDouble(box -> distanceToBoundingBoxSqr(playerPos, box)));

        int limit = Math.min(isUnderground ? UNDERGROUND_VISIBILITY_BOX_LIMIT : ABOVEGROUND_VISIBILITY_BOX_LIMIT, orderedBoxes.size());
        if (limit <= 0) {
            return List.of(candidate.boundingBox());
        }

        ArrayList<class_3341> selected = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            selected.add(orderedBoxes.get(i));
        }

        return List.copyOf(selected);
    }

    private boolean isOnAnyBoundingBoxSurface(class_2338 pos, List<class_3341> boundingBoxes) {
        for (class_3341 boundingBox : boundingBoxes) {
            if (isOnBoundingBoxSurface(pos, boundingBox)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The position must lie in the box with no padding and share at least one coordinate with a
     * face. Example: for a box spanning x 0..4, x=0 or x=4 is on the surface, while x=2 is only if
     * y or z is at a face.
     */
    private boolean isOnBoundingBoxSurface(class_2338 pos, class_3341 boundingBox) {
        if (!isInsideBoundingBox(pos, boundingBox, 0)) {
            return false;
        }

        return pos.method_10263() == boundingBox.method_35415() || pos.method_10263() == boundingBox.method_35418()
            || pos.method_10264() == boundingBox.method_35416() || pos.method_10264() == boundingBox.method_35419()
            || pos.method_10260() == boundingBox.method_35417() || pos.method_10260() == boundingBox.method_35420();
    }

    /**
     * Skips null pieces and pieces without a box, and stops once 96 boxes are gathered. An
     * exception while iterating keeps whatever was gathered before it. With nothing gathered, the
     * list holds just the fallback box, or is empty if that is null, and the returned list is
     * unmodifiable.
     */
    private List<class_3341> collectPieceBoxes(class_3449 start, class_3341 fallbackBox) {
        ArrayList<class_3341> boxes = new ArrayList<>();
        if (start != null) {
            try {
                for (class_3443 piece : start.method_14963()) {
                    if (piece == null) {
                        continue;
                    }
                    class_3341 pieceBox = piece.method_14935();
                    if (pieceBox != null) {
                        boxes.add(pieceBox);
                        if (boxes.size() >= MAX_RECORDED_PIECE_BOXES) {
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (boxes.isEmpty()) {
            if (fallbackBox != null) {
                boxes.add(fallbackBox);
            }
            return List.copyOf(boxes);
        }

        if (boxes.size() > MAX_RECORDED_PIECE_BOXES) {
            return List.copyOf(boxes.subList(0, MAX_RECORDED_PIECE_BOXES));
        }

        return List.copyOf(boxes);
    }

    /**
     * Picks up to limit distinct boxes. It first takes those reaching furthest toward min X, max
     * X, min Z and max Z (edgeQuota each), then min Y and max Y (half that, at least 4), then
     * fills the rest evenly across the list. Example: limit 96 gives edgeQuota max(8, 8) = 8 and
     * vertical quota 4. The LinkedHashMap keeps pick order and merges boxes with identical
     * corners.
     */
    private List<class_3341> selectRepresentativePieceBoxes(List<class_3341> boxes, int limit) {
        LinkedHashMap<BoundingBoxKey, class_3341> selected = new LinkedHashMap<>();
        int edgeQuota = Math.max(8, limit / 12);

        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(class_3341::method_35415), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(class_3341::method_35418).reversed(), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(class_3341::method_35417), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(class_3341::method_35420).reversed(), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(class_3341::method_35416), Math.max(4, edgeQuota / 2), limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(class_3341::method_35419).reversed(), Math.max(4, edgeQuota / 2), limit);
        addEvenlyDistributedBoxes(selected, boxes, limit);

        return new ArrayList<>(selected.values());
    }

    /**
     * Ties are broken on all six coordinates, so the order is the same for the same input. Only
     * boxes newly added count toward count, so boxes already picked by an earlier pass do not use
     * up this pass's quota.
     */
    private void addRepresentativeBoxesByComparator(Map<BoundingBoxKey, class_3341> selected, List<class_3341> boxes, Comparator<class_3341> comparator, int count, int limit) {
        if (selected.size() >= limit || count <= 0 || boxes.isEmpty()) {
            return;
        }

        ArrayList<class_3341> ordered = new ArrayList<>(boxes);
        ordered.sort(comparator
            .thenComparingInt(class_3341::method_35415)
            .thenComparingInt(class_3341::method_35416)
            .thenComparingInt(class_3341::method_35417)
            .thenComparingInt(class_3341::method_35418)
            .thenComparingInt(class_3341::method_35419)
            .thenComparingInt(class_3341::method_35420));

        int added = 0;
        for (class_3341 box : ordered) {
            int previousSize = selected.size();
            addPieceBoxSelection(selected, box, limit);
            if (selected.size() > previousSize) {
                added++;
                if (added >= count) {
                    break;
                }
            }
            if (selected.size() >= limit) {
                break;
            }
        }
    }

    private void addEvenlyDistributedBoxes(Map<BoundingBoxKey, class_3341> selected, List<class_3341> boxes, int limit) {
        if (selected.size() >= limit || boxes.isEmpty()) {
            return;
        }

        int remaining = limit - selected.size();
        // Example: 100 boxes with 10 slots left gives step 10, so indexes 5, 15, …, 95 are tried;
        // later i values clamp to the last index, which ends the loop. The second loop fills any
        // slots still free, in list order, for example when evenly spaced picks were duplicates.
        double step = Math.max(1.0, boxes.size() / (double) Math.max(1, remaining));
        for (int i = 0; i < boxes.size() && selected.size() < limit; i++) {
            int index = Math.min(boxes.size() - 1, (int) Math.floor((i + 0.5) * step));
            addPieceBoxSelection(selected, boxes.get(index), limit);
            if (index >= boxes.size() - 1 && selected.size() >= remaining) {
                break;
            }
        }

        for (class_3341 box : boxes) {
            if (selected.size() >= limit) {
                break;
            }
            addPieceBoxSelection(selected, box, limit);
        }
    }

    /**
     * putIfAbsent keyed on the six corner values means the first box with given corners wins, and
     * a later identical box does not grow the selection.
     */
    private void addPieceBoxSelection(Map<BoundingBoxKey, class_3341> selected, class_3341 box, int limit) {
        if (box == null || selected.size() >= limit) {
            return;
        }
        selected.putIfAbsent(new BoundingBoxKey(
            box.method_35415(),
            box.method_35416(),
            box.method_35417(),
            box.method_35418(),
            box.method_35419(),
            box.method_35420()
        ), box);
    }

    /**
     * Measures per axis the gap from the position to the nearest box face, which is zero when
     * inside that axis range. Example: x=10 against a box spanning x 0..4, inside on y and z,
     * gives 6² = 36.
     */
    private double distanceToBoundingBoxSqr(class_2338 pos, class_3341 boundingBox) {
        double dx = pos.method_10263() < boundingBox.method_35415()
            ? boundingBox.method_35415() - pos.method_10263()
            : pos.method_10263() > boundingBox.method_35418() ? pos.method_10263() - boundingBox.method_35418() : 0.0;
        double dy = pos.method_10264() < boundingBox.method_35416()
            ? boundingBox.method_35416() - pos.method_10264()
            : pos.method_10264() > boundingBox.method_35419() ? pos.method_10264() - boundingBox.method_35419() : 0.0;
        double dz = pos.method_10260() < boundingBox.method_35417()
            ? boundingBox.method_35417() - pos.method_10260()
            : pos.method_10260() > boundingBox.method_35420() ? pos.method_10260() - boundingBox.method_35420() : 0.0;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Treats the box as covering whole blocks, so each max is one past the last block. Face
     * samples sit 0.25 outside the X and Z faces nearer the eye. Sample counts: 6 underground or 8
     * above ground from outside, and 13 or 15 when the player is inside. Example: box x 0..9 with
     * eye x=20 gives maxX 10, faceX 10.25, clampedX 9.5.
     */
    private List<class_243> buildStructureVisibilitySamples(class_243 eyePos, class_3341 boundingBox, boolean isUnderground, boolean playerInsideStructure) {
        double minX = boundingBox.method_35415();
        double minY = boundingBox.method_35416();
        double minZ = boundingBox.method_35417();
        double maxX = boundingBox.method_35418() + 1.0;
        double maxY = boundingBox.method_35419() + 1.0;
        double maxZ = boundingBox.method_35420() + 1.0;

        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;

        double clampedX = clampToRange(eyePos.field_1352, minX + 0.5, maxX - 0.5);
        double clampedY = clampToRange(eyePos.field_1351, minY + 0.5, maxY - 0.5);
        double clampedZ = clampToRange(eyePos.field_1350, minZ + 0.5, maxZ - 0.5);
        double faceX = eyePos.field_1352 <= centerX ? minX - 0.25 : maxX + 0.25;
        double faceZ = eyePos.field_1350 <= centerZ ? minZ - 0.25 : maxZ + 0.25;
        double topY = maxY + 0.25;
        double upperY = clampToRange(eyePos.field_1351, centerY, maxY - 0.25);

        List<class_243> samples = new ArrayList<>(playerInsideStructure ? 13 : (isUnderground ? 6 : 8));
        // From inside, one sample sits just past each of the six faces, lined up with the eye on
        // the other two axes, plus one at the box centre.
        if (playerInsideStructure) {
            addVisibilitySample(samples, minX - 0.25, clampedY, clampedZ);
            addVisibilitySample(samples, maxX + 0.25, clampedY, clampedZ);
            addVisibilitySample(samples, clampedX, clampedY, minZ - 0.25);
            addVisibilitySample(samples, clampedX, clampedY, maxZ + 0.25);
            addVisibilitySample(samples, clampedX, minY - 0.25, clampedZ);
            addVisibilitySample(samples, clampedX, maxY + 0.25, clampedZ);
            addVisibilitySample(samples, centerX, centerY, centerZ);
        }
        addVisibilitySample(samples, faceX, upperY, clampedZ);
        addVisibilitySample(samples, clampedX, upperY, faceZ);
        addVisibilitySample(samples, centerX, topY, centerZ);

        if (isUnderground) {
            addVisibilitySample(samples, clampedX, clampedY, faceZ);
            addVisibilitySample(samples, faceX, clampedY, clampedZ);
            addVisibilitySample(samples, centerX, clampToRange(eyePos.field_1351, minY + 1.0, maxY - 0.25), centerZ);
        } else {
            // Above ground adds four roof samples inset one block from the corners and one on the
            // near Z face about two blocks above centre height.
            addVisibilitySample(samples, minX + 1.0, topY, minZ + 1.0);
            addVisibilitySample(samples, minX + 1.0, topY, maxZ - 1.0);
            addVisibilitySample(samples, maxX - 1.0, topY, minZ + 1.0);
            addVisibilitySample(samples, maxX - 1.0, topY, maxZ - 1.0);
            addVisibilitySample(samples, centerX, clampToRange(centerY + 2.0, minY + 1.0, maxY - 0.25), faceZ);
        }
        return samples;
    }

    private void addVisibilitySample(List<class_243> samples, double x, double y, double z) {
        samples.add(new class_243(x, y, z));
    }

    /**
     * If min exceeds max, Math.max returns min. Example: a one-block-tall box gives minY + 1.0 = 1
     * above maxY - 0.25 = 0.75, so 1 is used.
     */
    private double clampToRange(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean isInsideAnyBoundingBox(class_2338 pos, List<class_3341> boundingBoxes, int padding) {
        for (class_3341 boundingBox : boundingBoxes) {
            if (isInsideBoundingBox(pos, boundingBox, padding)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds are inclusive and padding widens every side. Example: padding 2 on a box spanning x
     * 0..4 accepts x from -2 to 6.
     */
    private boolean isInsideBoundingBox(class_2338 pos, class_3341 boundingBox, int padding) {
        return pos.method_10263() >= boundingBox.method_35415() - padding && pos.method_10263() <= boundingBox.method_35418() + padding
            && pos.method_10264() >= boundingBox.method_35416() - padding && pos.method_10264() <= boundingBox.method_35419() + padding
            && pos.method_10260() >= boundingBox.method_35417() - padding && pos.method_10260() <= boundingBox.method_35420() + padding;
    }

    /**
     * Example: value 10 with range 0..4 gives 6, value -3 gives 3, and any value within the range
     * gives 0.
     */
    private int distanceToRange(int value, int min, int max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0;
    }

    /**
     * A cached entry is used while its expiry is at or after gameTime. Otherwise the chunk is
     * rebuilt and the entry replaced. Example: built at 1000 with candidates, it expires at 2200
     * and is still returned at tick 2200.
     */
    private List<StructureCandidate> getOrBuildChunkCandidates(class_3218 level, int chunkX, int chunkZ, long gameTime) {
        String dimensionId = level.method_27983().method_29177().toString();
        long chunkKey = toChunkKey(chunkX, chunkZ);
        Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache =
            chunkStructureCache.get(dimensionId);
        ChunkStructureCacheEntry cachedEntry = dimensionCache != null ? dimensionCache.get(chunkKey) : null;
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.candidates();
        }

        List<StructureCandidate> candidates = buildChunkCandidates(level, chunkX, chunkZ);
        long cacheTtl = candidates.isEmpty()
            ? EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS
            : STRUCTURE_CANDIDATE_CACHE_TICKS;
        if (dimensionCache == null) {
            dimensionCache = new Long2ObjectOpenHashMap<>();
            chunkStructureCache.put(dimensionId, dimensionCache);
        }
        dimensionCache.put(chunkKey, new ChunkStructureCacheEntry(candidates, gameTime + cacheTtl));
        if (FirstStepLog.isDebugEnabled()) {
            logServer("server chunk candidate cache store chunk=({}, {}) count={} ttl={} expiresAt={}",
                chunkX,
                chunkZ,
                candidates.size(),
                cacheTtl,
                gameTime + cacheTtl);
        }
        return candidates;
    }

    /**
     * The first pass drops expired entries, removes dimension maps left empty, and counts what
     * remains. Any overflow is then removed in hash iteration order rather than by age. Example:
     * 600 live entries gives overflow 600 - 512 + 1 = 89, leaving 511.
     */
    private void pruneChunkStructureCache(long gameTime) {
        int totalEntries = 0;

        var dimensionIterator = chunkStructureCache.entrySet().iterator();
        while (dimensionIterator.hasNext()) {
            var dimensionEntry = dimensionIterator.next();
            Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache =
                dimensionEntry.getValue();
            var iterator = dimensionCache.long2ObjectEntrySet().fastIterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                if (entry.getValue().expiresAtGameTime() < gameTime) {
                    iterator.remove();
                }
            }

            if (dimensionCache.isEmpty()) {
                dimensionIterator.remove();
            } else {
                totalEntries += dimensionCache.size();
            }
        }

        // Evict enough entries to leave room for one more below the limit.
        int overflow = totalEntries - MAX_CHUNK_CACHE_ENTRIES + 1;
        if (overflow <= 0) {
            return;
        }

        dimensionIterator = chunkStructureCache.entrySet().iterator();
        while (overflow > 0 && dimensionIterator.hasNext()) {
            var dimensionEntry = dimensionIterator.next();
            Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache =
                dimensionEntry.getValue();
            var iterator = dimensionCache.long2ObjectEntrySet().fastIterator();
            while (overflow > 0 && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
                overflow--;
            }
            if (dimensionCache.isEmpty()) {
                dimensionIterator.remove();
            }
        }
    }

    /**
     * Both the server tick and detectStructureSnapshot call this with their own game time, and
     * they share nextChunkCachePruneGameTime.
     */
    private void maybePruneChunkStructureCache(long gameTime) {
        if (gameTime < nextChunkCachePruneGameTime) {
            return;
        }

        pruneChunkStructureCache(gameTime);
        nextChunkCachePruneGameTime = gameTime + CHUNK_CACHE_PRUNE_INTERVAL_TICKS;
    }

    /**
     * Returns null when the start chunk is not available through method_21730, when it holds no
     * start for this exact structure, when method_16657 is false, or when reading the starts
     * throws.
     */
    private class_3449 resolveStructureStart(class_3218 level, class_2791 playerChunk, class_3195 structure, int startChunkX, int startChunkZ) {
        class_2818 startChunk = level.method_14178().method_21730(startChunkX, startChunkZ);
        if (startChunk == null) {
            return null;
        }

        try {
            Map<class_3195, class_3449> allStarts = startChunk.method_12016();
            if (allStarts == null || allStarts.isEmpty()) {
                return null;
            }

            class_3449 directStart = allStarts.get(structure);
            if (directStart == null || !directStart.method_16657()) {
                return null;
            }

            return directStart;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Two paths lead here. A chunk with no reference map falls back to the starts stored in the
     * chunk itself. Otherwise each referenced structure's starts are resolved from their own
     * chunks. Both paths drop duplicates of the same id and box, apply the same filters, and
     * return an unmodifiable list sorted by ascending priority.
     */
    private List<StructureCandidate> buildChunkCandidates(class_3218 level, int chunkX, int chunkZ) {
        class_2818 playerChunk = level.method_14178().method_21730(chunkX, chunkZ);
        if (playerChunk == null) {
            logServer("buildChunkCandidates skipped because chunk not loaded chunk=({}, {})", chunkX, chunkZ);
            return List.of();
        }

        // When size-based auto-hide is off, piece boxes are not collected, and neither the
        // auto-hide nor the isSmallStructure filter runs for any candidate built here; only a
        // structure switched off is skipped.
        boolean skipPieceBoxes = !ModConfig.getInstance().autoHideSmallStructuresBySize;
        // Each entry maps a structure to packed positions of chunks holding its starts, decoded
        // below with class_1923.method_8325 and method_8332.
        Map<class_3195, LongSet> references = playerChunk.method_12179();
        if (references == null || references.isEmpty()) {
            logServer("buildChunkCandidates found no structure references chunk=({}, {}) fallback=direct_starts", chunkX, chunkZ);
            Map<class_3195, class_3449> starts = playerChunk.method_12016();
            if (starts == null || starts.isEmpty()) {
                return List.of();
            }

            List<StructureCandidate> directCandidates = new ArrayList<>(starts.size());
            Set<StructureCandidateKey> directSeen = new HashSet<>();
            for (var entry : starts.entrySet()) {
                try {
                    class_3195 structure = entry.getKey();
                    class_3449 start = entry.getValue();
                    if (start == null || !start.method_16657()) {
                        continue;
                    }

                    class_2960 res = getCachedStructureId(level, structure);
                    if (res == null) {
                        continue;
                    }
                    class_3341 boundingBox = start.method_14969();
                    if (boundingBox == null) {
                        continue;
                    }
                    StructureCandidateKey candidateKey = new StructureCandidateKey(
                        res.toString(),
                        boundingBox.method_35415(),
                        boundingBox.method_35416(),
                        boundingBox.method_35417(),
                        boundingBox.method_35418(),
                        boundingBox.method_35419(),
                        boundingBox.method_35420()
                    );
                    // A start referenced more than once, or seen again through another chunk, is
                    // kept only the first time.
                    if (!directSeen.add(candidateKey)) {
                        continue;
                    }
                    List<class_3341> pieceBoxes = skipPieceBoxes ? List.of() : collectPieceBoxes(start, boundingBox);
                    if (!skipPieceBoxes) {
                        // Recording comes before the filters, and any change to the observed
                        // radius invalidates the cached filter results first. That way
                        // isSmallStructure on the next line does not return a value computed from
                        // the old radius.
                        if (StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
                            invalidateStructureFilterCaches(res);
                        }
                        if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes)
                            || isSmallStructure(res.method_12836(), res.method_12832())) {
                            continue;
                        }
                    } else if (isStructureDetectionDisabled(res.method_12836(), res.method_12832())) {
                        continue;
                    }

                    boolean underground = isUndergroundStructure(level, boundingBox, res.method_12832());
                    int priority = getStructurePriority(res);
                    directCandidates.add(new StructureCandidate(
                        res.toString(),
                        res.method_12832(),
                        boundingBox,
                        pieceBoxes,
                        priority,
                        underground
                    ));
                } catch (Exception e) {
                    logServerError(
                        "buildChunkCandidates direct starts fallback failed in chunk (" + chunkX + ", " + chunkZ + ")",
                        e
                    );
                }
            }

            if (directCandidates.isEmpty()) {
                return List.of();
            }

            // Sorted so that callers scanning in order meet the lowest priority number first.
            directCandidates.sort(Comparator.comparingInt(StructureCandidate::priority));
            logServer("buildChunkCandidates direct starts fallback produced {} candidates chunk=({}, {})", directCandidates.size(), chunkX, chunkZ);
            return List.copyOf(directCandidates);
        }

        List<StructureCandidate> candidates = new ArrayList<>(references.size());
        Set<StructureCandidateKey> seen = new HashSet<>();

        for (var entry : references.entrySet()) {
            try {
                class_3195 structure = entry.getKey();
                class_2960 res = getCachedStructureId(level, structure);
                if (res == null) {
                    continue;
                }
                LongSet starts = entry.getValue();
                if (starts == null || starts.isEmpty()) {
                    continue;
                }

                // Computed once per structure because every start of the same structure shares the
                // same id.
                int priority = getStructurePriority(res);

                for (long startChunkPos : starts) {
                    int scx = class_1923.method_8325(startChunkPos);
                    int scz = class_1923.method_8332(startChunkPos);
                    class_3449 start = resolveStructureStart(level, playerChunk, structure, scx, scz);
                    if (start == null || !start.method_16657()) {
                        continue;
                    }

                    class_3341 boundingBox = start.method_14969();
                    if (boundingBox == null) {
                        continue;
                    }

                    StructureCandidateKey candidateKey = new StructureCandidateKey(
                        res.toString(),
                        boundingBox.method_35415(),
                        boundingBox.method_35416(),
                        boundingBox.method_35417(),
                        boundingBox.method_35418(),
                        boundingBox.method_35419(),
                        boundingBox.method_35420()
                    );
                    if (!seen.add(candidateKey)) {
                        continue;
                    }

                    List<class_3341> pieceBoxes = skipPieceBoxes ? List.of() : collectPieceBoxes(start, boundingBox);
                    if (!skipPieceBoxes) {
                        // As in the fallback path, the observed radius is recorded and caches
                        // invalidated before the filters read them.
                        if (StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
                            invalidateStructureFilterCaches(res);
                        }
                        if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes)
                            || isSmallStructure(res.method_12836(), res.method_12832())) {
                            continue;
                        }
                    } else if (isStructureDetectionDisabled(res.method_12836(), res.method_12832())) {
                        continue;
                    }
                    boolean underground = isUndergroundStructure(level, boundingBox, res.method_12832());
                    candidates.add(new StructureCandidate(
                        res.toString(),
                        res.method_12832(),
                        boundingBox,
                        pieceBoxes,
                        priority,
                        underground
                    ));

                    // Reaching 32 ends the build for this chunk at once: references not yet
                    // visited are not considered, and the list is sorted before returning.
                    if (candidates.size() >= MAX_CANDIDATES_PER_CHUNK) {
                        candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
                        return List.copyOf(candidates);
                    }

                    if (FirstStepLog.isDebugEnabled()) {
                        logServer("add structure candidate chunk=({}, {}) id={} priority={} underground={} box=[{}, {}, {} -> {}, {}, {}]",
                            chunkX,
                            chunkZ,
                            res,
                            priority,
                            underground,
                            boundingBox.method_35415(),
                            boundingBox.method_35416(),
                            boundingBox.method_35417(),
                            boundingBox.method_35418(),
                            boundingBox.method_35419(),
                            boundingBox.method_35420());
                    }
                }
            } catch (Exception e) {
                // A failure only ends the current structure's loop. Candidates added before it
                // stay, and the next structure is still processed.
                logServerError("buildChunkCandidates failed in chunk (" + chunkX + ", " + chunkZ + ")", e);
            }
        }

        if (candidates.isEmpty()) {
            logServer("buildChunkCandidates produced no candidates chunk=({}, {})", chunkX, chunkZ);
            return List.of();
        }

        candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
        logServer("buildChunkCandidates complete chunk=({}, {}) totalCandidates={}", chunkX, chunkZ, candidates.size());
        return List.copyOf(candidates);
    }

    /**
     * Keyed by chunk column, so it holds the height found at the first position queried in that
     * column. It is cleared entirely once it grows past 256 entries.
     */
    private final Long2IntOpenHashMap surfaceYCache = new Long2IntOpenHashMap();

    private int getSurfaceYForDetection(class_3218 level, class_2338 pos) {
        // Levels other than class_1937.field_25179 get Integer.MIN_VALUE and are never cached. The
        // same value marks a cache miss below.
        if (!level.method_27983().equals(class_1937.field_25179)) {
            return Integer.MIN_VALUE;
        }
        // Packs the position's chunk coordinates the same way as toChunkKey(x >> 4, z >> 4),
        // because & binds tighter than ^.
        long key = ((long)(pos.method_10263() >> 4) << 32) ^ (pos.method_10260() >> 4) & 0xFFFFFFFFL;
        int cached = surfaceYCache.getOrDefault(key, Integer.MIN_VALUE);
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }
        int height = level.method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260());
        surfaceYCache.put(key, height);
        // The clear runs after the insert, so the height just computed is dropped along with the
        // rest.
        if (surfaceYCache.size() > 256) {
            surfaceYCache.clear();
        }
        return height;
    }

    private double getHorizontalSpeedSqr(class_3222 player) {
        if (player == null) {
            return 0.0;
        }
        class_243 delta = player.method_18798();
        // Uses only the X and Z components of the velocity. A null player counts as standing
        // still.
        return delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350;
    }

    /**
     * The base interval is at least 1, and fast movement can only raise it. Example: base 20 with
     * speed² 0.2 (fast but below 0.81) gives max(20, 100) = 100.
     */
    private int getMovementAdjustedCheckInterval(double horizontalSpeedSqr, int baseInterval) {
        int interval = Math.max(1, baseInterval);
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, VERY_FAST_MOVE_CHECK_INTERVAL);
        }
        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, FAST_MOVE_CHECK_INTERVAL);
        }
        return interval;
    }

    /**
     * Unlike the detection interval, this ignores the config value and uses only the three fixed
     * constants.
     */
    private int getActiveStructureVisibilityRecheckInterval(double horizontalSpeedSqr) {
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }
        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }
        return ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }

    /**
     * Any change in dimension, chunk or section replaces the record and resets firstSeenTick to
     * now. An unchanged position keeps the original tick, so stability measures time since
     * entering.
     */
    private PlayerChunkObservation observePlayerChunk(
        UUID playerId,
        String dimensionId,
        int chunkX,
        int chunkZ,
        long chunkKey,
        int sectionY,
        int currentTick) {
        PlayerChunkObservation observation = playerChunkObservations.get(playerId);
        if (observation == null
            || !observation.dimensionId().equals(dimensionId)
            || observation.chunkX() != chunkX
            || observation.chunkZ() != chunkZ
            || observation.chunkKey() != chunkKey
            || observation.sectionY() != sectionY) {
            PlayerChunkObservation updated = new PlayerChunkObservation(
                dimensionId,
                chunkX,
                chunkZ,
                chunkKey,
                sectionY,
                currentTick);
            playerChunkObservations.put(playerId, updated);
            return updated;
        }
        return observation;
    }

    /**
     * Example: first seen at tick 100, the section counts as stable from tick 104 on. A null
     * observation is never stable.
     */
    private boolean isChunkObservationStable(PlayerChunkObservation observation, int currentTick) {
        return observation != null && currentTick - observation.firstSeenTick() >= SERVER_CHUNK_STABLE_TICKS;
    }

    /**
     * A state from another dimension returns null but is kept. A state whose structure is out of
     * both the inside and the range test is removed.
     */
    private StructureCandidate getActiveStructureCandidate(UUID playerId, class_3218 level, class_2338 pos) {
        ActiveStructureState activeState = playerActiveStructures.get(playerId);
        if (activeState == null || !activeState.dimensionId().equals(level.method_27983().method_29177().toString())) {
            return null;
        }

        StructureCandidate candidate = activeState.candidate();
        boolean isUnderground = candidate.underground();
        boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground);
        int surfaceY = getSurfaceYForDetection(level, pos);
        if (insideStructure || isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
            return candidate;
        }

        playerActiveStructures.remove(playerId);
        return null;
    }

    private void updateActiveStructureState(UUID playerId, String dimensionId, StructureCandidate candidate, boolean visible, int currentTick) {
        if (candidate == null) {
            playerActiveStructures.remove(playerId);
        } else {
            playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, candidate, currentTick, visible));
        }
    }

    /**
     * Visibility is forced false when there is no structure. The stored state is replaced only
     * when the record differs by value.
     */
    private void syncPlayerDetectionState(
            class_3222 player,
            String dimensionId,
            long chunkKey,
            int sectionY,
            String structureId,
            boolean visible,
            int checkedTick) {
        UUID playerId = player.method_5667();
        boolean effectiveVisible = structureId != null && visible;
        PlayerDetectionState newState = new PlayerDetectionState(dimensionId, chunkKey, sectionY, structureId, effectiveVisible, checkedTick);
        PlayerDetectionState existingState = playerDetectionState.get(playerId);
        if (!newState.equals(existingState)) {
            playerDetectionState.put(playerId, newState);
        }

        // Only send a packet when the structure or its visibility changed since the last send.
        String lastId = playerLastStructure.get(playerId);
        Boolean lastVisible = playerLastVisibility.get(playerId);
        if (Objects.equals(lastId, structureId) && Objects.equals(lastVisible, effectiveVisible)) {
            return;
        }

        // Returning before the last-sent maps are updated means the change is retried on a later
        // call once the client can receive the packet.
        if (!ServerPlayNetworking.canSend(player, NetworkPackets.StructureDataPacket.TYPE)) {
            return;
        }

        // "No structure" is sent as an empty id with visibility false.
        ServerPlayNetworking.send(player, new NetworkPackets.StructureDataPacket(structureId != null ? structureId : "", effectiveVisible));
        if (structureId != null && effectiveVisible) {
            if (FirstStepLog.isDebugEnabled()) {
                FirstStepLog.info("sync structure to player {}: {}", describePlayer(player), structureId);
            }
        }
        playerLastStructure.put(playerId, structureId);
        playerLastVisibility.put(playerId, effectiveVisible);
    }

    /**
     * A candidate qualifies when the player is inside it or within its detection range. The inside
     * test uses the surface-based style, while the range test uses the candidate's own underground
     * flag. Strict < keeps the first of equal priorities, and the list is already sorted.
     */
    private StructureCandidate findBestCandidateInChunk(
            class_3218 level,
            class_2338 pos,
            int chunkX,
            int chunkZ,
            int surfaceY,
            long gameTime) {
        List<StructureCandidate> candidates = getOrBuildChunkCandidates(level, chunkX, chunkZ, gameTime);
        if (candidates.isEmpty()) {
            return null;
        }

        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;

        for (StructureCandidate candidate : candidates) {
            boolean isUnderground = candidate.underground();
            boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(level, pos, isUnderground, surfaceY);
            boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), undergroundStyle);
            if (!insideStructure && !isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
                continue;
            }

            if (bestCandidate == null || candidate.priority() < bestPriority) {
                bestCandidate = candidate;
                bestPriority = candidate.priority();
            }
        }

        return bestCandidate;
    }

    /**
     * Asks the structure manager for a start at the position, accepting any structure, then
     * applies the same filters as buildChunkCandidates. The player must also be inside or in
     * range. Any exception yields null.
     */
    private StructureCandidate findDirectStructureCandidateAtPos(class_3218 level, class_2338 pos, int surfaceY) {
        class_2960 res;
        class_3341 boundingBox;
        try {
            class_5138 structureManager = level.method_27056();
            class_3449 start = structureManager.method_41413(pos, anyStructure -> true);

            if (start == null || !start.method_16657()) {
                return null;
            }

            class_3195 structure = start.method_16656();
            res = getCachedStructureId(level, structure);
            if (res == null) {
                return null;
            }
            boundingBox = start.method_14969();
            if (boundingBox == null) {
                return null;
            }

            boolean skipPieceBoxes = !ModConfig.getInstance().autoHideSmallStructuresBySize;
            List<class_3341> pieceBoxes = skipPieceBoxes ? List.of() : collectPieceBoxes(start, boundingBox);
            if (!skipPieceBoxes) {
                if (StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
                    invalidateStructureFilterCaches(res);
                }
                if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes)
                    || isSmallStructure(res.method_12836(), res.method_12832())) {
                    return null;
                }
            } else if (isStructureDetectionDisabled(res.method_12836(), res.method_12832())) {
                return null;
            }

            boolean underground = isUndergroundStructure(level, boundingBox, res.method_12832());
            if (!isPlayerInsideStructureBounds(pos, boundingBox, pieceBoxes, underground)
                && !isWithinDetectionRange(level, pos, boundingBox, pieceBoxes, underground, surfaceY)) {
                return null;
            }

            return new StructureCandidate(
                res.toString(),
                res.method_12832(),
                boundingBox,
                pieceBoxes,
                getStructurePriority(res),
                underground
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The candidate at the exact position wins even if a chunk candidate has a lower priority
     * number. Neighbour chunks are compared only when the player's own chunk gives nothing, and
     * ties keep the first one met scanning X then Z. Example: neighbours offering 16 and 5 return
     * the 5.
     */
    private StructureCandidate detectStructure(class_3218 level, class_2338 pos, int chunkX, int chunkZ, long gameTime) {
        int surfaceY = getSurfaceYForDetection(level, pos);

        StructureCandidate directCandidate =
            findDirectStructureCandidateAtPos(level, pos, surfaceY);
        if (directCandidate != null) {
            return directCandidate;
        }

        StructureCandidate currentChunkCandidate =
            findBestCandidateInChunk(level, pos, chunkX, chunkZ, surfaceY, gameTime);
        if (currentChunkCandidate != null) {
            return currentChunkCandidate;
        }

        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;

        for (int searchChunkX = chunkX - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX <= chunkX + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX++) {
            for (int searchChunkZ = chunkZ - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ <= chunkZ + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ++) {
                if (searchChunkX == chunkX && searchChunkZ == chunkZ) {
                    continue;
                }

                StructureCandidate candidate =
                    findBestCandidateInChunk(level, pos, searchChunkX, searchChunkZ, surfaceY, gameTime);
                if (candidate == null) {
                    continue;
                }

                if (bestCandidate == null || candidate.priority() < bestPriority) {
                    bestCandidate = candidate;
                    bestPriority = candidate.priority();
                }
            }
        }

        return bestCandidate;
    }

    public static FirstStepsServerMod getInstance() {
        return instance;
    }

    /**
     * Runs the same search as the tick handler but reads and writes no per-player state; only the
     * chunk candidate cache is shared. A null level or position returns null.
     */
    public DetectedStructureSnapshot detectStructureSnapshot(class_3218 level, class_2338 pos) {
        if (level == null || pos == null) {
            return null;
        }

        long gameTime = StructureFilterRules.getCompatibleCacheTickTime(level);
        maybePruneChunkStructureCache(gameTime);

        int chunkX = pos.method_10263() >> 4;
        int chunkZ = pos.method_10260() >> 4;
        StructureCandidate detected = detectStructure(level, pos, chunkX, chunkZ, gameTime);
        if (detected == null) {
            return null;
        }

        return new DetectedStructureSnapshot(
            detected.id(),
            detected.path(),
            detected.boundingBox(),
            detected.pieceBoxes(),
            detected.underground()
        );
    }

    /**
     * Copies the active structure without checking the player's current dimension or range. The
     * snapshot omits the priority.
     */
    public DetectedStructureSnapshot getCachedStructureSnapshot(UUID playerId) {
        ActiveStructureState state = playerActiveStructures.get(playerId);
        if (state == null) {
            return null;
        }

        StructureCandidate c = state.candidate();
        return new DetectedStructureSnapshot(
                c.id(),
                c.path(),
                c.boundingBox(),
                c.pieceBoxes(),
                c.underground());
    }

    /**
     * Clearing the last-sent maps makes the next sync for each player send a packet again.
     * playerLastPos, playerJoinTicks and the structure id cache are not cleared here.
     */
    private void onConfigChanged() {
        playerLastStructure.clear();
        playerLastVisibility.clear();
        playerDetectionState.clear();
        playerChunkObservations.clear();
        playerActiveStructures.clear();
        priorityCache.clear();
        smallStructureCache.clear();
        disabledStructureCache.clear();
        chunkStructureCache.clear();
        surfaceYCache.clear();
        nextChunkCachePruneGameTime = 0L;
        StructureFilterRules.onConfigChanged();
    }

    @Override
    public void onInitialize() {
        // Set before anything else so getInstance works from inside the listeners and callbacks
        // registered below.
        instance = this;
        ModConfig.load();
        ModConfig.addOnConfigChangedListener(this::onConfigChanged);
        NetworkPackets.register();

        FirstStepLog.warn("First Steps server v1.80 loaded");

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            try {
                FirstStepLog.warn("player {} joined - sending hello packet", describePlayer(handler.field_14140));
                // The join tick is stored before sending so the grace period in the tick handler
                // starts at join.
                playerJoinTicks.put(handler.field_14140.method_5667(), server.method_3780());
                sender.sendPacket(new NetworkPackets.HelloPacket(getHelloVersion()));
                sendServerStyleOverrides(server, sender);
            } catch (Exception e) {
                logServerError("failed during join sync for " + describePlayer(handler.field_14140), e);
            }
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            int currentTick = server.method_3780();
            ModConfig cfg = ModConfig.getInstance();
            // With detection disabled nothing runs, and every player's state stays as it was.
            if (!cfg.enabled) return;

            List<class_3222> allPlayers = server.method_3760().method_14571();
            if (allPlayers.isEmpty()) return;

            int playerCount = allPlayers.size();
            serverDetectionCount = 0;
            // In this handler the server tick count serves as the game time for cache expiry and
            // pruning.
            long gameTime = currentTick;
            maybePruneChunkStructureCache(gameTime);

            // Players are scanned in rotating batches across ticks.
            if (playerScanOffset >= playerCount) {
                playerScanOffset = 0;
            }

            // Example: 45 players with offset 40 gives a batch of indexes 40..44, and the offset
            // wraps to 0 for the next tick.
            int endIndex = Math.min(playerScanOffset + MAX_PLAYERS_PER_TICK, playerCount);
            List<class_3222> players = allPlayers.subList(playerScanOffset, endIndex);

            playerScanOffset = endIndex;
            if (playerScanOffset >= playerCount) {
                playerScanOffset = 0;
            }

            for (var player : players) {
                // Spectators are synced to "no structure", which sends a packet only if something
                // else was last sent. Then their detection, observation, active-structure and join
                // entries are dropped.
                if (player.method_7325()) {
                    UUID spectatorId = player.method_5667();
                    syncPlayerDetectionState(player, "", Long.MIN_VALUE, Integer.MIN_VALUE, null, false, currentTick);
                    playerDetectionState.remove(spectatorId);
                    playerChunkObservations.remove(spectatorId);
                    playerActiveStructures.remove(spectatorId);
                    playerJoinTicks.remove(spectatorId);
                    continue;
                }

                try {
                    UUID playerId = player.method_5667();
                    class_2338 pos = player.method_24515();
                    class_3218 serverLevel = player.method_51469();
                    String dimensionId = serverLevel.method_27983().method_29177().toString();

                    Integer joinTick = playerJoinTicks.get(playerId);
                    // During the first 100 ticks after joining, a player gets no detection and no
                    // packet at all.
                    if (joinTick != null && currentTick - joinTick < JOIN_DETECTION_GRACE_TICKS) {
                        continue;
                    }

                    int chunkX = pos.method_10263() >> 4;
                    int chunkZ = pos.method_10260() >> 4;
                    long chunkKey = toChunkKey(chunkX, chunkZ);
                    int sectionY = pos.method_10264() >> 4;
                    PlayerDetectionState cachedState = playerDetectionState.get(playerId);
                    boolean sameChunkSection = cachedState != null
                            && cachedState.dimensionId().equals(dimensionId)
                            && cachedState.chunkKey() == chunkKey
                            && cachedState.sectionY() == sectionY;
                    double horizontalSpeedSqr = getHorizontalSpeedSqr(player);
                    int effectiveCheckInterval = getMovementAdjustedCheckInterval(horizontalSpeedSqr, cfg.getEffectiveCheckInterval());
                    class_2338 lastDetectionPos = playerLastPos.get(playerId);
                    // When the last result was not visible and the player has moved by 16.0 or
                    // more from the last detection position, the cached result is not reused.
                    boolean movedFarWithoutVisibleStructure = cachedState != null
                            && !cachedState.visible()
                            && lastDetectionPos != null
                            && lastDetectionPos.method_10262(pos) >= 16.0;

                    // Reuses the cached result while the player stays in the same section and the
                    // interval has not run out. The sync sends nothing unless the last-sent values
                    // differ.
                    if (sameChunkSection
                            && !movedFarWithoutVisibleStructure
                            && currentTick - cachedState.checkedTick() < effectiveCheckInterval) {
                        syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        continue;
                    }

                    ActiveStructureState activeState = playerActiveStructures.get(playerId);
                    if (activeState != null && activeState.dimensionId().equals(dimensionId)) {
                        StructureCandidate active = activeState.candidate();
                        int surfaceY = getSurfaceYForDetection(serverLevel, pos);
                        // An underground active structure is kept only while in detection range.
                        // An above-ground one is also kept while the player is inside its bounds.
                        boolean stillInside = active.underground()
                                ? isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), true, surfaceY)
                                : (isPlayerInsideStructureBounds(pos, active.boundingBox(), active.pieceBoxes(), false)
                                    || isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), false, surfaceY));
                        if (stillInside) {
                            // When no recheck is due, the cached visibility is re-sent with the
                            // current tick. When one is due, the recheck tick is stored and
                            // execution falls through to a full detection.
                            boolean needsRecheck = currentTick - activeState.lastRecheckTick() >= getActiveStructureVisibilityRecheckInterval(horizontalSpeedSqr);
                            if (!needsRecheck) {
                                syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, active.id(), activeState.visible(), currentTick);
                                continue;
                            }
                            playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, active, currentTick, activeState.visible()));
                        } else {
                            playerActiveStructures.remove(playerId);
                        }
                    }

                    PlayerChunkObservation observation = observePlayerChunk(
                            playerId,
                            dimensionId,
                            chunkX,
                            chunkZ,
                            chunkKey,
                            sectionY,
                            currentTick);

                    // A player who has just entered a new section keeps the old result until the
                    // section has been stable for 4 ticks.
                    if (!sameChunkSection && !isChunkObservationStable(observation, currentTick)) {
                        if (cachedState != null) {
                            syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        }
                        continue;
                    }

                    // Past the per-tick detection budget, the old result is kept and this player
                    // is tried again on a later tick.
                    if (serverDetectionCount >= MAX_DETECTIONS_PER_TICK) {
                        if (cachedState != null) {
                            syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        }
                        continue;
                    }
                    serverDetectionCount++;

                    StructureCandidate detected = detectStructure(serverLevel, pos, chunkX, chunkZ, gameTime);
                    // The visibility check runs only when a structure was found.
                    boolean detectedVisible = detected != null && canPlayerSeeStructure(serverLevel, player, detected);

                    // Stored only after a full detection, so the movement check measures distance
                    // from the last real search.
                    playerLastPos.put(playerId, pos.method_10062());
                    updateActiveStructureState(playerId, dimensionId, detected, detectedVisible, currentTick);
                    syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, detected != null ? detected.id() : null, detectedVisible, currentTick);
                } catch (Exception e) {
                    logServerError("failed while processing player tick for " + describePlayer(player), e);
                }
            }
        });

        // A new save gets a new server while this instance stays, so its world caches go with it.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> onConfigChanged());

        // Removes this player's entries from every per-player map so that a rejoin starts clean.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID uuid = handler.field_14140.method_5667();
            logServer("player disconnect cleanup {}", describePlayer(handler.field_14140));
            playerLastStructure.remove(uuid);
            playerLastVisibility.remove(uuid);
            playerLastPos.remove(uuid);
            playerDetectionState.remove(uuid);
            playerChunkObservations.remove(uuid);
            playerActiveStructures.remove(uuid);
            playerJoinTicks.remove(uuid);
        });
    }

    /**
     * Sends each setting as a key and string value. Colors are masked to 24 bits and formatted as
     * #RRGGBB, so 0xFF12AB34 becomes "#12AB34". The keys without "title." or "subtitle." repeat
     * the title values, and a null sound is sent as "".
     */
    private void sendServerStyleOverrides(MinecraftServer server, PacketSender sender) {
        try {
            try {
                ModConfig cfg = ModConfig.getInstance();
                if (FirstStepLog.isDebugEnabled()) {
                    logServer(
                            "send server style overrides showTitle={} showSubtitle={} titleColor={} subtitleColor={} volume={} sound={}",
                            cfg.showTitle,
                            cfg.showSubtitle,
                            String.format("#%06X", (cfg.titleColor & 0xFFFFFF)),
                            String.format("#%06X", (cfg.subtitleColor & 0xFFFFFF)),
                            cfg.soundVolume,
                            cfg.enterSound);
                }
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.showtitle",
                        String.valueOf(cfg.showTitle)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.showsubtitle",
                        String.valueOf(cfg.showSubtitle)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.title.color",
                        String.format("#%06X", (cfg.titleColor & 0xFFFFFF))));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.title.opacity",
                        String.valueOf(cfg.titleOpacity)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.title.posx",
                        String.valueOf(cfg.titlePosX)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.title.posy",
                        String.valueOf(cfg.titlePosY)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.title.scale",
                        String.valueOf(cfg.titleScale)));

                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.subtitle.color",
                        String.format("#%06X", (cfg.subtitleColor & 0xFFFFFF))));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.subtitle.opacity",
                        String.valueOf(cfg.subtitleOpacity)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.subtitle.posx",
                        String.valueOf(cfg.subtitlePosX)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.subtitle.posy",
                        String.valueOf(cfg.subtitlePosY)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.subtitle.scale",
                        String.valueOf(cfg.subtitleScale)));

                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.color",
                        String.format("#%06X", (cfg.titleColor & 0xFFFFFF))));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.opacity",
                        String.valueOf(cfg.titleOpacity)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.posx",
                        String.valueOf(cfg.titlePosX)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.posy",
                        String.valueOf(cfg.titlePosY)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.scale",
                        String.valueOf(cfg.titleScale)));

                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.volume",
                        String.valueOf(cfg.soundVolume)));
                sender.sendPacket(
                    new NetworkPackets.StyleSyncPacket(
                        "server_config.sound",
                        cfg.enterSound != null ? cfg.enterSound : ""));
            } catch (Exception e) {
                logServerError("failed while sending server style overrides", e);
            }
        } catch (Exception e) {
            logServerError("failed entering sendServerStyleOverrides", e);
        }
    }

    /**
     * The excluded prefixes are checked first, so "firststeps.config.color" returns false despite
     * its ".color" suffix. Anything left is a style key if it starts with "structure." or ends
     * with one of the listed suffixes.
     */
    private boolean isStyleKey(String key) {
        if (key.startsWith("_")) return false;
        if (key.startsWith("firststeps.config.")) return false;
        if (key.startsWith("firststeps.overworld")) return false;
        if (key.startsWith("firststeps.the_")) return false;
        if (key.startsWith("firststeps.unknown")) return false;
        if (key.startsWith("firststeps.prefix.")) return false;

        return key.startsWith("structure.") ||
               key.endsWith(".show") ||
               key.endsWith(".showtitle") ||
               key.endsWith(".showsubtitle") ||
               key.endsWith(".color") ||
               key.endsWith(".opacity") ||
               key.endsWith(".scale") ||
               key.endsWith(".sound") ||
               key.endsWith(".volume") ||
               key.endsWith(".fadein") ||
               key.endsWith(".stay") ||
               key.endsWith(".fadeout") ||
               key.endsWith(".posx") ||
               key.endsWith(".posy") ||
               key.endsWith(".bold") ||
               key.endsWith(".italic") ||
               key.endsWith(".underline") ||
               key.endsWith(".strikethrough");
    }

    /**
     * The candidate list shared by every lookup of one chunk until the stated game time.
     */
    private record ChunkStructureCacheEntry(List<StructureCandidate> candidates, long expiresAtGameTime) {
    }

    /**
     * Record equality covers all six fields, and syncPlayerDetectionState relies on it to skip
     * rewriting an unchanged state.
     */
    private record PlayerDetectionState(String dimensionId, long chunkKey, int sectionY, String structureId, boolean visible, int checkedTick) {
    }

    private record PlayerChunkObservation(String dimensionId, int chunkX, int chunkZ, long chunkKey, int sectionY, int firstSeenTick) {
    }

    /**
     * lastRecheckTick is reset when a due recheck starts, and visible holds the value from the
     * last full detection.
     */
    private record ActiveStructureState(String dimensionId, StructureCandidate candidate, int lastRecheckTick, boolean visible) {
    }

    /**
     * pieceBoxes is empty when size-based auto-hide is off, and then visibility falls back to the
     * whole bounding box.
     */
    private record StructureCandidate(String id, String path, class_3341 boundingBox, List<class_3341> pieceBoxes, int priority, boolean underground) {
    }

    /**
     * Public copy of a candidate without its priority, returned by detectStructureSnapshot and
     * getCachedStructureSnapshot.
     */
    public record DetectedStructureSnapshot(String id, String path, class_3341 boundingBox, List<class_3341> pieceBoxes, boolean underground) {
    }

    /**
     * Identity of a start for de-duplication: the same id with the same six corner values.
     */
    private record StructureCandidateKey(String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * Key for merging piece boxes that have identical corners, independent of object identity.
     */
    private record BoundingBoxKey(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
