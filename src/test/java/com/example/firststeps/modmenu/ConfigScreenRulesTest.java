/*
 * Checks the rules the settings screen keeps, as a player sees them. Each test resets the config,
 * seeds structure entries and then opens a 400 by 1000 ScreenDriver, because the screen reads the
 * config when it is built. Clicks on labels and typed text drive the editor, and the assertions
 * read customStructures, addedStructures or autoDisabledStructures afterwards. Covered here are
 * how an editor merges base, set-parent and own values, what Apply saves, canonical rows for
 * equivalent ids and the auto-disabled map.
 */
package com.example.firststeps.modmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import java.util.List;
import net.minecraft.class_342;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the settings screen rests on, seen through the screen: the merge order of an editor's values, compacting
 * against a structure's base, set parents, canonical ids in the list and the auto-disabled map.
 */
class ConfigScreenRulesTest {
    private ModConfig cfg;
    private ScreenDriver screen;

    /**
     * The screen is opened in each test, after its config has been seeded.
     */
    @BeforeEach
    void openScreen() {
        ModConfig.reset();
        cfg = ModConfig.getInstance();
    }

    /**
     * Returns the text of the input found under the label; orElseThrow fails the test if there is
     * none.
     */
    private String field(String label) {
        return screen.find(label, class_342.class).orElseThrow().method_1882();
    }

    @Test
    void editorShowsBaseThenSetParentThenOwnEntryAndSavesOnlyWhatDiffersFromTheBase() {
        ModConfig.Personalization parent = new ModConfig.Personalization();
        parent.titleScale = 120;
        parent.titleColor = 0x111111;
        cfg.customStructures.put("minecraft:village", parent);
        ModConfig.Personalization own = new ModConfig.Personalization();
        own.titleColor = 0x222222;
        cfg.customStructures.put("minecraft:village_plains", own);
        screen = new ScreenDriver(400, 1000);
        screen.click("Structures");
        screen.click("Plains Village");
        screen.click("Personalize");
        // Color comes from the structure's own entry (222222 over the parent's 111111), scale from
        // the parent's entry (120), and opacity from the defaults (100).
        assertEquals("222222", field("Color"));
        assertEquals("120", field("Scale"));
        assertEquals("100", field("Opacity"));

        screen.type("Opacity", "60");
        screen.click("Apply");
        // Apply stores only the values that differ from the base that includes the parent. The
        // scale of 120 matches the parent and is left null, while the own color and the new
        // opacity of 60 are kept.
        ModConfig.Personalization saved = cfg.customStructures.get("minecraft:village_plains");
        assertEquals(0x222222, saved.titleColor);
        assertEquals(60, saved.titleOpacity);
        assertNull(saved.titleScale);
    }

    @Test
    void partOfASetIsSavedOnTheParentButMixedTargetsEachOnTheirOwn() {
        screen = new ScreenDriver(400, 1000);
        screen.click("Structures");
        screen.click("Plains Village");
        screen.click("Desert Village");
        screen.click("Personalize");
        screen.type("Scale", "130");
        screen.click("Apply");
        // Two members of the same set are saved once on the parent, with no entry for the member.
        assertEquals(130, cfg.customStructures.get("minecraft:village").titleScale);
        assertFalse(cfg.customStructures.containsKey("minecraft:village_plains"));

        // None clears the selection. A stronghold and a snowy village belong to no common set, so
        // each gets its own entry, and the parent's earlier scale is kept.
        screen.click("None");
        screen.click("Stronghold");
        screen.click("Snowy Village");
        screen.click("Personalize");
        screen.type("Stay", "80");
        screen.click("Apply");
        assertEquals(80, cfg.customStructures.get("minecraft:stronghold").titleStay);
        assertEquals(80, cfg.customStructures.get("minecraft:village_snowy").titleStay);
        assertEquals(130, cfg.customStructures.get("minecraft:village").titleScale);
    }

    @Test
    void equivalentIdsShareOneCanonicalRow() {
        cfg.addedStructures.addAll(List.of("qrafty:castle", "Qraftyfied:Castle", "minecraft:jungle_temple"));
        screen = new ScreenDriver(400, 1000);
        screen.click("Structures");
        List<String> texts = screen.texts();
        // "qrafty:castle" and "Qraftyfied:Castle" end up in one Castle row, and jungle_temple
        // shares its row with the built-in jungle structure.
        assertEquals(1, texts.stream().filter(t -> t.startsWith("Castle")).count(), texts.toString());
        assertEquals(1, texts.stream().filter(t -> t.startsWith("Jungle")).count(), texts.toString());
    }

    @Test
    void aliasRowIsNamedByTheFirstDeclaredId() {
        cfg.addedStructures.addAll(List.of("minecraft:jungle_temple", "repurposed_structures:igloo", "mvs:nomad", "mvs:fisherman"));
        screen = new ScreenDriver(400, 1000);
        screen.click("Structures");
        // The row takes its name from the first declared id of the alias group, not from the id
        // that was added; added ids show up in the Disabled view with a cross and [Modified].
        assertTrue(screen.texts().contains("Jungle Pyramid"), screen.texts().toString());
        screen.click("Disabled");
        List<String> texts = screen.texts();
        assertTrue(texts.containsAll(List.of("\u2716 Igloo [Modified]", "\u2716 Camp [Modified]", "\u2716 Hut [Modified]")), texts.toString());
    }

    @Test
    void applyingToASetWhoseParentIsAMemberKeepsTheParentEntry() {
        // Both the set parent, which is itself a member, and one other member carry an entry
        // before editing starts.
        for (String id : List.of("minecraft:mineshaft", "minecraft:mineshaft_mesa")) {
            ModConfig.Personalization p = new ModConfig.Personalization();
            p.titlePosY = 12;
            cfg.customStructures.put(id, p);
        }
        screen = new ScreenDriver(400, 1000);
        screen.click("Structures");
        screen.click("Mineshaft (2)");
        screen.click("Personalize");
        screen.type("Color", "ABCDEF");
        screen.click("Apply");
        // The new color is merged into the parent's entry, which keeps its y position of 12, and
        // the member's entry is removed.
        ModConfig.Personalization saved = cfg.customStructures.get("minecraft:mineshaft");
        assertEquals(0xABCDEF, saved.titleColor);
        assertEquals(12, saved.titlePosY);
        assertFalse(cfg.customStructures.containsKey("minecraft:mineshaft_mesa"));
    }

    @Test
    void autoDisabledMapFollowsTheList() {
        cfg.addedStructures.add("mymod:tiny_hut");
        screen = new ScreenDriver(400, 1000);
        // Opening the screen fills the auto-disabled map, here with showTitle false for the added
        // small id. Deleting that id removes it from the map, while the built-in swamp hut stays.
        assertEquals(false, cfg.autoDisabledStructures.get("mymod:tiny_hut").showTitle);
        screen.click("Structures");
        screen.type("Search", "mymod:tiny_hut");
        screen.click("Delete");
        assertFalse(cfg.autoDisabledStructures.containsKey("mymod:tiny_hut"));
        assertTrue(cfg.autoDisabledStructures.containsKey("minecraft:swamp_hut"));
    }
}
