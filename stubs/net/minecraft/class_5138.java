// Stand-in for Minecraft's StructureAccessor (class_5138): structure lookups over one world's chunks.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class class_5138 {
    private final class_3218 world;

    class_5138(class_3218 world) {
        this.world = world;
    }

    /** The references held by the chunk at pos. */
    public Map<class_3195, LongSet> method_41037(class_2338 pos) {
        Map<class_3195, LongSet> copy = new LinkedHashMap<>();
        world.method_22350(pos).method_12179().forEach((structure, starts) -> copy.put(structure, new LongOpenHashSet(starts)));
        return copy;
    }

    /** The start of structure that holder stores. */
    public class_3449 method_26975(class_4076 section, class_3195 structure, class_2810 holder) {
        return holder.getStructureStart(structure);
    }

    /** The start referenced at pos one of whose pieces contains pos, or null. */
    public class_3449 method_41413(class_2338 pos, Predicate<class_3195> predicate) {
        for (Map.Entry<class_3195, LongSet> entry : method_41037(pos).entrySet()) {
            if (!predicate.test(entry.getKey())) {
                continue;
            }
            for (long startChunk : entry.getValue()) {
                class_2818 chunk = world.loadedChunk(class_1923.method_8325(startChunk), class_1923.method_8332(startChunk));
                class_3449 start = chunk == null ? null : chunk.method_12016().get(entry.getKey());
                if (start != null && start.method_16657() && start.method_14963().stream()
                    .anyMatch(piece -> piece.method_14935().contains(pos.method_10263(), pos.method_10264(), pos.method_10260()))) {
                    return start;
                }
            }
        }
        return null;
    }
}
