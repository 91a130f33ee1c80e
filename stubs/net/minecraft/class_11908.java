// Stand-in for Minecraft's KeyInput (class_11908): a key event (GLFW key codes: 256 Escape, 259 Backspace).
package net.minecraft;

public record class_11908(int key, int scancode, int modifiers) {
    public static final int ESCAPE = 256;
    public static final int BACKSPACE = 259;
}
