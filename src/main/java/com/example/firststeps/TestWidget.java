package com.example.firststeps;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_4076;
import net.minecraft.class_5138;

/**
 * Every structure-to-chunks entry for pos is walked; an empty map or an empty chunk set skips the
 * call.
 */
public class TestWidget {

    public void test(class_3218 level, class_2338 pos) {
        class_5138 manager = level.method_27056();

        // Maps each structure to the chunk positions (packed as longs) that reference it
        Map<class_3195, LongSet> map = manager.method_41037(pos);

        for (Map.Entry<class_3195, LongSet> entry : map.entrySet()) {
            class_3195 structure = entry.getKey();
            LongSet longSet = entry.getValue();

            LongIterator iterator = longSet.iterator();
            while (iterator.hasNext()) {
                long chunkPos = iterator.next();
                class_1923 cp = new class_1923(chunkPos);

                // Runs once per chunk in the set, with the chunk at cp as the holder of the start.
                manager.method_26975(class_4076.method_18681(cp, 0), structure,
                        level.method_22350(new class_2338(class_1923.method_8325(chunkPos) << 4, pos.method_10264(), class_1923.method_8332(chunkPos) << 4)));
            }
        }
    }
}
