/*
 * Checks the rules the detection rests on, mostly through static StructureFilterRules calls on a
 * new world with default settings. One test goes through FirstStepsServerMod to show that priority
 * picks between structures in range. The others cover underground classification by id path, by
 * depth and by dimension, the range padding around BOX above and under ground, structure-set
 * parents and members, equivalent ids, observed radii stored in ModConfig, and hiding small
 * structures by size. Grass lies at y 63, so depths are measured from that surface.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import java.util.Set;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_5321;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the detection rests on: priorities, underground classification, range padding, structure sets and
 * observed radii.
 */
class StructureRulesTest {
    /**
     * BOX spans 16 blocks on x and z and y 64..75; the range tests measure their padding from its
     * faces.
     */
    private static final class_3341 BOX = new class_3341(0, 64, 0, 15, 75, 15);

    private StandInGame game;

    @BeforeEach
    void freshWorldAndDefaults() {
        game = new StandInGame();
        ModConfig.reset();
    }

    @Test
    void lowerPriorityNumberWinsWhenTwoStructuresAreInRange() {
        // The point x 55 is 5 blocks from the outpost (face at 60) and 5 from the mansion (face at
        // 50). Distance cannot decide between them, so the lower priority number decides, and the
        // mansion wins.
        game.structure("minecraft:pillager_outpost", 60, 64, -8, 75, 75, 7);
        game.structure("minecraft:mansion", 36, 64, -8, 50, 75, 7);
        assertEquals("minecraft:mansion",
            FirstStepsServerMod.getInstance().detectStructureSnapshot(game.world, new class_2338(55, 64, 0)).id());
    }

    @Test
    void undergroundByPathByThresholdAndByDepthBelowTheSurface() {
        // These ids are judged by their path text alone: mineshaft, cave entrance and ocean ruin
        // paths count as underground, while a bare "caves" does not.
        assertTrue(StructureFilterRules.isUndergroundStructure("mineshaft_mesa"));
        assertTrue(StructureFilterRules.isUndergroundStructure("ruins/cave_entrance"));
        assertTrue(StructureFilterRules.isUndergroundStructure("ocean_ruin_cold"));
        assertFalse(StructureFilterRules.isUndergroundStructure("caves"));
        // With a threshold of 0 the igloo box at y 30..50 is not underground.
        assertFalse(StructureFilterRules.isUndergroundStructure(game.world, new class_3341(0, 30, 0, 15, 50, 15), "igloo", 0));

        // With a threshold of 20 and grass at 63, a top at 43 (63-43=20) counts and a top at 44
        // (19 below) does not. The box 10..50 also counts although its top is only 13 below the
        // surface, so the top is not the only test.
        assertTrue(StructureFilterRules.isUndergroundStructure(game.world, new class_3341(0, 10, 0, 15, 50, 15), "igloo", 20));
        assertTrue(StructureFilterRules.isUndergroundStructure(game.world, new class_3341(0, 30, 0, 15, 43, 15), "igloo", 20));
        assertFalse(StructureFilterRules.isUndergroundStructure(game.world, new class_3341(0, 30, 0, 15, 44, 15), "igloo", 20));

        // A level keyed as minecraft:the_nether. The same deep box is not underground there, yet
        // the underground style is chosen at y 100 even with the flag false.
        class_3218 nether = new class_3218(game.server,
            class_5321.of(class_2960.method_60655("minecraft", "dimension"), class_2960.method_60655("minecraft", "the_nether")));
        assertFalse(StructureFilterRules.isUndergroundStructure(nether, new class_3341(0, 30, 0, 15, 43, 15), "fortress", 20));
        assertTrue(StructureFilterRules.shouldUseUndergroundStyle(nether, new class_2338(0, 100, 0), false, Integer.MIN_VALUE));
    }

    @Test
    void aboveGroundRangePadsSidewaysAndAboveButNotBelow() {
        // Above ground the x range ends at -12 versus the box's 0, so it is padded 12 sideways.
        // The top is 75 and y 85 is in while 86 is out, a padding of 10 above. y 63, one below the
        // box's floor, is out, so there is no padding below.
        ModConfig.getInstance().undergroundDepthThreshold = 10;
        assertTrue(within(-12, 70, 5, false));
        assertFalse(within(-13, 70, 5, false));
        assertTrue(within(5, 85, 5, false));
        assertFalse(within(5, 86, 5, false));
        assertFalse(within(5, 63, 5, false));
    }

    @Test
    void undergroundRangePadsEverySideAlike() {
        // Underground the padding is 8 on every side: y 56 under the floor of 64, x -8 beside the
        // x 0 face, and y 83 over the top of 75.
        ModConfig.getInstance().undergroundDepthThreshold = 10;
        assertTrue(within(5, 56, 5, true));
        assertFalse(within(5, 55, 5, true));
        assertTrue(within(-8, 70, 5, true));
        assertFalse(within(-9, 70, 5, true));
        assertTrue(within(5, 83, 5, true));
        assertFalse(within(5, 84, 5, true));
    }

    private boolean within(int x, int y, int z, boolean underground) {
        // The null and the 64 are passed as they stand in every call.
        return StructureFilterRules.isWithinDetectionRange(game.world, new class_2338(x, y, z), BOX, null, underground, 64);
    }

    @Test
    void structureSetsAndEquivalentIds() {
        // Parent lookup trims, lowercases and adds the minecraft namespace, so " Ocean_Ruin_Warm "
        // maps to "minecraft:ocean_ruin". An id outside any set has no parent, and its member set
        // is just itself.
        assertEquals("minecraft:village", StructureFilterRules.getStructureSetParent("minecraft:village_plains"));
        assertEquals("minecraft:ocean_ruin", StructureFilterRules.getStructureSetParent(" Ocean_Ruin_Warm "));
        assertNull(StructureFilterRules.getStructureSetParent("minecraft:igloo"));
        assertTrue(StructureFilterRules.isStructureSet("village"));
        assertEquals(Set.of("minecraft:igloo"), StructureFilterRules.getStructureSetMembers("minecraft:igloo"));
        assertEquals(2, StructureFilterRules.getStructureSetMembers("minecraft:ocean_ruin").size());
        // A bare path gains the minecraft namespace, and jungle_temple comes back together with
        // its equivalent jungle_pyramid.
        assertEquals(Set.of("minecraft:jungle_pyramid", "minecraft:jungle_temple"),
            StructureFilterRules.getEquivalentStructureIdsForList("jungle_temple"));
    }

    @Test
    void observedRadiiOnlyGrowSpreadToEquivalentsAndReachTheConfig() {
        ModConfig cfg = ModConfig.getInstance();
        // The box is 40 by 10 horizontally and the radius recorded is 20, half the larger span.
        // Recording it also fills the entry for the equivalent id "mvs:staute".
        assertTrue(StructureFilterRules.recordObservedStructureRadius("mvs:statue", new class_3341(0, 64, 0, 39, 70, 9)));
        assertEquals(20, cfg.observedStructureHorizontalRadii.get("mvs:statue"));
        assertEquals(20, cfg.observedStructureHorizontalRadii.get("mvs:staute"));

        // A 6-wide box would shrink the radius, so nothing changes and false comes back. A 60-wide
        // box grows it to 30 and returns true.
        assertFalse(StructureFilterRules.recordObservedStructureRadius("mvs:staute", new class_3341(0, 64, 0, 5, 70, 5)));
        assertTrue(StructureFilterRules.recordObservedStructureRadius("mvs:staute", new class_3341(0, 64, 0, 59, 70, 5)));

        ModConfig.save();
        // After the save, the radius grown through the equivalent id is read back under
        // "mvs:statue".
        assertEquals(30, StructureFilterRules.getObservedStructureHorizontalRadius("mvs:statue"));
    }

    @Test
    void smallStructuresAreHiddenBySizeUnlessExemptOrTheFilterIsOff() {
        class_3341 small = new class_3341(0, 64, 0, 9, 70, 9);
        // The small box is 10 by 10, so the igloo is hidden by size. The other two mod ids are
        // not, and a 41-wide igloo box is not either.
        assertTrue(StructureFilterRules.isAutoHiddenSmallStructure("minecraft:igloo", small));
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("mymod:tiny_temple", small));
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("mymod:trial_chambers_desert", small));
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("mymod:giant_bee_hive"));
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("minecraft:igloo", new class_3341(0, 64, 0, 40, 70, 9)));
        assertTrue(StructureFilterRules.isAutoDisabledSmallStructureId("minecraft:igloo"));
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("minecraft:village_plains"));
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("mymod:unheard_of"));

        // With the size filter off, neither the size rule nor the id list hides anything.
        ModConfig.getInstance().autoHideSmallStructuresBySize = false;
        assertFalse(StructureFilterRules.isAutoHiddenSmallStructure("minecraft:igloo", small));
        assertFalse(StructureFilterRules.isAutoDisabledSmallStructureId("minecraft:igloo"));
    }
}
