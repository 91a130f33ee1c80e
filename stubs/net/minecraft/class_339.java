// Stand-in for Minecraft's ClickableWidget (class_339): a box with a message that takes a left click when active and
// visible.
package net.minecraft;

public abstract class class_339 implements class_364 {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private class_2561 message;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean hovered;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        hovered = isMouseOver(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public boolean method_49606() {
        return hovered;
    }

    public boolean isFocused() {
        return focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Minecraft also plays the click sound before onClick; this stub only calls onClick.
        if (field_22763 && field_22764 && click.method_74245() == 0 && isMouseOver(click.comp_4798(), click.comp_4799())) {
            onClick(click, doubled);
            return true;
        }
        return false;
    }

    public void onClick(class_11909 click, boolean doubled) {
    }

    protected void drawLabel(class_332 context, class_2561 label, int color) {
        class_327 renderer = class_310.method_1551().field_1772;
        context.method_27535(renderer, label, x + (width - renderer.method_27525(label)) / 2, y + (height - 8) / 2, color);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + message.getString() + " @" + x + "," + y + " " + width + "x" + height + "]";
    }
}
