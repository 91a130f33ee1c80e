// Stand-in for Minecraft's Element (class_364): input events, each declined unless a subclass takes it.
package net.minecraft;

/**
 * Every input event is declined by default; setFocused gets an empty default here, unlike
 * Minecraft's Element, where it is abstract.
 */
public interface class_364 {
    default void method_16014(double mouseX, double mouseY) {
    }

    default boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    default boolean method_25406(class_11909 click) {
        return false;
    }

    default boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    default boolean method_25404(class_11908 key) {
        return false;
    }

    default boolean method_25400(class_11905 input) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    default void setFocused(boolean focused) {
    }
}
