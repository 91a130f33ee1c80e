/*
 * Classifies world structures by namespaced ID and bounding box: whether one is small enough to
 * auto-hide, whether it counts as underground, and whether a position lies within its padded
 * detection range. Fixed tables built once at class load supply alias groups, structure sets with
 * a member-to-parent index, size exemptions, radius hints and underground path tokens, all keyed
 * by normalized lowercase IDs. A radius is resolved from observed values first, then known hints,
 * then path-token heuristics. Observed values live in a concurrent map that is filled lazily from
 * ModConfig and written back to it. Surface heights are sampled on a grid and cached with an
 * expiry, and onConfigChanged resets both caches.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3341;
import net.minecraft.class_7923;

/**
 * Static-only holder: all state sits in static fields, the shared mutable ones being concurrent
 * maps and a volatile flag, and every other table is immutable once the class has loaded.
 */
public final class StructureFilterRules {
    /**
     * Side length of the sampling grid, so 5 × 5 = 25 columns are probed per bounding box;
     * interpolateSample maps index 0 to the box minimum and index 4 to the maximum, so the box
     * edges are always among the samples.
     */
    private static final int SURFACE_SAMPLE_GRID_SIZE = 5;
    /**
     * Upper bound on how many of the highest grass heights trimmedAverage drops; with all 25
     * columns grass-like, 25 / 5 = 5, capped here to 3, so the lowest 22 heights are averaged.
     */
    private static final int SURFACE_GRASS_TRIM_TOP_COUNT = 3;
    /**
     * Same cap for the fallback list of all heights; with 25 samples, min(2, 5) = 2 of the highest
     * are dropped and 23 are averaged.
     */
    private static final int SURFACE_FALLBACK_TRIM_TOP_COUNT = 2;
    /**
     * 20 × 60 = 1200 units of getCompatibleCacheTickTime; in its wall-clock fallback one unit is
     * 50 ms, so an entry then lasts 60 seconds.
     */
    private static final int SURFACE_SAMPLE_CACHE_TTL_TICKS = 20 * 60;
    /**
     * Checked before each insert into the surface cache; once the map holds this many entries,
     * pruneSurfaceSampleCache runs so that the new entry brings the size back to at most 1024.
     */
    private static final int MAX_SURFACE_SAMPLE_CACHE_ENTRIES = 1024;
    /**
     * Piece lists longer than this are ignored by getRepresentativePieceHorizontalRadius, so a
     * structure with 25 or more pieces is sized from its overall box and hints alone.
     */
    private static final int PIECE_BASED_RADIUS_FALLBACK_PIECE_COUNT = 24;
    /**
     * Keyed by dimension and the six box coordinates; the stored surface height may be null when
     * no column could be sampled, and that null result is cached like any other.
     */
    private static final Map<SurfaceSampleKey, SurfaceSampleCacheEntry> SURFACE_SAMPLE_CACHE = new ConcurrentHashMap<>();
    /**
     * Largest horizontal radius seen per normalized ID; recordObservedStructureRadius writes the
     * same value under every equivalent ID, and values only ever grow through max-merging until
     * onConfigChanged clears the map.
     */
    private static final Map<String, Integer> OBSERVED_STRUCTURE_RADII = new ConcurrentHashMap<>();
    /**
     * Each member ID maps to the one unmodifiable group it belongs to, so a lookup from any member
     * returns the whole group.
     */
    private static final Map<String, Set<String>> STRUCTURE_ID_ALIASES = createStructureAliases();
    /**
     * Parent ID to member IDs; it has to be initialized before the reverse index on the next
     * field, because static fields are set in textual order and buildStructureSetReverseIndex
     * reads this map.
     */
    private static final Map<String, Set<String>> STRUCTURE_SETS = createStructureSets();
    /**
     * Member ID to parent ID, derived once from STRUCTURE_SETS; it is immutable, so it never sees
     * later changes, and none can happen because STRUCTURE_SETS is immutable too.
     */
    private static final Map<String, String> STRUCTURE_SET_REVERSE_INDEX = buildStructureSetReverseIndex();
    /**
     * Exact normalized IDs that are never auto-hidden by size; isAutoDisableSizeExempt checks this
     * set before falling back to the path tokens below, so an ID listed here is exempt whatever
     * its path.
     */
    private static final Set<String> AUTO_DISABLE_SIZE_EXEMPT_STRUCTURE_IDS = Set.of(
        "minecraft:ancient_city",
        "minecraft:bastion_remnant",
        "minecraft:end_city",
        "minecraft:fortress",
        "minecraft:mansion",
        "minecraft:monument",
        "minecraft:ocean_monument",
        "minecraft:stronghold",
        "minecraft:trial_chambers",
        "minecraft:trial_chamber",
        "minecraft:jungle_pyramid",
        "minecraft:jungle_temple",
        "minecraft:village",
        "minecraft:village_desert",
        "minecraft:village_plains",
        "minecraft:village_savanna",
        "minecraft:village_snowy",
        "minecraft:village_taiga",
        "minecraft:pillager_outpost",
        "trek:village/plains",
        "trek:village/desert",
        "trek:village/savanna",
        "trek:village/snowy",
        "trek:village/taiga",
        "trek:village/cherry",
        "trek:village/swamp_vanilla",
        "trek:village/mushroom",
        "trek:overworld/medium/castle",
        "trek:overworld/medium/fort",
        "trek:overworld/medium/fortress",
        "trek:overworld/rare/castle",
        "trek:overworld/rare/villager_castle",
        "trek:overworld/rare/villager_fortress",
        "trek:overworld/rare/wooden_manor",
        "trek:overworld/rare/pillager_mansion",
        "trek:overworld/rare/sunken_city",
        "trek:overworld/rare/maya",
        "trek:overworld/rare/elven_tree",
        "trek:overworld/medium/mangrove_watchtower",
        "trek:overworld/medium/buried_village",
        "trek:overworld/medium/igloo_village",
        "trek:overworld/rare/island_village_1",
        "trek:overworld/medium/orbital",
        "trek:end/medium/end_city",
        "trek:overworld/medium/witch_tower",
        "trek:overworld/medium/square_tower",
        "trek:overworld/medium/tower",
        "trek:overworld/medium/tour",
        "trek:overworld/rare/tower_island",
        "trek:nether/common/nether_pillar",
        "trek:nether/medium/overworld_leak_1",
        "trek:nether/medium/overworld_leak_2",
        "qraftyfied:castle",
        "qraftyfied:cathedral",
        "qraftyfied:fortress",
        "qraftyfied:floating_island",
        "qraftyfied:giant_tree",
        "qraftyfied:sunken_city",
        "qraftyfied:maya",
        "qraftyfied:transilvania",
        "qraftyfied:table_mountain",
        "qraftyfied:lotus_sea",
        "qraftyfied:jungle_temple",
        "qraftyfied:akropolis",
        "qraftyfied:pirate_ship",
        "qraftyfied:mansion_remain",
        "qraftyfied:swamp_mansion",
        "qraftyfied:stonehedge",
        "qraftyfied:oasis",
        "qraftyfied:orbital",
        "qraftyfied:lighthouse",
        "qraftyfied:stelzen",
        "qraftyfied:magenta_shroom_clearing",
        "qraftyfied:overworld_leak",
        "qraftyfied:coral_castle",
        "qraftyfied:cherry_blossom_temple",
        "qraftyfied:pale_stem",
        "qraftyfied:lush_waterfall",
        "qraftyfied:sunken_ship",
        "qraftyfied:ice_spike_base",
        "qraftyfied:witch_house",
        "qrafty:castle",
        "qrafty:cathedral",
        "qrafty:fortress",
        "qrafty:floating_island",
        "qrafty:giant_tree",
        "qrafty:sunken_city",
        "qrafty:maya",
        "qrafty:transilvania",
        "qrafty:table_mountain",
        "qrafty:lotus_sea",
        "qrafty:jungle_temple",
        "qrafty:akropolis",
        "qrafty:pirate_ship",
        "qrafty:mansion_remain",
        "qrafty:swamp_mansion",
        "qrafty:stonehedge",
        "qrafty:oasis",
        "qrafty:orbital",
        "qrafty:lighthouse",
        "qrafty:stelzen",
        "qrafty:magenta_shroom_clearing",
        "qrafty:overworld_leak",
        "qrafty:coral_castle",
        "qrafty:cherry_blossom_temple",
        "qrafty:pale_stem",
        "qrafty:lush_waterfall",
        "qrafty:sunken_ship",
        "qrafty:ice_spike_base",
        "qrafty:witch_house"
    );
    /**
     * Matched one path segment, or run of segments for a token holding '_', at a time. Example:
     * "dungeonsandtaverns:illager_manor" is exempt through "manor".
     */
    private static final Set<String> AUTO_DISABLE_SIZE_EXEMPT_PATH_TOKENS = Set.of(
        "ancient_city",
        "bastion",
        "castle",
        "cathedral",
        "city",
        "citadel",
        "colosseum",
        "fortress",
        "mansion",
        "manor",
        "monastery",
        "monument",
        "outpost",
        "pyramid",
        "shrine",
        "stronghold",
        "temple",
        "trial_chamber",
        "trial_chambers",
        "village",
        "villa",
        "airship",
        "volcano",
        "asylum",
        "spire",
        "chasm",
        "grotto",
        "monolith",
        "causeway",
        "refinery",
        "settlement"
    );
    /**
     * Fixed horizontal radii for exact normalized IDs; getKnownStructureHorizontalRadiusHint takes
     * the largest value across an ID's equivalents, so minecraft:jungle_temple resolves to 7
     * through its own entry and that of its alias minecraft:jungle_pyramid.
     */
    private static final Map<String, Integer> KNOWN_STRUCTURE_RADIUS_HINTS = Map.ofEntries(
        Map.entry("minecraft:buried_treasure", 1),
        Map.entry("minecraft:desert_pyramid", 11),
        Map.entry("minecraft:igloo", 5),
        Map.entry("minecraft:jungle_pyramid", 7),
        Map.entry("minecraft:jungle_temple", 7),
        Map.entry("minecraft:ocean_ruin_cold", 8),
        Map.entry("minecraft:ocean_ruin_warm", 8),
        Map.entry("minecraft:ruined_portal", 7),
        Map.entry("minecraft:ruined_portal_desert", 7),
        Map.entry("minecraft:ruined_portal_jungle", 7),
        Map.entry("minecraft:ruined_portal_mountain", 7),
        Map.entry("minecraft:ruined_portal_nether", 7),
        Map.entry("minecraft:ruined_portal_ocean", 7),
        Map.entry("minecraft:ruined_portal_swamp", 7),
        Map.entry("minecraft:swamp_hut", 4),
        Map.entry("minecraft:trail_ruins", 12),
        Map.entry("minecraft:shipwreck", 12),
        Map.entry("minecraft:shipwreck_beached", 12),
        Map.entry("minecraft:trial_chamber", 12),
        Map.entry("minecraft:trial_chambers", 12),
        Map.entry("minecraft:ancient_city", 12),
        Map.entry("minecraft:nether_fossil", 6),
        Map.entry("minecraft:bastion_remnant", 12),
        Map.entry("minecraft:end_city", 12),
        Map.entry("minecraft:fortress", 12),
        Map.entry("minecraft:mansion", 12),
        Map.entry("minecraft:monument", 12),
        Map.entry("minecraft:pillager_outpost", 12),
        Map.entry("minecraft:stronghold", 12),
        Map.entry("minecraft:village", 12),
        Map.entry("minecraft:village_desert", 12),
        Map.entry("minecraft:village_plains", 12),
        Map.entry("minecraft:village_savanna", 12),
        Map.entry("minecraft:village_snowy", 12),
        Map.entry("minecraft:village_taiga", 12),
        Map.entry("biomesoplenty:bayou_hut", 8),
        Map.entry("biomesoplenty:mushroom_cave", 10),
        Map.entry("biomesoplenty:nether_spire", 12),
        Map.entry("biomesoplenty:volcanic_plains_shrine", 12),
        Map.entry("biomesoplenty:coral_reef_ruin", 12),
        Map.entry("biomesoplenty:deep_dark_dungeon", 12),
        Map.entry("biomesoplenty:dryland_ruin", 12),
        Map.entry("biomesoplenty:hot_springs_retreat", 12),
        Map.entry("biomesoplenty:outback_camp", 10),
        Map.entry("biomesoplenty:overgrown_dungeon", 12),
        Map.entry("biomesoplenty:rainforest_dungeon", 12),
        Map.entry("biomesoplenty:ruined_teleporter", 12),
        Map.entry("biomesoplenty:seasonal_forest_cabin", 10),
        Map.entry("biomesoplenty:shrubland_ruin", 12),
        Map.entry("biomesoplenty:snowy_maple_forest_hut", 10),
        Map.entry("biomesoplenty:void_dungeon", 12),
        Map.entry("biomesoplenty:wooded_wasteland_ruin", 12),
        Map.entry("mvs:giant_bee_hive", 12),
        Map.entry("mvs:end_tower_ruin", 12),
        Map.entry("mvs:cave_dwelling", 10),
        Map.entry("mvs:pasture_barn", 10),
        Map.entry("mvs:prairie_house", 10),
        Map.entry("mvs:hot_spring", 8),
        Map.entry("mvs:bee_dome", 8),
        Map.entry("mvs:amber_deposit", 6),
        Map.entry("mvs:ancient_gate", 8),
        Map.entry("mvs:ancient_obelisk", 6),
        Map.entry("mvs:boulder", 3),
        Map.entry("mvs:cart", 3),
        Map.entry("mvs:tree", 8),
        Map.entry("mvs:statue", 4),
        Map.entry("mvs:staute", 4),
        Map.entry("mvs:stall", 4),
        Map.entry("mvs:bench", 2),
        Map.entry("mvs:paths", 2),
        Map.entry("mvs:path", 2),
        Map.entry("mvs:pile", 3),
        Map.entry("mvs:fox_hut", 6),
        Map.entry("mvs:shed", 5),
        Map.entry("mvs:bin", 2),
        Map.entry("mvs:dock", 8),
        Map.entry("mvs:fossil_bed", 8),
        Map.entry("mvs:geyser_field", 8),
        Map.entry("mvs:mud_pots", 7),
        Map.entry("mvs:quicksand_pool", 7),
        Map.entry("mvs:tar_pit", 7),
        Map.entry("mvs:volcanic_vent", 5),
        Map.entry("mvs:waystone_shrine", 8),
        Map.entry("mvs:beach_bar", 8),
        Map.entry("mvs:harbor", 10),
        Map.entry("mvs:harbour", 10),
        Map.entry("mvs:boat", 8),
        Map.entry("mvs:boats", 8),
        Map.entry("mvs:ship", 8),
        Map.entry("mvs:shipwreck", 8),
        Map.entry("mvs:camp", 10),
        Map.entry("mvs:camps", 10),
        Map.entry("mvs:campsite", 10),
        Map.entry("mvs:explorer", 10),
        Map.entry("mvs:merchant", 10),
        Map.entry("mvs:nomad", 10),
        Map.entry("mvs:harpy_nest", 8),
        Map.entry("mvs:hut", 6),
        Map.entry("mvs:house", 10),
        Map.entry("mvs:hideout", 12),
        Map.entry("mvs:hermit", 6),
        Map.entry("mvs:fisherman", 6),
        Map.entry("mvs:waystone", 8),
        Map.entry("mvs:watchtower", 12),
        Map.entry("mvs:windmill", 12),
        Map.entry("repurposed_structures:pyramid_flower_forest", 12),
        Map.entry("repurposed_structures:village_flower_forest", 12),
        Map.entry("repurposed_structures:pyramid_mushroom", 12),
        Map.entry("repurposed_structures:village_mushroom", 12),
        Map.entry("qrafty:azalea_ruins", 12),
        Map.entry("qraftyfied:azalea_ruins", 12),
        Map.entry("terralith:watchtower", 12),
        Map.entry("qraftyfied:mangrove_watchtower", 12),
        Map.entry("qraftyfied:pale_watchtower", 12),
        Map.entry("qraftyfied:watchtower", 12),
        Map.entry("qrafty:mangrove_watchtower", 12),
        Map.entry("qrafty:pale_watchtower", 12),
        Map.entry("qrafty:watchtower", 12)
    );
    /**
     * Looked up one path segment, or run of segments for a key holding '_', at a time; when
     * several match, the smallest radius wins.
     */
    private static final Map<String, Integer> SMALL_STRUCTURE_PATH_RADIUS_HINTS = Map.ofEntries(
        Map.entry("altar", 7),
        Map.entry("archaeology_site", 10),
        Map.entry("bar", 8),
        Map.entry("barn", 10),
        Map.entry("beach_bar", 8),
        Map.entry("bee_dome", 8),
        Map.entry("beehive_house", 10),
        Map.entry("bench", 2),
        Map.entry("bin", 2),
        Map.entry("blacksmith", 6),
        Map.entry("boat", 8),
        Map.entry("boats", 8),
        Map.entry("boulder", 3),
        Map.entry("buried_villager", 3),
        Map.entry("cabin", 9),
        Map.entry("camp", 10),
        Map.entry("camps", 10),
        Map.entry("campsite", 10),
        Map.entry("cart", 3),
        Map.entry("cemetery", 12),
        Map.entry("cottage", 9),
        Map.entry("cove", 10),
        Map.entry("coves", 10),
        Map.entry("crypt", 10),
        Map.entry("deposit", 6),
        Map.entry("destroyed_house", 8),
        Map.entry("dock", 8),
        Map.entry("dwelling", 10),
        Map.entry("end_ruin", 12),
        Map.entry("end_tower", 12),
        Map.entry("dungeon", 10),
        Map.entry("explorer_cabin", 9),
        Map.entry("farm", 10),
        Map.entry("fire_watch_towers", 8),
        Map.entry("fishing_hut", 6),
        Map.entry("fossil", 8),
        Map.entry("garden", 10),
        Map.entry("gate", 6),
        Map.entry("geode", 7),
        Map.entry("giant_bee_hive", 12),
        Map.entry("graveyard", 12),
        Map.entry("greenhouse", 10),
        Map.entry("hideout", 12),
        Map.entry("hobbit_hole", 5),
        Map.entry("hot_spring", 8),
        Map.entry("house", 10),
        Map.entry("hut", 6),
        Map.entry("igloo", 5),
        Map.entry("igloo_building", 8),
        Map.entry("inn", 8),
        Map.entry("lair", 10),
        Map.entry("library", 10),
        Map.entry("lighthouse", 8),
        Map.entry("lodge", 10),
        Map.entry("logging_camp", 10),
        Map.entry("mage_tower", 12),
        Map.entry("market", 10),
        Map.entry("mausoleum", 12),
        Map.entry("mill", 10),
        Map.entry("mining_outpost", 10),
        Map.entry("mushroom_house", 8),
        Map.entry("nest", 8),
        Map.entry("nether_geode", 7),
        Map.entry("nether_pillar", 5),
        Map.entry("obelisk", 5),
        Map.entry("observatory", 10),
        Map.entry("patch", 6),
        Map.entry("path", 2),
        Map.entry("paths", 2),
        Map.entry("pile", 3),
        Map.entry("pillar", 4),
        Map.entry("pit", 7),
        Map.entry("pool", 7),
        Map.entry("ranch", 10),
        Map.entry("remains", 8),
        Map.entry("rock", 3),
        Map.entry("rocks", 3),
        Map.entry("roots", 4),
        Map.entry("rubble", 4),
        Map.entry("ruin", 12),
        Map.entry("ruins", 12),
        Map.entry("shed", 5),
        Map.entry("ship", 8),
        Map.entry("shipwreck", 8),
        Map.entry("shrine", 8),
        Map.entry("site", 10),
        Map.entry("small_dungeon", 8),
        Map.entry("smithy", 6),
        Map.entry("spider_nest", 8),
        Map.entry("spook", 8),
        Map.entry("spring", 8),
        Map.entry("stable", 8),
        Map.entry("stables", 8),
        Map.entry("stall", 4),
        Map.entry("statue", 4),
        Map.entry("tavern", 10),
        Map.entry("termite_hill", 8),
        Map.entry("tomb", 10),
        Map.entry("tree", 8),
        Map.entry("tree_house", 10),
        Map.entry("treehouse", 10),
        Map.entry("trees", 8),
        Map.entry("tulip_windmill", 12),
        Map.entry("two_woods", 6),
        Map.entry("vent", 5),
        Map.entry("watchtower", 12),
        Map.entry("waterfall", 10),
        Map.entry("watermill", 12),
        Map.entry("waystone", 8),
        Map.entry("well", 3),
        Map.entry("wells", 3),
        Map.entry("windmill", 12),
        Map.entry("witch_house", 8),
        Map.entry("witch_hut", 5),
        Map.entry("workshop", 8)
    );
    /**
     * Guard for the double-checked load in hydrateObservedStructureRadiiFromConfig; volatile so a
     * thread on the unsynchronized fast path sees the true value written inside the lock, and
     * onConfigChanged resets it to force a reload.
     */
    private static volatile boolean observedStructureRadiiHydratedFromConfig = false;
    /**
     * Matched per lowercased path segment, or run of segments for a rule holding '_', so
     * "qraftyfied:fungal_cavern" counts as underground through "cavern".
     */
    private static final Set<String> FALLBACK_UNDERGROUND_STRUCTURE_RULES = Set.of(
        "mineshaft",
        "mineshaft_mesa",
        "stronghold",
        "dungeon",
        "cave_dungeon",
        "underground",
        "underground_cabin",
        "ancient_city",
        "trial_chambers",
        "trial_chamber",
        "trail_ruins",
        "shipwreck",
        "shipwreck_beached",
        "ocean_ruin",
        "ruined_portal",
        "geode",
        "fossil",
        "nether_fossil",
        "cave",
        "cavern",
        "catacomb",
        "crypt",
        "sewer",
        "burrow",
        "grotto",
        "deepslate_dungeon",
        "fungal_cavern",
        "mushroom_cavern",
        "crimson_mineshaft",
        "nether_geode",
        "deep_dark",
        "depths"
    );

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private StructureFilterRules() {
    }

    /**
     * The two maps are cleared before the flag is reset and the map reloaded; hydration merges
     * with Math::max, so without the clear a larger stale radius from the old config would survive
     * the reload.
     */
    public static void onConfigChanged() {
        OBSERVED_STRUCTURE_RADII.clear();
        SURFACE_SAMPLE_CACHE.clear();
        observedStructureRadiiHydratedFromConfig = false;
        hydrateObservedStructureRadiiFromConfig();
    }

    /**
     * Uses method_3780 of the level's method_8503 when the level and that value are present;
     * otherwise, for example with a null level, wall-clock milliseconds divided by 50 stand in,
     * which advance 20 per second, matching the 20 factor in the cache TTL.
     */
    public static long getCompatibleCacheTickTime(class_1937 level) {
        if (level != null && level.method_8503() != null) {
            return level.method_8503().method_3780();
        }
        return System.currentTimeMillis() / 50L;
    }

    /**
     * Each registerAliasGroup call maps every one of its members to the same group; if a later
     * call repeated an ID, put would replace only that ID's entry and leave the earlier group's
     * other members pointing at the old set. The result is an immutable copy.
     */
    private static Map<String, Set<String>> createStructureAliases() {
        Map<String, Set<String>> aliases = new HashMap<>();

        // Legacy and modded pairs where one variant needs explicit grouping.
        // (Datapack sets like village/ruined_portal are handled by STRUCTURE_SETS.)
        registerAliasGroup(aliases, "minecraft:jungle_pyramid", "minecraft:jungle_temple");
        // After this call both minecraft:monument and minecraft:ocean_monument look up the same
        // two-member set, so observed radii recorded under either name are shared.
        registerAliasGroup(aliases, "minecraft:monument", "minecraft:ocean_monument");
        registerAliasGroup(aliases, "minecraft:trial_chambers", "minecraft:trial_chamber");

        registerAliasGroup(aliases, "minecraft:igloo", "repurposed_structures:igloo");

        registerAliasGroup(aliases, "minecraft:well", "qraftyfied:well", "qrafty:well");

        // qrafty ↔ qraftyfied pairs.
        registerAliasGroup(aliases, "qraftyfied:azalea_ruins", "qrafty:azalea_ruins");
        registerAliasGroup(aliases, "qraftyfied:mangrove_watchtower", "qrafty:mangrove_watchtower");
        registerAliasGroup(aliases, "qraftyfied:pale_watchtower", "qrafty:pale_watchtower");
        registerAliasGroup(aliases, "qraftyfied:watchtower", "qrafty:watchtower");

        // Modded copies that share the same basename (cathedral, castle, tower)
        // across multiple mod namespaces — each variant links to all others.
        registerAliasGroup(aliases, "qraftyfied:cathedral", "qrafty:cathedral",
            "mvs:cathedral", "terralith:cathedral");
        registerAliasGroup(aliases, "qraftyfied:castle", "qrafty:castle",
            "mvs:castle", "terralith:castle");
        registerAliasGroup(aliases, "qraftyfied:tower", "qrafty:tower",
            "mvs:tower", "terralith:tower");
        // mvs internal aliases.
        registerAliasGroup(aliases, "mvs:statue", "mvs:staute");
        registerAliasGroup(aliases, "mvs:path", "mvs:paths");
        registerAliasGroup(aliases, "mvs:boat", "mvs:boats", "mvs:ship", "mvs:shipwreck");
        registerAliasGroup(aliases, "mvs:camp", "mvs:camps", "mvs:campsite",
            "mvs:explorer", "mvs:merchant", "mvs:nomad");
        registerAliasGroup(aliases, "mvs:harbor", "mvs:harbour");
        registerAliasGroup(aliases, "mvs:hut", "mvs:house", "mvs:hideout",
            "mvs:hermit", "mvs:fisherman");

        return Map.copyOf(aliases);
    }

    /**
     * Members are normalized first, so "Jungle_Temple" and "minecraft:jungle_temple" collapse into
     * one entry; null or blank arguments are dropped, and a call left with no valid IDs adds
     * nothing to the map.
     */
    private static void registerAliasGroup(Map<String, Set<String>> aliases, String... ids) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids) {
                String normalizedId = normalizeStructureId(id);
                if (normalizedId != null && !normalizedId.isBlank()) {
                    normalized.add(normalizedId);
                }
            }
        }

        if (normalized.isEmpty()) {
            return;
        }

        // The de-duplicated members keep the declared order, so the first declared ID comes first.
        Set<String> aliasGroup = Collections.unmodifiableSet(normalized);
        // Every member receives the same set instance, which is what lets
        // getEquivalentStructureIdsForList return the full group from any member.
        for (String normalizedId : aliasGroup) {
            aliases.put(normalizedId, aliasGroup);
        }
    }

    // ── Structure sets (paired structures) ─────────────────────────────
    // Maps a display-ID (parent) to the full set of variant structure IDs
    // that belong to the same logical structure-set.
    private static Map<String, Set<String>> createStructureSets() {
        // Insertion order is kept only while the map is being built; Map.copyOf at the end gives
        // an immutable map whose iteration order is not defined.
        Map<String, Set<String>> sets = new LinkedHashMap<>();

        // ── Datapack structure sets (minecraft:) ──
        sets.put("minecraft:village", toImmutableSet(
            "minecraft:village_plains",
            "minecraft:village_desert",
            "minecraft:village_savanna",
            "minecraft:village_snowy",
            "minecraft:village_taiga",
            "trek:village/plains",
            "trek:village/desert",
            "trek:village/savanna",
            "trek:village/snowy",
            "trek:village/taiga",
            "trek:village/cherry",
            "trek:village/swamp_vanilla",
            "trek:village/mushroom"
        ));

        // Unlike the village set above, this parent is also listed as a member, so
        // getStructureSetParent("minecraft:ruined_portal") yields the parent itself, while
        // getStructureSetParent("minecraft:village") yields null.
        sets.put("minecraft:ruined_portal", toImmutableSet(
            "minecraft:ruined_portal",
            "minecraft:ruined_portal_desert",
            "minecraft:ruined_portal_jungle",
            "minecraft:ruined_portal_mountain",
            "minecraft:ruined_portal_nether",
            "minecraft:ruined_portal_ocean",
            "minecraft:ruined_portal_swamp"
        ));

        sets.put("minecraft:ocean_ruin", toImmutableSet(
            "minecraft:ocean_ruin_cold",
            "minecraft:ocean_ruin_warm"
        ));

        sets.put("minecraft:shipwreck", toImmutableSet(
            "minecraft:shipwreck",
            "minecraft:shipwreck_beached"
        ));

        sets.put("minecraft:mineshaft", toImmutableSet(
            "minecraft:mineshaft",
            "minecraft:mineshaft_mesa"
        ));

        sets.put("minecraft:trial_chambers", toImmutableSet(
            "minecraft:trial_chambers",
            "minecraft:trial_chamber"
        ));

        // ── Mod structure sets (namespaced per-mod) ──
        addRepurposedStructuresSets(sets);
        // All these builders write into the same map with put, so a parent key repeated by a later
        // builder would replace the earlier set rather than merge with it.
        addQraftyfiedStructureSets(sets);
        addTerralithStructureSets(sets);
        addTrekStructureSets(sets);
        addDungeonsAndTavernsSets(sets);
        addStructorySets(sets);

        // Map.copyOf rejects null keys and values and returns an immutable map, so callers cannot
        // change the sets after class load.
        return Map.copyOf(sets);
    }

    // ── Per-mod structure set builders ──────────────────────────────
    // Each method populates the sets for one mod.

    private static void addRepurposedStructuresSets(Map<String, Set<String>> sets) {
        sets.put("repurposed_structures:village", toImmutableSet(
            "repurposed_structures:village",
            "repurposed_structures:village_badlands",
            "repurposed_structures:village_birch",
            "repurposed_structures:village_crimson",
            "repurposed_structures:village_dark_forest",
            "repurposed_structures:village_flower_forest",
            "repurposed_structures:village_giant_tree_taiga",
            "repurposed_structures:village_jungle",
            "repurposed_structures:village_mountains",
            "repurposed_structures:village_mushroom",
            "repurposed_structures:village_oak",
            "repurposed_structures:village_swamp",
            "repurposed_structures:village_warped"
        ));

        sets.put("repurposed_structures:outpost", toImmutableSet(
            "repurposed_structures:outpost",
            "repurposed_structures:outpost_badlands",
            "repurposed_structures:outpost_birch",
            "repurposed_structures:outpost_crimson",
            "repurposed_structures:outpost_desert",
            "repurposed_structures:outpost_giant_tree_taiga",
            "repurposed_structures:outpost_icy",
            "repurposed_structures:outpost_jungle",
            "repurposed_structures:outpost_nether_bricks",
            "repurposed_structures:outpost_oak",
            "repurposed_structures:outpost_savanna",
            "repurposed_structures:outpost_snowy",
            "repurposed_structures:outpost_taiga",
            "repurposed_structures:outpost_warped"
        ));

        sets.put("repurposed_structures:pyramid", toImmutableSet(
            "repurposed_structures:pyramid",
            "repurposed_structures:pyramid_badlands",
            "repurposed_structures:pyramid_dark_forest",
            "repurposed_structures:pyramid_end",
            "repurposed_structures:pyramid_flower_forest",
            "repurposed_structures:pyramid_icy",
            "repurposed_structures:pyramid_jungle",
            "repurposed_structures:pyramid_mushroom",
            "repurposed_structures:pyramid_nether",
            "repurposed_structures:pyramid_ocean",
            "repurposed_structures:pyramid_snowy"
        ));

        sets.put("repurposed_structures:mineshaft", toImmutableSet(
            "repurposed_structures:mineshaft",
            "repurposed_structures:mineshaft_birch",
            "repurposed_structures:mineshaft_crimson",
            "repurposed_structures:mineshaft_dark_forest",
            "repurposed_structures:mineshaft_desert",
            "repurposed_structures:mineshaft_icy",
            "repurposed_structures:mineshaft_jungle",
            "repurposed_structures:mineshaft_ocean",
            "repurposed_structures:mineshaft_savanna",
            "repurposed_structures:mineshaft_stone",
            "repurposed_structures:mineshaft_swamp",
            "repurposed_structures:mineshaft_taiga",
            "repurposed_structures:mineshaft_warped"
        ));

        sets.put("repurposed_structures:mansion", toImmutableSet(
            "repurposed_structures:mansion",
            "repurposed_structures:mansion_birch",
            "repurposed_structures:mansion_desert",
            "repurposed_structures:mansion_jungle",
            "repurposed_structures:mansion_oak",
            "repurposed_structures:mansion_savanna",
            "repurposed_structures:mansion_snowy",
            "repurposed_structures:mansion_taiga"
        ));

        sets.put("repurposed_structures:igloo", toImmutableSet(
            "repurposed_structures:igloo",
            "repurposed_structures:igloo_grassy",
            "repurposed_structures:igloo_mangrove",
            "repurposed_structures:igloo_mushroom",
            "repurposed_structures:igloo_stone"
        ));

        sets.put("repurposed_structures:shipwreck", toImmutableSet(
            "repurposed_structures:shipwreck",
            "repurposed_structures:shipwreck_crimson",
            "repurposed_structures:shipwreck_end",
            "repurposed_structures:shipwreck_nether",
            "repurposed_structures:shipwreck_warped"
        ));

        sets.put("repurposed_structures:temple", toImmutableSet(
            "repurposed_structures:temple",
            "repurposed_structures:temple_badlands",
            "repurposed_structures:temple_dark_forest",
            "repurposed_structures:temple_giant_tree_taiga",
            "repurposed_structures:temple_jungle",
            "repurposed_structures:temple_nether_basalt",
            "repurposed_structures:temple_nether_crimson",
            "repurposed_structures:temple_nether_soul",
            "repurposed_structures:temple_nether_warped",
            "repurposed_structures:temple_nether_wasteland",
            "repurposed_structures:temple_snowy"
        ));

        sets.put("repurposed_structures:bastion", toImmutableSet(
            "repurposed_structures:bastion",
            "repurposed_structures:bastion_soul",
            "repurposed_structures:bastion_underground"
        ));

        // Single-member sets.
        sets.put("repurposed_structures:fortress", toImmutableSet(
            "repurposed_structures:fortress"
        ));
        sets.put("repurposed_structures:monument", toImmutableSet(
            "repurposed_structures:monument"
        ));
        sets.put("repurposed_structures:stronghold", toImmutableSet(
            "repurposed_structures:stronghold"
        ));
        sets.put("repurposed_structures:ancient_city", toImmutableSet(
            "repurposed_structures:ancient_city"
        ));
        sets.put("repurposed_structures:dungeon", toImmutableSet(
            "repurposed_structures:dungeon"
        ));
        sets.put("repurposed_structures:ruins", toImmutableSet(
            "repurposed_structures:ruins"
        ));

        sets.put("repurposed_structures:witch_hut", toImmutableSet(
            "repurposed_structures:witch_hut"
        ));
    }

    private static void addQraftyfiedStructureSets(Map<String, Set<String>> sets) {
        // This one set spans two namespaces with matching paths, so the reverse index sends IDs
        // under either namespace to this single parent.
        sets.put("qraftyfied:tower", toImmutableSet(
            // qraftyfied namespace
            "qraftyfied:tower",
            "qraftyfied:bandit_tower",
            "qraftyfied:bell_tower",
            "qraftyfied:castle_tower",
            "qraftyfied:ice_tower",
            "qraftyfied:mage_tower",
            "qraftyfied:wizard_tower",
            // qrafty namespace
            "qrafty:tower",
            "qrafty:bandit_tower",
            "qrafty:bell_tower",
            "qrafty:castle_tower",
            "qrafty:ice_tower",
            "qrafty:mage_tower",
            "qrafty:wizard_tower"
        ));

        sets.put("qraftyfied:watchtower", toImmutableSet(
            "qraftyfied:watchtower",
            "qraftyfied:mangrove_watchtower",
            "qraftyfied:pale_watchtower",
            "qrafty:watchtower",
            "qrafty:mangrove_watchtower",
            "qrafty:pale_watchtower"
        ));

        sets.put("qraftyfied:cabin", toImmutableSet(
            "qraftyfied:abandoned_cabin",
            "qraftyfied:hunter_cabin",
            "qraftyfied:shroom_cabin",
            "qraftyfied:spruce_cabin",
            "qraftyfied:cottage",
            "qraftyfied:woodland_cabin",
            "qraftyfied:flower_forest_cottage",
            "qrafty:abandoned_cabin",
            "qrafty:hunter_cabin",
            "qrafty:shroom_cabin",
            "qrafty:spruce_cabin",
            "qrafty:cottage",
            "qrafty:woodland_cabin",
            "qrafty:flower_forest_cottage"
        ));

        sets.put("qraftyfied:dungeon", toImmutableSet(
            "qraftyfied:cave_dungeon",
            "qraftyfied:dungeon",
            "qraftyfied:small_dungeon",
            "qraftyfied:deepslate_dungeon",
            "qraftyfied:fungal_cavern",
            "qraftyfied:mushroom_cavern",
            "qraftyfied:crimson_mineshaft",
            "qraftyfied:nether_geode",
            "qrafty:cave_dungeon",
            "qrafty:dungeon",
            "qrafty:small_dungeon",
            "qrafty:deepslate_dungeon",
            "qrafty:fungal_cavern",
            "qrafty:mushroom_cavern",
            "qrafty:crimson_mineshaft",
            "qrafty:nether_geode"
        ));

        sets.put("qraftyfied:ruin", toImmutableSet(
            "qraftyfied:azalea_ruins",
            "qraftyfied:desert_ruin",
            "qraftyfied:ruin",
            "qraftyfied:ruined_castle",
            "qraftyfied:mangrove_swamp_ruin",
            "qraftyfied:soul_sand_valley_ruin",
            "qraftyfied:warped_forest_ruin",
            "qraftyfied:prismarine_ruin",
            "qraftyfied:ocean_monument_ruin",
            "qraftyfied:end_ruin",
            "qrafty:azalea_ruins",
            "qrafty:desert_ruin",
            "qrafty:ruin",
            "qrafty:ruined_castle",
            "qrafty:mangrove_swamp_ruin",
            "qrafty:soul_sand_valley_ruin",
            "qrafty:warped_forest_ruin",
            "qrafty:prismarine_ruin",
            "qrafty:ocean_monument_ruin",
            "qrafty:end_ruin"
        ));

        sets.put("qraftyfied:fort", toImmutableSet(
            "qraftyfied:birch_fort",
            "qraftyfied:ice_fort",
            "qraftyfied:savanna_fort",
            "qraftyfied:jungle_fort",
            "qrafty:birch_fort",
            "qrafty:ice_fort",
            "qrafty:savanna_fort",
            "qrafty:jungle_fort"
        ));

        sets.put("qraftyfied:village", toImmutableSet(
            "qraftyfied:coastal_village",
            "qraftyfied:mesa_settlement",
            "qraftyfied:mushroom_village",
            "qraftyfied:village",
            "qraftyfied:cave_settlement",
            "qrafty:coastal_village",
            "qrafty:mesa_settlement",
            "qrafty:mushroom_village",
            "qrafty:village",
            "qrafty:cave_settlement"
        ));

        sets.put("qraftyfied:outpost", toImmutableSet(
            "qraftyfied:outpost",
            "qraftyfied:savanna_outpost",
            "qraftyfied:badlands_miner_outpost",
            "qrafty:outpost",
            "qrafty:savanna_outpost",
            "qrafty:badlands_miner_outpost"
        ));

        sets.put("qraftyfied:camp", toImmutableSet(
            "qraftyfied:bandit_camp",
            "qraftyfied:camp",
            "qraftyfied:snow_camp",
            "qrafty:bandit_camp",
            "qrafty:camp",
            "qrafty:snow_camp"
        ));

        sets.put("qraftyfied:spook", toImmutableSet(
            "qraftyfied:spook_house",
            "qraftyfied:spook_soul_infect",
            "qraftyfied:spook_withered_grave",
            "qrafty:spook_house",
            "qrafty:spook_soul_infect",
            "qrafty:spook_withered_grave"
        ));
    }

    private static void addTerralithStructureSets(Map<String, Set<String>> sets) {
        sets.put("terralith:mage_tower", toImmutableSet(
            "terralith:mage_tower_autumn",
            "terralith:mage_tower_spring",
            "terralith:mage_tower_summer",
            "terralith:mage_tower_winter"
        ));

        sets.put("terralith:rubble", toImmutableSet(
            "terralith:rubble_desert",
            "terralith:rubble_forest",
            "terralith:rubble_jungle",
            "terralith:rubble_mesa",
            "terralith:rubble_mountain",
            "terralith:rubble_taiga"
        ));

        sets.put("terralith:tower", toImmutableSet(
            "terralith:tower",
            "terralith:ruined_tower",
            "terralith:sunken_tower",
            "terralith:watchtower",
            "terralith:witch_tower"
        ));
    }

    private static void addTrekStructureSets(Map<String, Set<String>> sets) {
        sets.put("trek:overworld/medium/camp", toImmutableSet(
            "trek:overworld/medium/camp_1",
            "trek:overworld/medium/camp_2",
            "trek:overworld/medium/camp_3",
            "trek:overworld/medium/camp_4"
        ));

        sets.put("trek:overworld/medium/wandering_trader", toImmutableSet(
            "trek:overworld/medium/wandering_trader_dark_oak",
            "trek:overworld/medium/wandering_trader_oak",
            "trek:overworld/medium/wandering_trader_spruce"
        ));
    }

    private static void addDungeonsAndTavernsSets(Map<String, Set<String>> sets) {
        sets.put("dungeonsandtaverns:illager", toImmutableSet(
            "dungeonsandtaverns:illager_camp",
            "dungeonsandtaverns:illager_dungeon",
            "dungeonsandtaverns:illager_hideout",
            "dungeonsandtaverns:illager_manor",
            "dungeonsandtaverns:illager_tower"
        ));

        sets.put("dungeonsandtaverns:tavern", toImmutableSet(
            "dungeonsandtaverns:taverns",
            "dungeonsandtaverns:crimson_tavern",
            "dungeonsandtaverns:mangrove_tavern",
            "dungeonsandtaverns:mushroom_tavern",
            "dungeonsandtaverns:nether_tavern",
            "dungeonsandtaverns:warped_tavern"
        ));

        sets.put("dungeonsandtaverns:shrine", toImmutableSet(
            "dungeonsandtaverns:shrines",
            "dungeonsandtaverns:shrine_tower"
        ));

        sets.put("dungeonsandtaverns:ruin", toImmutableSet(
            "dungeonsandtaverns:desert_ruins",
            "dungeonsandtaverns:jungle_ruins",
            "dungeonsandtaverns:ocean_ruin",
            "dungeonsandtaverns:end_ruin"
        ));

        // End-specific structures from dungeonsandtaverns.
        sets.put("dungeonsandtaverns:end", toImmutableSet(
            "dungeonsandtaverns:end_castle",
            "dungeonsandtaverns:end_library",
            "dungeonsandtaverns:end_ruin"
        ));
    }

    private static void addStructorySets(Map<String, Set<String>> sets) {
        sets.put("structory:outcast_villager", toImmutableSet(
            "structory:outcast_villager_desert",
            "structory:outcast_villager_grassy"
        ));

        // Ruin variants across biomes.
        sets.put("structory:ruin", toImmutableSet(
            "structory:dense_forest_ruin",
            "structory:jungle_ruin",
            "structory:northern_ruin",
            "structory:ruin_grassy",
            "structory:swamp_ruin",
            "structory:taiga_ruin_surface",
            "structory:taiga_ruin_underground"
        ));

        // Both members also appear in the ruin set above; buildStructureSetReverseIndex keeps
        // whichever parent its iteration reaches first, so each of these IDs maps to only one
        // parent.
        sets.put("structory:taiga_ruin", toImmutableSet(
            "structory:taiga_ruin_surface",
            "structory:taiga_ruin_underground"
        ));
    }

    /**
     * Null elements are dropped first because Set.copyOf throws on a null; duplicates collapse in
     * the LinkedHashSet, and the returned immutable set has no defined iteration order.
     */
    private static Set<String> toImmutableSet(String... elements) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (elements != null) {
            for (String e : elements) {
                if (e != null) {
                    set.add(e);
                }
            }
        }
        return Set.copyOf(set);
    }

    /**
     * Returns {@code true} if the given ID is registered as a structure-set parent.
     */
    public static boolean isStructureSet(String structureId) {
        // Input is normalized first, so " Village " and "minecraft:village" both give true; a null
        // or blank ID gives false.
        String normalized = normalizeStructureId(structureId);
        return normalized != null && STRUCTURE_SETS.containsKey(normalized);
    }

    /**
     * Returns the full variant set for a structure-set ID, a set holding only the
     * normalized ID if it is not registered as a parent, or an empty set for a
     * blank ID.
     */
    public static Set<String> getStructureSetMembers(String structureId) {
        // For an ID that is not a parent, such as "minecraft:igloo", the caller gets the
        // one-element set {"minecraft:igloo"}, so it can iterate the result without
        // special-casing.
        String normalized = normalizeStructureId(structureId);
        if (normalized == null) {
            return Set.of();
        }
        Set<String> members = STRUCTURE_SETS.get(normalized);
        return members != null ? members : Set.of(normalized);
    }

    /**
     * Returns the parent display-ID of the structure-set that
     * <em>memberId</em> belongs to, or {@code null} if it is
     * not a structure-set variant.
     */
    public static String getStructureSetParent(String memberId) {
        // Example: "minecraft:ocean_ruin_cold" maps to "minecraft:ocean_ruin"; an ID that is only
        // a parent and not one of its own members returns null.
        String normalized = normalizeStructureId(memberId);
        if (normalized == null) {
            return null;
        }
        return STRUCTURE_SET_REVERSE_INDEX.get(normalized);
    }

    /**
     * putIfAbsent keeps the first parent seen for an ID listed under several parents; since
     * STRUCTURE_SETS is an immutable copy, which parent that is follows that map's iteration
     * order, not the order of declaration.
     */
    private static Map<String, String> buildStructureSetReverseIndex() {
        Map<String, String> index = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : STRUCTURE_SETS.entrySet()) {
            String parent = entry.getKey();
            for (String member : entry.getValue()) {
                index.putIfAbsent(member, parent);
            }
        }
        return Map.copyOf(index);
    }

    /**
     * Converts a registry <em>path</em> to translation-key segments
     * (dots instead of slashes).
     *
     * <p>Examples:
     * <ul>
     *   <li>{@code "village"} → {@code "village"}
     *   <li>{@code "overworld/medium/camp"} → {@code "overworld.medium.camp"}
     * </ul>
     *
     * @param registryPath registry path with optional slashes, or {@code null}
     * @return translation-key segments with dots instead of slashes, or an empty string for {@code null}
     */
    public static String pathToTranslationSegments(String registryPath) {
        if (registryPath == null) {
            return "";
        }
        return registryPath.replace('/', '.');
    }

    /**
     * Blank or null namespaces default to minecraft and a null path becomes empty, so
     * toStructureId(null, "Igloo") gives "minecraft:igloo"; unlike normalizeStructureId it does
     * not trim whitespace.
     */
    private static String toStructureId(String namespace, String path) {
        String normalizedNamespace = namespace == null || namespace.isBlank()
            ? "minecraft"
            : namespace.toLowerCase(Locale.ROOT);
        String normalizedPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return normalizedNamespace + ":" + normalizedPath;
    }

    /**
     * Canonical form used as the key in every table: trimmed, lowercased with Locale.ROOT so the
     * result does not depend on the system locale, and given the minecraft namespace when no colon
     * is present, so " Village_Plains " becomes "minecraft:village_plains". Null or blank input
     * gives null.
     */
    private static String normalizeStructureId(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return null;
        }

        String normalized = structureId.trim().toLowerCase(Locale.ROOT);
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return normalized;
    }

    /**
     * An alias group is returned only when it has more than one member; otherwise the caller gets
     * just the normalized ID, so "minecraft:jungle_temple" yields both temple names while
     * "minecraft:igloo" yields only itself.
     */
    public static Set<String> getEquivalentStructureIdsForList(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || normalizedId.isBlank()) {
            return Set.of();
        }

        Set<String> explicit = STRUCTURE_ID_ALIASES.get(normalizedId);
        if (explicit != null && explicit.size() > 1) {
            return explicit;
        }

        return Set.of(normalizedId);
    }

    /** Returns explicit aliases plus implicit qrafty/qraftyfied namespace counterparts. */
    private static Set<String> getEquivalentStructureIds(String structureId) {
        Set<String> base = getEquivalentStructureIdsForList(structureId);
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || normalizedId.isBlank()) {
            return base;
        }

        // An ID in one of the two paired namespaces gains the same path under the other namespace
        // even when the alias table has no entry for it; if the alias group already holds that
        // counterpart, the LinkedHashSet absorbs the duplicate. The result is an unordered
        // immutable set.
        if (normalizedId.startsWith("qrafty:") && !normalizedId.startsWith("qraftyfied:")) {
            String counterpart = "qraftyfied:" + normalizedId.substring("qrafty:".length());
            LinkedHashSet<String> merged = new LinkedHashSet<>(base);
            merged.add(counterpart);
            return Set.copyOf(merged);
        }

        if (normalizedId.startsWith("qraftyfied:")) {
            String counterpart = "qrafty:" + normalizedId.substring("qraftyfied:".length());
            LinkedHashSet<String> merged = new LinkedHashSet<>(base);
            merged.add(counterpart);
            return Set.copyOf(merged);
        }

        return base;
    }

    /**
     * After normalization every ID holds a colon, so this returns the text after the first one:
     * "minecraft:village_plains" gives "village_plains". A null or blank ID gives an empty path,
     * which the path matchers treat as no match.
     */
    private static String getStructurePath(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null) {
            return "";
        }

        int separator = normalizedId.indexOf(':');
        return separator >= 0 ? normalizedId.substring(separator + 1) : normalizedId;
    }

    /**
     * Convenience overload with no piece boxes, so only the overall box is measured.
     */
    static boolean isAutoHiddenSmallStructure(String structureId, class_3341 boundingBox) {
        return isAutoHiddenSmallStructure(structureId, boundingBox, null);
    }

    /**
     * Returns false when the config is missing, the feature is off, the box is null, or the ID is
     * exempt. The radius check passes no structure ID on, so hints and observed radii play no part
     * here and only geometry decides: a box 21 blocks wide in X and 11 in Z has radius 21 / 2 =
     * 10, which is hidden when the configured maximum is 10 or more.
     */
    static boolean isAutoHiddenSmallStructure(String structureId, class_3341 boundingBox,
        List<class_3341> pieceBoxes) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg == null || !cfg.autoHideSmallStructuresBySize || boundingBox == null) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        return isBoundingBoxWithinSmallStructureRadius(
            boundingBox,
            pieceBoxes,
            cfg.smallStructureMaxHorizontalRadius
        );
    }

    /**
     * Exact ID list first, then path tokens; for example "minecraft:desert_pyramid" is not in the
     * ID list but its path segment "pyramid" is a token, so it is exempt and its size hint never
     * causes it to be auto-disabled.
     */
    private static boolean isAutoDisableSizeExempt(String structureId) {
        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null) {
            return false;
        }

        if (AUTO_DISABLE_SIZE_EXEMPT_STRUCTURE_IDS.contains(normalizedId)) {
            return true;
        }

        String path = getStructurePath(normalizedId);
        return matchesPathSegment(path, AUTO_DISABLE_SIZE_EXEMPT_PATH_TOKENS);
    }

    /**
     * Splits the path at '_' and '/' and tests each non-empty segment as a whole word, so
     * "overworld/medium/castle" matches "castle" but "castles" does not. A token holding '_'
     * matches a run of whole segments, so "ocean_ruin" matches "ocean_ruin_cold". Empty segments
     * from doubled separators are skipped.
     */
    private static boolean matchesPathSegment(String path, Set<String> tokens) {
        if (path == null || path.isEmpty() || tokens.isEmpty()) {
            return false;
        }
        int start = 0;
        // The loop runs one step past the last character so that the final segment, which has no
        // separator after it, is tested too.
        for (int i = 0; i <= path.length(); i++) {
            if (i == path.length() || path.charAt(i) == '_' || path.charAt(i) == '/') {
                // The i > start guard skips the empty segment between doubled separators or after
                // a leading separator.
                if (i > start && tokens.contains(path.substring(start, i))) {
                    return true;
                }
                start = i + 1;
            }
        }
        // The first pass only sees single segments, so a token such as "ocean_ruin" could never
        // equal one; this second pass finds it as a run, as in "ocean_ruin_cold".
        for (String token : tokens) {
            if (token.indexOf('_') >= 0 && containsSegmentRun(path, token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the token stands as whole '_'-separated segments within one '/'-separated part of
     * the path.
     */
    private static boolean containsSegmentRun(String path, String token) {
        // Splitting on '/' keeps a run from crossing a slash, and padding the part with '_' on
        // both sides forces the token to start and end on segment boundaries: "deep_dark_depths"
        // contains "deep_dark" as a run, but "deep_darker" does not.
        for (String part : path.split("/")) {
            if (("_" + part + "_").contains("_" + token + "_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any one radius source at or below the threshold is enough: with an observed radius of 20, a
     * known radius of 7 and a threshold of 12, the result is true. isObservedSmallStructure
     * instead lets the first available source decide. A threshold of zero or less never disables
     * anything.
     */
    private static boolean shouldAutoDisableBySize(String structureId, int maxHorizontalRadius) {
        if (maxHorizontalRadius <= 0) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        // All three sources are evaluated before any test; the observed lookup runs first and also
        // triggers the one-time load of saved radii from the config.
        Integer observedRadius = getObservedStructureHorizontalRadius(normalizedId);
        Integer knownRadius = getKnownStructureHorizontalRadiusHint(normalizedId);
        Integer heuristicRadius = getHeuristicStructureHorizontalRadiusHint(normalizedId);
        if (observedRadius != null && observedRadius <= maxHorizontalRadius) {
            return true;
        }
        if (knownRadius != null && knownRadius <= maxHorizontalRadius) {
            return true;
        }
        if (heuristicRadius != null && heuristicRadius <= maxHorizontalRadius) {
            return true;
        }

        // Reaching this point with any radius known means every known radius is above the
        // threshold, so the ID stays enabled.
        boolean hasAnyData = observedRadius != null || knownRadius != null
            || heuristicRadius != null;
        if (hasAnyData) {
            return false;
        }

        // IDs with no radius data at all are only auto-disabled when the
        // threshold is at least 1024.
        return maxHorizontalRadius >= 1024;
    }

    /**
     * Convenience overload without piece boxes.
     */
    public static boolean recordObservedStructureRadius(String structureId, class_3341 boundingBox) {
        return recordObservedStructureRadius(structureId, boundingBox, null);
    }

    /**
     * The recorded radius is the effective radius, which already takes the maximum with any
     * observed, known or heuristic hint for this ID, so it never records less than those hints.
     * Because that computation goes through getObservedStructureHorizontalRadius, saved config
     * radii are loaded before any comparison. Returns true only when the in-memory map or the
     * config map gained or raised an entry.
     */
    public static boolean recordObservedStructureRadius(String structureId, class_3341 boundingBox,
        List<class_3341> pieceBoxes) {
        if (structureId == null || structureId.isBlank() || boundingBox == null) {
            return false;
        }

        int horizontalRadius = getEffectiveStructureHorizontalRadius(structureId, boundingBox, pieceBoxes);
        // getEffectiveStructureHorizontalRadius returns at least 1 for any box, so this guard only
        // stops a non-positive value from ever being stored.
        if (horizontalRadius <= 0) {
            return false;
        }

        boolean changed = false;
        ModConfig cfg = ModConfig.getInstance();
        // The config map is created on demand so that the loop below can write to it; a null
        // config skips persistence entirely and updates only the in-memory map.
        if (cfg != null && cfg.observedStructureHorizontalRadii == null) {
            cfg.observedStructureHorizontalRadii = new ConcurrentHashMap<>();
        }
        // Each equivalent ID is updated separately. Example: a box 31 blocks wide gives 15; if the
        // earlier value was 12 it becomes 15 and changed is set. If it was 20, the effective
        // radius is already 20 from the hint, so nothing changes and the result is false.
        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            Integer previousObserved = OBSERVED_STRUCTURE_RADII.get(equivalentId);
            int mergedObserved = previousObserved == null ? horizontalRadius : Math.max(previousObserved, horizontalRadius);
            // previousObserved unboxes in this comparison, so values are compared as numbers and
            // not as object references.
            if (previousObserved == null || previousObserved != mergedObserved) {
                OBSERVED_STRUCTURE_RADII.put(equivalentId, mergedObserved);
                changed = true;
            }

            if (cfg != null) {
                Integer previousConfigured = cfg.observedStructureHorizontalRadii.get(equivalentId);
                int mergedConfigured = previousConfigured == null ? horizontalRadius : Math.max(previousConfigured, horizontalRadius);
                if (previousConfigured == null || previousConfigured != mergedConfigured) {
                    cfg.observedStructureHorizontalRadii.put(equivalentId, mergedConfigured);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Loads config radii at most once, then takes the largest positive value across all equivalent
     * IDs; with 9 recorded for one alias and 7 for the other, either name returns 9. Null when
     * nothing was recorded for any of them.
     */
    public static Integer getObservedStructureHorizontalRadius(String structureId) {
        hydrateObservedStructureRadiiFromConfig();

        Integer bestRadius = null;
        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            bestRadius = maxPositive(bestRadius, OBSERVED_STRUCTURE_RADII.get(equivalentId));
        }
        return bestRadius;
    }

    /**
     * Double-checked locking: the volatile flag serves the common case without locking, and the
     * check is repeated inside the class lock so that only one thread loads the config. The flag
     * is set even when there is no config, so later config values are read only after
     * onConfigChanged resets it.
     */
    private static void hydrateObservedStructureRadiiFromConfig() {
        if (observedStructureRadiiHydratedFromConfig) {
            return;
        }
        synchronized (StructureFilterRules.class) {
            if (observedStructureRadiiHydratedFromConfig) {
                return;
            }

            ModConfig cfg = ModConfig.getInstance();
            if (cfg != null && cfg.observedStructureHorizontalRadii != null) {
                for (Map.Entry<String, Integer> entry : cfg.observedStructureHorizontalRadii.entrySet()) {
                    String id = entry.getKey();
                    Integer radius = entry.getValue();
                    // Entries with null or blank IDs, null radii or radii of zero or less are
                    // skipped, so a damaged config entry cannot add a useless value.
                    if (id == null || id.isBlank() || radius == null || radius <= 0) {
                        continue;
                    }
                    // A radius saved under one alias is spread to every equivalent and max-merged,
                    // so entries saved separately for two aliases settle on the larger value for
                    // both.
                    for (String equivalentId : getEquivalentStructureIds(id)) {
                        OBSERVED_STRUCTURE_RADII.merge(equivalentId, radius, Math::max);
                    }
                }
            }

            observedStructureRadiiHydratedFromConfig = true;
        }
    }

    /**
     * Largest known hint across the equivalent IDs, or null when none of them is listed; a null ID
     * gives an empty equivalent set and thus null.
     */
    private static Integer getKnownStructureHorizontalRadiusHint(String structureId) {
        Integer bestRadius = null;
        for (String equivalentId : getEquivalentStructureIds(structureId)) {
            bestRadius = maxPositive(bestRadius, KNOWN_STRUCTURE_RADIUS_HINTS.get(equivalentId));
        }
        return bestRadius;
    }

    /**
     * Uses the same segment split as matchesPathSegment and returns the smallest hint among
     * matching segments and runs of segments, or null if none match. Example:
     * "abandoned_house_ruin" matches house (10) and ruin (12) and gives 10.
     */
    private static Integer getHeuristicStructureHorizontalRadiusHint(String structureId) {
        String path = getStructurePath(structureId);
        if (path == null || path.isEmpty()) {
            return null;
        }

        Integer bestRadius = null;
        int start = 0;

        // First pass: each single segment between '_' or '/' is looked up directly, keeping the
        // smallest match; for "spider_nest_hut" this gives min(8 for nest, 6 for hut) = 6.
        for (int i = 0; i <= path.length(); i++) {
            if (i == path.length() || path.charAt(i) == '_' || path.charAt(i) == '/') {
                if (i > start) {
                    String token = path.substring(start, i);
                    Integer radius = SMALL_STRUCTURE_PATH_RADIUS_HINTS.get(token);
                    if (radius != null) {
                        bestRadius = minPositive(bestRadius, radius);
                    }
                }
                start = i + 1;
            }
        }
        // Second pass: keys holding '_' are tested as segment runs, since no single segment can
        // equal them; in the same example "spider_nest" gives 8, which leaves the minimum at 6.
        for (Map.Entry<String, Integer> hint : SMALL_STRUCTURE_PATH_RADIUS_HINTS.entrySet()) {
            if (hint.getKey().indexOf('_') >= 0 && containsSegmentRun(path, hint.getKey())) {
                bestRadius = minPositive(bestRadius, hint.getValue());
            }
        }

        return bestRadius;
    }

    /**
     * First non-null source wins, in the order observed, known, heuristic; a null ID yields null
     * from all three, which is what makes geometry-only callers work.
     */
    private static Integer getKnownOrObservedStructureHorizontalRadius(String structureId) {
        Integer observedRadius = getObservedStructureHorizontalRadius(structureId);
        if (observedRadius != null) {
            return observedRadius;
        }

        Integer knownRadius = getKnownStructureHorizontalRadiusHint(structureId);
        if (knownRadius != null) {
            return knownRadius;
        }

        return getHeuristicStructureHorizontalRadiusHint(structureId);
    }

    /**
     * Non-positive or null candidates are ignored, and a non-positive current value is replaced
     * outright, so the result is null only when no positive value was seen.
     */
    private static Integer minPositive(Integer current, Integer candidate) {
        if (candidate == null || candidate <= 0) {
            return current;
        }
        if (current == null || current <= 0) {
            return candidate;
        }
        return Math.min(current, candidate);
    }

    /**
     * Same rules as minPositive, keeping the larger value instead.
     */
    private static Integer maxPositive(Integer current, Integer candidate) {
        if (candidate == null || candidate <= 0) {
            return current;
        }
        if (current == null || current <= 0) {
            return candidate;
        }
        return Math.max(current, candidate);
    }

    /**
     * Unlike shouldAutoDisableBySize, the first available source alone decides: with an observed
     * radius of 20, a known radius of 5 and a threshold of 12, this returns false, because the
     * observed value wins.
     */
    private static boolean isObservedSmallStructure(String structureId, int maxHorizontalRadius) {
        if (maxHorizontalRadius <= 0) {
            return false;
        }

        String normalizedId = normalizeStructureId(structureId);
        if (normalizedId == null || isAutoDisableSizeExempt(normalizedId)) {
            return false;
        }

        Integer observedRadius = getObservedStructureHorizontalRadius(normalizedId);
        if (observedRadius != null) {
            return observedRadius <= maxHorizontalRadius;
        }

        Integer knownRadius = getKnownStructureHorizontalRadiusHint(normalizedId);
        if (knownRadius != null) {
            return knownRadius <= maxHorizontalRadius;
        }

        Integer heuristicRadius = getHeuristicStructureHorizontalRadiusHint(normalizedId);
        return heuristicRadius != null && heuristicRadius <= maxHorizontalRadius;
    }

    /**
     * Passes a null ID so only the overall box and the pieces set the radius; a threshold of zero
     * or less always gives false.
     */
    private static boolean isBoundingBoxWithinSmallStructureRadius(class_3341 boundingBox,
        List<class_3341> pieceBoxes, int maxHorizontalRadius) {
        if (boundingBox == null || maxHorizontalRadius <= 0) {
            return false;
        }

        return getEffectiveStructureHorizontalRadius(null, boundingBox, pieceBoxes) <= maxHorizontalRadius;
    }

    /**
     * ID-only check with no geometry, returning false whenever the config is missing or the
     * feature is switched off.
     */
    public static boolean isAutoDisabledSmallStructureId(String structureId) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg == null || !cfg.autoHideSmallStructuresBySize) {
            return false;
        }

        return shouldAutoDisableBySize(structureId, cfg.smallStructureMaxHorizontalRadius);
    }

    /**
     * Path-token test alone; the path is lowercased inside matchesUndergroundPath, so case does
     * not matter.
     */
    static boolean isUndergroundStructure(String path) {
        return matchesUndergroundPath(path);
    }

    /**
     * Three tests in order. Path tokens. Then the box's minY (as the cache key record labels the
     * accessor) below the threshold, read as an absolute Y. Then, only when method_27983 equals
     * field_25179, the box's maxY at least threshold blocks under the sampled surface: with
     * threshold 20, maxY 50 and surface 72, 50 <= 52, so it is underground. A threshold of zero or
     * less disables the geometry tests.
     */
    static boolean isUndergroundStructure(class_1937 level, class_3341 boundingBox, String path,
        int undergroundThreshold) {
        if (matchesUndergroundPath(path)) {
            return true;
        }

        if (boundingBox == null || undergroundThreshold <= 0) {
            return false;
        }

        if (isBelowUndergroundThreshold(boundingBox.method_35416(), undergroundThreshold)) {
            return true;
        }

        if (level == null || !level.method_27983().equals(class_1937.field_25179)) {
            return false;
        }

        // A null surface estimate becomes Integer.MIN_VALUE, which isBelowTrimmedSurface treats as
        // unknown and answers false.
        Integer surfaceReferenceY = estimateTrimmedSurfaceY(level, boundingBox);
        return isBelowTrimmedSurface(
            boundingBox.method_35419(),
            surfaceReferenceY != null ? surfaceReferenceY : Integer.MIN_VALUE,
            undergroundThreshold);
    }

    /**
     * Structures already flagged as underground always use that style, as does any level whose
     * method_27983 is not field_25179; otherwise the position's Y decides. With surfaceY 70 and
     * threshold 20, a position at Y 40 qualifies because 40 <= 50.
     */
    static boolean shouldUseUndergroundStyle(class_1937 level, class_2338 pos, boolean isUnderground,
        int surfaceY) {
        if (isUnderground) {
            return true;
        }

        if (level == null || pos == null) {
            return false;
        }

        if (!level.method_27983().equals(class_1937.field_25179)) {
            return true;
        }

        int undergroundThreshold = ModConfig.getInstance().undergroundDepthThreshold;
        return matchesUndergroundThreshold(pos.method_10264(), surfaceY, undergroundThreshold);
    }

    private static boolean matchesUndergroundThreshold(int y, int surfaceY,
        int undergroundThreshold) {
        return isBelowUndergroundThreshold(y, undergroundThreshold)
            || isBelowTrimmedSurface(y, surfaceY, undergroundThreshold);
    }

    /**
     * Compares Y to the threshold as an absolute height, so a threshold of 20 makes every Y below
     * 20 count.
     */
    private static boolean isBelowUndergroundThreshold(int y, int undergroundThreshold) {
        return undergroundThreshold > 0 && y < undergroundThreshold;
    }

    /**
     * The MIN_VALUE test is needed as well as meaning unknown: MIN_VALUE minus a positive
     * threshold would wrap to a large positive number and make every Y count as underground.
     */
    private static boolean isBelowTrimmedSurface(int y, int surfaceY, int undergroundThreshold) {
        return undergroundThreshold > 0
            && surfaceY != Integer.MIN_VALUE
            && y <= surfaceY - undergroundThreshold;
    }

    /**
     * Underground style widens the box by 1 sideways, 1 below and 2 above; surface style adds
     * nothing sideways and 1 below and above. So with surface style a box spanning X 0 to 10
     * excludes X 11, while underground style includes it.
     */
    static boolean isInsideStructureBounds(class_2338 pos, class_3341 boundingBox,
        List<class_3341> pieceBoxes, boolean undergroundStyle) {
        if (pos == null || boundingBox == null) {
            return false;
        }

        int horizontalPadding = undergroundStyle ? 1 : 0;
        int belowPadding = 1;
        int abovePadding = undergroundStyle ? 2 : 1;
        return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox,
            horizontalPadding, belowPadding, abovePadding);
    }

    /**
     * Returns false whatever is passed, so callers always go on to the visibility test.
     */
    static boolean shouldShortCircuitVisibilityWhenInside(boolean playerInsideStructure) {
        return false;
    }

    /**
     * Only the underground flag matters: 0.15 underground and 0.1 otherwise; the inside flag is
     * ignored.
     */
    static double getVisibilityMinDot(boolean isUnderground, boolean playerInsideStructure) {
        return isUnderground ? 0.15 : 0.1;
    }

    /**
     * Underground structures need two visible samples and others one; the inside flag is ignored.
     */
    static int getRequiredVisibleSamples(boolean isUnderground, boolean playerInsideStructure) {
        return isUnderground ? 2 : 1;
    }

    /**
     * A hit counts only when it lies on the outer shell of the box, meaning one coordinate equals
     * a box face; the inside flag is ignored.
     */
    static boolean isVisibilityRayHitVisible(class_2338 hitPos, class_3341 boundingBox,
        boolean playerInsideStructure) {
        return isOnBoundingBoxSurface(hitPos, boundingBox);
    }

    /**
     * Kept in local singleplayer whatever happened; otherwise kept only when the clear did not
     * come from a server packet.
     */
    static boolean shouldRetainStructureAfterServerClear(boolean clearedByServerPacket,
        boolean localSingleplayer) {
        return localSingleplayer || !clearedByServerPacket;
    }

    /**
     * Only the second argument decides; whether the title was shown has no effect.
     */
    static boolean shouldRetainStructureAfterLocalDetectionMiss(boolean titleAlreadyShown,
        boolean stillWithinCurrentStructure) {
        return stillWithinCurrentStructure;
    }

    /**
     * Surface style always allows it. Underground style needs piece boxes; with two or more it is
     * allowed, and with exactly one it is allowed only when that piece differs from the overall
     * box.
     */
    static boolean shouldAllowInsideStructureVisibility(boolean undergroundStyle,
        class_3341 structureBox, List<class_3341> pieceBoxes) {
        if (!undergroundStyle) {
            return true;
        }

        if (structureBox == null || pieceBoxes == null || pieceBoxes.isEmpty()) {
            return false;
        }

        if (pieceBoxes.size() != 1) {
            return true;
        }

        return !isSameBoundingBox(structureBox, pieceBoxes.get(0));
    }

    /**
     * The range is a percentage of the box radius, with a floor. Surface style in the overworld
     * pads the box sideways by the range but only slightly in Y: a range of 20 gives 0 below and
     * max(8, min(24, 14)) = 14 above, while a range of 100 gives 2 below and 24 above. Every other
     * case pads all directions by the full range.
     */
    static boolean isWithinDetectionRange(class_1937 level, class_2338 pos, class_3341 boundingBox,
        List<class_3341> pieceBoxes, boolean isUnderground, int surfaceY) {
        if (pos == null || boundingBox == null) {
            return false;
        }

        boolean isOverworld = level != null && level.method_27983().equals(class_1937.field_25179);
        boolean undergroundStyle = shouldUseUndergroundStyle(level, pos, isUnderground, surfaceY);
        int detectionPercent = getConfiguredDetectionPercent(level, undergroundStyle);

        // This uses the raw box radius, not the effective radius with hints that
        // recordObservedStructureRadius uses.
        int structureRadius = getStructureHorizontalRadius(boundingBox);
        int detectionRange = computeDetectionRange(detectionPercent, structureRadius, undergroundStyle, !isOverworld);

        if (isOverworld && !undergroundStyle) {
            if (detectionRange <= 0) {
                // A range of zero, meaning a configured percent of zero, falls back to the exact
                // box and pieces with no padding.
                return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, 0, 0, 0);
            }

            int belowPadding = Math.min(2, Math.max(0, detectionRange / 48));
            int abovePadding = Math.max(8, Math.min(24, detectionRange / 2 + 4));
            return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox,
                detectionRange, belowPadding, abovePadding);
        }

        return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox,
            detectionRange, detectionRange, detectionRange);
    }

    /**
     * Negative settings clamp to zero. Levels whose method_27983 equals field_25179 choose the
     * underground or above-ground setting by style; all others share the other-dimension setting.
     */
    private static int getConfiguredDetectionPercent(class_1937 level, boolean undergroundStyle) {
        ModConfig cfg = ModConfig.getInstance();
        if (level != null && level.method_27983().equals(class_1937.field_25179)) {
            return Math.max(0, undergroundStyle
                ? cfg.detectionRangeUnderground
                : cfg.detectionRangeAboveGround);
        }
        return Math.max(0, cfg.detectionRangeOtherDimension);
    }

    /**
     * Example: 50 percent of radius 10 gives 5, raised to the floor of 12 for overworld surface
     * style or 8 otherwise. A percent of zero or less gives 0 and skips the floor, which callers
     * read as using the exact box.
     */
    private static int computeDetectionRange(int detectionPercent, int structureRadius,
        boolean isUnderground, boolean isNonOverworld) {
        if (detectionPercent <= 0) {
            return 0;
        }

        int baseRange = (int) Math.round(structureRadius * detectionPercent / 100.0);
        int minRange = (isUnderground || isNonOverworld) ? 8 : 12;
        return Math.max(baseRange, minRange);
    }

    /**
     * Box coordinates are inclusive, hence the + 1; the larger of the X and Z widths is halved
     * with integer division and floored at 1, so a one-block box still gets radius 1 and a box 21
     * by 11 gets 10.
     */
    private static int getStructureHorizontalRadius(class_3341 boundingBox) {
        int sizeX = boundingBox.method_35418() - boundingBox.method_35415() + 1;
        int sizeZ = boundingBox.method_35420() - boundingBox.method_35417() + 1;
        return Math.max(1, Math.max(sizeX, sizeZ) / 2);
    }

    /**
     * The result is the maximum of the box radius, the widest piece and any hint, so hints and
     * pieces can only enlarge it, never shrink it.
     */
    private static int getEffectiveStructureHorizontalRadius(String structureId, class_3341 boundingBox,
        List<class_3341> pieceBoxes) {
        int structureRadius = getStructureHorizontalRadius(boundingBox);

        Integer pieceRadius = getRepresentativePieceHorizontalRadius(pieceBoxes);
        if (pieceRadius != null && pieceRadius > 0) {
            structureRadius = Math.max(structureRadius, pieceRadius);
        }

        Integer hintRadius = getKnownOrObservedStructureHorizontalRadius(structureId);
        if (hintRadius != null && hintRadius > 0) {
            structureRadius = Math.max(structureRadius, hintRadius);
        }

        return structureRadius;
    }

    /**
     * Null when the list is absent, empty, longer than 24 or holds only null entries; otherwise
     * the widest single piece's radius.
     */
    private static Integer getRepresentativePieceHorizontalRadius(List<class_3341> pieceBoxes) {
        if (pieceBoxes == null || pieceBoxes.isEmpty()
            || pieceBoxes.size() > PIECE_BASED_RADIUS_FALLBACK_PIECE_COUNT) {
            return null;
        }

        Integer bestRadius = null;
        for (class_3341 pieceBox : pieceBoxes) {
            if (pieceBox == null) {
                continue;
            }

            int pieceRadius = getStructureHorizontalRadius(pieceBox);
            if (pieceRadius <= 0) {
                continue;
            }

            bestRadius = bestRadius == null ? pieceRadius : Math.max(bestRadius, pieceRadius);
        }

        return bestRadius;
    }

    /**
     * The position must first lie in the padded overall box; with no piece list that is enough,
     * otherwise it must also lie in at least one padded piece, so gaps between pieces do not
     * count.
     */
    private static boolean isWithinAnyBoundingBox(class_2338 pos, List<class_3341> pieceBoxes,
        class_3341 fallbackBox, int horizontalPadding, int belowPadding, int abovePadding) {
        if (!isInsideExpandedBoundingBox(pos, fallbackBox, horizontalPadding, belowPadding, abovePadding)) {
            return false;
        }

        if (pieceBoxes == null || pieceBoxes.isEmpty()) {
            return true;
        }

        for (class_3341 pieceBox : pieceBoxes) {
            if (isInsideExpandedBoundingBox(pos, pieceBox, horizontalPadding, belowPadding, abovePadding)) {
                return true;
            }
        }

        return false;
    }

    /**
     * All bounds are inclusive; X and Z use the horizontal padding on both sides, while Y extends
     * below the box's minY by belowPadding and above its maxY by abovePadding.
     */
    private static boolean isInsideExpandedBoundingBox(class_2338 pos, class_3341 boundingBox,
        int horizontalPadding, int belowPadding, int abovePadding) {
        return pos.method_10263() >= boundingBox.method_35415() - horizontalPadding
            && pos.method_10263() <= boundingBox.method_35418() + horizontalPadding
            && pos.method_10264() >= boundingBox.method_35416() - belowPadding
            && pos.method_10264() <= boundingBox.method_35419() + abovePadding
            && pos.method_10260() >= boundingBox.method_35417() - horizontalPadding
            && pos.method_10260() <= boundingBox.method_35420() + horizontalPadding;
    }

    /**
     * True only for positions inside the box that lie on at least one face plane: for a box from 0
     * to 10 on every axis, (5, 5, 0) qualifies but (5, 5, 5) does not.
     */
    private static boolean isOnBoundingBoxSurface(class_2338 pos, class_3341 boundingBox) {
        if (pos == null || boundingBox == null) {
            return false;
        }

        if (!isInsideExpandedBoundingBox(pos, boundingBox, 0, 0, 0)) {
            return false;
        }

        return pos.method_10263() == boundingBox.method_35415()
            || pos.method_10263() == boundingBox.method_35418()
            || pos.method_10264() == boundingBox.method_35416()
            || pos.method_10264() == boundingBox.method_35419()
            || pos.method_10260() == boundingBox.method_35417()
            || pos.method_10260() == boundingBox.method_35420();
    }

    /**
     * Equal only when both boxes are present and all six coordinates match.
     */
    private static boolean isSameBoundingBox(class_3341 a, class_3341 b) {
        return a != null
            && b != null
            && a.method_35415() == b.method_35415()
            && a.method_35416() == b.method_35416()
            && a.method_35417() == b.method_35417()
            && a.method_35418() == b.method_35418()
            && a.method_35419() == b.method_35419()
            && a.method_35420() == b.method_35420();
    }

    private static boolean matchesUndergroundPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }

        // The path is lowercased here because callers pass raw paths, so "Fungal_Cavern" still
        // matches the "cavern" rule.
        String lowerPath = path.toLowerCase(Locale.ROOT);
        return matchesPathSegment(lowerPath, FALLBACK_UNDERGROUND_STRUCTURE_RULES);
    }

    /**
     * Returns null outside levels whose method_27983 equals field_25179. A cached entry is used
     * while its expiry is at or after the current tick time, and a null result is cached too, so a
     * box with no usable columns is not sampled again until the entry expires.
     */
    private static Integer estimateTrimmedSurfaceY(class_1937 level, class_3341 boundingBox) {
        if (level == null || boundingBox == null || !level.method_27983().equals(class_1937.field_25179)) {
            return null;
        }

        long gameTime = getCompatibleCacheTickTime(level);
        SurfaceSampleKey cacheKey = new SurfaceSampleKey(
            level.method_27983().method_29177().toString(),
            boundingBox.method_35415(),
            boundingBox.method_35416(),
            boundingBox.method_35417(),
            boundingBox.method_35418(),
            boundingBox.method_35419(),
            boundingBox.method_35420());
        SurfaceSampleCacheEntry cachedEntry = SURFACE_SAMPLE_CACHE.get(cacheKey);
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.surfaceY();
        }

        Integer sampledSurfaceY = sampleTrimmedSurfaceY(level, boundingBox);
        // Pruning happens only when the map is full, just before the insert, so the map holds at
        // most 1024 entries after the put apart from concurrent inserts.
        if (SURFACE_SAMPLE_CACHE.size() >= MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            pruneSurfaceSampleCache(gameTime);
        }
        SURFACE_SAMPLE_CACHE.put(cacheKey,
            new SurfaceSampleCacheEntry(sampledSurfaceY, gameTime + SURFACE_SAMPLE_CACHE_TTL_TICKS));
        return sampledSurfaceY;
    }

    /**
     * Every column whose height is not MIN_VALUE goes into the fallback list, and grass-like tops
     * also go into the grass list. Any grass sample at all, even one, makes the grass average the
     * answer; only a box with no grass-like tops uses the fallback list.
     */
    private static Integer sampleTrimmedSurfaceY(class_1937 level, class_3341 boundingBox) {
        List<Integer> grassSurfaceHeights = new ArrayList<>();
        List<Integer> fallbackSurfaceHeights = new ArrayList<>();

        for (int sampleX = 0; sampleX < SURFACE_SAMPLE_GRID_SIZE; sampleX++) {
            int worldX = interpolateSample(boundingBox.method_35415(), boundingBox.method_35418(), sampleX, SURFACE_SAMPLE_GRID_SIZE);
            for (int sampleZ = 0; sampleZ < SURFACE_SAMPLE_GRID_SIZE; sampleZ++) {
                int worldZ = interpolateSample(boundingBox.method_35417(), boundingBox.method_35420(), sampleZ, SURFACE_SAMPLE_GRID_SIZE);
                int surfaceBlockY = getSurfaceBlockY(level, worldX, worldZ);
                if (surfaceBlockY == Integer.MIN_VALUE) {
                    continue;
                }

                fallbackSurfaceHeights.add(surfaceBlockY);
                if (isGrassLike(level, worldX, surfaceBlockY, worldZ)) {
                    grassSurfaceHeights.add(surfaceBlockY);
                }
            }
        }

        Integer grassAverage = trimmedAverage(grassSurfaceHeights, SURFACE_GRASS_TRIM_TOP_COUNT);
        if (grassAverage != null) {
            return grassAverage;
        }
        return trimmedAverage(fallbackSurfaceHeights, SURFACE_FALLBACK_TRIM_TOP_COUNT);
    }

    /**
     * One less than what method_8624 returns for field_13203 at this column.
     */
    private static int getSurfaceBlockY(class_1937 level, int x, int z) {
        return level.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
    }

    /**
     * First a direct comparison with field_10219; failing that, any block whose class_2960 from
     * class_7923.field_41175 has method_12832 text ending in "grass_block" counts, whatever its
     * namespace.
     */
    private static boolean isGrassLike(class_1937 level, int x, int y, int z) {
        class_2680 state = level.method_8320(new class_2338(x, y, z));
        if (state.method_27852(class_2246.field_10219)) {
            return true;
        }

        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        return blockId != null && blockId.method_12832().endsWith("grass_block");
    }

    /**
     * Sorted ascending, then the highest values are cut: none below 6 values, otherwise size / 5,
     * at least 1 and at most the cap. So 6 values drop 1 and average 5, and 25 values with cap 3
     * drop 3 and average 22. The sum is a long so it cannot overflow, and Math.round rounds halves
     * up.
     */
    private static Integer trimmedAverage(List<Integer> values, int maxTrimTopCount) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);

        int trimTopCount = sorted.size() >= 6 ? Math.min(maxTrimTopCount, Math.max(1, sorted.size() / 5)) : 0;
        // Math.max(1, ...) keeps at least one value in the average, so the division below never
        // divides by zero.
        int endExclusive = Math.max(1, sorted.size() - trimTopCount);
        long sum = 0L;
        for (int i = 0; i < endExclusive; i++) {
            sum += sorted.get(i);
        }

        return (int) Math.round((double) sum / endExclusive);
    }

    /**
     * Spreads indexes evenly from min to max inclusive: from 0 to 10 with 5 samples gives 0, 3, 5,
     * 8 and 10, since Math.round rounds 2.5 and 7.5 up. A degenerate span with min >= max returns
     * min for every index.
     */
    private static int interpolateSample(int min, int max, int index, int sampleCount) {
        if (sampleCount <= 1 || min >= max) {
            return min;
        }

        return min + (int) Math.round((max - min) * (index / (double) (sampleCount - 1)));
    }

    /**
     * Expired entries are removed first; if the map is still full, enough entries are removed in
     * the map's iteration order, which does not follow age, to leave one slot free. For example,
     * 1030 entries give an overflow of 7 and leave 1023.
     */
    private static void pruneSurfaceSampleCache(long gameTime) {
        SURFACE_SAMPLE_CACHE.entrySet().removeIf(entry -> entry.getValue().expiresAtGameTime() < gameTime);
        if (SURFACE_SAMPLE_CACHE.size() < MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            return;
        }

        int overflow = (SURFACE_SAMPLE_CACHE.size() - MAX_SURFACE_SAMPLE_CACHE_ENTRIES) + 1;
        Iterator<SurfaceSampleKey> iterator = SURFACE_SAMPLE_CACHE.keySet().iterator();
        while (iterator.hasNext() && overflow-- > 0) {
            iterator.next();
            iterator.remove();
        }
    }

    private static boolean matchesStructureRule(String lowerPath, String rule) {
        if (lowerPath == null || rule == null || rule.isEmpty()) {
            return false;
        }
        if (rule.endsWith("_")) {
            return lowerPath.startsWith(rule);
        }
        if (rule.startsWith("_")) {
            return lowerPath.endsWith(rule);
        }
        return lowerPath.equals(rule)
            || lowerPath.startsWith(rule + "_")
            || lowerPath.endsWith("_" + rule)
            || lowerPath.contains("_" + rule + "_");
    }

    /**
     * Record equality over the dimension text and all six coordinates is what lets a freshly built
     * key find an existing cache entry.
     */
    private record SurfaceSampleKey(String dimensionId, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * surfaceY is boxed so a failed sample can be stored as null; expiresAtGameTime uses the same
     * clock as getCompatibleCacheTickTime.
     */
    private record SurfaceSampleCacheEntry(Integer surfaceY, long expiresAtGameTime) {
    }
}
