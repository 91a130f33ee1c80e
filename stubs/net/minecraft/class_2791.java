// Stand-in for Minecraft's Chunk (class_2791): the starts stored here and the references to starts elsewhere.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2791 implements class_2810 {
    private final Map<class_3195, class_3449> starts = new LinkedHashMap<>();
    private final Map<class_3195, LongSet> references = new LinkedHashMap<>();

    public class_2791() {
    }

    /**
     * The live map is answered, unlike Minecraft's unmodifiable view.
     */
    @Override
    public Map<class_3195, class_3449> method_12016() {
        return starts;
    }

    @Override
    public Map<class_3195, LongSet> method_12179() {
        return references;
    }

    void addReference(class_3195 structure, long startChunk) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }
}
