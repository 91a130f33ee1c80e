// Stand-in for Minecraft's StructurePiece (class_3443): one piece, with its box.
package net.minecraft;

public class class_3443 {
    private final class_3341 box;

    public class_3443(class_3341 box) {
        this.box = box;
    }

    public class_3341 method_14935() {
        return box;
    }
}
