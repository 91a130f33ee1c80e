// Stand-in for Minecraft's World (class_1937): blocks a run sets, column heights and a block raycast.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public class class_1937 {
    public static final class_5321<class_1937> field_25179 =
        class_5321.of(class_7924.DIMENSION, class_2960.method_60655("minecraft", "overworld"));
    public static final int BOTTOM_Y = -64;

    private final class_5321<class_1937> key;
    private final class_5455 registries;
    private final Map<class_2338, class_2248> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTops = new HashMap<>();

    public class_1937(class_5321<class_1937> key, class_5455 registries) {
        this.key = key;
        this.registries = registries;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public MinecraftServer method_8503() {
        return null;
    }

    public class_5455 method_30349() {
        return registries;
    }

    public void setBlock(int x, int y, int z, class_2248 block) {
        class_2338 pos = new class_2338(x, y, z);
        long column = columnKey(x, z);
        if (block == null || block == class_2246.AIR) {
            blocks.remove(pos);
            columnTops.remove(column);
            blocks.keySet().stream().filter(p -> p.method_10263() == x && p.method_10260() == z)
                .forEach(p -> columnTops.merge(column, p.method_10264() + 1, Math::max));
        } else {
            blocks.put(pos, block);
            columnTops.merge(column, y + 1, Math::max);
        }
    }

    /** Sets every block of the inclusive box. */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, class_2248 block) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    setBlock(x, y, z, block);
                }
            }
        }
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.AIR).getDefaultState();
    }

    /** The first Y above the highest block of the column. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored and every non-air block counts, unlike Minecraft, where
        // each type counts different blocks.
        return columnTops.getOrDefault(columnKey(x, z), BOTTOM_Y);
    }

    /** Walks the blocks the segment passes through, in order, and answers the first that is not air. */
    public class_3965 method_17742(class_3959 context) {
        // Every non-air block counts as a full cube and the context's shape and fluid modes are
        // ignored, unlike Minecraft, which tests each block's shape.
        class_243 s = context.start;
        class_243 d = context.end.method_1020(s);
        int[] cell = {(int) Math.floor(s.field_1352), (int) Math.floor(s.field_1351), (int) Math.floor(s.field_1350)};
        double[] origin = {s.field_1352, s.field_1351, s.field_1350};
        double[] dir = {d.field_1352, d.field_1351, d.field_1350};
        int[] step = new int[3];
        double[] tMax = new double[3];
        double[] tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = dir[i] > 0 ? 1 : dir[i] < 0 ? -1 : 0;
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dir[i]);
            double toBoundary = step[i] > 0 ? cell[i] + 1 - origin[i] : origin[i] - cell[i];
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : toBoundary * tDelta[i];
        }
        while (true) {
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            if (!method_8320(pos).isAir()) {
                return new class_3965(class_239.class_240.field_1332, pos);
            }
            int axis = tMax[0] <= tMax[1] ? (tMax[0] <= tMax[2] ? 0 : 2) : (tMax[1] <= tMax[2] ? 1 : 2);
            if (tMax[axis] > 1.0) {
                return new class_3965(class_239.class_240.MISS,
                    class_2338.ofFloored(context.end.field_1352, context.end.field_1351, context.end.field_1350));
            }
            cell[axis] += step[axis];
            tMax[axis] += tDelta[axis];
        }
    }

    /** A world without chunks of its own answers an empty chunk. */
    public class_2791 method_22350(class_2338 pos) {
        // A fresh chunk each call, so nothing stored in it is kept, unlike Minecraft's loaded
        // chunk.
        return new class_2791();
    }

    private static long columnKey(int x, int z) {
        return new class_1923(x, z).toLong();
    }
}
