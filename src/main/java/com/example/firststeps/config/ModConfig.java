/*
 * Holds the mod's settings as one lazily loaded instance that Gson reads from and writes to JSON,
 * plus Personalization entries that merge layers over one another. getInstance loads on first use.
 * save writes the current instance and then calls the registered listeners outside the lock. reset
 * swaps in a new default instance before saving. load and reset replace the instance, so callers
 * keeping an earlier getInstance result are left with the old object.
 */
package com.example.firststeps.config;

import com.example.firststeps.FirstStepLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, kept as JSON in firststeps.json in the loader's config folder. A missing
 * file gives the defaults. Saving or resetting writes the file and then runs every listener.
 */
public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "firststeps.json";
    /**
     * Copy-on-write, so a listener can be added while save is iterating.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static ModConfig instance;

    public boolean enabled = true;
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    public boolean showPrefix = false;
    /** 0 off, 1 once per structure per session, 2 once per structure per world. */
    public int firstTimeMode = 0;
    public int checkInterval = 20;
    public boolean fastDetection = true;
    public String enterSound = "entity.experience_orb.pickup";
    public int soundVolume = 10;

    public int titleColor = 0xFFFFFF;
    public int titleOpacity = 100;
    public int titlePosX = 0;
    public int titlePosY = 0;
    public int titleScale = 100;
    public int titleStay = 60;
    public boolean titleShadow = true;

    public int subtitleColor = 0xFFFFFF;
    public int subtitleOpacity = 100;
    public int subtitlePosX = 0;
    public int subtitlePosY = 0;
    public int subtitleScale = 100;
    public int subtitleStay = 60;
    public boolean subtitleShadow = true;

    public int prefixColor = 0xFFAA00;

    public int detectionRangeAboveGround = 85;
    public int detectionRangeUnderground = 75;
    public int detectionRangeOtherDimension = 75;
    public int undergroundDepthThreshold = 64;

    public boolean autoHideSmallStructuresBySize = true;
    public int smallStructureMaxHorizontalRadius = 16;

    public Map<String, Personalization> customStructures = new HashMap<>();
    public Map<String, Personalization> autoDisabledStructures = new HashMap<>();
    public List<String> addedStructures = new ArrayList<>();
    public List<String> discoveredStructures = new ArrayList<>();
    /**
     * A ConcurrentHashMap, so entries can be put and read from several threads without extra
     * locking.
     */
    public ConcurrentHashMap<String, Integer> observedStructureHorizontalRadii = new ConcurrentHashMap<>();

    /**
     * Per-structure overrides. A null field keeps the value beneath it.
     */
    public static class Personalization {
        public Boolean showTitle;
        public Integer titleColor;
        public Integer titleOpacity;
        public Integer titlePosX;
        public Integer titlePosY;
        public Integer titleScale;
        public Integer titleStay;
        public Boolean titleShadow;
        public Boolean showSubtitle;
        public Integer subtitleColor;
        public Integer subtitleOpacity;
        public Integer subtitlePosX;
        public Integer subtitlePosY;
        public Integer subtitleScale;
        public Integer subtitleStay;
        public Boolean subtitleShadow;
        public Boolean showPrefix;
        public Integer prefixColor;
        public String sound;
        public Integer volume;

        public Personalization copy() {
            // A JSON round trip gives a deep copy; null fields stay null because Gson leaves them
            // out.
            return GSON.fromJson(GSON.toJson(this), Personalization.class);
        }

        /** A new entry: the overrides' set fields over the base's. Either may be null. */
        public static Personalization merge(Personalization base, Personalization overrides) {
            if (base == null || overrides == null) {
                // When either side is null the other is returned itself, not a copy, so changing
                // the result changes that entry.
                return base == null ? overrides : base;
            }
            JsonObject merged = GSON.toJsonTree(base).getAsJsonObject();
            // Gson omits null fields from the tree by default, so only the overrides' set fields
            // replace the base's. For example, overrides with only titleColor 0x222222 keep the
            // base's titleScale 120.
            GSON.toJsonTree(overrides).getAsJsonObject().entrySet().forEach(entry -> merged.add(entry.getKey(), entry.getValue()));
            return GSON.fromJson(merged, Personalization.class);
        }
    }

    public int getEffectiveCheckInterval() {
        // A zero or negative interval is raised to 1.
        return Math.max(1, checkInterval);
    }

    /** Loads the file on first use. */
    public static synchronized ModConfig getInstance() {
        if (instance == null) {
            // Shares the class lock with load, save and reset, so two first calls cannot both
            // load.
            load();
        }
        return instance;
    }

    public static void addOnConfigChangedListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    private static Path getConfigFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    public static synchronized void load() {
        Path file = getConfigFile();
        ModConfig loaded = null;
        // Without a regular file the defaults are used, and nothing is written until save.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Fields missing from the JSON keep their initial values, since Gson builds the
                // object through its no-argument constructor. An empty file yields null, which
                // falls to the defaults below.
                loaded = GSON.fromJson(reader, ModConfig.class);
            } catch (Exception e) {
                // A file that fails to parse is logged and left on disk; the defaults overwrite it
                // only at the next save.
                FirstStepLog.error("failed to read " + file + ", using defaults", e);
            }
        }
        instance = loaded != null ? loaded : new ModConfig();
    }

    public static void save() {
        synchronized (ModConfig.class) {
            Path file = getConfigFile();
            try {
                // Creates the config folder if needed before writing.
                Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(getInstance(), writer);
                }
            } catch (Exception e) {
                FirstStepLog.error("failed to write " + file, e);
            }
        }
        // Run after the lock is released, so the listeners never run while this method holds it.
        LISTENERS.forEach(Runnable::run);
    }

    /** Back to the defaults, written to the file. */
    public static void reset() {
        synchronized (ModConfig.class) {
            // Replaced before save, so save writes the defaults and listeners see the new instance
            // through getInstance.
            instance = new ModConfig();
        }
        save();
    }
}
