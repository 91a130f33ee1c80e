/*
 * Checks getStructureSettings directly, and uses single-visit singleplayer saves to check the
 * first-time modes and the cases where the sound is off. Each test boots the game and resets the
 * config, re-reading the instance because reset replaces it.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import java.util.function.Consumer;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client's rules: the order its settings merge in, the first-time modes and the cases where the sound is off.
 */
class ClientRulesTest {
    private static final String OUTPOST = "minecraft:pillager_outpost";
    private final class_310 client = class_310.method_1551();
    private ModConfig cfg;

    @BeforeEach
    void defaults() {
        StandInGame.boot();
        ModConfig.reset();
        cfg = ModConfig.getInstance();
    }

    private static ModConfig.Personalization personalization(Consumer<ModConfig.Personalization> setup) {
        ModConfig.Personalization p = new ModConfig.Personalization();
        setup.accept(p);
        return p;
    }

    /** Joins a fresh singleplayer save next to the outpost, looking at it, and answers whether a title appeared. */
    private boolean titleShownOnVisit(String levelName) {
        // Each call makes a new save and leaves at the end, so the next call is a new join whose
        // Hello clears the per-join set.
        StandInGame game = new StandInGame(levelName);
        game.structure(OUTPOST, 60, 64, -8, 75, 75, 7);
        game.join("visitor", 50.5, 0.5).lookAt(67.5, 70, 0.5);
        game.ticks(110);
        boolean shown = !client.render(0, 0).texts().isEmpty();
        client.leave();
        return shown;
    }

    @Test
    void settingsMergeGlobalsThenSetParentThenOwnEntry() {
        FirstStepsClientMod mod = FirstStepsClientMod.getInstance();
        cfg.titleStay = 70;
        cfg.customStructures.put("minecraft:village", personalization(p -> {
            p.titleScale = 120;
            p.titleColor = 0x111111;
        }));
        cfg.customStructures.put("minecraft:village_plains", personalization(p -> p.titleColor = 0x222222));

        // Plains: stay 70 from the globals, scale 120 from the village parent and colour 0x222222
        // from its own entry.
        ModConfig.Personalization plains = mod.getStructureSettings(cfg, "minecraft:village_plains");
        assertEquals(70, plains.titleStay);
        assertEquals(120, plains.titleScale);
        assertEquals(0x222222, plains.titleColor);

        cfg.autoDisabledStructures.put("minecraft:village_plains", personalization(p -> p.showTitle = false));
        // The auto-disabled entry now replaces the custom plains entry, so the colour falls back
        // to the parent's 0x111111.
        plains = mod.getStructureSettings(cfg, "minecraft:village_plains");
        assertEquals(false, plains.showTitle);
        assertEquals(0x111111, plains.titleColor);

        // testmod:well has no config entry, so its all-off result can only come from the .show
        // translation check in getStructureSettings.
        ModConfig.Personalization well = mod.getStructureSettings(cfg, "testmod:well");
        assertEquals(false, well.showTitle);
        assertEquals(false, well.showSubtitle);
        assertEquals("", well.sound);
    }

    @Test
    void firstTimeModesHoldBackRepeatsPerJoinOrPerWorld() {
        assertTrue(titleShownOnVisit("Alpha"));
        // Mode 0 shows the title on every visit.
        assertTrue(titleShownOnVisit("Alpha"));

        cfg.firstTimeMode = 1;
        // Mode 1 resets with each join, so a second visit to the same save still shows the title.
        assertTrue(titleShownOnVisit("Alpha"));
        assertTrue(titleShownOnVisit("Alpha"));

        cfg.firstTimeMode = 2;
        assertTrue(titleShownOnVisit("Beta"));
        // Mode 2 keys by level name for the whole run: Beta is held back the second time, while
        // the new name Gamma shows.
        assertEquals(false, titleShownOnVisit("Beta"));
        assertTrue(titleShownOnVisit("Gamma"));
    }

    @Test
    void noSoundWhenBlankEmptyOrSilent() {
        // A blank id, the explicit minecraft:empty, a global volume of 0 and a per-structure
        // volume of 0 each meet a separate check in startTitle.
        for (Consumer<ModConfig> silence : java.util.List.<Consumer<ModConfig>>of(
            c -> c.enterSound = " ",
            c -> c.enterSound = "minecraft:empty",
            c -> c.soundVolume = 0,
            c -> c.customStructures.put(OUTPOST, personalization(p -> p.volume = 0)))) {
            // reset also restores firstTimeMode 0, so reusing the level name Quiet still shows the
            // title each round; save makes each case reach the file and the listeners.
            ModConfig.reset();
            silence.accept(ModConfig.getInstance());
            ModConfig.save();
            client.soundsPlayed().clear();
            assertTrue(titleShownOnVisit("Quiet"));
            assertEquals(java.util.List.of(), client.soundsPlayed());
        }
    }
}
