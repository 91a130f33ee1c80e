/*
 * Drives the client mod through its entrypoints in a StandInGame world and checks what the HUD
 * draws and which sounds play. It covers styling and timing, first-time mode 1, per-structure
 * entries, remote server style, saves from the screen, clearing packets in singleplayer versus a
 * remote server, the disabled state, bad sound ids and radius recording. Each test starts from a
 * reset config, an empty sound list and a client with no current structure.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.modmenu.ScreenDriver;
import com.example.firststeps.network.NetworkPackets;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client part, from the entrypoints, on the stand-in server and client: an outpost at x 60..75 and a mansion at
 * x 100..115, both at z -8..7.
 */
class ClientJobsTest {
    private static final String OUTPOST = "minecraft:pillager_outpost";

    private StandInGame game;
    private ModConfig cfg;
    private final class_310 client = class_310.method_1551();

    @BeforeEach
    void freshWorld() {
        game = new StandInGame();
        ModConfig.reset();
        // Read after reset, because reset replaces the instance.
        cfg = ModConfig.getInstance();
        game.structure(OUTPOST, 60, 64, -8, 75, 75, 7);
        game.structure("minecraft:mansion", 100, 64, -8, 115, 75, 7);
        client.soundsPlayed().clear();
        FirstStepsClientMod.getInstance().resetState(); // no title left on the HUD by an earlier test
    }

    private class_3222 joinAtOutpost(String name) {
        // Joins west of the outpost and faces its middle, then lets the detection and packet round
        // run.
        class_3222 player = game.join(name, 50.5, 0.5);
        player.lookAt(67.5, 70, 0.5);
        game.ticks(110);
        return player;
    }

    private void walkTo(class_3222 player, double x, double lookX) {
        player.setPos(x, 64, 0.5);
        player.lookAt(lookX, 70, 0.5);
        game.ticks(20);
    }

    private List<class_332.Text> hud() {
        return client.render(0, 0).texts();
    }

    private List<String> hudTexts() {
        return hud().stream().map(class_332.Text::text).toList();
    }

    @Test
    void walkingIntoViewShowsTheStyledTitleAndSubtitleAndPlaysTheSound() {
        cfg.titleColor = 0x336699;
        cfg.titleOpacity = 50;
        cfg.titlePosY = 10;
        cfg.titleScale = 200;
        cfg.titleStay = 30;
        cfg.titleShadow = false;
        joinAtOutpost("visitor");

        List<class_332.Text> hud = hud();
        // Title: opacity 50 gives alpha 0x80, scale 200 gives 2.0 and shadow is off; y 110 is the
        // screen third plus titlePosY 10. Subtitle: y 132 is the same third plus
        // subtitleBaseOffset, with the default colour, full alpha and shadow.
        assertEquals(new class_332.Text("Pillager Outpost", 104, 110, 0x80336699, false, 2.0F), hud.get(0));
        assertEquals(new class_332.Text("Overworld", 173, 132, 0xFFFFFFFF, true, 1.0F), hud.get(1));
        // The default sound at volume 10, played as 0.1.
        assertEquals(List.of(new class_310.PlayedSound(class_2960.method_60654("entity.experience_orb.pickup"), 0.1F, 1.0F)),
            client.soundsPlayed());

        // After 30 ticks the title's stay of 30 has run out; the subtitle's 60 runs out 30 ticks
        // later.
        game.ticks(30);
        assertEquals(List.of("Overworld"), hudTexts());
        game.ticks(30);
        assertEquals(List.of(), hudTexts());
    }

    @Test
    void aSecondStructureShowsItsOwnTitleAndModeOneHoldsBackAReentry() {
        cfg.firstTimeMode = 1;
        class_3222 player = joinAtOutpost("tourist");
        walkTo(player, 90.5, 107.5);
        assertTrue(hudTexts().contains("Woodland Mansion"), hudTexts().toString());

        // Lets the mansion's lines expire before walking back.
        game.ticks(60);
        walkTo(player, 50.5, 67.5);
        List<NetworkPackets.StructureDataPacket> packets = StandInGame.structurePackets(player);
        // The server does report the outpost again, so it is the client's mode-1 set that holds it
        // back; only the two first entries played a sound.
        assertEquals(new NetworkPackets.StructureDataPacket(OUTPOST, true), packets.get(packets.size() - 1));
        assertEquals(List.of(), hudTexts());
        assertEquals(2, client.soundsPlayed().size());
    }

    @Test
    void aPersonalizationTurningOneTitleOffLeavesItsSubtitle() {
        ModConfig.Personalization noTitle = new ModConfig.Personalization();
        noTitle.showTitle = false;
        cfg.customStructures.put(OUTPOST, noTitle);
        // Saved so the file and the listeners see the entry before the join.
        ModConfig.save();
        joinAtOutpost("reader");
        assertEquals(List.of("Overworld"), hudTexts());
    }

    @Test
    void aRemoteServersStyleValueStandsInForTheClientsColour() {
        game = new StandInGame(new MinecraftServer("Remote"));
        game.structure(OUTPOST, 60, 64, -8, 75, 75, 7);
        // Set before the join, when the remote server sends its style; the change afterwards does
        // not reach the title, because the server's title colour wins over the client's.
        cfg.titleColor = 0x336699;
        class_3222 player = game.join("styled", 50.5, 0.5);
        cfg.titleColor = 0x00FF00;
        player.lookAt(67.5, 70, 0.5);
        game.ticks(110);
        assertEquals(0xFF336699, hud().get(0).color());
    }

    @Test
    void savingFromTheScreenResetsTheClientSoTheTitleIsJudgedAgain() {
        joinAtOutpost("editor");
        assertTrue(hudTexts().contains("Pillager Outpost"));
        ScreenDriver screen = new ScreenDriver(400, 300);
        ModConfig.Personalization noTitle = new ModConfig.Personalization();
        noTitle.showTitle = false;
        cfg.customStructures.put(OUTPOST, noTitle);
        // The test expects Done to save and reset the client, so the outpost that is already
        // current is judged again against the new entry.
        screen.click("Done");
        game.ticks(10);
        assertEquals(List.of("Overworld"), hudTexts());
    }

    @Test
    void inSingleplayerAColourSavedOnTheScreenColoursTheNextTitle() {
        joinAtOutpost("painter");
        ScreenDriver screen = new ScreenDriver(400, 1000);
        screen.click("Personalization");
        screen.type("Color", "00CCFF");
        screen.click("Apply");
        screen.click("Done");
        game.ticks(10);
        // In singleplayer no server style is kept, so the saved colour applies, at full alpha from
        // the default opacity.
        assertEquals(0xFF00CCFF, hud().get(0).color());
    }

    /** Inside the outpost looking at its wall until the title is gone, then down at the floor and back up. */
    private boolean titleShownAgainAfterLookingDownAndUp(class_3222 player) {
        player.lookAt(67.5, 70, 7);
        game.ticks(180);
        player.lookAt(67.5, 63, 0.5);
        game.ticks(60);
        player.lookAt(67.5, 70, 7);
        game.ticks(60);
        return hudTexts().contains("Pillager Outpost");
    }

    @Test
    void aClearingPacketKeepsTheStructureInSingleplayerWhileInsideButDropsItOnARemoteServer() {
        class_3222 player = game.join("dweller", 67.5, 0.5);
        // In singleplayer the outpost stays current while the player is inside, so looking back up
        // shows nothing new.
        assertFalse(titleShownAgainAfterLookingDownAndUp(player));
        // Leaving and coming back changes the current structure, which does bring the title back.
        walkTo(player, 0.5, 0.5);
        walkTo(player, 67.5, 67.5);
        assertTrue(hudTexts().contains("Pillager Outpost"));
        client.leave();

        game = new StandInGame(new MinecraftServer("Remote"));
        game.structure(OUTPOST, 60, 64, -8, 75, 75, 7);
        // On the remote server the clearing packet drops the structure, so the same look brings
        // the title back.
        assertTrue(titleShownAgainAfterLookingDownAndUp(game.join("guest", 67.5, 0.5)));
    }

    @Test
    void withTheClientDisabledAServersPacketShowsNothing() {
        cfg.enabled = false;
        // The packet goes straight to the client; the disabled client records the id and returns
        // before any title or sound.
        ServerPlayNetworking.send(game.join("switched_off", 0.5, 0.5), new NetworkPackets.StructureDataPacket(OUTPOST, true));
        assertEquals(List.of(), hudTexts());
        assertEquals(List.of(), client.soundsPlayed());
    }

    @Test
    void aSoundIdTheGameRefusesPlaysNothingAndTheTitleStillShows() {
        // Not a valid id, so parsing yields null and only the sound is skipped.
        cfg.enterSound = "Bell Sound!";
        ServerPlayNetworking.send(game.join("bell", 0.5, 0.5), new NetworkPackets.StructureDataPacket(OUTPOST, true));
        assertTrue(hudTexts().contains("Pillager Outpost"));
        assertEquals(List.of(), client.soundsPlayed());
    }

    @Test
    void openingTheStructureListInSingleplayerRecordsTheRadiiAround() {
        cfg.observedStructureHorizontalRadii.clear();
        game.join("mapper", 52.5, 0.5);
        // The Structures button is expected to warm the radii around the player, recording only
        // the outpost.
        new ScreenDriver(400, 300).click("Structures");
        assertEquals(12, cfg.observedStructureHorizontalRadii.get(OUTPOST));
        assertFalse(cfg.observedStructureHorizontalRadii.containsKey("minecraft:mansion"));
    }
}
