// Stand-in for Minecraft's ChunkSectionPos (class_4076).
package net.minecraft;

public record class_4076(int x, int y, int z) {
    public static class_4076 method_18681(class_1923 chunk, int sectionY) {
        return new class_4076(chunk.x(), sectionY, chunk.z());
    }
}
