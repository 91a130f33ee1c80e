// Stand-in for Minecraft's BlockBox (class_3341): an inclusive box of blocks.
package net.minecraft;

public record class_3341(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public int method_35415() { return minX; }
    public int method_35416() { return minY; }
    public int method_35417() { return minZ; }
    public int method_35418() { return maxX; }
    public int method_35419() { return maxY; }
    public int method_35420() { return maxZ; }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Minecraft returns an Optional that is empty when there are no boxes. This stub returns the
     * box itself, which is inverted when there are no boxes.
     */
    public static class_3341 encompass(Iterable<class_3341> boxes) {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (class_3341 box : boxes) {
            b[0] = Math.min(b[0], box.minX); b[1] = Math.min(b[1], box.minY); b[2] = Math.min(b[2], box.minZ);
            b[3] = Math.max(b[3], box.maxX); b[4] = Math.max(b[4], box.maxY); b[5] = Math.max(b[5], box.maxZ);
        }
        return new class_3341(b[0], b[1], b[2], b[3], b[4], b[5]);
    }
}
