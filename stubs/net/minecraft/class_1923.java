// Stand-in for Minecraft's ChunkPos (class_1923): x in the low 32 bits of the packed long, z in the high.
package net.minecraft;

public record class_1923(int x, int z) {
    public class_1923(long packed) {
        this(method_8325(packed), method_8332(packed));
    }

    public static int method_8325(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int method_8332(long packed) {
        return (int) (packed >>> 32);
    }

    public long toLong() {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }
}
