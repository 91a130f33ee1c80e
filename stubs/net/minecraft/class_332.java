// Stand-in for Minecraft's DrawContext (class_332): records what is drawn (text with its position, colour, shadow and
// scale, fills, scissor areas) instead of drawing it. Positions go through the matrix stack, kept by JOML.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    public record Text(String text, int x, int y, int color, boolean shadow, float scale) {
    }

    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Fill> fills() {
        return fills;
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(new int[]{x1, y1, x2, y2});
    }

    public void method_44380() {
        scissors.pop();
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return record(renderer, text, x, y, color, true);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return record(renderer, text.getString(), x, y, color, true);
    }

    public int method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        return record(renderer, text.text(), x, y, color, true);
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(renderer, text.getString(), x, y, color, shadow);
    }

    private int record(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        Vector2f at = matrices.transformPosition(x, y, new Vector2f());
        int[] clip = scissors.peek();
        // Minecraft clips whatever is drawn to the top scissor rectangle on both axes. This stub
        // only drops a whole text whose line lies fully above or below the top rectangle; it
        // ignores x and never clips fills.
        boolean clipped = clip != null && (at.y + renderer.fontHeight <= clip[1] || at.y >= clip[3]);
        if (!clipped) {
            texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color, shadow, matrices.m00()));
        }
        return x + renderer.method_1727(text);
    }
}
