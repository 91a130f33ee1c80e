package com.example.firststeps.modmenu;

import com.example.firststeps.FirstStepLog;
import com.example.firststeps.FirstStepsClientMod;
import com.example.firststeps.StructureFilterRules;
import com.example.firststeps.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1074;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3195;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_5676;
import net.minecraft.class_6382;
import net.minecraft.class_7924;

/**
 * Implements the single ModMenuApi hook; everything else lives in the nested screen class.
 */
public class ModMenuIntegration implements ModMenuApi {

    /**
     * Hands over a constructor reference, so each opening builds a fresh ConfigScreen for the
     * given parent; only the static base-name cache and the ModConfig singleton outlive it.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return ConfigScreen::new;
    }

    /**
     * Settings screen whose instance state (tab, scroll, selection, editor draft) is carried to
     * the next instance by copyForTab on tab changes and rebuilt in place by method_25426
     * otherwise.
     */
    public static class ConfigScreen extends class_437 {
        private final class_437 parent;
        /**
         * Holds one of the TAB_ constants; it picks which build method method_25426 runs and also
         * the scroll area top.
         */
        private int currentTab = 0;
        /**
         * Pixels scrolled; builders place scrolled widgets at their layout y minus this value, and
         * setScrollOffsetClamped later shifts them by the difference, so this must always match
         * where the widgets actually sit.
         */
        private int scrollOffset = 0;
        /**
         * Recomputed at the end of each tab build; zero means the content fits, which hides the
         * scrollbar and makes wheel events go unconsumed.
         */
        private int maxScrollOffset = 0;
        /**
         * Set while the left button holds the scrollbar; move, drag and release handlers check it
         * before anything else.
         */
        private boolean isDraggingScrollbar = false;
        /**
         * Distance between the press point and the thumb's top, subtracted while dragging so the
         * thumb stays under the pointer rather than jumping its top edge to it.
         */
        private double scrollbarDragOffsetY = 0;

        private static final int TAB_GLOBAL = 0;
        private static final int TAB_PERSONALIZATION = 1;
        private static final int TAB_STRUCTURE_LIST = 2;

        /**
         * Layout sizes in pixels shared by the builders; rows step by SPACING (28) for toggles and
         * by 20 for label-plus-input rows.
         */
        private static final int BUTTON_WIDTH = 200;
        private static final int BUTTON_HEIGHT = 20;
        private static final int COMPACT_INPUT_WIDTH = 90;
        private static final int COMPACT_INPUT_GAP = 12;
        private static final int SPACING = 28;
        private static final int TOP_MARGIN = 50;
        private static final int BOTTOM_MARGIN = 35;
        private static final int SCROLLBAR_VISUAL_WIDTH = 8;
        /**
         * The clickable strip is wider than the drawn bar: (24 - 8) / 2 = 8 extra pixels on each
         * side of the 8 pixel bar.
         */
        private static final int SCROLLBAR_HITBOX_WIDTH = 24;
        private static final int SCROLLBAR_RIGHT_MARGIN = 12;
        private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 20;

        /**
         * Structure id to fallback name, in insertion order; sources are added in a fixed order
         * with putIfAbsent, so the first source to name an id wins, and dedupe leaves only
         * canonical ids as keys.
         */
        private final Map<String, String> allStructures = new LinkedHashMap<>();
        /**
         * Per-id result of the translation lookups; cleared on every init and refresh because a
         * language change alters the answers.
         */
        private final Map<String, String> displayNameCache = new HashMap<>();
        /**
         * Per-id row label, including the member count suffix for structure sets.
         */
        private final Map<String, String> buttonTextCache = new HashMap<>();
        /**
         * Keyed by id, radius and flag together, so changing the small-structure radius or switch
         * misses old entries even before the cache is cleared.
         */
        private final Map<String, Boolean> autoDisabledCache = new HashMap<>();
        /**
         * Holds plain structure ids; clicking a set row adds or removes the set's members, never
         * the set id itself.
         */
        private final Set<String> selectedStructures = new HashSet<>();
        /**
         * True when personalization was opened from the list with nothing selected, meaning the
         * edit targets every listed id that is not auto-disabled.
         */
        private boolean editingAllStructures = false;
        /**
         * Explicit edit targets; empty together with editingAllStructures false means the global
         * look is being edited.
         */
        private List<String> targetStructuresForPersonalization = new ArrayList<>();
        /**
         * Working copy shown by the personalization tab; it is reused across in-place rebuilds
         * only while editorContextKey still matches the current targets.
         */
        private ModConfig.Personalization editorPersonalization;
        private String editorContextKey = "";
        /**
         * Names of draft fields the user changed; batch saves copy only these onto each target so
         * untouched fields keep their per-structure values.
         */
        private final Set<String> dirtyPersonalizationFields = new HashSet<>();
        /**
         * Deep copy of the config taken on each personalization build and used to seed the draft.
         */
        private ModConfig editorCfg;
        /**
         * Time of the last radius warm-up in milliseconds; zero makes the next non-forced check
         * run because the gap is then huge.
         */
        private long lastStructureListWarmAtMs = 0L;
        /**
         * Short text describing the failure, filled only by buildErrorFallback.
         */
        private String screenBuildError = null;

        private class_342 searchBox;
        /**
         * Stored lowercased by the search responder; matching lowercases both sides again.
         */
        private String searchQuery = "";
        /**
         * Switches the list between normal entries and the disabled-only view, which also includes
         * auto-disabled ids.
         */
        private boolean showingDisabledStructures = false;

        /**
         * Written by buildStructureButtons and drawn by updateCountInfo; copyForTab carries them
         * so the labels have values before the list is rebuilt.
         */
        private int filteredStructureCount = 0;
        private int filteredModCount = 0;
        /**
         * JSON of the whole config taken when the personalization tab builds;
         * restorePersonalizationSnapshot puts selected fields back from it unless Apply or Reset
         * cleared it first.
         */
        private String personalizationSnapshot = null;
        /**
         * Asks the next init to give focus back to the search box, used because every keystroke
         * rebuilds the screen.
         */
        private boolean refocusSearchBoxAfterInit = false;

        /**
         * Registered widgets that move with scrolling and are hidden when outside the scroll area.
         */
        private final List<class_339> scrollableWidgets = new ArrayList<>();
        /**
         * Registered widgets that never move: tab buttons, list controls, count labels and Done.
         */
        private final List<class_339> fixedWidgets = new ArrayList<>();
        /**
         * Exactly what method_25396 returns, so only widgets in here receive clicks, keys and
         * focus.
         */
        private final List<class_364> activeChildren = new ArrayList<>();
        /**
         * Count labels tracked separately so updateCountInfo can remove the previous pair before
         * adding a new one.
         */
        private final List<class_339> countInfoWidgets = new ArrayList<>();
        /**
         * Deferred rebuild flag consumed at the start of method_25394, which lets button callbacks
         * request a rebuild without tearing down widgets while one of them is still handling its
         * event.
         */
        private boolean pendingInit = false;
        private static final List<String> STRUCTURE_CATEGORY_ORDER = List.of("settlements", "temples", "towers",
                "dungeons", "ruins", "nature", "other");

        /**
         * The draft reset here leaves a new screen in global editing mode until copyForTab
         * overrides the targets.
         */
        public ConfigScreen(class_437 parent) {
            super(class_2561.method_43470("First Steps Config"));
            this.parent = parent;
            resetPersonalizationEditorState();
        }

        /**
         * Carries search, selection, disabled view, counts, edit targets and the snapshot to the
         * new screen; scroll starts at zero, and the editor draft and dirty fields are not copied,
         * so the next personalization build starts a fresh draft.
         */
        private ConfigScreen copyForTab(int tabIndex) {
            ConfigScreen next = new ConfigScreen(parent);
            next.currentTab = tabIndex;
            next.scrollOffset = 0;
            next.maxScrollOffset = 0;
            next.searchQuery = this.searchQuery;
            next.showingDisabledStructures = this.showingDisabledStructures;
            next.filteredStructureCount = this.filteredStructureCount;
            next.filteredModCount = this.filteredModCount;
            // Refocus is only meaningful on the list tab, where the search box exists.
            next.refocusSearchBoxAfterInit = tabIndex == TAB_STRUCTURE_LIST && this.refocusSearchBoxAfterInit;
            next.selectedStructures.addAll(this.selectedStructures);
            next.editingAllStructures = this.editingAllStructures;
            next.targetStructuresForPersonalization = new ArrayList<>(this.targetStructuresForPersonalization);
            next.personalizationSnapshot = this.personalizationSnapshot;
            return next;
        }

        // 原版映射文件（缓存，只读一次）
        private static Map<String, String> cachedBaseStructures = null;

        /**
         * Prefers the copy served by the running client's resource lookup, which may come from a
         * resource pack, and falls back to the jar's classpath copy when the client is absent, the
         * lookup fails or the resource is missing; returns null when neither exists.
         */
        private static InputStream openBaseLanguageStream() {
            try {
                class_310 minecraft = class_310.method_1551();
                if (minecraft != null && minecraft.method_1478() != null) {
                    Optional<class_3298> resource = minecraft.method_1478()
                            .method_14486(class_2960.method_60654("firststeps:lang/en_us.json"));
                    if (resource.isPresent()) {
                        return resource.get().method_14482();
                    }
                }
            } catch (Exception ignored) {
            }
            // Reached after any exception above as well, because the catch is empty.
            return ConfigScreen.class.getResourceAsStream("/assets/firststeps/lang/en_us.json");
        }

        /**
         * Builds id to English name from the bundled language file's structure entries and returns
         * it unmodifiable; a missing or empty file gives an empty map, and an exception midway
         * keeps the entries read before it.
         */
        private static Map<String, String> loadBaseStructuresFromJson() {
            Map<String, String> loadedStructures = new LinkedHashMap<>();
            try (InputStream is = openBaseLanguageStream()) {
                if (is == null) {
                    return Collections.emptyMap();
                }
                try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                    // Gson yields null for an empty document rather than an empty object.
                    if (json == null) {
                        return Collections.emptyMap();
                    }
                    for (String key : json.keySet()) {
                        // 只取 structure.* 的结构名条目，跳过各项设置键
                        if (key.startsWith("structure.") &&
                                !key.endsWith(".show") &&
                                !key.endsWith(".showtitle") &&
                                !key.endsWith(".showsubtitle") &&
                                !key.endsWith(".color") &&
                                !key.endsWith(".opacity") &&
                                !key.endsWith(".scale") &&
                                !key.endsWith(".posx") &&
                                !key.endsWith(".posy") &&
                                !key.endsWith(".shadow") &&
                                !key.endsWith(".stay") &&
                                !key.endsWith(".fadein") &&
                                !key.endsWith(".fadeout") &&
                                !key.endsWith(".bold") &&
                                !key.endsWith(".italic") &&
                                !key.endsWith(".underline") &&
                                !key.endsWith(".strikethrough") &&
                                !key.endsWith(".volume") &&
                                !key.endsWith(".sound")) {
                            // Example: the key "structure.minecraft.village.plains" passes the
                            // suffix filter above and becomes "minecraft:village/plains", named by
                            // the key's string value.
                            String id = structureTranslationKeyToId(key);
                            if (id != null) {
                                // A non-string value throws here, which ends the loop; the catch
                                // below then returns whatever was collected.
                                loadedStructures.put(id, json.get(key).getAsString());
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return Collections.unmodifiableMap(loadedStructures);
        }

        /**
         * Turns a translation key into an id: the segment after "structure." up to the next dot is
         * the namespace and further dots become slashes, e.g.
         * "structure.minecraft.ruined_portal.nether" gives "minecraft:ruined_portal/nether".
         */
        private static String structureTranslationKeyToId(String key) {
            if (key == null || !key.startsWith("structure.")) {
                return null;
            }
            String id = key.substring("structure.".length());
            int firstDot = id.indexOf('.');
            if (firstDot != -1) {
                String ns = id.substring(0, firstDot);
                String path = id.substring(firstDot + 1).replace('.', '/');
                return ns + ":" + path;
            }
            // A key with one segment, e.g. "structure.igloo", has no namespace part, so it is
            // treated as vanilla: "minecraft:igloo".
            return "minecraft:" + id.replace('.', '/');
        }

        /**
         * Fallback label from the id's path: split on underscores, first letter upper-cased, rest
         * lower-cased, joined by spaces; "minecraft:ancient_city" gives "Ancient City" and
         * "ruined_portal/nether" gives "Ruined Portal/nether" because only underscores split.
         */
        private static String formatStructureNameForList(String id) {
            String path = id != null && id.contains(":") ? id.substring(id.indexOf(':') + 1) : String.valueOf(id);
            String[] parts = path.split("_");
            StringBuilder result = new StringBuilder();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    if (result.length() > 0) {
                        result.append(' ');
                    }
                    result.append(Character.toUpperCase(part.charAt(0)));
                    if (part.length() > 1) {
                        result.append(part.substring(1).toLowerCase(Locale.ROOT));
                    }
                }
            }
            // A path with no letters between underscores, e.g. "minecraft:", leaves the builder
            // empty, so the raw id is shown.
            return result.length() > 0 ? result.toString() : String.valueOf(id);
        }

        /**
         * Text fields are always filled through this so a null config value shows as an empty box.
         */
        private static String safeInputValue(String value) {
            return value == null ? "" : value;
        }

        /**
         * Tries translation keys in order and keeps the first real translation, otherwise the
         * formatted fallback; the answer, fallback included, is cached until the next init or
         * refresh.
         */
        private String getStructureListDisplayName(String id) {
            if (id == null || id.isBlank()) {
                return String.valueOf(id);
            }
            String cached = displayNameCache.get(id);
            if (cached != null) {
                return cached;
            }

            // An id without a colon is read as vanilla, matching getStructureNamespace.
            int separator = id.indexOf(':');
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = separator >= 0 ? id.substring(separator + 1) : id;
            String translationPath = StructureFilterRules.pathToTranslationSegments(path);
            String key = "structure." + ns + "." + translationPath;
            // Start from the formatted name so every failed lookup below leaves a readable label.
            String result = formatStructureNameForList(id);
            try {
                String translated = class_1074.method_4662(key, new Object[0]);
                // The lookup returns the key itself when no translation exists, so equality with
                // the key is the "missing" test used throughout.
                if (translated != null && !translated.isEmpty() && !translated.equals(key)) {
                    result = translated;
                } else {
                    // Retry with a lowercased key only when it differs, to avoid a second
                    // identical lookup.
                    String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "."
                            + translationPath.toLowerCase(Locale.ROOT);
                    if (!lowerKey.equals(key)) {
                        translated = class_1074.method_4662(lowerKey, new Object[0]);
                        if (translated != null && !translated.isEmpty() && !translated.equals(lowerKey)) {
                            result = translated;
                        }
                    }
                }
                // The namespace.path keys are consulted only while the result still equals the
                // full key or the raw id.
                if (result == null || result.equals(key) || result.equals(id)) {
                    String altKey1 = ns + "." + translationPath;
                    translated = class_1074.method_4662(altKey1, new Object[0]);
                    if (translated != null && !translated.isEmpty() && !translated.equals(altKey1)) {
                        result = translated;
                    } else {
                        String altKey2 = ns.toLowerCase(Locale.ROOT) + "."
                                + translationPath.toLowerCase(Locale.ROOT);
                        if (!altKey2.equals(altKey1)) {
                            translated = class_1074.method_4662(altKey2, new Object[0]);
                            if (translated != null && !translated.isEmpty() && !translated.equals(altKey2)) {
                                result = translated;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // Cached before returning so later comparisons and sorts, which call this many times
            // per id, do not repeat the lookups.
            displayNameCache.put(id, result);
            return result;
        }

        /**
         * Canonical form for stored ids: trimmed, lowercased, with "minecraft:" added when there
         * is no namespace, e.g. " Igloo " gives "minecraft:igloo"; null or blank gives "".
         */
        private static String normalizeKnownStructureId(String rawId) {
            if (rawId == null) {
                return "";
            }
            String normalized = rawId.trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                return "";
            }
            if (!normalized.contains(":")) {
                normalized = "minecraft:" + normalized;
            }
            return normalized;
        }

        private void appendKnownStructureId(String rawId) {
            appendKnownStructureId(rawId, null);
        }

        /**
         * Adds a normalized id unless already listed; a blank or null name falls back to the
         * formatted path, so ids from later sources never rename earlier ones.
         */
        private void appendKnownStructureId(String rawId, String fallbackName) {
            String normalized = normalizeKnownStructureId(rawId);
            if (normalized.isEmpty()) {
                return;
            }
            String fallback = fallbackName != null && !fallbackName.isBlank()
                    ? fallbackName
                    : formatStructureNameForList(normalized);
            allStructures.putIfAbsent(normalized, fallback);
        }

        /**
         * Skips nulls and repeated ids while keeping the first-seen order.
         */
        private void appendKnownStructureIds(Collection<String> ids) {
            if (ids == null) {
                return;
            }
            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            for (String id : ids) {
                if (id != null) {
                    uniqueIds.add(id);
                }
            }
            for (String id : uniqueIds) {
                appendKnownStructureId(id);
            }
        }

        /**
         * Adds ids from the registry reached through field_1687 when it is set; with no value
         * there nothing is added, and any exception leaves the list as it was.
         */
        private void appendRuntimeStructuresFromRegistry() {
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null || minecraft.field_1687 == null) {
                return;
            }
            try {
                class_2378<class_3195> registry = minecraft.field_1687.method_30349()
                        .method_30530(class_7924.field_41246);
                // Collected first so each key string is added once, in registry iteration order.
                LinkedHashSet<String> runtimeIds = new LinkedHashSet<>();
                registry.method_42017().forEach(reference -> {
                    class_2960 key = reference.method_40237().method_29177();
                    if (key != null) {
                        runtimeIds.add(key.toString());
                    }
                });
                for (String id : runtimeIds) {
                    appendKnownStructureId(id);
                }
                // Deduping after each source keeps alias ids from piling up before the next source
                // is merged.
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Adds ids for every JSON resource under worldgen/structure across all namespaces the
         * client currently serves, e.g. "worldgen/structure/village/plains.json" in namespace
         * minecraft becomes "minecraft:village/plains".
         */
        private void appendRuntimeStructuresFromResources() {
            class_310 minecraft = class_310.method_1551();
            if (minecraft == null || minecraft.method_1478() == null) {
                return;
            }
            try {
                LinkedHashSet<String> resourceIds = new LinkedHashSet<>();

                minecraft.method_1478().method_14488("worldgen/structure", location -> location.method_12832().endsWith(".json"))
                        .keySet().forEach(location -> {
                            String path = location.method_12832();
                            // Guards against the folder path itself or a path with no name between
                            // the prefix and ".json".
                            if (!path.startsWith("worldgen/structure/")
                                    || path.length() <= "worldgen/structure/".length()
                                    || !path.endsWith(".json")) {
                                return;
                            }
                            String structurePath = path.substring(
                                    "worldgen/structure/".length(),
                                    path.length() - ".json".length());
                            if (!structurePath.isBlank()) {
                                resourceIds.add(location.method_12836() + ":" + structurePath);
                            }
                        });

                for (String id : resourceIds) {
                    appendKnownStructureId(id);
                }
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        private void appendInstalledModStructures() {
            try {
                LinkedHashMap<String, String> modStructures = new LinkedHashMap<>();
                for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                    for (Path rootPath : mod.getRootPaths()) {
                        Path structuresDir = rootPath.resolve("data");
                        // Mods without a data folder in this root are skipped quietly; a listing
                        // failure only skips that root.
                        if (!Files.isDirectory(structuresDir)) {
                            continue;
                        }
                        try (Stream<Path> namespaceStream = Files.list(structuresDir)) {
                            namespaceStream.forEach(namespacePath -> collectInstalledModStructures(modStructures, rootPath, namespacePath));
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Added with the mod's own translated name when one was found, otherwise the
                // formatted path.
                for (Map.Entry<String, String> entry : modStructures.entrySet()) {
                    appendKnownStructureId(entry.getKey(), entry.getValue());
                }
                // Records exactly this scan's ids, so ids from removed mods drop out of the
                // discovered list.
                persistDiscoveredStructureIds(modStructures.keySet());
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Fills out with id to translated name (null when the mod has none) for every structure
         * file under one namespace folder; the first file seen for an id wins.
         */
        private void collectInstalledModStructures(Map<String, String> out, Path rootPath, Path namespacePath) {
            try {
                if (!Files.isDirectory(namespacePath)) {
                    return;
                }
                String namespace = String.valueOf(namespacePath.getFileName());
                if (namespace == null || namespace.isBlank()) {
                    return;
                }
                // Only namespaces that actually ship structure definitions contribute.
                Path structureRoot = namespacePath.resolve("worldgen").resolve("structure");
                if (!Files.isDirectory(structureRoot)) {
                    return;
                }

                Map<String, String> translations = loadInstalledStructureTranslations(rootPath, namespace);
                try (Stream<Path> fileStream = Files.walk(structureRoot)) {
                    fileStream
                            .filter(Files::isRegularFile)
                            .filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(".json"))
                            .forEach(path -> {
                                Path relativePath = structureRoot.relativize(path);
                                // Backslashes are converted so nested files scanned on Windows
                                // still yield "/"-separated ids.
                                String structurePath = relativePath.toString().replace('\\', '/');
                                if (structurePath.endsWith(".json")) {
                                    // Drops the 5 characters of ".json", e.g.
                                    // "village/plains.json" gives "village/plains".
                                    structurePath = structurePath.substring(0, structurePath.length() - 5);
                                }
                                if (structurePath.isBlank()) {
                                    return;
                                }
                                String id = namespace + ":" + structurePath;
                                // The key follows the same structure.<namespace>.<segments>
                                // pattern as getStructureListDisplayName so both find the same
                                // entry.
                                String translationKey = "structure." + namespace + "."
                                        + StructureFilterRules.pathToTranslationSegments(structurePath);
                                // A null value here means "no name"; appendKnownStructureId then
                                // supplies the formatted fallback.
                                out.putIfAbsent(id, translations.get(translationKey));
                            });
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Loads zh_cn before en_us with putIfAbsent, so a Chinese name wins over the English one
         * for the same key.
         */
        private Map<String, String> loadInstalledStructureTranslations(Path rootPath, String namespace) {
            LinkedHashMap<String, String> translations = new LinkedHashMap<>();
            loadInstalledStructureTranslationsFile(translations,
                    rootPath.resolve("assets").resolve(namespace).resolve("lang").resolve("zh_cn.json"));
            loadInstalledStructureTranslationsFile(translations,
                    rootPath.resolve("assets").resolve(namespace).resolve("lang").resolve("en_us.json"));
            return translations;
        }

        /**
         * Copies only string values of structure.* keys; a missing file, bad JSON or read error
         * leaves out unchanged.
         */
        private void loadInstalledStructureTranslationsFile(Map<String, String> out, Path langFile) {
            try {
                if (!Files.isRegularFile(langFile)) {
                    return;
                }
                try (InputStream is = Files.newInputStream(langFile);
                     InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                    if (json == null) {
                        return;
                    }
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        if (!(entry.getValue() instanceof JsonPrimitive primitive) || !primitive.isString()) {
                            continue;
                        }
                        String key = entry.getKey();
                        if (key != null && key.startsWith("structure.")) {
                            out.putIfAbsent(key, primitive.getAsString());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Replaces the config's discovered list with the normalized, de-duplicated ids and saves
         * only when the result differs, so opening the screen repeatedly does not rewrite the
         * file.
         */
        private void persistDiscoveredStructureIds(Collection<String> discoveredIds) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null) {
                return;
            }
            if (cfg.discoveredStructures == null) {
                cfg.discoveredStructures = new ArrayList<>();
            }

            LinkedHashSet<String> refreshed = new LinkedHashSet<>();
            if (discoveredIds != null) {
                for (String id : discoveredIds) {
                    String normalized = normalizeKnownStructureId(id);
                    if (!normalized.isEmpty()) {
                        refreshed.add(normalized);
                    }
                }
            }

            ArrayList<String> updated = new ArrayList<>(refreshed);
            // List equality is order-sensitive, so the same ids in a different scan order also
            // count as a change and trigger a save.
            if (!updated.equals(cfg.discoveredStructures)) {
                cfg.discoveredStructures = updated;
                ModConfig.save();
            }
        }

        /**
         * Rebuilds allStructures from scratch on every init; the order of sources decides both
         * list order and which name an id keeps.
         */
        private void loadStructuresFromJson() {
            allStructures.clear();

            // 原版映射：只读一次，缓存后复用
            if (cachedBaseStructures == null) {
                // The bundled names are parsed once per game session and shared by every screen
                // instance.
                cachedBaseStructures = loadBaseStructuresFromJson();
            }
            allStructures.putAll(cachedBaseStructures);

            // Collapses alias ids in the bundled set before user and runtime ids are merged behind
            // them.
            dedupeStructureListPreservingOrder();

            ModConfig cfg = ModConfig.getInstance();
            if (cfg != null) {
                // User-added ids come right after the bundled names so they appear even when no
                // scan finds them.
                appendKnownStructureIds(cfg.addedStructures);
            }

            // 运行时从已安装模组、资源与注册表补全
            appendInstalledModStructures();
            appendRuntimeStructuresFromResources();
            appendRuntimeStructuresFromRegistry();
            dedupeStructureListPreservingOrder();
            // Auto-disabled entries are recomputed against the freshly built list, so ids no
            // longer listed lose theirs.
            if (cfg != null) {
                rebuildAutoDisabledOnlyState(cfg);
            }
        }

        /**
         * Keeps the first entry per canonical id, rekeyed to that canonical id, with the first
         * entry's name; blank ids are dropped.
         */
        private void dedupeStructureListPreservingOrder() {
            LinkedHashMap<String, String> deduped = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : allStructures.entrySet()) {
                String id = entry.getKey();
                if (id == null || id.isBlank()) {
                    continue;
                }
                String canonicalId = getCanonicalStructureListId(id);
                if (deduped.containsKey(canonicalId)) {
                    continue;
                }
                deduped.put(canonicalId, entry.getValue());
            }
            allStructures.clear();
            allStructures.putAll(deduped);
        }

        /**
         * Maps alias ids onto one list id: the "qrafty:" prefix becomes "qraftyfied:", and ids
         * with several equivalents use the first member of the set StructureFilterRules returns.
         */
        private String getCanonicalStructureListId(String id) {
            if (id == null || id.isBlank()) {
                return id;
            }
            // The second check keeps ids already in the longer namespace from being matched, since
            // "qraftyfied:" does not start with "qrafty:" plus a colon anyway, but the guard
            // documents the intent of the rename.
            if (id.startsWith("qrafty:") && !id.startsWith("qraftyfied:")) {
                return "qraftyfied:" + id.substring("qrafty:".length());
            }
            Set<String> equivalents = StructureFilterRules.getEquivalentStructureIdsForList(id);
            if (equivalents != null && equivalents.size() > 1) {
                return equivalents.iterator().next();
            }
            return id;
        }

        // ========================================
        // 工具方法
        // ========================================

        private <T extends class_339> T addScrollableWidget(T widget) {
            // Registers the widget with the screen and records it for scrolling and visibility; it
            // takes no input until updateScrollableWidgetsVisibility copies it into
            // activeChildren.
            super.method_37063(widget);
            scrollableWidgets.add(widget);
            return widget;
        }

        /**
         * Registered and always kept in activeChildren, regardless of scroll position.
         */
        private <T extends class_339> T addFixedWidget(T widget) {
            super.method_37063(widget);
            fixedWidgets.add(widget);
            return widget;
        }

        /**
         * Rebuilds activeChildren as every fixed widget followed by the scrolled ones that overlap
         * the scroll area, and sets field_22764 on each scrolled widget to match.
         */
        private void updateScrollableWidgetsVisibility() {
            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();
            activeChildren.clear();
            activeChildren.addAll(fixedWidgets);
            for (class_339 widget : scrollableWidgets) {
                // Partly visible rows count: with top 50, a row at y 40 and height 20 ends at 60 >
                // 50, so it stays visible and clickable.
                boolean visible = widget.method_46427() + widget.method_25364() > scrollAreaTop
                        && widget.method_46427() < scrollAreaBottom;
                widget.field_22764 = visible;
                if (visible) {
                    activeChildren.add(widget);
                }
            }
        }

        private void setScrollOffsetClamped(int newOffset) {
            // Example: max 120, current 100, request 150 clamps to 120, a diff of 20, so every
            // scrolled widget moves up 20 pixels.
            int clampedOffset = Math.max(0, Math.min(newOffset, maxScrollOffset));
            int diff = clampedOffset - scrollOffset;
            if (diff == 0) {
                return;
            }
            scrollOffset = clampedOffset;
            // Moving widgets avoids a full rebuild on each wheel tick or drag step.
            for (class_339 widget : scrollableWidgets) {
                widget.method_46419(widget.method_46427() - diff);
            }
            updateScrollableWidgetsVisibility();
        }

        /**
         * Fills every field of a fresh Personalization from the global settings, so a later merge
         * only replaces fields and never leaves one null.
         */
        private ModConfig.Personalization createPersonalizationFromGlobal(ModConfig cfg) {
            ModConfig.Personalization p = new ModConfig.Personalization();
            p.showTitle = cfg.showTitle;
            p.titleColor = cfg.titleColor;
            p.titleOpacity = cfg.titleOpacity;
            p.titlePosX = cfg.titlePosX;
            p.titlePosY = cfg.titlePosY;
            p.titleScale = cfg.titleScale;
            p.titleStay = cfg.titleStay;
            p.titleShadow = cfg.titleShadow;
            p.showSubtitle = cfg.showSubtitle;
            p.subtitleColor = cfg.subtitleColor;
            p.subtitleOpacity = cfg.subtitleOpacity;
            p.subtitlePosX = cfg.subtitlePosX;
            p.subtitlePosY = cfg.subtitlePosY;
            p.subtitleScale = cfg.subtitleScale;
            p.subtitleStay = cfg.subtitleStay;
            p.subtitleShadow = cfg.subtitleShadow;
            p.showPrefix = cfg.showPrefix;
            p.prefixColor = cfg.prefixColor;
            p.sound = cfg.enterSound;
            p.volume = cfg.soundVolume;
            return p;
        }

        /**
         * False whenever the config is missing or the size-based hiding is off; otherwise asks
         * StructureFilterRules and caches the answer under id, radius and flag.
         */
        private boolean isAutoDisabledSmallStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || !cfg.autoHideSmallStructuresBySize) {
                return false;
            }
            String key = id + "|" + cfg.smallStructureMaxHorizontalRadius + "|" + cfg.autoHideSmallStructuresBySize;
            Boolean cached = autoDisabledCache.get(key);
            if (cached != null) {
                return cached;
            }
            boolean result = StructureFilterRules.isAutoDisabledSmallStructureId(id);
            autoDisabledCache.put(key, result);
            return result;
        }

        /**
         * Reads an optional per-structure switch from the translation table, e.g. id
         * "minecraft:igloo" with setting "show" looks up "structure.minecraft.igloo.show"; null
         * means missing or not a yes/no value.
         */
        private Boolean getStructureBooleanSetting(String id, String setting) {
            if (id == null || id.isBlank() || setting == null || setting.isBlank()) {
                return null;
            }
            int separator = id.indexOf(':');
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = separator >= 0 ? id.substring(separator + 1) : id;
            // Unlike the name lookup, the raw path is used here, slashes included.
            String key = "structure." + ns + "." + path + "." + setting;
            try {
                String translated = class_1074.method_4662(key, new Object[0]);
                Boolean parsed = parseBool(translated, key);
                if (parsed != null) {
                    return parsed;
                }
                String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "." + path.toLowerCase(Locale.ROOT) + "."
                        + setting.toLowerCase(Locale.ROOT);
                // When the lowercase key equals the one already tried there is nothing new to ask.
                if (lowerKey.equals(key)) {
                    return null;
                }
                translated = class_1074.method_4662(lowerKey, new Object[0]);
                parsed = parseBool(translated, lowerKey);
                return parsed;
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Accepts true, yes, 1 and false, no, 0 after trimming and ignoring case; a value equal to
         * the unresolved key means the translation is absent.
         */
        private Boolean parseBool(String value, String unresolvedKey) {
            if (value == null || value.isEmpty() || value.equals(unresolvedKey)) {
                return null;
            }
            String lower = value.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("yes") || lower.equals("1")) {
                return Boolean.TRUE;
            }
            if (lower.equals("false") || lower.equals("no") || lower.equals("0")) {
                return Boolean.FALSE;
            }
            return null;
        }

        /**
         * Only an explicit false in the translation table counts; a missing entry leaves the
         * structure enabled by default.
         */
        private boolean isLangDisabledStructure(String id) {
            return Boolean.FALSE.equals(getStructureBooleanSetting(id, "show"));
        }

        /**
         * Same test as isLangDisabledStructure; it decides when the silenced default replaces the
         * globals as a structure's base.
         */
        private boolean isDefaultDisabledStructure(String id) {
            return isLangDisabledStructure(id);
        }

        /**
         * Same test as isAutoDisabledStructure, used where only the size-based rule matters.
         */
        private boolean isAutoDisabledOnly(String id) {
            return isAutoDisabledStructure(id);
        }

        /**
         * Decides the red marking and the disabled-only view: lang-disabled ids are never listed
         * as disabled, while auto-disabled, explicitly silenced and effectively silenced ids are.
         */
        private boolean isListedDisabledStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (isLangDisabledStructure(id)) {
                return false;
            }
            // isEffectivelyDisabledStructure reads customStructures directly, which relies on
            // normalizeCustomStructures having made the map non-null during init.
            return isAutoDisabledStructure(id)
                    || isStructureExplicitlyConfiguredDisabled(id)
                    || isEffectivelyDisabledStructure(cfg, id);
        }

        private String getStructureDisableReason(String id) {
            return "";
        }

        private void syncAutoDisabledSelection(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            }
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
            }

            cfg.autoDisabledStructures.clear();

            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * Globals with title, subtitle and sound turned off; one fresh copy is stored per
         * auto-disabled id, so these entries follow whatever the globals were at rebuild time.
         */
        private ModConfig.Personalization createAutoDisabledPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * For lang-disabled ids that are not auto-disabled, removes customStructures entries that
         * are null or leave everything off, keeping only entries that turn a title, subtitle or
         * sound back on.
         */
        private void pruneDefaultDisabledStructures(ModConfig cfg) {
            if (cfg == null || cfg.customStructures == null) {
                return;
            }
            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                String id = entry.getKey();
                // Other ids keep their entries; only structures whose base is already silent are
                // pruned here.
                if (!isLangDisabledStructure(id)) {
                    continue;
                }
                if (isAutoDisabledOnly(id)) {
                    continue;
                }
                ModConfig.Personalization p = entry.getValue();
                if (p == null) {
                    iterator.remove();
                    continue;
                }
                // Judged on the entry's own fields, not merged ones: e.g. an entry holding only
                // titleColor has a null showTitle and a null sound, so it silences nothing new and
                // is removed, since the silenced base would hide it anyway.
                if (Boolean.TRUE.equals(p.showTitle)
                        || Boolean.TRUE.equals(p.showSubtitle)
                        || !isSoundDisabled(p.sound, p.volume)) {
                    continue;
                }
                iterator.remove();
            }
        }

        /**
         * Runs after the prune in rebuildAllStructureState. It removes the remaining
         * customStructures entry of a lang-disabled id listed in allStructures that is also
         * auto-disabled, which the prune skipped, whatever that entry contains. An entry the prune
         * kept because it switches something back on stays.
         */
        private void rebuildCustomStructureState(ModConfig cfg) {
            if (cfg == null || cfg.customStructures == null) {
                return;
            }
            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isLangDisabledStructure(id) && isAutoDisabledOnly(id)) {
                    cfg.customStructures.remove(id);
                }
            }
        }

        /**
         * Order matters: pruning and removal first, then the auto table is rebuilt from the list,
         * then empty entries are dropped, and the list is deduped last.
         */
        private void rebuildAllStructureState(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            pruneDefaultDisabledStructures(cfg);
            rebuildCustomStructureState(cfg);
            rebuildAutoDisabledOnlyState(cfg);
            normalizeCustomStructures(cfg);
            dedupeStructureListPreservingOrder();
        }

        /**
         * Base used for lang-disabled ids: the current globals with title, subtitle and sound
         * switched off.
         */
        private ModConfig.Personalization createDisabledDefaultPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * The silenced base applies only when every target is lang-disabled; an empty or mixed
         * list uses the globals.
         */
        private ModConfig.Personalization createPersonalizationBaseForTargets(ModConfig cfg, List<String> targets) {
            if (targets != null && !targets.isEmpty() && targets.stream().allMatch(this::isDefaultDisabledStructure)) {
                return createDisabledDefaultPersonalization(cfg);
            }
            return createPersonalizationFromGlobal(cfg);
        }

        /**
         * Starts from the silenced default for lang-disabled ids and from the globals otherwise.
         * It then lays the structure set parent's override on top, so members inherit what was
         * saved on the parent; a parent that is one of its own members gets no such layer. A
         * failing set lookup leaves the base without a parent layer. A null cfg returns a fresh
         * Personalization.
         */
        private ModConfig.Personalization getPersonalizationBaseForStructure(ModConfig cfg, String id) {
            if (cfg == null) {
                return new ModConfig.Personalization();
            }
            ModConfig.Personalization base = isDefaultDisabledStructure(id)
                    ? createDisabledDefaultPersonalization(cfg)
                    : createPersonalizationFromGlobal(cfg);

            // 合并结构集父级覆盖（如果存在）
            try {
                String setParent = StructureFilterRules.getStructureSetParent(id);
                if (setParent != null && !setParent.equals(id) && cfg.customStructures != null && cfg.customStructures.containsKey(setParent)) {
                    ModConfig.Personalization setOverride = cfg.customStructures.get(setParent);
                    if (setOverride != null) {
                        base = mergePersonalizationWithBase(base, setOverride);
                    }
                }
            } catch (Exception ignored) {}

            return base;
        }

        /**
         * Drops the id's own override so it falls back to its base; findCommonStructureSetParent
         * may pass null here when targets share no parent.
         */
        private void resetStructurePersonalization(ModConfig cfg, String id) {
            cfg.customStructures.remove(id);
        }

        /**
         * Returns the structure set parent shared by all targets, or null when there are fewer
         * than two, when the first has no parent, or when any target is not a member of that
         * parent or reports another parent.
         */
        private String findCommonStructureSetParent(List<String> targets) {
            if (targets == null || targets.size() < 2) {
                return null;
            }

            // Example: targets [a, b] with parent P whose members are {a, b, c} give P; a single
            // target gives null even if it belongs to a set.
            String firstParent = StructureFilterRules.getStructureSetParent(targets.get(0));
            if (firstParent == null) {
                return null;
            }

            Set<String> expectedMembers = StructureFilterRules.getStructureSetMembers(firstParent);
            if (!expectedMembers.containsAll(targets)) {
                return null;
            }

            for (String t : targets) {
                if (!firstParent.equals(StructureFilterRules.getStructureSetParent(t))) {
                    return null;
                }
            }
            return firstParent;
        }

        /**
         * Sound counts as off when empty, blank, the "minecraft:empty" id, or at zero or negative
         * volume; a null volume alone does not switch it off.
         */
        private boolean isSoundDisabled(String sound, Integer volume) {
            return sound == null
                    || sound.isBlank()
                    || "minecraft:empty".equals(sound)
                    || (volume != null && volume <= 0);
        }

        /**
         * Merges the base (including any set parent override) with the id's own custom entry and
         * reports silence; the auto-disabled table is not consulted here.
         */
        private boolean isEffectivelyDisabledStructure(ModConfig cfg, String id) {
            if (cfg == null || id == null) {
                return false;
            }
            ModConfig.Personalization effective = mergePersonalizationWithBase(
                    getPersonalizationBaseForStructure(cfg, id),
                    cfg.customStructures.get(id)
            );
            // Example: globals show the title; an entry {showTitle:false, showSubtitle:false,
            // volume:0} leaves neither text TRUE and a zero volume, so the structure is
            // effectively disabled.
            return !Boolean.TRUE.equals(effective.showTitle)
                    && !Boolean.TRUE.equals(effective.showSubtitle)
                    && isSoundDisabled(effective.sound, effective.volume);
        }

        /**
         * Starts from the list that keeps auto-disabled ids, since the normal list hides them,
         * then keeps only those marked disabled.
         */
        private List<String> getFilteredDisabledStructures() {
            return getFilteredStructures(true).stream()
                    .filter(this::isListedDisabledStructure)
                    .collect(Collectors.toList());
        }

        /**
         * True only when the id has its own non-null customStructures entry and the merged result
         * is silent; silence inherited from the set parent or from auto-disabling alone does not
         * count.
         */
        private boolean isStructureExplicitlyConfiguredDisabled(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || cfg.customStructures == null) {
                return false;
            }
            if (!cfg.customStructures.containsKey(id)) {
                return false;
            }
            ModConfig.Personalization personalization = cfg.customStructures.get(id);
            if (personalization == null) {
                return false;
            }
            return isEffectivelyDisabledStructure(cfg, id);
        }

        /**
         * Auto-disabled status currently comes only from the small-structure size rule.
         */
        private boolean isAutoDisabledStructure(String id) {
            return isAutoDisabledSmallStructure(id);
        }

        /**
         * Clears and refills the config's auto-disabled table from allStructures, creating an
         * empty map when the field is null.
         */
        private void rebuildAutoDisabledOnlyState(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            } else {
                cfg.autoDisabledStructures.clear();
            }

            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * Returns to global editing mode and discards the draft and its dirty flags.
         */
        private void resetPersonalizationEditorState() {
            editingAllStructures = false;
            targetStructuresForPersonalization.clear();
            clearPersonalizationEditorDraft();
        }

        /**
         * Serializes the whole config; because every personalization build calls this, an in-place
         * rebuild replaces the snapshot with the state at that moment.
         */
        private void takePersonalizationSnapshot() {
            personalizationSnapshot = new Gson().toJson(ModConfig.getInstance());
        }

        private void clearPersonalizationSnapshot() {
            personalizationSnapshot = null;
        }

        /**
         * Copies back only the appearance, sound and structure-map fields, so switches edited on
         * the global tab are left alone; the snapshot is cleared afterwards even when parsing or
         * copying fails.
         */
        private void restorePersonalizationSnapshot() {
            if (personalizationSnapshot == null) return;
            try {
                ModConfig snap = new Gson().fromJson(personalizationSnapshot, ModConfig.class);
                if (snap == null) return;
                ModConfig cfg = ModConfig.getInstance();
                cfg.showTitle = snap.showTitle;
                cfg.showSubtitle = snap.showSubtitle;
                cfg.showPrefix = snap.showPrefix;
                cfg.titleColor = snap.titleColor;
                cfg.titleOpacity = snap.titleOpacity;
                cfg.titlePosX = snap.titlePosX;
                cfg.titlePosY = snap.titlePosY;
                cfg.titleScale = snap.titleScale;
                cfg.titleStay = snap.titleStay;
                cfg.titleShadow = snap.titleShadow;
                cfg.subtitleColor = snap.subtitleColor;
                cfg.subtitleOpacity = snap.subtitleOpacity;
                cfg.subtitlePosX = snap.subtitlePosX;
                cfg.subtitlePosY = snap.subtitlePosY;
                cfg.subtitleScale = snap.subtitleScale;
                cfg.subtitleStay = snap.subtitleStay;
                cfg.subtitleShadow = snap.subtitleShadow;
                cfg.prefixColor = snap.prefixColor;
                cfg.enterSound = snap.enterSound;
                cfg.soundVolume = snap.soundVolume;
                // Fresh collections are installed so later edits to the live config do not change
                // the snapshot object.
                cfg.customStructures = snap.customStructures != null ? new HashMap<>(snap.customStructures) : new HashMap<>();
                cfg.autoDisabledStructures = snap.autoDisabledStructures != null ? new HashMap<>(snap.autoDisabledStructures) : new HashMap<>();
                cfg.addedStructures = snap.addedStructures != null ? new ArrayList<>(snap.addedStructures) : new ArrayList<>();
                cfg.discoveredStructures = snap.discoveredStructures != null ? new ArrayList<>(snap.discoveredStructures) : new ArrayList<>();
            } catch (Exception ignored) {}
            personalizationSnapshot = null;
        }

        /**
         * Drops the draft, its context key, dirty flags and the editor's config copy together so
         * the next build starts clean.
         */
        private void clearPersonalizationEditorDraft() {
            editorPersonalization = null;
            editorContextKey = "";
            dirtyPersonalizationFields.clear();
            editorCfg = null;
        }

        /**
         * Re-runs structure discovery and state rebuilding after the small-structure settings
         * change, saves, and resets the client mod's state; with rebuildScreen false the current
         * widgets stay, which is how the global tab's inputs call it.
         */
        private void refreshStructureFilterState(boolean rebuildScreen) {
            ModConfig cfg = ModConfig.getInstance();
            loadStructuresFromJson();
            // Caches are cleared after loading; the auto cache entries used during loading are
            // keyed by radius and flag, so stale answers for old settings were not reused.
            displayNameCache.clear();
            buttonTextCache.clear();
            autoDisabledCache.clear();
            rebuildAllStructureState(cfg);

            ModConfig.save();
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }

            // 重置预热时间，并强制触发一轮结构半径预热
            lastStructureListWarmAtMs = 0L;
            // Forced warm-up because the radius rule now needs fresh measurements.
            if (rebuildScreen || currentTab == TAB_STRUCTURE_LIST) {
                maybeWarmObservedStructureRadii(true);
            }
            if (rebuildScreen) {
                scrollOffset = 0;
                pendingInit = true;
            }
        }

        /**
         * Asks the client mod to warm structure radii around the player, at most once every 1500
         * ms unless forced; e.g. last run at 10000 and now 11000 gives 1000 < 1500, so it is
         * skipped.
         */
        private void maybeWarmObservedStructureRadii(boolean force) {
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod == null) {
                return;
            }

            long now = System.currentTimeMillis();
            if (!force && now - lastStructureListWarmAtMs < 1_500L) {
                return;
            }

            clientMod.warmObservedStructureRadiiAroundPlayer();
            lastStructureListWarmAtMs = now;
        }

        /**
         * Global mode means neither the all-structures mode nor any explicit target is active.
         */
        private boolean isEditingGlobalPersonalization() {
            return !editingAllStructures && targetStructuresForPersonalization.isEmpty();
        }

        /**
         * More than one target, or the all-structures mode, switches saving to dirty-field
         * copying.
         */
        private boolean isBatchPersonalizationEdit() {
            return editingAllStructures || getActivePersonalizationTargets().size() > 1;
        }

        /**
         * Drops nulls and duplicates and orders ids by display name ignoring case; ids with equal
         * names keep their incoming order because the stream is ordered.
         */
        private List<String> sortStructureIds(Collection<String> ids) {
            return ids.stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted(Comparator.comparing(this::getStructureListDisplayName, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        /**
         * In all-structures mode the targets are recomputed from the current list on each call,
         * skipping auto-disabled ids; otherwise the chosen ids are returned sorted.
         */
        private List<String> getActivePersonalizationTargets() {
            if (editingAllStructures) {
                return sortStructureIds(allStructures.keySet()).stream()
                        .filter(id -> !isAutoDisabledStructure(id))
                        .collect(Collectors.toList());
            }
            return sortStructureIds(targetStructuresForPersonalization);
        }

        /**
         * Removes the " (%s)" or "%s" placeholder from the translated label; when the key has no
         * translation the lookup returns the key, so an English fallback is shown.
         */
        private String getAllStructuresTargetText() {
            String translated = class_2561.method_43471("firststeps.config.target.every_structure").getString();
            if ("firststeps.config.target.every_structure".equals(translated)) {
                return "All structures";
            }
            return translated.replace(" (%s)", "").replace("%s", "").trim();
        }

        /**
         * Identifies the edit context: "global", "all", or the sorted target ids joined by "|",
         * e.g. "minecraft:igloo|minecraft:jungle_pyramid".
         */
        private String getPersonalizationEditorContextKey() {
            if (isEditingGlobalPersonalization()) {
                return "global";
            }
            if (editingAllStructures) {
                return "all";
            }
            return String.join("|", getActivePersonalizationTargets());
        }

        private ModConfig.Personalization getEditorPersonalization(ModConfig cfg) {
            String contextKey = getPersonalizationEditorContextKey();
            // A changed context discards the old draft and its dirty flags, so edits never leak
            // from one target set into another.
            if (editorPersonalization == null || !Objects.equals(editorContextKey, contextKey)) {
                editorPersonalization = createInitialEditorPersonalization(cfg);
                editorContextKey = contextKey;
                dirtyPersonalizationFields.clear();
            }
            return editorPersonalization;
        }

        /**
         * Global mode and an empty target list start from the globals; one target starts from its
         * effective look; several start from the values they share.
         */
        private ModConfig.Personalization createInitialEditorPersonalization(ModConfig cfg) {
            if (isEditingGlobalPersonalization()) {
                return createPersonalizationFromGlobal(cfg);
            }

            List<String> targets = getActivePersonalizationTargets();
            if (targets.isEmpty()) {
                return createPersonalizationFromGlobal(cfg);
            }
            if (targets.size() == 1) {
                return getEffectivePersonalization(cfg, targets.get(0));
            }

            return createBatchEditorPersonalization(cfg, targets);
        }

        /**
         * For each field, takes the targets' common effective value or, when they differ, the
         * value from the shared base; e.g. scales 150 and 150 give 150, while 150 and 100 give the
         * base scale.
         */
        private ModConfig.Personalization createBatchEditorPersonalization(ModConfig cfg, List<String> targets) {
            ModConfig.Personalization fallback = createPersonalizationBaseForTargets(cfg, targets);
            List<ModConfig.Personalization> effectiveTargets = targets.stream()
                    .map(id -> getEffectivePersonalization(cfg, id))
                    .collect(Collectors.toList());
            // The fallback copy supplies every field not listed below.
            ModConfig.Personalization editor = fallback.copy();
            editor.showTitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showTitle, fallback.showTitle);
            editor.titleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleColor, fallback.titleColor);
            editor.titleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleOpacity, fallback.titleOpacity);
            editor.titlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosX, fallback.titlePosX);
            editor.titlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosY, fallback.titlePosY);
            editor.titleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleScale, fallback.titleScale);
            editor.titleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleStay, fallback.titleStay);
            editor.titleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleShadow, fallback.titleShadow);
            editor.showSubtitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showSubtitle, fallback.showSubtitle);
            editor.subtitleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleColor, fallback.subtitleColor);
            editor.subtitleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleOpacity, fallback.subtitleOpacity);
            editor.subtitlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosX, fallback.subtitlePosX);
            editor.subtitlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosY, fallback.subtitlePosY);
            editor.subtitleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleScale, fallback.subtitleScale);
            editor.subtitleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleStay, fallback.subtitleStay);
            editor.subtitleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleShadow, fallback.subtitleShadow);
            editor.showPrefix = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showPrefix, fallback.showPrefix);
            editor.prefixColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.prefixColor, fallback.prefixColor);
            editor.sound = resolveSharedPersonalizationValue(effectiveTargets, value -> value.sound, fallback.sound);
            editor.volume = resolveSharedPersonalizationValue(effectiveTargets, value -> value.volume, fallback.volume);
            return editor;
        }

        /**
         * Auto-disabled ids are read through their auto entry, so any customStructures entry they
         * hold is ignored here; the result is the base with the chosen entry's non-null fields
         * laid over it.
         */
        private ModConfig.Personalization getEffectivePersonalization(ModConfig cfg, String id) {
            ModConfig.Personalization overrides = null;
            if (cfg != null) {
                if (isAutoDisabledStructure(id) && cfg.autoDisabledStructures != null) {
                    overrides = cfg.autoDisabledStructures.get(id);
                } else if (cfg.customStructures != null) {
                    overrides = cfg.customStructures.get(id);
                }
            }
            return mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, id), overrides);
        }

        /**
         * Returns the getter's value when all personalizations agree, the fallback otherwise;
         * Objects.equals makes two nulls agree.
         */
        private <T> T resolveSharedPersonalizationValue(List<ModConfig.Personalization> values,
                                                        Function<ModConfig.Personalization, T> getter,
                                                        T fallback) {
            if (values == null || values.isEmpty()) {
                return fallback;
            }
            T first = getter.apply(values.get(0));
            for (int i = 1; i < values.size(); i++) {
                if (!Objects.equals(first, getter.apply(values.get(i)))) {
                    return fallback;
                }
            }
            return first;
        }

        /**
         * Blank or null names are ignored so only real field names reach
         * applyDirtyFieldsToPersonalization.
         */
        private void markPersonalizationFieldDirty(String fieldName) {
            if (fieldName != null && !fieldName.isBlank()) {
                dirtyPersonalizationFields.add(fieldName);
            }
        }

        /**
         * Changes and returns the first argument, so callers pass a freshly built base; null
         * fields in overrides mean "inherit".
         */
        private ModConfig.Personalization mergePersonalizationWithBase(ModConfig.Personalization merged, ModConfig.Personalization overrides) {
            if (overrides == null) {
                return merged;
            }

            if (overrides.showTitle != null) merged.showTitle = overrides.showTitle;
            if (overrides.titleColor != null) merged.titleColor = overrides.titleColor;
            if (overrides.titleOpacity != null) merged.titleOpacity = overrides.titleOpacity;
            if (overrides.titlePosX != null) merged.titlePosX = overrides.titlePosX;
            if (overrides.titlePosY != null) merged.titlePosY = overrides.titlePosY;
            if (overrides.titleScale != null) merged.titleScale = overrides.titleScale;
            if (overrides.titleStay != null) merged.titleStay = overrides.titleStay;
            if (overrides.titleShadow != null) merged.titleShadow = overrides.titleShadow;
            if (overrides.showSubtitle != null) merged.showSubtitle = overrides.showSubtitle;
            if (overrides.subtitleColor != null) merged.subtitleColor = overrides.subtitleColor;
            if (overrides.subtitleOpacity != null) merged.subtitleOpacity = overrides.subtitleOpacity;
            if (overrides.subtitlePosX != null) merged.subtitlePosX = overrides.subtitlePosX;
            if (overrides.subtitlePosY != null) merged.subtitlePosY = overrides.subtitlePosY;
            if (overrides.subtitleScale != null) merged.subtitleScale = overrides.subtitleScale;
            if (overrides.subtitleStay != null) merged.subtitleStay = overrides.subtitleStay;
            if (overrides.subtitleShadow != null) merged.subtitleShadow = overrides.subtitleShadow;
            if (overrides.showPrefix != null) merged.showPrefix = overrides.showPrefix;
            if (overrides.prefixColor != null) merged.prefixColor = overrides.prefixColor;
            if (overrides.sound != null) merged.sound = overrides.sound;
            if (overrides.volume != null) merged.volume = overrides.volume;
            return merged;
        }

        private ModConfig.Personalization compactPersonalization(ModConfig cfg, ModConfig.Personalization source) {
            return compactPersonalizationAgainstBase(createPersonalizationFromGlobal(cfg), source);
        }

        /**
         * Compacts against the same base getEffectivePersonalization starts from, so a saved entry
         * holds only differences from what the structure would show without it.
         */
        private ModConfig.Personalization compactPersonalizationForStructure(ModConfig cfg, String id, ModConfig.Personalization source) {
            return compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
        }

        /**
         * Keeps only the non-null source fields that differ from the base, e.g. base scale 100
         * with source 100 drops the field and source 120 keeps it; null when nothing differs,
         * which callers treat as "remove the entry".
         */
        private ModConfig.Personalization compactPersonalizationAgainstBase(ModConfig.Personalization base,
                                                                            ModConfig.Personalization source) {
            if (source == null) {
                return null;
            }

            ModConfig.Personalization compact = new ModConfig.Personalization();

            if (source.showTitle != null && !Objects.equals(source.showTitle, base.showTitle)) compact.showTitle = source.showTitle;
            if (source.titleColor != null && !Objects.equals(source.titleColor, base.titleColor)) compact.titleColor = source.titleColor;
            if (source.titleOpacity != null && !Objects.equals(source.titleOpacity, base.titleOpacity)) compact.titleOpacity = source.titleOpacity;
            if (source.titlePosX != null && !Objects.equals(source.titlePosX, base.titlePosX)) compact.titlePosX = source.titlePosX;
            if (source.titlePosY != null && !Objects.equals(source.titlePosY, base.titlePosY)) compact.titlePosY = source.titlePosY;
            if (source.titleScale != null && !Objects.equals(source.titleScale, base.titleScale)) compact.titleScale = source.titleScale;
            if (source.titleStay != null && !Objects.equals(source.titleStay, base.titleStay)) compact.titleStay = source.titleStay;
            if (source.titleShadow != null && !Objects.equals(source.titleShadow, base.titleShadow)) compact.titleShadow = source.titleShadow;

            if (source.showSubtitle != null && !Objects.equals(source.showSubtitle, base.showSubtitle)) compact.showSubtitle = source.showSubtitle;
            if (source.subtitleColor != null && !Objects.equals(source.subtitleColor, base.subtitleColor)) compact.subtitleColor = source.subtitleColor;
            if (source.subtitleOpacity != null && !Objects.equals(source.subtitleOpacity, base.subtitleOpacity)) compact.subtitleOpacity = source.subtitleOpacity;
            if (source.subtitlePosX != null && !Objects.equals(source.subtitlePosX, base.subtitlePosX)) compact.subtitlePosX = source.subtitlePosX;
            if (source.subtitlePosY != null && !Objects.equals(source.subtitlePosY, base.subtitlePosY)) compact.subtitlePosY = source.subtitlePosY;
            if (source.subtitleScale != null && !Objects.equals(source.subtitleScale, base.subtitleScale)) compact.subtitleScale = source.subtitleScale;
            if (source.subtitleStay != null && !Objects.equals(source.subtitleStay, base.subtitleStay)) compact.subtitleStay = source.subtitleStay;
            if (source.subtitleShadow != null && !Objects.equals(source.subtitleShadow, base.subtitleShadow)) compact.subtitleShadow = source.subtitleShadow;

            if (source.showPrefix != null && !Objects.equals(source.showPrefix, base.showPrefix)) compact.showPrefix = source.showPrefix;
            if (source.prefixColor != null && !Objects.equals(source.prefixColor, base.prefixColor)) compact.prefixColor = source.prefixColor;
            if (source.sound != null && !Objects.equals(source.sound, base.sound)) compact.sound = source.sound;
            if (source.volume != null && !Objects.equals(source.volume, base.volume)) compact.volume = source.volume;

            return hasCustomValues(compact) ? compact : null;
        }

        /**
         * True when at least one override field is set.
         */
        private boolean hasCustomValues(ModConfig.Personalization p) {
            return p != null && (
                    p.showTitle != null || p.titleColor != null || p.titleOpacity != null || p.titlePosX != null || p.titlePosY != null
                            || p.titleScale != null || p.titleStay != null || p.titleShadow != null
                            || p.showSubtitle != null || p.subtitleColor != null || p.subtitleOpacity != null || p.subtitlePosX != null
                            || p.subtitlePosY != null || p.subtitleScale != null || p.subtitleStay != null || p.subtitleShadow != null
                            || p.showPrefix != null || p.prefixColor != null
                            || p.sound != null || p.volume != null
            );
        }

        /**
         * Guarantees a non-null customStructures map and removes null or empty entries so the
         * saved file holds only real overrides.
         */
        private void normalizeCustomStructures(ModConfig cfg) {
            if (cfg == null) {
                return;
            }
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
                return;
            }

            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                if (entry.getValue() == null || !hasCustomValues(entry.getValue())) {
                    iterator.remove();
                }
            }
        }

        /**
         * Writes the draft to the global fields, replacing each null with the same default
         * resetGlobalPersonalization uses.
         */
        private void applyPersonalizationToGlobal(ModConfig cfg, ModConfig.Personalization p) {
            cfg.showTitle = p.showTitle != null ? p.showTitle : true;
            cfg.titleColor = p.titleColor != null ? p.titleColor : 0xFFFFFF;
            cfg.titleOpacity = p.titleOpacity != null ? p.titleOpacity : 100;
            cfg.titlePosX = p.titlePosX != null ? p.titlePosX : 0;
            cfg.titlePosY = p.titlePosY != null ? p.titlePosY : 0;
            cfg.titleScale = p.titleScale != null ? p.titleScale : 100;
            cfg.titleStay = p.titleStay != null ? p.titleStay : 60;
            cfg.titleShadow = p.titleShadow != null ? p.titleShadow : true;
            cfg.showSubtitle = p.showSubtitle != null ? p.showSubtitle : true;
            cfg.subtitleColor = p.subtitleColor != null ? p.subtitleColor : 0xFFFFFF;
            cfg.subtitleOpacity = p.subtitleOpacity != null ? p.subtitleOpacity : 100;
            cfg.subtitlePosX = p.subtitlePosX != null ? p.subtitlePosX : 0;
            cfg.subtitlePosY = p.subtitlePosY != null ? p.subtitlePosY : 0;
            cfg.subtitleScale = p.subtitleScale != null ? p.subtitleScale : 100;
            cfg.subtitleStay = p.subtitleStay != null ? p.subtitleStay : 60;
            cfg.subtitleShadow = p.subtitleShadow != null ? p.subtitleShadow : true;
            cfg.showPrefix = p.showPrefix != null ? p.showPrefix : false;
            cfg.prefixColor = p.prefixColor != null ? p.prefixColor : 0xFFAA00;
            cfg.enterSound = p.sound != null ? p.sound : "entity.experience_orb.pickup";
            cfg.soundVolume = p.volume != null ? p.volume : 10;
        }

        /**
         * Restores the default globals, then cleans up and rebuilds per-structure state;
         * customStructures entries are otherwise kept.
         */
        private void resetGlobalPersonalization(ModConfig cfg) {
            cfg.showTitle = true;
            cfg.titleColor = 0xFFFFFF;
            cfg.titleOpacity = 100;
            cfg.titlePosX = 0;
            cfg.titlePosY = 0;
            cfg.titleScale = 100;
            cfg.titleStay = 60;
            cfg.titleShadow = true;
            cfg.showSubtitle = true;
            cfg.subtitleColor = 0xFFFFFF;
            cfg.subtitleOpacity = 100;
            cfg.subtitlePosX = 0;
            cfg.subtitlePosY = 0;
            cfg.subtitleScale = 100;
            cfg.subtitleStay = 60;
            cfg.subtitleShadow = true;
            cfg.showPrefix = false;
            cfg.prefixColor = 0xFFAA00;
            cfg.enterSound = "entity.experience_orb.pickup";
            cfg.soundVolume = 10;
            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
        }

        /**
         * Resets whatever the editor currently targets: the globals, every structure's override in
         * all-structures mode, or the chosen ids plus their common set parent.
         */
        private void resetPersonalizationTargets(ModConfig cfg) {
            // The draft is dropped first so the rebuild after reset reads fresh values from the
            // config.
            clearPersonalizationEditorDraft();
            if (isEditingGlobalPersonalization()) {
                resetGlobalPersonalization(cfg);
                return;
            }
            if (editingAllStructures) {
                cfg.customStructures.clear();
                rebuildAllStructureState(cfg);
                return;
            }
            List<String> targets = getActivePersonalizationTargets();
            for (String target : targets) {
                resetStructurePersonalization(cfg, target);
            }
            // Without this the shared parent's override would still flow into the members through
            // their base.
            resetStructurePersonalization(cfg, findCommonStructureSetParent(targets));
            rebuildAllStructureState(cfg);
        }

        /**
         * Any destination other than personalization restores the snapshot first, undoing
         * unapplied state, then saves and shows a fresh screen carrying the selection and search.
         */
        private void switchTab(int tabIndex) {
            if (tabIndex != TAB_PERSONALIZATION) {
                restorePersonalizationSnapshot();
                resetPersonalizationEditorState();
            }
            ModConfig.save();
            class_310.method_1551().method_1507(copyForTab(tabIndex));
        }

        /**
         * Rebuilds all widgets for the current tab; called when the screen is first shown and
         * again whenever method_25394 finds pendingInit set.
         */
        @Override
        protected void method_25426() {
            this.method_37067();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();
            countInfoWidgets.clear();
            displayNameCache.clear();
            buttonTextCache.clear();
            autoDisabledCache.clear();
            isDraggingScrollbar = false;
            scrollbarDragOffsetY = 0;
            // Resets the flag that a scrollbar press sets, so a drag cannot carry over into
            // rebuilt widgets.
            this.method_25398(false);
            screenBuildError = null;

            try {
                ModConfig cfg = ModConfig.getInstance();
                if (cfg == null) {
                    throw new IllegalStateException("Config unavailable");
                }
                // Builders below read customStructures without null checks, so the map is
                // guaranteed here first.
                normalizeCustomStructures(cfg);
                // The list is reloaded on every rebuild, including each search keystroke.
                loadStructuresFromJson();

                if (currentTab == TAB_GLOBAL)
                    buildGlobalTab();
                else if (currentTab == TAB_PERSONALIZATION)
                    buildPersonalizationTab();
                else if (currentTab == TAB_STRUCTURE_LIST)
                    buildStructureListTab();

                int tabWidth = 110;
                int tabSpacing = 6;
                // Centres three 110 pixel tabs with 6 pixel gaps; a width of 800 gives 400 - 342 /
                // 2 = 229.
                int startX = (this.field_22789 / 2) - ((tabWidth * 3) + (tabSpacing * 2)) / 2;
                class_4185 tabGlobal = class_4185
                        .method_46430(class_2561.method_43471("firststeps.config.tab.global"),
                                btn -> switchTab(TAB_GLOBAL))
                        .method_46434(startX, 10, tabWidth, BUTTON_HEIGHT).method_46431();
                // Clearing field_22763 on the current tab's button leaves the other two as the
                // only pressable tabs.
                tabGlobal.field_22763 = currentTab != TAB_GLOBAL;
                addFixedWidget(tabGlobal);
                class_4185 tabPers = class_4185
                        .method_46430(class_2561.method_43471("firststeps.config.tab.personalization"), btn -> {
                            // Opening personalization from its tab always edits the globals,
                            // discarding targets chosen earlier on the list tab.
                            resetPersonalizationEditorState();
                            switchTab(TAB_PERSONALIZATION);
                        }).method_46434(startX + tabWidth + tabSpacing, 10, tabWidth, BUTTON_HEIGHT).method_46431();
                tabPers.field_22763 = currentTab != TAB_PERSONALIZATION;
                addFixedWidget(tabPers);
                class_4185 tabList = class_4185
                        .method_46430(class_2561.method_43471("firststeps.config.tab.structures"),
                                btn -> switchTab(TAB_STRUCTURE_LIST))
                        .method_46434(startX + (tabWidth + tabSpacing) * 2, 10, tabWidth, BUTTON_HEIGHT).method_46431();
                tabList.field_22763 = currentTab != TAB_STRUCTURE_LIST;
                addFixedWidget(tabList);

                // Done sits centred, 27 pixels above the bottom edge.
                int doneX = this.field_22789 / 2 - 100;
                int doneY = this.field_22790 - 27;

                // 放入 fixedWidgets（非 scrollableWidgets）以防被 updateScrollableWidgetsVisibility 隐藏
                if (currentTab == TAB_STRUCTURE_LIST) {
                    updateCountInfo();
                }

                // Saves and then closes through method_25419, which also restores any unapplied
                // snapshot and resets the client mod.
                addFixedWidget(class_4185.method_46430(class_2561.method_43471("gui.done"), btn -> {
                    ModConfig.save();
                    this.method_25419();
                }).method_46434(doneX, doneY, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

                // activeChildren is empty until this runs, so no widget takes input before it.
                updateScrollableWidgetsVisibility();
                // Gives focus back after a search-triggered rebuild so typing continues without
                // clicking.
                if (refocusSearchBoxAfterInit && currentTab == TAB_STRUCTURE_LIST && searchBox != null) {
                    this.method_25395(searchBox);
                }
                refocusSearchBoxAfterInit = false;
            } catch (Throwable throwable) {
                FirstStepLog.error("modmenu config screen init failed", throwable);
                buildErrorFallback(throwable);
                refocusSearchBoxAfterInit = false;
            }
        }

        /**
         * Class name plus message, e.g. "IllegalStateException: Config unavailable"; only the
         * class name when the message is blank.
         */
        private String summarizeThrowable(Throwable throwable) {
            if (throwable == null) {
                return "unknown";
            }
            String message = throwable.getMessage();
            if (message == null || message.isBlank()) {
                return throwable.getClass().getSimpleName();
            }
            return throwable.getClass().getSimpleName() + ": " + message;
        }

        /**
         * Replaces everything with fixed labels and two buttons: one resets the config and
         * schedules a rebuild of the global tab, the other closes.
         */
        private void buildErrorFallback(Throwable throwable) {
            this.method_37067();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();
            this.screenBuildError = summarizeThrowable(throwable);
            maxScrollOffset = 0;
            scrollOffset = 0;

            int centerX = this.field_22789 / 2;
            int y = TOP_MARGIN + 2;

            String titleText = "First Steps \u914d\u7f6e\u9875\u52a0\u8f7d\u5931\u8d25";
            addFixedLabel(titleText, centerX - this.field_22793.method_1727(titleText) / 2, y, 0xFFFF8080);
            y += 18;

            // The error text is wrapped at 280 pixels; an empty wrap result falls back to one
            // unwrapped line.
            List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(this.screenBuildError), 280);
            if (lines.isEmpty()) {
                lines = List.of(class_2561.method_43470(this.screenBuildError).method_30937());
            }
            for (class_5481 line : lines) {
                addFixedFormattedLabel(line, centerX - this.field_22793.method_30880(line) / 2, y, 0xFFE0E0E0);
                y += 11;
            }

            y += 12;
            // Resets config, editor, selection and search, reloads the list and requests a
            // global-tab rebuild on the next render.
            addFixedWidget(class_4185.method_46430(class_2561.method_43470("\u91cd\u7f6e First Steps \u914d\u7f6e"), btn -> {
                ModConfig.reset();
                resetPersonalizationEditorState();
                this.selectedStructures.clear();
                this.searchQuery = "";
                loadStructuresFromJson();
                this.currentTab = TAB_GLOBAL;
                this.pendingInit = true;
            }).method_46434(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

            y += SPACING;
            addFixedWidget(class_4185.method_46430(class_2561.method_43471("gui.done"), btn -> this.method_25419())
                    .method_46434(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

            updateScrollableWidgetsVisibility();
        }

        /**
         * Builds the global tab with widgets that write straight into the live config; most edits
         * are saved only by Done or a tab switch, while sound and volume save on each keystroke.
         */
        private void buildGlobalTab() {
            ModConfig cfg = ModConfig.getInstance();
            int centerX = this.field_22789 / 2;
            // Starting at the margin minus the offset keeps the scroll position when this tab is
            // rebuilt in place.
            int y = TOP_MARGIN - scrollOffset;

            addScrollableWidget(class_5676.method_32614(cfg.enabled)
                    .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                            class_2561.method_43471("firststeps.config.enabled"), (btn, val) -> cfg.enabled = val));
            y += SPACING;
            addScrollableWidget(class_5676.method_32614(cfg.showTitle)
                    .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                            class_2561.method_43471("firststeps.config.show_title"), (btn, val) -> cfg.showTitle = val));
            y += SPACING;
            addScrollableWidget(class_5676.method_32614(cfg.showSubtitle)
                    .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                            class_2561.method_43471("firststeps.config.show_subtitle"),
                            (btn, val) -> cfg.showSubtitle = val));
            y += SPACING;
            addScrollableWidget(class_5676.method_32614(cfg.showPrefix)
                    .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                            class_2561.method_43471("firststeps.config.show_prefix"),
                            (btn, val) -> cfg.showPrefix = val));
            y += SPACING;
            // Cycles through 0, 1 and 2 with a label for each; any other stored value is shown as
            // "Unknown".
            addScrollableWidget(class_5676.method_32606(val -> {
                switch (val) {
                    case 0:
                        return class_2561.method_43471("firststeps.config.first_time_mode.off");
                    case 1:
                        return class_2561.method_43471("firststeps.config.first_time_mode.session");
                    case 2:
                        return class_2561.method_43471("firststeps.config.first_time_mode.world");
                    default:
                        return class_2561.method_43470("Unknown");
                }
            }, cfg.firstTimeMode).method_32624(new Integer[]{0, 1, 2})
                    .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                            class_2561.method_43471("firststeps.config.first_time_mode"),
                            (btn, val) -> cfg.firstTimeMode = val));
            y += SPACING;

            // Detection interval in ticks, clamped to 1..600; "0" stores 1, "1000" stores 600, and
            // blank or non-numeric text is ignored.
            y = addPersInput(centerX, y,
                    class_2561.method_43471("firststeps.config.detection_speed").getString() + " (ticks)",
                    String.valueOf(cfg.checkInterval), val -> {
                        try {
                            if (val == null || val.isBlank()) {
                                return;
                            }
                            int interval = Integer.parseInt(val);
                            cfg.checkInterval = Math.max(1, Math.min(600, interval));
                            // Intervals of 40 ticks or less also switch on fast detection, e.g.
                            // "25" gives interval 25 with fast detection on.
                            cfg.fastDetection = cfg.checkInterval <= 40;
                        } catch (Exception ignored) {
                        }
                    });

            y += 4;
            addTextLabel(class_2561.method_43471("firststeps.config.sound").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 10;
            class_342 soundInput = new class_342(this.field_22793, centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH,
                    BUTTON_HEIGHT, class_2561.method_43470("Sound"));
            // The limit given to method_1880 is 100 for this box and 3 for the volume box.
            soundInput.method_1852(safeInputValue(cfg.enterSound));
            soundInput.method_1880(100);
            // Trimmed and saved on every change, so a half-typed sound id is written until typing
            // finishes.
            soundInput.method_1863(val -> {
                cfg.enterSound = val == null ? "" : val.trim();
                ModConfig.save();
            });
            addScrollableWidget(soundInput);
            y += 24;

            addTextLabel(class_2561.method_43471("firststeps.config.volume").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 10;
            class_342 volumeInput = new class_342(this.field_22793, centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH,
                    BUTTON_HEIGHT, class_2561.method_43470("Volume"));
            volumeInput.method_1852(String.valueOf(cfg.soundVolume));
            volumeInput.method_1880(3);
            // Blank stores 0; other input is clamped to 0..100, e.g. "150" stores 100; text that
            // fails to parse is ignored.
            volumeInput.method_1863(val -> {
                if (val == null || val.isBlank()) {
                    cfg.soundVolume = 0;
                    ModConfig.save();
                    return;
                }
                try {
                    cfg.soundVolume = Math.max(0, Math.min(100, Integer.parseInt(val.trim())));
                    ModConfig.save();
                } catch (NumberFormatException ignored) {
                }
            });
            addScrollableWidget(volumeInput);
            y += 24;

            y += 10;
            addTextLabel(class_2561.method_43471("firststeps.config.section.global_title_params").getString(),
                    centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // Colour accepts hex with or without "#", e.g. "#FF8800" becomes 0xFF8800; the number
            // fields below store any parsed integer without range checks.
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.prop.color").getString(),
                    String.format("%06X", cfg.titleColor),
                    val -> {
                        try {
                            cfg.titleColor = parseHex(val);
                        } catch (Exception ignored) {
                        }
                    });
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.prop.opacity").getString(),
                    String.valueOf(cfg.titleOpacity),
                    val -> {
                        try {
                            cfg.titleOpacity = Integer.parseInt(val);
                        } catch (Exception ignored) {
                        }
                    });
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.prop.posx").getString(),
                    String.valueOf(cfg.titlePosX),
                    val -> {
                        try {
                            cfg.titlePosX = Integer.parseInt(val);
                        } catch (Exception ignored) {
                        }
                    });
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.prop.posy").getString(),
                    String.valueOf(cfg.titlePosY),
                    val -> {
                        try {
                            cfg.titlePosY = Integer.parseInt(val);
                        } catch (Exception ignored) {
                        }
                    });
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.prop.scale").getString(),
                    String.valueOf(cfg.titleScale),
                    val -> {
                        try {
                            cfg.titleScale = Integer.parseInt(val);
                        } catch (Exception ignored) {
                        }
                    });
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.prop.stay").getString(),
                    String.valueOf(cfg.titleStay),
                    val -> {
                        try {
                            cfg.titleStay = Integer.parseInt(val);
                        } catch (Exception ignored) {
                        }
                    });
            y += 10;

            y += 20;
            // Each detection range accepts 0..300; anything outside, and any text that fails to
            // parse, including a blank box, resets to the default, e.g. "400" stores 85.
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.detection_range.above_ground").getString(),
                    String.valueOf(cfg.detectionRangeAboveGround),
                    val -> {
                        try {
                            int v = Integer.parseInt(val);
                            if (v < 0 || v > 300)
                                v = 85;
                            cfg.detectionRangeAboveGround = v;
                        } catch (Exception ignored) {
                            cfg.detectionRangeAboveGround = 85;
                        }
                    });
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.detection_range.underground").getString(),
                    String.valueOf(cfg.detectionRangeUnderground),
                    val -> {
                        try {
                            int v = Integer.parseInt(val);
                            if (v < 0 || v > 300)
                                v = 75;
                            cfg.detectionRangeUnderground = v;
                        } catch (Exception ignored) {
                            cfg.detectionRangeUnderground = 75;
                        }
                    });
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.detection_range.other_dimension").getString(),
                    String.valueOf(cfg.detectionRangeOtherDimension),
                    val -> {
                        try {
                            int v = Integer.parseInt(val);
                            if (v < 0 || v > 300)
                                v = 75;
                            cfg.detectionRangeOtherDimension = v;
                        } catch (Exception ignored) {
                            cfg.detectionRangeOtherDimension = 75;
                        }
                    });
            // Same pattern with range 0..128 and default 64.
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.underground_depth_threshold").getString(),
                    String.valueOf(cfg.undergroundDepthThreshold),
                    val -> {
                        try {
                            int v = Integer.parseInt(val);
                            if (v < 0 || v > 128)
                                v = 64;
                            cfg.undergroundDepthThreshold = v;
                        } catch (Exception ignored) {
                            cfg.undergroundDepthThreshold = 64;
                        }
                    });

            y += 10;
            addTextLabel(class_2561.method_43471("firststeps.config.section.small_structure_filter").getString(),
                    centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // Flipping size-based hiding recomputes the list state and saves immediately, without
            // rebuilding this tab.
            addScrollableWidget(class_5676.method_32614(cfg.autoHideSmallStructuresBySize)
                    .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                            class_2561.method_43471("firststeps.config.auto_hide_small_structures"),
                            (btn, val) -> {
                                cfg.autoHideSmallStructuresBySize = val;
                                refreshStructureFilterState(false);
                            }));
            y += SPACING;

            // Radius is clamped to 1..128, e.g. "0" stores 1 and "500" stores 128; every parsable
            // keystroke triggers a refresh and save, so typing "32" refreshes at "3" and again at
            // "32".
            y = addCompactGlobalInput(centerX, y,
                    class_2561.method_43471("firststeps.config.small_structure_radius").getString(),
                    String.valueOf(cfg.smallStructureMaxHorizontalRadius),
                    val -> {
                        if (val == null || val.isBlank()) {
                            return;
                        }
                        try {
                            int v = Integer.parseInt(val.trim());
                            if (v < 1)
                                v = 1;
                            if (v > 128)
                                v = 128;
                            cfg.smallStructureMaxHorizontalRadius = v;
                            refreshStructureFilterState(false);
                        } catch (Exception ignored) {
                        }
                    });

            y += 25;
            // Two-step confirmation: the first press appends a marker to the label, and only a
            // press while the label contains it resets everything; the next rebuild restores the
            // plain label.
            addScrollableWidget(
                    class_4185.method_46430(class_2561.method_43471("firststeps.config.button.reset_all"), btn -> {
                        if (btn.method_25369().getString().contains("\u2753")) {
                            ModConfig.reset();
                            this.targetStructuresForPersonalization.clear();
                            this.selectedStructures.clear();
                            this.scrollOffset = 0;
                            this.pendingInit = true;
                        } else {
                            btn.method_25355(btn.method_25369().method_27661().method_27693(" \u2753"));
                        }
                    }).method_46434(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
            y += 25;
            // Content bottom is y plus the current offset; e.g. a final y of 600 at offset 0 with
            // the area ending at 445 gives 600 - 445 + 10 = 165.
            maxScrollOffset = Math.max(0, y - getScrollAreaBottom() + scrollOffset + 10);
        }

        /**
         * Builds the editor for the current targets; its widgets change only the draft, and the
         * live config changes only through Reset or Apply.
         */
        private void buildPersonalizationTab() {
            ModConfig cfg = ModConfig.getInstance();
            // Every build takes a new snapshot and a new deep copy through a Gson round trip, so
            // the draft is seeded from state unaffected by later edits.
            takePersonalizationSnapshot();
            // 深拷贝当前配置供编辑器使用
            editorCfg = new Gson().fromJson(new Gson().toJson(cfg), ModConfig.class);

            int centerX = this.field_22789 / 2;
            int y = TOP_MARGIN - scrollOffset;
            if (isEditingGlobalPersonalization()) {
                String allTargetText = class_2561.method_43471("firststeps.config.target.all").getString();
                addTextLabel(allTargetText,
                        centerX - this.field_22793.method_1727(allTargetText) / 2,
                        y, 0xFFFFFF00);
                y += 15;
            } else if (editingAllStructures) {
                String allTargetText = getAllStructuresTargetText();
                addTextLabel(allTargetText,
                        centerX - this.field_22793.method_1727(allTargetText) / 2,
                        y, 0xFFFFFF00);
                y += 15;
            } else {
                // Targets are grouped under their display namespace; each group shows its label,
                // then the names joined by commas, with disabled ones styled, wrapped at 300
                // pixels.
                Map<String, List<String>> grouped = new LinkedHashMap<>();
                for (String t : getActivePersonalizationTargets()) {
                    String ns = getDisplayNamespace(t);
                    grouped.computeIfAbsent(ns, k -> new ArrayList<>()).add(t);
                }
                for (Map.Entry<String, List<String>> groupEntry : grouped.entrySet()) {
                    String nsLabel = groupEntry.getKey();
                    List<String> ids = groupEntry.getValue();
                    int nsW = this.field_22793.method_1727(nsLabel);
                    addTextLabel(nsLabel, centerX - nsW / 2, y, 0xFFFF80A0);
                    y += 12;
                    class_5250 line = class_2561.method_43470("");
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > 0)
                            line.method_27693(", ");
                        String name = getStructureListDisplayName(ids.get(i));
                        // Same test as the list's red marking, so the header matches what the list
                        // showed.
                        boolean disabled = isListedDisabledStructure(ids.get(i));
                        if (disabled) {
                            line.method_10852(class_2561.method_43470(name).method_27692(class_124.field_1061));
                        } else {
                            line.method_10852(class_2561.method_43470(name));
                        }
                    }
                    List<class_5481> lines = this.field_22793.method_1728(line, 300);
                    for (class_5481 l : lines) {
                        int lw = this.field_22793.method_30880(l);
                        addTextLabel(l, centerX - lw / 2, y, 0xFFFFFF00);
                        y += 10;
                    }
                    y += 4;
                }
                y += 5;
            }
            // The deep copy normally exists; the live config is the fallback if the round trip
            // produced null.
            ModConfig.Personalization p = getEditorPersonalization(editorCfg != null ? editorCfg : cfg);

            addTextLabel(class_2561.method_43471("firststeps.config.section.maintitle").getString(),
                    centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // Only Boolean.TRUE shows as on, so a null value starts switched off.
            addScrollableWidget(
                    class_5676.method_32614(Boolean.TRUE.equals(p.showTitle))
                            .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                                    class_2561.method_43471("firststeps.config.show_title"), (btn, val) -> {
                                        p.showTitle = val;
                                        markPersonalizationFieldDirty("showTitle");
                                    }));
            y += SPACING;
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.color").getString(),
                    String.format("%06X", p.titleColor), val -> {
                        try {
                            p.titleColor = parseHex(val);
                            markPersonalizationFieldDirty("titleColor");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.opacity").getString(),
                    String.valueOf(p.titleOpacity), val -> {
                        try {
                            p.titleOpacity = Integer.parseInt(val);
                            markPersonalizationFieldDirty("titleOpacity");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.posx").getString(),
                    String.valueOf(p.titlePosX), val -> {
                        try {
                            p.titlePosX = Integer.parseInt(val);
                            markPersonalizationFieldDirty("titlePosX");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.posy").getString(),
                    String.valueOf(p.titlePosY), val -> {
                        try {
                            p.titlePosY = Integer.parseInt(val);
                            markPersonalizationFieldDirty("titlePosY");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.scale").getString(),
                    String.valueOf(p.titleScale), val -> {
                        try {
                            p.titleScale = Integer.parseInt(val);
                            markPersonalizationFieldDirty("titleScale");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.stay").getString(),
                    String.valueOf(p.titleStay), val -> {
                        try {
                            p.titleStay = Integer.parseInt(val);
                            markPersonalizationFieldDirty("titleStay");
                        } catch (Exception ignored) {
                        }
                    });
            addScrollableWidget(
                    class_5676.method_32614(Boolean.TRUE.equals(p.titleShadow))
                            .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                                    class_2561.method_43471("firststeps.config.title_shadow"),
                                    (btn, val) -> {
                                        p.titleShadow = val;
                                        markPersonalizationFieldDirty("titleShadow");
                                    }));
            y += SPACING;
            y += 10;

            addTextLabel(class_2561.method_43471("firststeps.config.section.subtitle").getString(),
                    centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            addScrollableWidget(
                    class_5676.method_32614(Boolean.TRUE.equals(p.showSubtitle))
                            .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                                    class_2561.method_43471("firststeps.config.show_subtitle"), (btn, val) -> {
                                        p.showSubtitle = val;
                                        markPersonalizationFieldDirty("showSubtitle");
                                    }));
            y += SPACING;
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.color").getString(),
                    String.format("%06X", p.subtitleColor), val -> {
                        try {
                            p.subtitleColor = parseHex(val);
                            markPersonalizationFieldDirty("subtitleColor");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.opacity").getString(),
                    String.valueOf(p.subtitleOpacity), val -> {
                        try {
                            p.subtitleOpacity = Integer.parseInt(val);
                            markPersonalizationFieldDirty("subtitleOpacity");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.posx").getString(),
                    String.valueOf(p.subtitlePosX), val -> {
                        try {
                            p.subtitlePosX = Integer.parseInt(val);
                            markPersonalizationFieldDirty("subtitlePosX");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.posy").getString(),
                    String.valueOf(p.subtitlePosY), val -> {
                        try {
                            p.subtitlePosY = Integer.parseInt(val);
                            markPersonalizationFieldDirty("subtitlePosY");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.scale").getString(),
                    String.valueOf(p.subtitleScale), val -> {
                        try {
                            p.subtitleScale = Integer.parseInt(val);
                            markPersonalizationFieldDirty("subtitleScale");
                        } catch (Exception ignored) {
                        }
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.stay").getString(),
                    String.valueOf(p.subtitleStay), val -> {
                        try {
                            p.subtitleStay = Integer.parseInt(val);
                            markPersonalizationFieldDirty("subtitleStay");
                        } catch (Exception ignored) {
                        }
                    });
            addScrollableWidget(
                    class_5676.method_32614(Boolean.TRUE.equals(p.subtitleShadow))
                            .method_32617(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                                    class_2561.method_43471("firststeps.config.subtitle_shadow"),
                                    (btn, val) -> {
                                        p.subtitleShadow = val;
                                        markPersonalizationFieldDirty("subtitleShadow");
                                    }));
            y += SPACING;
            y += 10;

            addTextLabel(class_2561.method_43471("firststeps.config.section.sound").getString(),
                    centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // The sound box shows the draft's sound, or the global sound when the draft has none.
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.sound").getString(),
                    p.sound != null ? p.sound : cfg.enterSound, val -> {
                        p.sound = val == null ? "" : val.trim();
                        markPersonalizationFieldDirty("sound");
                    });
            y = addPersInput(centerX, y, class_2561.method_43471("firststeps.config.prop.volume").getString(),
                    String.valueOf(p.volume != null ? p.volume : cfg.soundVolume), val -> {
                        // Blank volume stores 0 and marks it dirty; other values are stored
                        // unclamped, and unparsable text changes nothing.
                        if (val == null || val.isBlank()) {
                            p.volume = 0;
                            markPersonalizationFieldDirty("volume");
                            return;
                        }
                        try {
                            p.volume = Integer.parseInt(val);
                            markPersonalizationFieldDirty("volume");
                        } catch (Exception ignored) {
                        }
                    });
            y += 10;

            // The snapshot is cleared first so the later restore, on tab switch or close, does not
            // undo this reset; the tab is then rebuilt in place with a fresh draft.
            addScrollableWidget(
                    class_4185.method_46430(class_2561.method_43471("firststeps.config.button.reset_pers"), btn -> {
                        clearPersonalizationSnapshot();
                        resetPersonalizationTargets(cfg);
                        ModConfig.save();
                        this.scrollOffset = 0;
                        this.pendingInit = true;
                    }).method_46434(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
            y += 25;
            // Writes the draft, makes it permanent by dropping the snapshot, saves, and moves to
            // the list tab in global editing mode.
            addScrollableWidget(
                    class_4185.method_46430(class_2561.method_43471("firststeps.config.button.apply"), btn -> {
                        savePers(p);
                        clearPersonalizationSnapshot();
                        ModConfig.save();
                        resetPersonalizationEditorState();
                        this.scrollOffset = 0;
                        switchTab(TAB_STRUCTURE_LIST);
                    }).method_46434(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
            y += 25;
            maxScrollOffset = Math.max(0, y - getScrollAreaBottom() + scrollOffset + 10);
        }

        /**
         * Builds the list tab: fixed search and action controls above a scrolled list whose area
         * begins at 72, below both control rows.
         */
        private void buildStructureListTab() {
            maybeWarmObservedStructureRadii(false);

            int centerX = this.field_22789 / 2;
            int y = TOP_MARGIN - scrollOffset;

            // Controls start at 35; the second row sits at 53 and the list at 73, just under the
            // scroll area top.
            int controlsY = TOP_MARGIN - 15;
            int compactGap = 4;
            int searchWidth = 108;
            int selectAllW = 58;
            int selectDisabledW = 108;
            int deselectAllW = 58;

            // Row one is 108 + 8 + 232 = 348 pixels, so on a width of 800 it starts at 400 - 174 =
            // 226.
            int row1ButtonsWidth = selectAllW + selectDisabledW + deselectAllW + compactGap * 2;
            int row1TotalWidth = searchWidth + 8 + row1ButtonsWidth;
            int row1StartX = centerX - row1TotalWidth / 2;
            int row1ButtonsStartX = row1StartX + searchWidth + 8;

            searchBox = new class_342(this.field_22793, row1StartX, controlsY, searchWidth, 16, class_2561.method_43471("firststeps.config.search"));
            searchBox.method_1852(safeInputValue(searchQuery));
            // Each change stores the query, resets scroll and rebuilds the whole screen, asking
            // for the box to be refocused afterwards.
            searchBox.method_1863(val -> {
                searchQuery = val == null ? "" : val.toLowerCase(Locale.ROOT);
                this.scrollOffset = 0;
                this.refocusSearchBoxAfterInit = true;
                pendingInit = true;
            });
            addFixedWidget(searchBox);

            // Adds the ids currently shown: the disabled view's ids when it is on, otherwise the
            // normal filtered list.
            addFixedWidget(class_4185.method_46430(class_2561.method_43471("firststeps.config.button.select_all"), btn -> {
                if (this.showingDisabledStructures) {
                    this.selectedStructures.addAll(getFilteredDisabledStructures());
                } else {
                    this.selectedStructures.addAll(getFilteredStructures());
                }
                this.scrollOffset = 0;
                this.pendingInit = true;
            }).method_46434(row1ButtonsStartX, controlsY + 1, selectAllW, 14).method_46431());

            // Toggling the view clears the selection so hidden entries cannot stay selected.
            addFixedWidget(class_4185.method_46430(class_2561.method_43471("firststeps.config.button.select_disabled"), btn -> {
                this.showingDisabledStructures = !this.showingDisabledStructures;
                this.selectedStructures.clear();
                this.scrollOffset = 0;
                this.pendingInit = true;
            }).method_46434(row1ButtonsStartX + selectAllW + compactGap, controlsY + 1, selectDisabledW, 14).method_46431());

            addFixedWidget(class_4185.method_46430(class_2561.method_43471("firststeps.config.button.deselect_all"), btn -> {
                this.selectedStructures.clear();
                this.scrollOffset = 0;
                this.pendingInit = true;
            }).method_46434(row1ButtonsStartX + selectAllW + compactGap + selectDisabledW + compactGap, controlsY + 1, deselectAllW, 14).method_46431());

            int row2Y = controlsY + 18;
            int actionGap = 4;
            int personalizeW = 76;
            int resetW = 76;
            int addW = 72;
            int deleteW = 72;
            // Four buttons of 76, 76, 72 and 72 pixels with three 4 pixel gaps, 308 in all,
            // centred.
            int row2StartX = centerX - (personalizeW + resetW + addW + deleteW + actionGap * 3) / 2;

            // With nothing selected the editor targets all structures; otherwise the selected ids,
            // sorted by name.
            addFixedWidget(class_4185.method_46430(class_2561.method_43471("firststeps.config.button.enable_pers"), btn -> {
                this.editingAllStructures = this.selectedStructures.isEmpty();
                this.targetStructuresForPersonalization.clear();
                if (!this.editingAllStructures) {
                    this.targetStructuresForPersonalization.addAll(sortStructureIds(this.selectedStructures));
                }
                switchTab(TAB_PERSONALIZATION);
            }).method_46434(row2StartX, row2Y, personalizeW, 14).method_46431());

            // The customStructures entries of the selected ids are removed. Set rows contribute
            // their members, and the parent that Apply writes to for them is removed as well.
            addFixedWidget(class_4185.method_46430(class_2561.method_43471("firststeps.config.button.reset_selected"), btn -> {
                ModConfig cfg = ModConfig.getInstance();
                // With nothing selected there is nothing to reset.
                if (this.selectedStructures.isEmpty())
                    return;
                for (String id : this.selectedStructures) {
                    resetStructurePersonalization(cfg, id);
                }
                resetStructurePersonalization(cfg, findCommonStructureSetParent(new ArrayList<>(this.selectedStructures)));
                rebuildAllStructureState(cfg);
                this.selectedStructures.clear();
                ModConfig.save();
                this.scrollOffset = 0;
                this.pendingInit = true;
            }).method_46434(row2StartX + personalizeW + actionGap, row2Y, resetW, 14).method_46431());

            // Adds the typed id, normalized, to the user list if absent, lists it under its own id
            // as name until the next load formats it, then selects it and makes it the search
            // text.
            addFixedWidget(class_4185.method_46430(class_2561.method_43471("firststeps.config.button.add_struct"), btn -> {
                ModConfig cfg = ModConfig.getInstance();
                String rawInput = searchBox != null ? searchBox.method_1882() : searchQuery;
                // Uses the box's current text rather than the stored query, which is lowercased
                // only.
                String val = normalizeStructureIdInput(rawInput);
                if (!val.isEmpty()) {
                    if (!cfg.addedStructures.contains(val))
                        cfg.addedStructures.add(val);
                    allStructures.putIfAbsent(val, val);
                    this.selectedStructures.clear();
                    this.selectedStructures.add(val);
                    this.searchQuery = val;
                    if (this.searchBox != null) this.searchBox.method_1852(val);
                    ModConfig.save();
                    this.scrollOffset = 0;
                    this.pendingInit = true;
                }
            }).method_46434(row2StartX + personalizeW + actionGap + resetW + actionGap, row2Y, addW, 14).method_46431());

            // Removes user-added ids: the selected ones, or the typed id when nothing is selected;
            // ids that came from any other source are left in place.
            addFixedWidget(class_4185.method_46430(class_2561.method_43471("firststeps.config.button.del_struct"), btn -> {
                ModConfig cfg = ModConfig.getInstance();
                String rawInput = searchBox != null ? searchBox.method_1882() : searchQuery;
                String typedId = normalizeStructureIdInput(rawInput);
                LinkedHashSet<String> targetsToDelete = new LinkedHashSet<>(this.selectedStructures);
                if (targetsToDelete.isEmpty() && !typedId.isEmpty()) {
                    targetsToDelete.add(typedId);
                }
                boolean changed = false;
                for (String id : targetsToDelete) {
                    // Only a successful removal from addedStructures also drops the id's override
                    // and selection, and only then does anything rebuild.
                    if (cfg.addedStructures.remove(id)) {
                        allStructures.remove(id);
                        cfg.customStructures.remove(id);
                        this.selectedStructures.remove(id);
                        changed = true;
                    }
                }
                if (changed) {
                    this.searchQuery = "";
                    if (this.searchBox != null) this.searchBox.method_1852("");
                    ModConfig.save();
                    this.scrollOffset = 0;
                    this.pendingInit = true;
                }
            }).method_46434(row2StartX + personalizeW + actionGap + resetW + actionGap + addW + actionGap, row2Y, deleteW, 14).method_46431());

            buildStructureButtons();
        }

        private void applySearchFilter() {
            this.scrollOffset = 0;
            for (class_339 w : scrollableWidgets) {
                try {
                    method_37066(w);
                } catch (Exception ignored) {
                }
            }
            scrollableWidgets.clear();
            buildStructureButtons();
            maxScrollOffset = Math.max(0, maxScrollOffset);
            updateCountInfo();
            updateScrollableWidgetsVisibility();
            if (this.searchBox != null) {
                // 保持搜索框的输入焦点
                this.method_25395(this.searchBox);
            }
        }

        /**
         * Replaces the two count labels beside Done; on other tabs it only removes the old pair.
         */
        private void updateCountInfo() {
            // 清理旧的 count 组件（从 widgets 和 fixedWidgets 中移除）
            for (class_339 w : countInfoWidgets) {
                // Removed from the screen and from fixedWidgets, otherwise each call would stack
                // another pair.
                try { method_37066(w); } catch (Exception ignored) {}
                fixedWidgets.remove(w);
            }
            countInfoWidgets.clear();
            if (currentTab != TAB_STRUCTURE_LIST) return;
            // Labels start 8 pixels right of Done, e.g. a width of 800 gives 300 + 200 + 8 = 508.
            int doneX = this.field_22789 / 2 - BUTTON_WIDTH / 2;
            int doneY = this.field_22790 - 27;
            int infoX = doneX + BUTTON_WIDTH + 8;
            String totalText = class_2561.method_43469("firststeps.config.info.total", this.filteredStructureCount).getString();
            String modText = class_2561.method_43469("firststeps.config.info.modules", this.filteredModCount).getString();
            // 按较宽一行的文本宽度贴近右边缘
            int maxW = Math.max(this.field_22793.method_1727(totalText), this.field_22793.method_1727(modText));
            int rightEdge = this.field_22789 - 8;
            // The start is pulled left just enough for the wider label to end 8 pixels before the
            // right edge.
            infoX = Math.min(rightEdge - maxW, infoX); // 不要为了对齐而把文字推到屏幕外面
            // Labels are drawn by hand, ignore clicks and have field_22763 cleared, so they never
            // take focus.
            class_339 w1 = new class_339(infoX, doneY + 1, this.field_22793.method_1727(totalText), 10, class_2561.method_43470(totalText)) {
                { this.field_22763 = false; }
                @Override public void method_48579(class_332 g, int mx, int my, float pt) {
                    g.method_25303(class_310.method_1551().field_1772, totalText, this.method_46426(), this.method_46427(), 0xFFFFFF99);
                }
                @Override protected void method_47399(class_6382 n) {}
                @Override public boolean method_25402(class_11909 button, boolean doubleClick) {
                    return false;
                }
            };
            class_339 w2 = new class_339(infoX, doneY + 11, this.field_22793.method_1727(modText), 10, class_2561.method_43470(modText)) {
                { this.field_22763 = false; }
                @Override public void method_48579(class_332 g, int mx, int my, float pt) {
                    g.method_25303(class_310.method_1551().field_1772, modText, this.method_46426(), this.method_46427(), 0xFFFFFF99);
                }
                @Override protected void method_47399(class_6382 n) {}
                @Override public boolean method_25402(class_11909 button, boolean doubleClick) {
                    return false;
                }
            };
            // 加入 countInfoWidgets 追踪，加入 fixedWidgets 防止被 updateScrollableWidgetsVisibility 隐藏
            countInfoWidgets.add(w1);
            countInfoWidgets.add(w2);
            addFixedWidget(w1);
            addFixedWidget(w2);
        }

        /**
         * Builds one row per listed id grouped by namespace: a 10 pixel header per group, 18
         * pixels per row, 4 extra before every group but the first; also sets the counts and
         * maxScrollOffset.
         */
        private void buildStructureButtons() {
            int centerX = this.field_22789 / 2;
            int controlsY = TOP_MARGIN - 15;
            int row2Y = controlsY + 18;
            int listStartY = row2Y + 20;
            // The disabled view lists only disabled ids, auto-disabled included.
            List<String> filtered = this.showingDisabledStructures ? getFilteredDisabledStructures() : getFilteredStructures();
            Map<String, List<String>> groupedStructures = groupStructuresByCategory(filtered);
            this.filteredStructureCount = filtered.size();
            // Mods are counted by display label, so namespaces mapped to the same label count
            // once.
            this.filteredModCount = (int) filtered.stream().map(this::getDisplayNamespace).distinct().count();

            int y = listStartY - scrollOffset;
            ModConfig cfg = ModConfig.getInstance();
            for (Map.Entry<String, List<String>> entry : groupedStructures.entrySet()) {
                // Each group is sorted with the same order the whole list uses.
                entry.getValue().sort(this::compareStructureListOrder);
                if (y != listStartY - scrollOffset) {
                    y += 4;
                }
                String categoryDisplayName = getStructureCategoryDisplayName(entry.getKey());
                addTextLabel(categoryDisplayName, centerX - this.field_22793.method_1727(categoryDisplayName) / 2, y, 0xFFFF80A0);
                y += 10;

                for (String id : entry.getValue()) {
                    // Set rows are checked per row because the list may contain both a set and its
                    // members.
                    boolean isSet = StructureFilterRules.isStructureSet(id);
                    boolean isSelected;
                    boolean isDisabled;
                    String displayDesc;

                    // A set row counts as selected only when every member is selected, and is
                    // never marked disabled or described.
                    if (isSet) {
                        Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                        long selectedCount = members.stream().filter(this.selectedStructures::contains).count();
                        isSelected = selectedCount == members.size();
                        isDisabled = false;
                        displayDesc = "";
                    } else {
                        isSelected = this.selectedStructures.contains(id);
                        isDisabled = isListedDisabledStructure(id);
                        String desc = getCustomDescription(cfg, id);
                        String disableReason = getStructureDisableReason(id);
                        displayDesc = disableReason.isEmpty() ? desc : desc.isEmpty() ? disableReason : disableReason + "；" + desc;
                    }

                    // Rows are 310 pixels wide and 16 high, centred on the screen.
                    StructureButton btn = new StructureButton(
                            centerX - 155,
                            y,
                            310,
                            16,
                            getStructureListButtonText(id),
                            isSelected,
                            isDisabled,
                            displayDesc,
                            isSet,
                            b -> {
                                // A set row toggles all its members together: any unselected
                                // member means select all, otherwise deselect all; other rows
                                // toggle their own id.
                                if (isSet) {
                                    Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                                    long selectedCount = members.stream().filter(this.selectedStructures::contains).count();
                                    if (selectedCount == members.size()) {
                                        this.selectedStructures.removeAll(members);
                                    } else {
                                        this.selectedStructures.addAll(members);
                                    }
                                } else if (this.selectedStructures.contains(id)) {
                                    this.selectedStructures.remove(id);
                                } else {
                                    this.selectedStructures.add(id);
                                }
                                // The rebuild keeps the scroll position, capped to the last known
                                // maximum.
                                int savedScroll = this.scrollOffset;
                                this.pendingInit = true;
                                if (this.maxScrollOffset > 0) {
                                    this.scrollOffset = Math.min(savedScroll, this.maxScrollOffset);
                                }
                            });
                    addScrollableWidget(btn);
                    y += 18;
                }
            }

            y += 10;
            // Same scroll bound formula as the other tabs.
            maxScrollOffset = Math.max(0, y - getScrollAreaBottom() + scrollOffset + 10);
        }

        private List<String> getFilteredStructures() {
            return getFilteredStructures(false);
        }

        /**
         * Returns one id per namespace and display name, filtered by the search text, with
         * auto-disabled ids hidden unless requested, in list order.
         */
        private List<String> getFilteredStructures(boolean showDisabledOnly) {
            String q = searchQuery == null ? "" : searchQuery.toLowerCase(Locale.ROOT);

            LinkedHashMap<String, String> uniqueByDisplayKey = new LinkedHashMap<>();
            for (String id : allStructures.keySet()) {
                if (id == null) {
                    continue;
                }
                String canonicalId = getCanonicalStructureListId(id);
                // Ids in the same namespace with the same shown name collapse to the first one
                // found, e.g. two aliases both named "Plains Village" appear once.
                String displayKey = getStructureNamespace(canonicalId).toLowerCase(Locale.ROOT) + "|"
                        + getStructureListDisplayName(canonicalId).toLowerCase(Locale.ROOT);
                uniqueByDisplayKey.putIfAbsent(displayKey, canonicalId);
            }

            // The query matches either the id or the shown name, ignoring case; an empty query
            // keeps everything.
            return uniqueByDisplayKey.values().stream()
                    .filter(id -> {
                        String translatedName = getStructureListDisplayName(id);
                        String safeTranslatedName = translatedName == null ? id : translatedName;
                        return id.toLowerCase(Locale.ROOT).contains(q)
                                || safeTranslatedName.toLowerCase(Locale.ROOT).contains(q);
                    })
                    .filter(id -> showDisabledOnly || !isAutoDisabledStructure(id))
                    .sorted(this::compareStructureListOrder)
                    .collect(Collectors.toList());
        }

        /**
         * Orders vanilla ids first, then by display namespace, then by shown name, all ignoring
         * case.
         */
        private int compareStructureListOrder(String left, String right) {
            boolean leftVanilla = "minecraft".equals(getStructureNamespace(left));
            boolean rightVanilla = "minecraft".equals(getStructureNamespace(right));
            if (leftVanilla != rightVanilla) {
                return leftVanilla ? -1 : 1;
            }

            int namespaceCompare = getDisplayNamespace(left).compareToIgnoreCase(getDisplayNamespace(right));
            if (namespaceCompare != 0) {
                return namespaceCompare;
            }

            return getStructureListDisplayName(left).compareToIgnoreCase(getStructureListDisplayName(right));
        }

        /**
         * Anything without a colon, and null or blank, counts as vanilla.
         */
        private String getStructureNamespace(String id) {
            if (id == null || id.isBlank() || !id.contains(":")) {
                return "minecraft";
            }
            return id.substring(0, id.indexOf(':'));
        }

        /**
         * Maps a namespace to the label used in headers and counts, through a fixed table in which
         * several alias namespaces share one label; unknown namespaces are shown as they are.
         */
        private String getDisplayNamespace(String id) {
            String namespace = getStructureNamespace(id);
            if (namespace == null || namespace.isBlank() || "minecraft".equalsIgnoreCase(namespace)) {
                return "Minecraft";
            }

            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "terralith" -> "Terralith";
                case "trek" -> "Trek";
                case "qraftyfied", "qrafty", "mr_qraftyfied" -> "qraftyfied: STRUCTURES";
                case "repurposed_structures" -> "Repurposed Structures";
                case "biomesoplenty" -> "BiomesOPlenty";
                case "mvs" -> "MVS - Moog's Voyager Structures";
                case "structory" -> "Structory";
                case "additionalstructures" -> "AdditionalStructures";
                case "dungeonsandtaverns" -> "Dungeons and Taverns";
                default -> namespace;
            };
        }

        private String getStructureCategory(String id) {
            String normalized = normalizeKnownStructureId(id);
            String path = normalized.contains(":") ? normalized.substring(normalized.indexOf(':') + 1) : normalized;

            if (matchesCategoryRules(path,
                    "village", "town", "city", "settlement", "camp", "campsite", "outpost",
                    "fort", "fortress", "castle", "keep", "manor", "mansion", "residence",
                    "citadel", "lodge", "barn", "smithy")) {
                return "settlements";
            }
            if (matchesCategoryRules(path,
                    "temple", "shrine", "pyramid", "monument", "church", "cathedral",
                    "monastery", "mausoleum", "sanctum", "sanctuary")) {
                return "temples";
            }
            if (matchesCategoryRules(path,
                    "tower", "watchtower", "lighthouse", "spire", "obelisk", "windmill", "watermill")) {
                return "towers";
            }
            if (matchesCategoryRules(path,
                    "dungeon", "crypt", "catacomb", "lair", "stronghold", "mineshaft",
                    "chambers", "cave", "bunker", "burrow", "sewer", "grotto", "vault")) {
                return "dungeons";
            }
            if (matchesCategoryRules(path,
                    "ruin", "ruins", "rubble", "fossil", "wreck", "portal", "remains",
                    "remain", "debris", "shipwreck")) {
                return "ruins";
            }
            if (matchesCategoryRules(path,
                    "tree", "hive", "oasis", "spring", "waterfall", "island", "reef", "geode",
                    "vent", "garden", "hill", "pool", "pit")) {
                return "nature";
            }
            return "other";
        }

        private boolean matchesCategoryRules(String path, String... rules) {
            if (path == null || path.isBlank() || rules == null) {
                return false;
            }
            String lowerPath = path.toLowerCase(Locale.ROOT);
            for (String rule : rules) {
                if (rule == null || rule.isBlank()) {
                    continue;
                }
                String lowerRule = rule.toLowerCase(Locale.ROOT);
                if (lowerPath.equals(lowerRule)
                        || lowerPath.startsWith(lowerRule + "_")
                        || lowerPath.endsWith("_" + lowerRule)
                        || lowerPath.contains("_" + lowerRule + "_")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Group keys are namespaces, so ":any" is appended only to let getDisplayNamespace split a
         * namespace from a fake path; blank and vanilla keys give the vanilla label.
         */
        private String getStructureCategoryDisplayName(String categoryKey) {
            if (categoryKey == null
                    || categoryKey.isBlank()
                    || "minecraft".equalsIgnoreCase(categoryKey)) {
                return getDisplayNamespace("minecraft:any");
            }
            return getDisplayNamespace(categoryKey + ":any");
        }

        private String getStructureListModLabel(String id) {
            return getDisplayNamespace(id);
        }

        /**
         * Row label: the shown name plus " (n)" for structure sets with n members; cached per id
         * until the next rebuild.
         */
        private String getStructureListButtonText(String id) {
            String cached = buttonTextCache.get(id);
            if (cached != null) {
                return cached;
            }

            String result = getStructureListDisplayName(id);
            try {
                if (StructureFilterRules.isStructureSet(id)) {
                    Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                    result += " (" + members.size() + ")";
                }
            } catch (Exception ignored) {
            }

            buttonTextCache.put(id, result);
            return result;
        }

        /**
         * Groups ids by canonical namespace, vanilla first, then other namespaces in the order
         * they first appear; empty groups are removed.
         */
        private Map<String, List<String>> groupStructuresByCategory(List<String> ids) {
            LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
            // Pre-inserting the vanilla key fixes its position at the front of the map.
            grouped.put("minecraft", new ArrayList<>());

            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            if (ids != null) {
                uniqueIds.addAll(ids);
            }

            for (String id : uniqueIds) {
                String namespace = getStructureNamespace(id);
                if ("minecraft".equalsIgnoreCase(namespace)) {
                    grouped.computeIfAbsent("minecraft", key -> new ArrayList<>()).add(id);
                } else {
                    String canonical = getCanonicalNamespace(namespace);
                    grouped.computeIfAbsent(canonical, key -> new ArrayList<>()).add(id);
                }
            }
            grouped.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            return grouped;
        }

        /**
         * Folds alias namespaces into one lowercase group key so their ids are listed together.
         */
        private String getCanonicalNamespace(String namespace) {
            if (namespace == null || namespace.isBlank()) {
                return "minecraft";
            }
            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "qrafty", "mr_qraftyfied" -> "qraftyfied";
                default -> namespace.toLowerCase(Locale.ROOT);
            };
        }

        /**
         * Normalizes typed ids like normalizeKnownStructureId: trimmed, lowercased, with
         * "minecraft:" added when there is no colon.
         */
        private String normalizeStructureIdInput(String rawInput) {
            if (rawInput == null) {
                return "";
            }
            String val = rawInput.trim().toLowerCase(Locale.ROOT);
            if (val.isEmpty()) {
                return "";
            }
            if (!val.contains(":")) {
                val = "minecraft:" + val;
            }
            return val;
        }

        /**
         * Label on the left, 90 pixel box right-aligned to the button column; returns the y for
         * the next row, 20 pixels lower.
         */
        private int addCompactGlobalInput(int centerX, int y, String label, String value,
                Consumer<String> responder) {
            addTextLabel(label, centerX - BUTTON_WIDTH / 2, y + 4);
            int inputRightX = centerX + BUTTON_WIDTH / 2;
            int inputX = inputRightX - COMPACT_INPUT_WIDTH;
            class_342 input = new class_342(this.field_22793, inputX, y, COMPACT_INPUT_WIDTH,
                    16, class_2561.method_43470(label));
            input.method_1852(safeInputValue(value));
            input.method_1863(responder);
            addScrollableWidget(input);
            return y + 20;
        }

        /**
         * Label on the left, 100 pixel box in the right half of the column; returns y plus 20.
         */
        private int addPersInput(int centerX, int y, String label, String value,
                Consumer<String> responder) {
            addTextLabel(label, centerX - BUTTON_WIDTH / 2, y + 4);
            class_342 input = new class_342(this.field_22793, centerX - BUTTON_WIDTH / 2 + 100, y, 100, 16,
                    class_2561.method_43470(label));
            input.method_1852(safeInputValue(value));
            input.method_1863(responder);
            addScrollableWidget(input);
            return y + 20;
        }

        /**
         * Scrolled, non-interactive label for pre-formatted text: it draws itself, ignores clicks
         * and has field_22763 cleared.
         */
        private void addTextLabel(class_5481 text, int x, int y, int color) {
            addScrollableWidget(new class_339(x, y, this.field_22793.method_30880(text), 10,
                    class_2561.method_43473()) {
                {
                    this.field_22763 = false;
                }

                @Override
                public void method_48579(class_332 g, int mx, int my, float pt) {
                    g.method_35720(class_310.method_1551().field_1772, text,
                            this.method_46426(), this.method_46427(), color);
                }

                @Override
                protected void method_47399(class_6382 n) {
                }

                @Override
                public boolean method_25402(class_11909 button, boolean doubleClick) {
                    return false;
                }
            });
        }

        /**
         * Same kind of label, but fixed, so it neither scrolls nor gets hidden.
         */
        private void addFixedFormattedLabel(class_5481 text, int x, int y, int color) {
            addFixedWidget(new class_339(x, y, this.field_22793.method_30880(text), 10,
                    class_2561.method_43473()) {
                {
                    this.field_22763 = false;
                }

                @Override
                public void method_48579(class_332 g, int mx, int my, float pt) {
                    g.method_35720(class_310.method_1551().field_1772, text,
                            this.method_46426(), this.method_46427(), color);
                }

                @Override
                protected void method_47399(class_6382 n) {
                }

                @Override
                public boolean method_25402(class_11909 button, boolean doubleClick) {
                    return false;
                }
            });
        }

        /**
         * Fixed label for a plain string, used by the error view.
         */
        private void addFixedLabel(String text, int x, int y, int color) {
            addFixedWidget(new class_339(x, y, this.field_22793.method_1727(text), 10,
                    class_2561.method_43470(text)) {
                {
                    this.field_22763 = false;
                }

                @Override
                public void method_48579(class_332 g, int mx, int my, float pt) {
                    g.method_25303(class_310.method_1551().field_1772, text,
                            this.method_46426(), this.method_46427(), color);
                }

                @Override
                protected void method_47399(class_6382 n) {
                }

                @Override
                public boolean method_25402(class_11909 button, boolean doubleClick) {
                    return false;
                }
            });
        }

        /**
         * Default colour for scrolled string labels.
         */
        private void addTextLabel(String text, int x, int y) {
            addTextLabel(text, x, y, 0xFFFFFFFF);
        }

        private void addTextLabel(String text, int x, int y, int color) {
            addScrollableWidget(new class_339(x, y, this.field_22793.method_1727(text), 10,
                    class_2561.method_43470(text)) {
                {
                    this.field_22763 = false;
                }

                @Override
                public void method_48579(class_332 g, int mx, int my, float pt) {
                    g.method_25303(class_310.method_1551().field_1772, text,
                            this.method_46426(), this.method_46427(), color);
                }

                @Override
                protected void method_47399(class_6382 n) {
                }

                @Override
                public boolean method_25402(class_11909 button, boolean doubleClick) {
                    return false;
                }
            });
        }

        private int parseHex(String val) {
            // Strips "#" and reads the rest as a base 16 long, then keeps the low 32 bits; blank
            // or non-hex text throws NumberFormatException, which every caller catches.
            return (int) Long.parseLong(val.replace("#", ""), 16);
        }

        /**
         * Writes the editor draft to the live config. In global mode the globals are replaced
         * first, and every listed structure that is not auto-disabled then has its effective look
         * compacted against the new globals. Overrides that now equal the global value disappear,
         * and structures without overrides follow the new globals. For a shared structure set
         * parent, the result is stored once on the parent and the members' own entries, other
         * than the parent's, are removed. A batch edit copies only dirty fields onto each
         * target's effective values. A single edit compacts the whole draft against that target's
         * base.
         */
        private void savePers(ModConfig.Personalization p) {
            ModConfig cfg = ModConfig.getInstance();
            if (isEditingGlobalPersonalization()) {
                applyPersonalizationToGlobal(cfg, p);
                // Built after the globals changed, so it reflects the new values.
                ModConfig.Personalization newBase = createPersonalizationFromGlobal(cfg);

                // Auto-disabled ids are skipped, leaving their entries as they were.
                for (String id : sortStructureIds(allStructures.keySet())) {
                    if (isAutoDisabledStructure(id)) {
                        continue;
                    }
                    // Effective values combine the new base with the old override; e.g. old global
                    // scale 100, override 120, new global 120 gives effective 120, which compacts
                    // to nothing and removes the entry.
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, id);
                    ModConfig.Personalization compact = compactPersonalizationAgainstBase(newBase, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(id);
                    } else {
                        cfg.customStructures.put(id, compact.copy());
                    }
                }

                clearPersonalizationEditorDraft();
                return;
            }

            List<String> targets = getActivePersonalizationTargets();
            // A shared parent means the edit is stored once on the parent.
            String commonSetParent = findCommonStructureSetParent(targets);
            if (commonSetParent != null) {
                ModConfig.Personalization effective = getEffectivePersonalization(cfg, commonSetParent);
                // Only the changed fields replace the parent's effective values.
                if (isBatchPersonalizationEdit()) {
                    applyDirtyFieldsToPersonalization(effective, p);
                } else {
                    effective = mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, commonSetParent), p);
                }
                ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, commonSetParent, effective);
                if (compact == null) {
                    cfg.customStructures.remove(commonSetParent);
                } else {
                    cfg.customStructures.put(commonSetParent, compact.copy());
                }
                // Members' own entries are dropped so they inherit the parent's values through
                // their base.
                for (String target : targets) {
                    if (!target.equals(commonSetParent)) {
                        cfg.customStructures.remove(target);
                    }
                }
            } else if (isBatchPersonalizationEdit()) {
                // Example: with only titleColor dirty, a target whose scale is 150 gets the new
                // colour and keeps scale 150.
                for (String target : targets) {
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, target);
                    applyDirtyFieldsToPersonalization(effective, p);
                    ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(target);
                    } else {
                        cfg.customStructures.put(target, compact.copy());
                    }
                }
            } else {
                // A single target takes the whole draft; fields equal to its base are dropped by
                // compacting.
                for (String target : targets) {
                    ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, p);
                    if (compact == null) {
                        cfg.customStructures.remove(target);
                    } else {
                        cfg.customStructures.put(target, compact.copy());
                    }
                }
            }
            // Empty entries go first, then the derived state is rebuilt.
            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
            clearPersonalizationEditorDraft();
        }

        /**
         * Copies only the fields named in dirtyPersonalizationFields, nulls included.
         */
        private void applyDirtyFieldsToPersonalization(ModConfig.Personalization target, ModConfig.Personalization source) {
            if (dirtyPersonalizationFields.contains("showTitle")) target.showTitle = source.showTitle;
            if (dirtyPersonalizationFields.contains("titleColor")) target.titleColor = source.titleColor;
            if (dirtyPersonalizationFields.contains("titleOpacity")) target.titleOpacity = source.titleOpacity;
            if (dirtyPersonalizationFields.contains("titlePosX")) target.titlePosX = source.titlePosX;
            if (dirtyPersonalizationFields.contains("titlePosY")) target.titlePosY = source.titlePosY;
            if (dirtyPersonalizationFields.contains("titleScale")) target.titleScale = source.titleScale;
            if (dirtyPersonalizationFields.contains("titleStay")) target.titleStay = source.titleStay;
            if (dirtyPersonalizationFields.contains("titleShadow")) target.titleShadow = source.titleShadow;
            if (dirtyPersonalizationFields.contains("showSubtitle")) target.showSubtitle = source.showSubtitle;
            if (dirtyPersonalizationFields.contains("subtitleColor")) target.subtitleColor = source.subtitleColor;
            if (dirtyPersonalizationFields.contains("subtitleOpacity")) target.subtitleOpacity = source.subtitleOpacity;
            if (dirtyPersonalizationFields.contains("subtitlePosX")) target.subtitlePosX = source.subtitlePosX;
            if (dirtyPersonalizationFields.contains("subtitlePosY")) target.subtitlePosY = source.subtitlePosY;
            if (dirtyPersonalizationFields.contains("subtitleScale")) target.subtitleScale = source.subtitleScale;
            if (dirtyPersonalizationFields.contains("subtitleStay")) target.subtitleStay = source.subtitleStay;
            if (dirtyPersonalizationFields.contains("subtitleShadow")) target.subtitleShadow = source.subtitleShadow;
            if (dirtyPersonalizationFields.contains("showPrefix")) target.showPrefix = source.showPrefix;
            if (dirtyPersonalizationFields.contains("prefixColor")) target.prefixColor = source.prefixColor;
            if (dirtyPersonalizationFields.contains("sound")) target.sound = source.sound;
            if (dirtyPersonalizationFields.contains("volume")) target.volume = source.volume;
        }

        /**
         * Builds the row description: the manually-disabled label for explicitly silenced ids,
         * otherwise a summary of which fields differ from the base, grouped as title, subtitle,
         * prefix and sound.
         */
        private String getCustomDescription(ModConfig cfg, String id) {
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return class_2561.method_43471("firststeps.config.label.manually_disabled").getString();
            }

            // The auto entry, then the custom entry, is laid over the base so the summary reflects
            // both.
            ModConfig.Personalization source = getPersonalizationBaseForStructure(cfg, id);
            if (cfg != null) {
                if (isAutoDisabledStructure(id) && cfg.autoDisabledStructures != null) {
                    ModConfig.Personalization autoEntry = cfg.autoDisabledStructures.get(id);
                    if (autoEntry != null) {
                        source = mergePersonalizationWithBase(source, autoEntry);
                    }
                }
                if (cfg.customStructures != null) {
                    ModConfig.Personalization customEntry = cfg.customStructures.get(id);
                    if (customEntry != null) {
                        source = mergePersonalizationWithBase(source, customEntry);
                    }
                }
            }

            // Differences are measured against the same base again; none found but an entry
            // present means its values equal the base.
            ModConfig.Personalization p = compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
            if (p == null) {
                if (cfg.customStructures == null || !cfg.customStructures.containsKey(id)) {
                    return "";
                }
                p = cfg.customStructures.get(id);
            }
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return class_2561.method_43471("firststeps.config.label.manually_disabled").getString();
            }
            String shadowText = class_2561.method_43471("firststeps.config.prop.shadow").getString();
            String onText = class_2561.method_43471("firststeps.config.prop.on").getString();
            String offText = class_2561.method_43471("firststeps.config.prop.off").getString();
            String volumeText = class_2561.method_43471("firststeps.config.prop.volume").getString();

            List<String> titleChanged = new ArrayList<>();
            // A hidden title collapses that section to the single off label.
            if (p.showTitle != null && !p.showTitle) {
                titleChanged.add(offText);
            } else {
                if (p.showTitle != null)
                    titleChanged.add(onText);
                if (p.titleColor != null)
                    titleChanged.add(class_2561.method_43471("firststeps.config.prop.color").getString());
                if (p.titleOpacity != null)
                    titleChanged.add(class_2561.method_43471("firststeps.config.prop.opacity").getString());
                if (p.titlePosX != null)
                    titleChanged.add(class_2561.method_43471("firststeps.config.prop.posx").getString());
                if (p.titlePosY != null)
                    titleChanged.add(class_2561.method_43471("firststeps.config.prop.posy").getString());
                if (p.titleScale != null)
                    titleChanged.add(class_2561.method_43471("firststeps.config.prop.scale").getString());
                if (p.titleStay != null)
                    titleChanged.add(class_2561.method_43471("firststeps.config.prop.stay").getString());
                if (p.titleShadow != null)
                    titleChanged.add(shadowText + (p.titleShadow ? onText : offText));
            }

            List<String> subtitleChanged = new ArrayList<>();
            if (p.showSubtitle != null && !p.showSubtitle) {
                subtitleChanged.add(offText);
            } else {
                if (p.showSubtitle != null)
                    subtitleChanged.add(onText);
                if (p.subtitleColor != null)
                    subtitleChanged.add(class_2561.method_43471("firststeps.config.prop.color").getString());
                if (p.subtitleOpacity != null)
                    subtitleChanged.add(class_2561.method_43471("firststeps.config.prop.opacity").getString());
                if (p.subtitlePosX != null)
                    subtitleChanged.add(class_2561.method_43471("firststeps.config.prop.posx").getString());
                if (p.subtitlePosY != null)
                    subtitleChanged.add(class_2561.method_43471("firststeps.config.prop.posy").getString());
                if (p.subtitleScale != null)
                    subtitleChanged.add(class_2561.method_43471("firststeps.config.prop.scale").getString());
                if (p.subtitleStay != null)
                    subtitleChanged.add(class_2561.method_43471("firststeps.config.prop.stay").getString());
                if (p.subtitleShadow != null)
                    subtitleChanged.add(shadowText + (p.subtitleShadow ? onText : offText));
            }

            List<String> prefixChanged = new ArrayList<>();
            if (p.showPrefix != null && !p.showPrefix) {
                prefixChanged.add(offText);
            } else {
                if (p.showPrefix != null)
                    prefixChanged.add(onText);
                if (p.prefixColor != null)
                    prefixChanged.add(class_2561.method_43471("firststeps.config.prop.color").getString());
            }

            List<String> soundChanged = new ArrayList<>();
            // Silence is judged on the effective sound and volume, not only on the overridden
            // fields.
            String effectiveSound = p.sound != null ? p.sound : (source.sound != null ? source.sound : "");
            Integer effectiveVolume = p.volume != null ? p.volume : (source.volume != null ? source.volume : 0);
            boolean soundIsOff = isSoundDisabled(effectiveSound, effectiveVolume);
            if (soundIsOff) {
                soundChanged.add(offText);
            } else {
                if (p.sound != null)
                    soundChanged.add(class_2561.method_43471("firststeps.config.prop.replace").getString());
                if (p.volume != null)
                    soundChanged.add(volumeText + " " + p.volume);
            }

            // Each non-empty section becomes "<section>：<parts joined by />".
            List<String> sections = new ArrayList<>();
            if (!titleChanged.isEmpty())
                sections.add(class_2561.method_43471("firststeps.config.section.maintitle").getString() + "："
                        + String.join("/", titleChanged));
            if (!subtitleChanged.isEmpty())
                sections.add(class_2561.method_43471("firststeps.config.section.subtitle").getString() + "："
                        + String.join("/", subtitleChanged));
            if (!prefixChanged.isEmpty())
                sections.add(class_2561.method_43471("firststeps.config.show_prefix").getString() + "："
                        + String.join("/", prefixChanged));
            if (!soundChanged.isEmpty())
                sections.add(class_2561.method_43471("firststeps.config.section.sound").getString() + "："
                        + String.join("/", soundChanged));
            // Sections joined by "；", e.g. "<title label>：<colour>/<scale>；<sound label>：<volume>
            // 50"; when nothing is listed the generic modified label is used.
            String result = String.join("；", sections);
            return result.isEmpty() ? class_2561.method_43471("firststeps.config.label.modified").getString() : result;
        }

        private boolean isPersonalizationFullyDisabled(ModConfig.Personalization p) {
            return p != null
                    && Boolean.FALSE.equals(p.showTitle)
                    && Boolean.FALSE.equals(p.showSubtitle)
                    && isSoundDisabled(p.sound, p.volume);
        }

        /**
         * The list tab's area starts at 72 so rows scroll under the two fixed control rows; other
         * tabs start at 50.
         */
        private int getScrollAreaTop() {
            return currentTab == TAB_STRUCTURE_LIST ? 72 : TOP_MARGIN;
        }

        /**
         * The area always ends 35 pixels above the bottom, leaving room for Done.
         */
        private int getScrollAreaBottom() {
            return this.field_22790 - BOTTOM_MARGIN;
        }

        /**
         * Width 800 gives 800 - 12 - 8 = 780.
         */
        private int getScrollbarVisualX() {
            return this.field_22789 - SCROLLBAR_RIGHT_MARGIN - SCROLLBAR_VISUAL_WIDTH;
        }

        /**
         * Centres the 24 pixel hitbox on the bar: 780 - 8 = 772 to 796.
         */
        private int getScrollbarHitboxLeft() {
            return getScrollbarVisualX() - Math.max(0, (SCROLLBAR_HITBOX_WIDTH - SCROLLBAR_VISUAL_WIDTH) / 2);
        }

        private int getScrollbarHitboxRight() {
            return getScrollbarHitboxLeft() + SCROLLBAR_HITBOX_WIDTH;
        }

        /**
         * At least 1 so later divisions never use zero.
         */
        private int getScrollbarTrackHeight() {
            return Math.max(1, getScrollAreaBottom() - getScrollAreaTop());
        }

        /**
         * Thumb length is the visible share of the content: track 395 with max 165 gives 395 / 560
         * * 395 = 278 after truncation; never below 20.
         */
        private int getThumbHeight(int trackHeight) {
            return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT,
                    (int) (((float) trackHeight / (this.maxScrollOffset + trackHeight)) * trackHeight));
        }

        /**
         * Maps the offset onto the thumb's travel: offset 82 of 165 with track 395 and thumb 278
         * gives 0.497 * 117, rounded to 58, below the top.
         */
        private int getThumbY(int scrollAreaTop, int trackHeight, int thumbHeight) {
            if (maxScrollOffset <= 0) {
                return scrollAreaTop;
            }
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) {
                return scrollAreaTop;
            }
            return scrollAreaTop + Math.round(((float) scrollOffset / maxScrollOffset) * travel);
        }

        /**
         * The press counts only when scrolling is possible and the pointer lies in the hitbox
         * column within the scroll area, ends included.
         */
        private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
            return this.maxScrollOffset > 0
                    && mouseX >= getScrollbarHitboxLeft()
                    && mouseX <= getScrollbarHitboxRight()
                    && mouseY >= getScrollAreaTop()
                    && mouseY <= getScrollAreaBottom();
        }

        /**
         * Inverse of getThumbY: the pointer minus the grab offset, as a fraction of travel clamped
         * to 0..1, gives the new offset.
         */
        private void updateScrollbarDrag(double mouseY) {
            int scrollAreaTop = getScrollAreaTop();
            int trackHeight = getScrollbarTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) {
                setScrollOffsetClamped(0);
                return;
            }

            // Example: top 50, grab 10, pointer at 118 with travel 117 gives 58 / 117 = 0.496, so
            // about 82 of 165.
            double scrollFraction = (mouseY - scrollAreaTop - scrollbarDragOffsetY) / travel;
            scrollFraction = Math.max(0.0D, Math.min(1.0D, scrollFraction));
            setScrollOffsetClamped((int) Math.round(scrollFraction * maxScrollOffset));
        }

        /**
         * Draws the frame: a pending rebuild runs first, then a dim overlay, the scrolled widgets
         * clipped to the scroll area, the fixed widgets on top, and the scrollbar last.
         */
        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            // Cleared before init so a rebuild requested during init waits for the next frame
            // instead of looping.
            if (pendingInit) {
                pendingInit = false;
                this.method_25426();
            }

            graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x60000000);

            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();

            // method_44379 and method_44380 bracket the scrolled widgets with the area's bounds so
            // rows leaving it are cut at the edge.
            graphics.method_44379(0, scrollAreaTop, this.field_22789, scrollAreaBottom);
            // Only in-view scrolled widgets are in activeChildren, and fixed ones are skipped here
            // because they are drawn afterwards.
            for (class_364 widget : activeChildren) {
                if (!fixedWidgets.contains(widget)) {
                    ((class_339) widget).method_25394(graphics, mouseX, mouseY, partialTick);
                }
            }
            graphics.method_44380();

            // Fixed widgets are drawn outside the clip, so controls above the list always show.
            for (class_339 widget : fixedWidgets) {
                if (widget.field_22764) {
                    widget.method_25394(graphics, mouseX, mouseY, partialTick);
                }
            }

            if (maxScrollOffset > 0) {
                int scrollBarX = getScrollbarVisualX();
                int trackHeight = getScrollbarTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(scrollAreaTop, trackHeight, thumbHeight);

                graphics.method_25294(scrollBarX, scrollAreaTop, scrollBarX + SCROLLBAR_VISUAL_WIDTH,
                        scrollAreaBottom, 0xAA000000);
                graphics.method_25294(scrollBarX, thumbY, scrollBarX + SCROLLBAR_VISUAL_WIDTH,
                        thumbY + thumbHeight, isDraggingScrollbar ? 0xFFE0C56A : 0xFFD8B84A);
            }
        }

        /**
         * Handles presses: the left button on the scrollbar starts a drag and drops focus;
         * elsewhere the press goes to the normal handler.
         */
        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            double mouseX = event.comp_4798();
            double mouseY = event.comp_4799();
            int button = event.method_74245();
            if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
                isDraggingScrollbar = true;
                this.method_25398(true);
                this.method_25395(null);
                // Stores where inside the thumb the press landed so dragging keeps that point
                // under the pointer.
                scrollbarDragOffsetY = mouseY - getThumbY(getScrollAreaTop(), getScrollbarTrackHeight(),
                        getThumbHeight(getScrollbarTrackHeight()));
                return true;
            }
            int top = getScrollAreaTop();
            int bottom = getScrollAreaBottom();
            List<class_364> temporarilyRemoved = new ArrayList<>();
            // Outside the scroll area, scrolled widgets are taken out of activeChildren for this
            // press, so a row partly under the controls cannot be clicked.
            if (mouseY < top || mouseY > bottom) {
                for (int i = activeChildren.size() - 1; i >= 0; i--) {
                    class_364 w = activeChildren.get(i);
                    if (!fixedWidgets.contains(w)) {
                        temporarilyRemoved.add(w);
                        activeChildren.remove(i);
                    }
                }
            }
            boolean res = super.method_25402(event, doubleClick);
            // They are put back, at the end of the list, once the press is handled.
            if (!temporarilyRemoved.isEmpty()) {
                activeChildren.addAll(temporarilyRemoved);
            }
            return res;
        }

        /**
         * While the scrollbar is held, left-button drags move the scroll position instead of
         * reaching widgets.
         */
        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            int button = event.method_74245();
            double mouseY = event.comp_4799();
            if (isDraggingScrollbar && button == 0) {
                updateScrollbarDrag(mouseY);
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }

        /**
         * Moves update the drag too, so the thumb follows the pointer even when no drag event
         * arrives.
         */
        @Override
        public void method_16014(double mouseX, double mouseY) {
            if (isDraggingScrollbar) {
                updateScrollbarDrag(mouseY);
            }
            super.method_16014(mouseX, mouseY);
        }

        /**
         * Releasing ends a scrollbar drag and consumes the release; otherwise it goes to the
         * normal handler.
         */
        @Override
        public boolean method_25406(class_11909 event) {
            if (isDraggingScrollbar) {
                isDraggingScrollbar = false;
                scrollbarDragOffsetY = 0;
                this.method_25398(false);
                return true;
            }
            return super.method_25406(event);
        }

        /**
         * Each wheel unit scrolls 20 pixels, e.g. scrollY 1 lowers the offset by 20; when nothing
         * scrolls the event is left unconsumed.
         */
        @Override
        public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (this.maxScrollOffset > 0) {
                setScrollOffsetClamped(scrollOffset - (int) Math.round(scrollY * 20));
                return true;
            }
            return false;
        }

        /**
         * Returning activeChildren keeps hidden rows out of input handling and focus cycling.
         */
        @Override
        public List<? extends class_364> method_25396() {
            return activeChildren;
        }

        /**
         * The focused widget gets keys first, so text boxes keep keys that the screen itself would
         * otherwise handle.
         */
        @Override
        public boolean method_25404(class_11908 keyEvent) {
            class_364 focused = this.method_25399();
            if (focused != null && focused.method_25404(keyEvent)) {
                return true;
            }
            return super.method_25404(keyEvent);
        }

        /**
         * Typed characters likewise go to the focused widget first.
         */
        @Override
        public boolean method_25400(class_11905 charEvent) {
            class_364 focused = this.method_25399();
            if (focused != null && focused.method_25400(charEvent)) {
                return true;
            }
            return super.method_25400(charEvent);
        }

        /**
         * Closing restores any unapplied snapshot, resets editor and selection, saves, resets the
         * client mod so new settings take effect, and shows the parent.
         */
        @Override
        public void method_25419() {
            restorePersonalizationSnapshot();
            resetPersonalizationEditorState();
            selectedStructures.clear();
            ModConfig.save();

            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }

            class_310.method_1551().method_1507(parent);
        }

        /**
         * List row that prepares two labels once, one normal and one for hover, and draws its own
         * centred text in a colour chosen by its flags.
         */
        private class StructureButton extends class_4185 {
            private final String baseText;
            private final String desc;
            private final boolean selected;
            private final boolean disabled;
            private final boolean isStructureSet;
            private final class_2561 normalMessage;
            private final class_2561 hoverMessage;

            public StructureButton(int x, int y, int width, int height, String baseText, boolean selected,
                    boolean disabled, String desc, boolean isStructureSet,
                    class_4185.class_4241 onPress) {
                super(x, y, width, height, class_2561.method_43470(baseText), onPress, class_4185.field_40754);
                this.baseText = baseText;
                this.selected = selected;
                this.disabled = disabled;
                this.isStructureSet = isStructureSet;
                this.desc = desc;
                // Built once here; drawing only switches between the two prepared texts.
                this.normalMessage = buildNormalMessage();
                this.hoverMessage = buildHoverMessage();
                this.method_25355(this.normalMessage);
            }

            /**
             * Set rows are grey, disabled rows red with a cross prefix, others plain.
             */
            private class_2561 buildBaseLabel() {
                class_2561 base;
                if (this.isStructureSet) {
                    base = class_2561.method_43470(this.baseText).method_27692(class_124.field_1080);
                } else if (this.disabled) {
                    base = class_2561.method_43470("✖ " + this.baseText).method_27692(class_124.field_1061);
                } else {
                    base = class_2561.method_43470(this.baseText);
                }
                return base;
            }

            /**
             * Selected rows get a check mark, coloured differently for set rows.
             */
            private class_2561 appendSelectionMarker(class_2561 message) {
                if (this.selected) {
                    if (this.isStructureSet) {
                        return message.method_27661().method_10852(
                                class_2561.method_43470(" ✔").method_27692(class_124.field_1054));
                    }
                    return message.method_27661().method_10852(
                            class_2561.method_43470(" ✔").method_27692(class_124.field_1060));
                }
                return message;
            }

            /**
             * Without hover only a short tag is added: the manually-disabled label when the
             * description is exactly that, otherwise the generic modified label.
             */
            private class_2561 buildNormalMessage() {
                class_2561 message = buildBaseLabel();
                if (!this.isStructureSet && !this.desc.isEmpty()) {
                    String manualDisabledText = class_2561.method_43471("firststeps.config.label.manually_disabled").getString();
                    String label = this.desc.equals(manualDisabledText)
                            ? manualDisabledText
                            : class_2561.method_43471("firststeps.config.label.modified").getString();
                    message = message.method_27661().method_10852(
                            class_2561.method_43470(" " + label).method_27692(class_124.field_1054));
                }
                return appendSelectionMarker(message);
            }

            /**
             * On hover the full description replaces the short tag; with no description the normal
             * label is reused.
             */
            private class_2561 buildHoverMessage() {
                if (this.desc.isEmpty()) {
                    return this.normalMessage;
                }

                String customizedText = class_2561.method_43471("firststeps.config.label.modified").getString();
                String manualDisabledText = class_2561.method_43471("firststeps.config.label.manually_disabled").getString();

                String hoverSuffix;
                if (this.desc.equals(manualDisabledText)) {
                    hoverSuffix = " " + manualDisabledText;
                } else if (this.desc.equals(customizedText)) {
                    hoverSuffix = " " + customizedText;
                } else {
                    hoverSuffix = " " + this.desc;
                }
                class_2561 message = buildBaseLabel().method_27661().method_10852(
                        class_2561.method_43470(hoverSuffix).method_27692(class_124.field_1054));
                return appendSelectionMarker(message);
            }

            /**
             * Swaps to the hover label only while hovered with a description; the identity check
             * avoids setting the message on every frame.
             */
            @Override
            public void method_75752(class_332 graphics, int mouseX, int mouseY, float partialTick) {
                class_2561 expectedMessage = this.method_49606() && !this.desc.isEmpty()
                        ? this.hoverMessage
                        : this.normalMessage;
                if (this.method_25369() != expectedMessage) {
                    this.method_25355(expectedMessage);
                }

                int textColor;
                if (this.isStructureSet) {
                    textColor = 0xFFAAAAAA;
                } else if (this.disabled) {
                    textColor = 0xFFFF5555;
                } else {
                    textColor = this.field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0;
                }
                // Centres the text but keeps at least 4 pixels of padding, e.g. width 310 with
                // text 100 starts 105 pixels in.
                int textX = this.method_46426()
                        + Math.max(4, (this.method_25368() - ConfigScreen.this.field_22793.method_27525(expectedMessage)) / 2);
                // Vertically centres an 8 pixel line: (16 - 8) / 2 = 4 pixels below the row top.
                int textY = this.method_46427() + (this.method_25364() - 8) / 2;
                graphics.method_27535(ConfigScreen.this.field_22793, expectedMessage, textX, textY, textColor);
            }
        }
    }
}
