// Stand-in for Minecraft's CharInput (class_11905): a typed character event.
package net.minecraft;

public record class_11905(int codepoint, int modifiers) {
}
