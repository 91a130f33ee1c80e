// Stand-in for Minecraft's ServerWorld (class_3218): a world of one server, with chunks and the structures a run places.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final Map<Long, class_2818> chunks = new HashMap<>();
    private final class_3215 chunkManager = new class_3215(this);
    private final class_5138 structureAccessor = new class_5138(this);

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key, server.getRegistryManager());
        this.server = server;
        server.addWorld(this);
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_5138 method_27056() {
        return structureAccessor;
    }

    /** The chunk at pos, loading it if needed, as the real getChunk does. */
    @Override
    public class_2818 method_22350(class_2338 pos) {
        return chunk(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    public class_2818 chunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new class_1923(chunkX, chunkZ).toLong(), k -> new class_2818());
    }

    /** Chunks are loaded once something asked for them or put something in them. */
    class_2818 loadedChunk(int chunkX, int chunkZ) {
        return chunks.get(new class_1923(chunkX, chunkZ).toLong());
    }

    /** Registers a structure kind under id in the server's structure registry. */
    public class_3195 registerStructure(String id) {
        return method_30349().<class_3195>method_30530(class_7924.field_41246).add(class_2960.method_60654(id), new class_3195());
    }

    /**
     * Places a start made of these piece boxes: it is stored in the chunk of its box's centre, and every chunk the box
     * covers gets a reference to that chunk.
     */
    public class_3449 placeStructure(class_3195 structure, List<class_3341> pieces) {
        class_3341 box = class_3341.encompass(pieces);
        class_1923 startChunk = new class_1923((box.minX() + box.maxX()) / 2 >> 4, (box.minZ() + box.maxZ()) / 2 >> 4);
        class_3449 start = new class_3449(structure, startChunk, pieces.stream().map(class_3443::new).toList());
        chunk(startChunk.x(), startChunk.z()).method_12016().put(structure, start);
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                chunk(cx, cz).addReference(structure, startChunk.toLong());
            }
        }
        return start;
    }
}
