// Stand-in for Minecraft's OrderedText (class_5481): here a line of text and its colour.
package net.minecraft;

public interface class_5481 {
    String text();

    default Integer color() {
        return null;
    }
}
