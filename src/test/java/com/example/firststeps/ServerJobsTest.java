/*
 * Runs the mod's server jobs in a fresh world for each test and checks what reaches the player.
 * Joining sends a hello and the style values, ticks drive structure detection, and changes to the
 * config alter what is reported. freshWorldAndDefaults gives every test a new game, default
 * settings and the outpost box. playerLookingAtOutpost joins a player west of the box and aims
 * them at its middle. Assertions read the packets each player received, filtered by
 * StandInGame.structurePackets, or query FirstStepsServerMod snapshots directly. Tests that edit a
 * structure entry or a filter call ModConfig.save before ticking on.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server jobs, run from the entrypoints on the stand-in server. The outpost stands at x 60..75, y 64..75,
 * z -8..7; a player at x 50.5 is 10 blocks from it, inside its detection range of 12.
 */
class ServerJobsTest {
    private static final String OUTPOST = "minecraft:pillager_outpost";
    /**
     * The packet expected when the outpost comes into view: its id, with visible set to true.
     */
    private static final StructureDataPacket SEEN = new StructureDataPacket(OUTPOST, true);
    /**
     * A null id with visible false is the packet that clears a player's active structure; the
     * tests expect it after the player leaves range, turns spectator or reconnects.
     */
    private static final StructureDataPacket CLEARED = new StructureDataPacket(null, false);

    private StandInGame game;

    /**
     * Order matters here: the config is reset to defaults before the structure is placed, so no
     * test inherits another test's settings.
     */
    @BeforeEach
    void freshWorldAndDefaults() {
        game = new StandInGame();
        ModConfig.reset();
        // The outpost box spans x 60..75, y 64..75, z -8..7, and StandInGame.structure walls its
        // outer faces with stone.
        game.structure(OUTPOST, 60, 64, -8, 75, 75, 7);
    }

    /**
     * The player stands at x 50.5, z 0.5 (join puts them at y 64) and looks at 67.5, 70, 0.5, a
     * point inside the box, so the box's west face is about 9.5 blocks ahead.
     */
    private class_3222 playerLookingAtOutpost(String name) {
        class_3222 player = game.join(name, 50.5, 0.5);
        player.lookAt(67.5, 70, 0.5);
        return player;
    }

    /**
     * A non-null instance shows the server entrypoint ran. A second NetworkPackets.register does
     * not throw, while registering the same type straight on the registry throws
     * IllegalArgumentException, so register tolerates being called again after the type is already
     * in place.
     */
    @Test
    void initRegistersThePayloadTypesOnceAndSetsTheInstance() {
        assertNotNull(FirstStepsServerMod.getInstance());
        assertDoesNotThrow(NetworkPackets::register);
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C()
            .register(NetworkPackets.StructureDataPacket.TYPE, NetworkPackets.StructureDataPacket.STREAM_CODEC));
    }

    @Test
    void joinSendsHelloWithTheModVersionThenTheStyleValues() {
        // The color carries an alpha byte of FF; the expected style value "#336699" shows that
        // only the six RGB digits are sent.
        ModConfig.getInstance().titleColor = 0xFF336699;
        ModConfig.getInstance().soundVolume = 42;
        class_3222 player = game.join("joiner", 0.5, 0.5);

        List<class_8710> received = player.received();
        // Twenty packets in all: one hello first, then 19 style-sync packets.
        assertEquals(20, received.size());
        assertEquals(new NetworkPackets.HelloPacket("1.80"), received.get(0));
        assertTrue(received.subList(1, 20).stream().allMatch(NetworkPackets.StyleSyncPacket.class::isInstance));
        // The same title color is published under two keys, and the test expects both of them.
        assertTrue(received.contains(new NetworkPackets.StyleSyncPacket("server_config.title.color", "#336699")));
        assertTrue(received.contains(new NetworkPackets.StyleSyncPacket("server_config.color", "#336699")));
        // The order is fixed at the end: the volume at index 18, sent as the decimal string "42",
        // then the sound at index 19, the last packet.
        assertEquals(new NetworkPackets.StyleSyncPacket("server_config.sound", "entity.experience_orb.pickup"), received.get(19));
        assertEquals(new NetworkPackets.StyleSyncPacket("server_config.volume", "42"), received.get(18));
    }

    @Test
    void seenStructureIsSentOnceAfterTheJoinGraceAndClearedOnWalkingAway() {
        class_3222 player = playerLookingAtOutpost("walker");
        // After 99 ticks nothing has been sent, because of the grace period after joining. With
        // the default check interval of 20, the next 60 ticks (159 in all) bring exactly one SEEN
        // packet.
        game.ticks(99);
        assertEquals(List.of(), StandInGame.structurePackets(player));

        game.ticks(60);
        assertEquals(List.of(SEEN), StandInGame.structurePackets(player));

        // Moving to x 0.5 puts the player about 60 blocks from the box. One CLEARED packet follows
        // and SEEN is not repeated, so a structure still in view is reported only once.
        player.setPos(0.5, 64, 0.5);
        game.ticks(60);
        assertEquals(List.of(SEEN, CLEARED), StandInGame.structurePackets(player));
    }

    @Test
    void structureHiddenBehindAWallIsNotReportedAsSeen() {
        // A check interval of 5 gives about 40 checks in 200 ticks, so a single lucky check cannot
        // hide a wrong result.
        ModConfig.getInstance().checkInterval = 5;
        // A stone wall at x 55, from y 64 to 90 and z -20 to 20, stands between the player at x
        // 50.5 and the box face at x 60.
        game.world.fill(55, 64, -20, 55, 90, 20, class_2246.STONE);
        class_3222 player = playerLookingAtOutpost("blocked");
        game.ticks(200);
        // The second argument prints the received packets if the assertion fails.
        assertTrue(StandInGame.structurePackets(player).stream().noneMatch(StructureDataPacket::visible),
            StandInGame.structurePackets(player).toString());
    }

    @Test
    void spectatorGetsOneClearingPacketAndNoDetection() {
        class_3222 player = playerLookingAtOutpost("ghost");
        game.ticks(120);
        // Once SEEN has arrived, switching to spectator produces exactly one CLEARED packet, and
        // 100 further ticks add nothing.
        player.setSpectator(true);
        game.ticks(100);
        assertEquals(List.of(SEEN, CLEARED), StandInGame.structurePackets(player));
    }

    @Test
    void nothingIsDetectedWhileTheModIsDisabled() {
        // The flag is set before the player joins, so detection is off from the first tick.
        ModConfig.getInstance().enabled = false;
        class_3222 player = playerLookingAtOutpost("idle");
        game.ticks(200);
        assertEquals(List.of(), StandInGame.structurePackets(player));
    }

    @Test
    void smallStructureIsHiddenOnlyWhileSmallStructureHidingIsOn() {
        // The igloo box spans 6 by 6 blocks horizontally (x 60..65, z 30..35), which is within the
        // default small-structure radius of 16, so it is hidden by size.
        game.structure("minecraft:igloo", 60, 64, 30, 65, 68, 35);
        class_3222 player = game.join("eskimo", 55.5, 32.5);
        player.lookAt(62.5, 66, 32.5);
        game.ticks(150);
        assertTrue(StandInGame.structurePackets(player).stream().noneMatch(StructureDataPacket::visible));

        // After the size filter is turned off and the config saved, the igloo is expected at index
        // 1. Index 0 is one of the non-visible packets already checked above.
        ModConfig.getInstance().autoHideSmallStructuresBySize = false;
        ModConfig.save();
        game.ticks(60);
        assertEquals(new StructureDataPacket("minecraft:igloo", true), StandInGame.structurePackets(player).get(1));
    }

    /**
     * A personalization with title, subtitle and sound all turned off; the tests show that such an
     * entry keeps a structure from being reported.
     */
    private static ModConfig.Personalization silent() {
        ModConfig.Personalization silent = new ModConfig.Personalization();
        silent.showTitle = false;
        silent.showSubtitle = false;
        silent.sound = "";
        return silent;
    }

    @Test
    void structureWhosePersonalizationTurnsEverythingOffIsNotReported() {
        ModConfig.getInstance().customStructures.put(OUTPOST, silent());
        ModConfig.save();
        class_3222 player = playerLookingAtOutpost("muted");
        game.ticks(200);
        assertTrue(StandInGame.structurePackets(player).stream().noneMatch(StructureDataPacket::visible));
    }

    @Test
    void setSwitchedOffThroughItsParentIsNotDetectedSoTheStructureInViewIs() {
        // The silent entry sits on the set parent "minecraft:village". The plains village box (x
        // 40..80, y 64..66, z -20..20) surrounds the player, but because its parent is switched
        // off it is skipped, and the outpost is reported instead, exactly once.
        ModConfig.getInstance().customStructures.put("minecraft:village", silent());
        ModConfig.save();
        game.structure("minecraft:village_plains", 40, 64, -20, 80, 66, 20);
        class_3222 player = playerLookingAtOutpost("villager");
        game.ticks(150);
        assertEquals(List.of(SEEN), StandInGame.structurePackets(player));
    }

    @Test
    void structureSwitchedOffStaysHiddenWithSmallStructureHidingOff() {
        // With the size filter off, the silent entry alone keeps the outpost hidden. A snapshot
        // taken at a point inside the box also returns null.
        ModConfig.getInstance().customStructures.put(OUTPOST, silent());
        ModConfig.getInstance().autoHideSmallStructuresBySize = false;
        ModConfig.save();
        class_3222 player = playerLookingAtOutpost("unhidden");
        game.ticks(150);
        assertTrue(StandInGame.structurePackets(player).stream().noneMatch(StructureDataPacket::visible));
        assertNull(FirstStepsServerMod.getInstance().detectStructureSnapshot(game.world, new class_2338(70, 65, 0)));
    }

    @Test
    void anotherSaveOpenedAfterTheFirstStopsReusesNoneOfItsStructures() {
        class_3222 player = playerLookingAtOutpost("traveller");
        // Even after 400 ticks there is still exactly one SEEN packet for the first save.
        game.ticks(400);
        assertEquals(List.of(SEEN), StandInGame.structurePackets(player));
        // The client leaves the first save before the second one is opened on the same mod
        // instance.
        class_310.method_1551().leave();

        StandInGame second = new StandInGame("Second World");
        class_3222 again = second.join("traveller", 50.5, 0.5);
        again.lookAt(67.5, 70, 0.5);
        second.ticks(150);
        // The second world registers no structures, so every structure packet there must carry a
        // null id, and the snapshot at the old outpost point is null: nothing is carried over from
        // the first save.
        assertTrue(StandInGame.structurePackets(again).stream().allMatch(p -> p.structureId() == null),
            StandInGame.structurePackets(again).toString());
        assertNull(FirstStepsServerMod.getInstance().detectStructureSnapshot(second.world, new class_2338(70, 65, 0)));
    }

    @Test
    void disconnectDropsThePlayersStateAndSavingTheConfigResends() {
        class_3222 player = playerLookingAtOutpost("returner");
        game.ticks(120);
        // Saving the config makes the already-seen outpost be sent again, so two SEEN packets
        // arrive.
        ModConfig.save();
        game.ticks(30);
        assertEquals(List.of(SEEN, SEEN), StandInGame.structurePackets(player));

        // Disconnecting drops the player's cached snapshot. Clearing the received list means the
        // next assertion counts only packets sent after reconnecting, where one SEEN arrives
        // again.
        game.server.disconnect(player);
        assertNull(FirstStepsServerMod.getInstance().getCachedStructureSnapshot(player.method_5667()));
        player.received().clear();
        game.server.connect(player);
        game.ticks(120);
        assertEquals(List.of(SEEN), StandInGame.structurePackets(player));
    }

    @Test
    void snapshotsAnswerAPositionAndAPlayersActiveStructure() {
        FirstStepsServerMod mod = FirstStepsServerMod.getInstance();
        class_3222 player = playerLookingAtOutpost("surveyor");
        // detectStructureSnapshot answers before any tick. The point (52, 64, 0) lies 8 blocks
        // west of the box and is still inside its range, while (0, 64, 0), 60 blocks away, gives
        // null.
        assertEquals(OUTPOST, mod.detectStructureSnapshot(game.world, new class_2338(70, 65, 0)).id());
        assertEquals(OUTPOST, mod.detectStructureSnapshot(game.world, new class_2338(52, 64, 0)).id());
        assertNull(mod.detectStructureSnapshot(game.world, new class_2338(0, 64, 0)));
        // The per-player cache stays empty until ticks run a detection; after 120 ticks it holds
        // the outpost, and method_35418 of its box reads 75.
        assertNull(mod.getCachedStructureSnapshot(player.method_5667()));

        game.ticks(120);
        FirstStepsServerMod.DetectedStructureSnapshot active = mod.getCachedStructureSnapshot(player.method_5667());
        assertEquals(OUTPOST, active.id());
        assertEquals(75, active.boundingBox().method_35418());
    }

    @Test
    void testWidgetWalksTheReferencesAtAPosition() {
        // TestWidget.test must complete both at a point inside the box (74, 70, 6) and at a point
        // with no structure (0, 64, 0).
        assertDoesNotThrow(() -> new TestWidget().test(game.world, new class_2338(74, 70, 6)));
        assertDoesNotThrow(() -> new TestWidget().test(game.world, new class_2338(0, 64, 0)));
    }
}
