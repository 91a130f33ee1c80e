// Stand-in for Minecraft's Blocks (class_2246): the few blocks the stand-in world needs, registered in class_7923.field_41175.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 AIR = register("air");
    public static final class_2248 field_10219 = register("grass_block");
    public static final class_2248 STONE = register("stone");

    private class_2246() {
    }

    public static class_2248 register(String path) {
        class_2248 block = new class_2248();
        class_7923.field_41175.add(class_2960.method_60655("minecraft", path), block);
        return block;
    }
}
