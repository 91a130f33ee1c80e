// Stand-in for Minecraft's StructureHolder (class_2810): what a chunk holds of structures.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Map;

public interface class_2810 {
    Map<class_3195, class_3449> method_12016();

    Map<class_3195, LongSet> method_12179();

    default class_3449 getStructureStart(class_3195 structure) {
        return method_12016().get(structure);
    }
}
