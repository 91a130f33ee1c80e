// Stand-in for Minecraft's BlockState (class_2680): here just the block it is a state of.
package net.minecraft;

public class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean isAir() {
        return block == class_2246.AIR;
    }
}
