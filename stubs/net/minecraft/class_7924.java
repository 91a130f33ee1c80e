// Stand-in for Minecraft's RegistryKeys (class_7924).
package net.minecraft;

/**
 * Registry key constants; DIMENSION here is a bare identifier, unlike Minecraft's registry key.
 */
public final class class_7924 {
    private static final class_2960 ROOT = class_2960.method_60655("minecraft", "root");
    public static final class_5321<class_2378<class_3195>> field_41246 =
        class_5321.of(ROOT, class_2960.method_60655("minecraft", "worldgen/structure"));
    public static final class_2960 DIMENSION = class_2960.method_60655("minecraft", "dimension");

    private class_7924() {
    }
}
