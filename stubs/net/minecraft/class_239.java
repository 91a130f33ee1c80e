// Stand-in for Minecraft's HitResult (class_239) and its Type (class_240).
package net.minecraft;

public abstract class class_239 {
    public enum class_240 {
        MISS,
        field_1332,
        ENTITY
    }

    public abstract class_240 method_17783();
}
