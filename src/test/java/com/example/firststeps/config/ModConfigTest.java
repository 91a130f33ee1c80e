/*
 * Checks loading, saving and resetting the config against a temporary folder that is named through
 * the fabric.configDir property. Each test starts from load into a new folder, so nothing leaks
 * between tests. The tests cover the defaults when no file exists, a round trip through save and
 * load including per-structure overrides and observed radii, and that reset restores defaults,
 * writes the file and calls change listeners.
 */
package com.example.firststeps.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    @TempDir
    Path configDir;

    @BeforeEach
    void pointLoaderAtTempDir() {
        // The property must be set before load so that both load and save use the temporary
        // folder.
        System.setProperty("fabric.configDir", configDir.toString());
        ModConfig.load();
    }

    @Test
    void missingFileGivesDefaults() {
        ModConfig cfg = ModConfig.getInstance();
        // Loading a missing file gives defaults without writing a file.
        assertFalse(Files.exists(configDir.resolve("firststeps.json")));
        assertTrue(cfg.enabled);
        assertTrue(cfg.autoHideSmallStructuresBySize);
        assertEquals(0, cfg.firstTimeMode);
        assertEquals(20, cfg.getEffectiveCheckInterval());
        assertEquals("entity.experience_orb.pickup", cfg.enterSound);
        assertEquals(10, cfg.soundVolume);
        assertEquals(0xFFAA00, cfg.prefixColor);
        assertEquals(85, cfg.detectionRangeAboveGround);
        assertEquals(64, cfg.undergroundDepthThreshold);
        assertEquals(16, cfg.smallStructureMaxHorizontalRadius);
    }

    @Test
    void saveThenLoadKeepsValues() {
        ModConfig cfg = ModConfig.getInstance();
        cfg.titleColor = 0x336699;
        // A stored interval of 0 comes back as an effective interval of 1, so a check runs at
        // least every tick.
        cfg.checkInterval = 0;
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.showTitle = false;
        p.sound = "";
        cfg.customStructures.put("minecraft:igloo", p);
        cfg.observedStructureHorizontalRadii.put("minecraft:igloo", 7);
        ModConfig.save();

        ModConfig.load();
        ModConfig loaded = ModConfig.getInstance();
        assertEquals(0x336699, loaded.titleColor);
        assertEquals(1, loaded.getEffectiveCheckInterval());
        assertEquals(Boolean.FALSE, loaded.customStructures.get("minecraft:igloo").showTitle);
        // An empty sound survives as "" and is not turned into null. A color that was never set
        // stays null, so unset override fields remain distinguishable.
        assertEquals("", loaded.customStructures.get("minecraft:igloo").sound);
        assertEquals(null, loaded.customStructures.get("minecraft:igloo").titleColor);
        assertEquals(7, loaded.observedStructureHorizontalRadii.get("minecraft:igloo"));
    }

    @Test
    void resetRestoresDefaultsWritesAndRunsListeners() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        ModConfig.addOnConfigChangedListener(calls::incrementAndGet);
        ModConfig.getInstance().enabled = false;
        ModConfig.getInstance().addedStructures.add("minecraft:igloo");

        // Reset runs the listener exactly once and empties the added list. The written file holds
        // "\"enabled\": true" with a space after the colon.
        ModConfig.reset();

        assertEquals(1, calls.get());
        assertTrue(ModConfig.getInstance().enabled);
        assertTrue(ModConfig.getInstance().addedStructures.isEmpty());
        assertTrue(Files.readString(configDir.resolve("firststeps.json")).contains("\"enabled\": true"));
    }
}
