// Example host: plays the game's part, as Fabric and Mod Menu would, on the stand-in server and client. It calls the
// entrypoints that fabric.mod.json names, builds a small overworld with one structure whose walls are real blocks,
// walks a player up to it and turns it to look at it, prints each packet the player receives and the title the HUD
// shows, then opens the settings screen as Mod Menu does and prints what its first frame draws.
package host;

import com.terraformersmc.modmenu.api.ModMenuApi;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3341;
import net.minecraft.class_437;

public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        List<ModMenuApi> modMenu = loader.getEntrypoints("modmenu", ModMenuApi.class);

        class_1132 server = new class_1132("Example World");
        class_3218 overworld = new class_3218(server, class_1937.field_25179);
        overworld.fill(-16, 63, -24, 95, 63, 24, class_2246.field_10219);
        // A pillager outpost: a hollow stone tower, 16 wide and 12 tall.
        overworld.fill(60, 64, -8, 75, 75, 7, class_2246.STONE);
        overworld.fill(61, 64, -7, 74, 75, 6, class_2246.AIR);
        overworld.placeStructure(overworld.registerStructure("minecraft:pillager_outpost"),
            List.of(new class_3341(60, 64, -8, 75, 75, 7)));

        class_3222 player = new class_3222(overworld, "Steve");
        player.setPos(0.5, 64, 0.5);
        class_310 client = class_310.method_1551();
        client.join(server, "", player);
        System.out.println("Steve joined at " + player.getPos() + ", the outpost spans x 60..75, y 64..75, z -8..7");

        int printed = 0;
        for (int tick = 1; tick <= 320; tick++) {
            boolean walking = tick > 100 && player.getPos().field_1352 < 50;
            if (walking) {
                player.setPos(player.getPos().field_1352 + 0.25, 64, 0.5);
            }
            player.setVelocity(walking ? 0.25 : 0, 0, 0);
            player.lookAt(67.5, 70, 0);
            server.tick();
            client.tick();
            boolean titleStarted = false;
            for (; printed < player.received().size(); printed++) {
                Object packet = player.received().get(printed);
                System.out.printf("tick %d at x=%.2f: received %s%n", tick, player.getPos().field_1352, packet);
                titleStarted |= packet.toString().contains("visible=true");
            }
            if (titleStarted) {
                printFrame("HUD at tick " + tick, client.render(0, 0));
                System.out.println("sounds played: " + client.soundsPlayed());
            }
        }

        class_437 screen = modMenu.get(0).getModConfigScreenFactory().create(null);
        client.method_1507(screen);
        printFrame("Settings screen, first frame", client.render(0, 0));
    }

    private static void printFrame(String heading, class_332 frame) {
        System.out.println("== " + heading + " ==");
        for (class_332.Text text : frame.texts()) {
            System.out.printf("  (%d, %d) #%08X%s x%.2f  %s%n", text.x(), text.y(), text.color(),
                text.shadow() ? " shadow" : "", text.scale(), text.text());
        }
    }
}
