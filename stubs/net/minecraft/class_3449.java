// Stand-in for Minecraft's StructureStart (class_3449): one generated structure, its pieces and their enclosing box.
package net.minecraft;

import java.util.List;

public class class_3449 {
    private final class_3195 structure;
    private final List<class_3443> children;
    private final class_3341 box;

    public class_3449(class_3195 structure, class_1923 startChunk, List<class_3443> children) {
        this.structure = structure;
        this.children = List.copyOf(children);
        // With no pieces the box is null here, while Minecraft throws.
        this.box = children.isEmpty() ? null : class_3341.encompass(children.stream().map(class_3443::method_14935).toList());
    }

    public class_3195 method_16656() {
        return structure;
    }

    public List<class_3443> method_14963() {
        return children;
    }

    public boolean method_16657() {
        return !children.isEmpty();
    }

    public class_3341 method_14969() {
        return box;
    }
}
