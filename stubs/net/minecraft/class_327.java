// Stand-in for Minecraft's TextRenderer (class_327): a fixed-width font, 6 pixels a character and 9 a line.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int fontHeight = 9;

    /**
     * Every character counts 6 pixels here; Minecraft measures each glyph's own width.
     */
    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.text());
    }

    /** Breaks at spaces so that each line fits the width, where a word allows. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        Integer color = text instanceof class_2561 t ? t.color() : null;
        List<class_5481> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            if (line.length() > 0 && method_1727(line + " " + word) > width) {
                lines.add(line(line.toString(), color));
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line(line.toString(), color));
        }
        return lines;
    }

    private static class_5481 line(String text, Integer color) {
        return new class_5481() {
            public String text() {
                return text;
            }

            public Integer color() {
                return color;
            }
        };
    }
}
