/*
 * Drives every control of the settings screen as a player would, through ScreenDriver clicks,
 * typing, the mouse wheel, dragging and keys. Each test resets the config and opens a 400 by 1000
 * screen. Assertions check either the in-memory config or, through saved(), what was written to
 * disk, so a test can tell whether a control only changes memory or also saves. The tests cover
 * the global toggles and inputs with their limits, the structure list with search, selection and
 * counts, the personalization editor with apply, reset and rollback, the error screen and closing.
 */
package com.example.firststeps.modmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1132;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each control of the settings screen, driven through the stand-in client as a player drives it.
 */
class ConfigScreenTest {
    private ModConfig cfg;
    private ScreenDriver screen;

    @BeforeEach
    void openScreen() {
        ModConfig.reset();
        cfg = ModConfig.getInstance();
        screen = new ScreenDriver(400, 1000);
    }

    /**
     * Parses the written file with Gson, so the check sees what is on disk and not the live
     * instance.
     */
    private static ModConfig saved() throws Exception {
        String json = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("firststeps.json"));
        return new com.google.gson.Gson().fromJson(json, ModConfig.class);
    }

    private static ModConfig.Personalization override(ModConfig cfg, String id) {
        return cfg.customStructures.get(id);
    }

    @Test
    void globalTabTogglesAndInputsWriteTheConfig() throws Exception {
        screen.click("Enabled");
        screen.click("Show Title");
        screen.click("Show Prefix");
        // Show Only First Time moves the mode one step per click, so two clicks from 0 give 2.
        screen.click("Show Only First Time");
        screen.click("Show Only First Time");
        assertFalse(cfg.enabled);
        assertFalse(cfg.showTitle);
        assertTrue(cfg.showPrefix);
        assertEquals(2, cfg.firstTimeMode);

        // 5000 is clamped to 600, which also clears fast detection. An interval of 20 sets it
        // again. Appending "x" makes the input invalid and the value stays at 20.
        screen.type("Detection Interval", "5000");
        assertEquals(600, cfg.checkInterval);
        assertFalse(cfg.fastDetection);
        screen.type("Detection Interval", "20");
        assertEquals(20, cfg.checkInterval);
        assertTrue(cfg.fastDetection);
        screen.keepTyping("x");
        assertEquals(20, cfg.checkInterval);

        screen.type("Sound", "block.bell.use");
        assertEquals("block.bell.use", saved().enterSound);
        // Volume is clamped to 100, and an empty input saves 0.
        screen.type("Volume", "150");
        assertEquals(100, saved().soundVolume);
        screen.type("Volume", "");
        assertEquals(0, saved().soundVolume);

        screen.type("Color", "#336699");
        assertEquals(0x336699, cfg.titleColor);
        // The out-of-range value 301 leaves the default of 85 in place instead of being clamped.
        // The same happens to a depth of 200, while an underground range of 120 is accepted.
        screen.type("Range Above Ground", "301");
        assertEquals(85, cfg.detectionRangeAboveGround);
        screen.type("Range Underground", "120");
        assertEquals(120, cfg.detectionRangeUnderground);
        screen.type("Underground Depth", "200");
        assertEquals(64, cfg.undergroundDepthThreshold);
    }

    @Test
    void smallStructureToggleAndRadiusRefreshTheListState() throws Exception {
        assertTrue(cfg.autoDisabledStructures.containsKey("minecraft:nether_fossil"));
        // Turning the size filter off saves an empty auto-disabled map. After turning it back on,
        // a radius of 4 drops the nether fossil and keeps the buried treasure.
        screen.click("Hide Small Structures");
        assertTrue(saved().autoDisabledStructures.isEmpty());

        screen.click("Hide Small Structures");
        screen.type("Small Structure Radius", "4");
        assertEquals(4, cfg.smallStructureMaxHorizontalRadius);
        assertFalse(saved().autoDisabledStructures.containsKey("minecraft:nether_fossil"));
        assertTrue(saved().autoDisabledStructures.containsKey("minecraft:buried_treasure"));
    }

    @Test
    void resetAllNeedsASecondClickAndDoneSavesAndReturns() throws Exception {
        screen.click("Enabled");
        // The first click only arms the reset and adds a mark to the label, leaving the config as
        // it was. The second click resets and restores the plain label.
        screen.click("Reset All Settings");
        assertFalse(cfg.enabled);
        assertTrue(screen.texts().contains("Reset All Settings \u2753"));
        screen.click("Reset All Settings");
        assertTrue(ModConfig.getInstance().enabled);
        assertTrue(screen.texts().contains("Reset All Settings"));

        screen.click("Show Subtitle");
        // Done saves the unsaved toggle and returns to the parent screen.
        screen.click("Done");
        assertFalse(saved().showSubtitle);
        assertSame(screen.parent, screen.screen());
    }

    @Test
    void applyingGlobalValuesWritesThemAndCompactsOverrides() {
        ModConfig.Personalization stronghold = new ModConfig.Personalization();
        stronghold.titleColor = 0xFF0000;
        stronghold.titleScale = 150;
        cfg.customStructures.put("minecraft:stronghold", stronghold);
        screen.click("Personalization");
        assertTrue(screen.texts().contains("Editing: Global Defaults"));

        // The global color becomes FF0000, equal to the stronghold's override color. That color is
        // dropped from the override as redundant, while its scale of 150 stays.
        screen.type("Color", "FF0000");
        screen.click("Apply");
        assertEquals(0xFF0000, cfg.titleColor);
        assertNull(override(cfg, "minecraft:stronghold").titleColor);
        assertEquals(150, override(cfg, "minecraft:stronghold").titleScale);
        assertTrue(screen.texts().contains("Total: 21"));
    }

    @Test
    void personalizingOneSeveralAndEveryStructure() {
        ModConfig.Personalization stronghold = new ModConfig.Personalization();
        stronghold.titleColor = 0x00FF00;
        cfg.customStructures.put("minecraft:stronghold", stronghold);
        screen.click("Structures");
        screen.click("Stronghold");
        screen.click("End City");
        screen.click("Personalize");
        // With two rows selected, only the edited opacity is written to each row; the stronghold
        // keeps its own color and the end city gets no color.
        screen.type("Opacity", "50");
        screen.click("Apply");
        assertEquals(50, override(cfg, "minecraft:stronghold").titleOpacity);
        assertEquals(0x00FF00, override(cfg, "minecraft:stronghold").titleColor);
        assertEquals(50, override(cfg, "minecraft:end_city").titleOpacity);
        assertNull(override(cfg, "minecraft:end_city").titleColor);

        screen.click("None");
        screen.click("End City");
        screen.click("Personalize");
        screen.type("Scale", "150");
        screen.click("Apply");
        assertEquals(150, override(cfg, "minecraft:end_city").titleScale);
        assertNull(override(cfg, "minecraft:end_city").titleColor);

        // With nothing selected the editor targets every structure. The igloo, hidden by size by
        // default, gets no entry.
        screen.click("None");
        screen.click("Personalize");
        assertTrue(screen.texts().contains("Editing: Every Structure"));
        screen.type("Stay", "99");
        screen.click("Apply");
        assertEquals(99, override(cfg, "minecraft:ancient_city").titleStay);
        assertEquals(99, override(cfg, "minecraft:stronghold").titleStay);
        assertFalse(cfg.customStructures.containsKey("minecraft:igloo"));

        // With size hiding off, clicking the toggle labelled "Show Title: OFF" switches it, and
        // the old well's entry is saved with showTitle true.
        cfg.autoHideSmallStructuresBySize = false;
        screen.click("None");
        screen.click("Old Well");
        screen.click("Personalize");
        screen.click("Show Title: OFF");
        screen.click("Apply");
        assertEquals(true, override(cfg, "testmod:well").showTitle);
    }

    @Test
    void aWholeSetIsSavedOnceOnItsParentAndBothResetsClearTheTargetsAndTheParent() {
        screen.click("Structures");
        // The set row stays marked after the editor's Reset, which removes the parent entry and
        // every member's entry.
        screen.click("Village (13)");
        assertTrue(screen.texts().contains("Village (13) \u2714"));
        screen.click("Personalize");
        screen.type("Scale", "120");
        screen.click("Apply");
        assertEquals(120, override(cfg, "minecraft:village").titleScale);
        assertFalse(cfg.customStructures.containsKey("minecraft:village_plains"));

        screen.click("Personalize");
        screen.click("Reset");
        assertFalse(cfg.customStructures.containsKey("minecraft:village_plains"));
        assertFalse(cfg.customStructures.containsKey("minecraft:village_taiga"));
        assertFalse(cfg.customStructures.containsKey("minecraft:village"));

        screen.click("Structures");
        assertTrue(screen.texts().contains("Village (13) \u2714"));
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.titleScale = 150;
        cfg.customStructures.put("minecraft:village", p);
        cfg.customStructures.put("minecraft:stronghold", p.copy());
        // The list's Reset with the set row selected clears the parent but leaves the stronghold's
        // entry, which is not selected.
        screen.click("Reset");
        assertTrue(cfg.customStructures.containsKey("minecraft:stronghold"));
        assertFalse(cfg.customStructures.containsKey("minecraft:village"));
    }

    @Test
    void leavingThePersonalizationTabWithoutApplyingRollsBack() {
        screen.click("Personalization");
        // Unapplied edits are rolled back on leaving the tab: color and title return to FFFFFF and
        // on, and the field shows FFFFFF again.
        screen.type("Color", "123456");
        screen.click("Show Title");
        screen.click("Global");
        assertEquals(0xFFFFFF, cfg.titleColor);
        assertTrue(cfg.showTitle);
        screen.click("Personalization");
        assertTrue(screen.texts().contains("FFFFFF"));
    }

    @Test
    void structureListGathersEverySourceGroupedByNamespace() {
        // The list gathers ids from the added list, the built-ins, the joined world's registry and
        // the mods. Each namespace header comes before its rows, giving 23 rows from 4 mods, and
        // discovered ids are stored in the config.
        cfg.addedStructures.add("minecraft:sky_citadel");
        class_1132 server = new class_1132("World");
        class_3218 world = new class_3218(server, class_1937.field_25179);
        world.registerStructure("regmod:crystal_spire");
        screen.client.join(server, "", new class_3222(world, "lister"));
        screen.click("Structures");

        List<String> texts = screen.texts();
        assertTrue(texts.containsAll(List.of("Minecraft", "Ancient City", "Sky Citadel", "testmod", "Test Tower",
            "testres", "Beacon", "regmod", "Crystal Spire")), texts.toString());
        assertTrue(texts.indexOf("Minecraft") < texts.indexOf("Ancient City"));
        assertTrue(texts.indexOf("testmod") < texts.indexOf("Test Tower"));
        assertTrue(texts.containsAll(List.of("Total: 23", "Mods: 4")), texts.toString());
        assertTrue(cfg.discoveredStructures.containsAll(List.of("testmod:tower", "testmod:ruins/big_hall")));
        // The client leaves the save at the end of the test, so it is not left joined.
        screen.client.leave();
    }

    @Test
    void searchSelectionViewsRowsAndCounts() {
        screen.click("Structures");
        // The search "village" leaves 6 rows from 1 mod and hides the stronghold. All marks every
        // visible row, clicking a row unmarks it, and None clears the rest.
        screen.type("Search", "village");
        List<String> texts = screen.texts();
        assertTrue(texts.containsAll(List.of("Desert Village", "Village (13)", "Total: 6", "Mods: 1")), texts.toString());
        assertFalse(texts.contains("Stronghold"));

        screen.click("All");
        assertTrue(screen.texts().contains("Desert Village \u2714"));
        screen.click("Desert Village");
        assertTrue(screen.texts().contains("Desert Village"));
        screen.click("None");
        assertFalse(screen.texts().contains("Plains Village \u2714"));

        screen.type("Search", "");
        // The Disabled view lists only auto-disabled rows such as the swamp hut.
        screen.click("Disabled");
        texts = screen.texts();
        assertTrue(texts.contains("\u2716 Swamp Hut [Modified]"), texts.toString());
        assertFalse(texts.contains("Stronghold"));
    }

    @Test
    void resetSelectedAndAddThenDeleteATypedId() {
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.titleScale = 150;
        cfg.customStructures.put("minecraft:stronghold", p);
        screen.click("Structures");
        assertTrue(screen.texts().contains("Stronghold [Modified]"));
        screen.click("Stronghold");
        screen.click("Reset");
        assertFalse(cfg.customStructures.containsKey("minecraft:stronghold"));

        // The typed name "Igloo" is added as the id "minecraft:igloo". Delete removes it again and
        // the total returns to 21.
        screen.type("Search", "Igloo");
        screen.click("Add");
        assertEquals(List.of("minecraft:igloo"), cfg.addedStructures);
        screen.click("Delete");
        assertEquals(List.of(), cfg.addedStructures);
        assertTrue(screen.texts().contains("Total: 21"));
    }

    @Test
    void wheelAndScrollbarMoveTheRowsAndOnlyRowsInTheListTakeClicks() {
        // A 300-pixel-high screen shows only the first rows, so Woodland Mansion is not drawn yet.
        screen = new ScreenDriver(400, 300);
        screen.click("Structures");
        assertTrue(screen.find("Woodland Mansion").isEmpty());
        class_339 firstRow = screen.widget("Ancient City");
        int rowY = firstRow.method_46427();

        // One notch of the wheel moves the rows up 20 pixels. A click at the first row's new y,
        // now outside the list, does not select it.
        screen.wheel(200, 150, -1);
        assertEquals(rowY - 20, firstRow.method_46427());
        screen.clickAt(200, firstRow.method_46427() + 2);
        assertFalse(screen.texts().contains("Ancient City \u2714"));

        // Pressing, dragging and releasing at x 384 moves the scrollbar from y 80 to 299 (a drag
        // of 219). The next frame shows Woodland Mansion and no longer shows Ancient City.
        screen.screen().method_25402(new class_11909(384, 80, 0), false);
        screen.screen().method_25403(new class_11909(384, 299, 0), 0, 219);
        screen.screen().method_25406(new class_11909(384, 299, 0));
        screen.frame();
        assertTrue(screen.find("Woodland Mansion").isPresent());
        assertTrue(screen.find("Ancient City").isEmpty());
    }

    @Test
    void aFailedBuildShowsTheErrorScreenWhoseResetRestoresTheDefaults() {
        cfg.enabled = false;
        // An immutable map makes building the list throw UnsupportedOperationException on remove,
        // and the error screen shows that message.
        cfg.customStructures = Map.of("minecraft:stronghold", new ModConfig.Personalization());
        screen.click("Structures");
        assertTrue(screen.texts().contains("UnsupportedOperationException: remove"), screen.texts().toString());

        // The error screen's reset button restores the defaults and rebuilds the settings screen,
        // where Enabled reads ON.
        screen.click("\u91cd\u7f6e");
        assertTrue(ModConfig.getInstance().enabled);
        assertTrue(screen.texts().contains("Enabled: ON"));
    }

    @Test
    void closingRollsBackSavesAndReturnsToTheParent() throws Exception {
        screen.click("Show Prefix");
        screen.click("Personalization");
        screen.type("Scale", "170");
        // Escape saves the applied prefix toggle but rolls the unapplied scale of 170 back to 100,
        // then returns to the parent screen.
        screen.screen().method_25404(new class_11908(class_11908.ESCAPE, 0, 0));
        assertSame(screen.parent, screen.screen());
        assertTrue(saved().showPrefix);
        assertEquals(100, saved().titleScale);
    }
}
