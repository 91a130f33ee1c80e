// Stand-in for Minecraft's TextFieldWidget (class_342): text with a maximum length and a changed listener; while focused
// it takes typed characters at the end and Backspace.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1852(String text) {
        setAndNotify(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            setAndNotify(text.substring(0, maxLength));
        }
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    private void setAndNotify(String newText) {
        if (newText.equals(text)) {
            return;
        }
        text = newText;
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!isFocused() || !field_22763 || Character.isISOControl(input.codepoint()) || input.codepoint() == '\u00a7') {
            return false;
        }
        if (text.length() < maxLength) {
            setAndNotify(text + Character.toString(input.codepoint()));
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        // Minecraft's field also handles the arrow keys, Delete, Home, End, selection and
        // clipboard keys. This stub takes only Backspace and declines every other key.
        if (!isFocused() || key.key() != class_11908.BACKSPACE) {
            return false;
        }
        if (!text.isEmpty()) {
            setAndNotify(text.substring(0, text.length() - 1));
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_46426() + width, method_46427() + height,
            isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25303(class_310.method_1551().field_1772, text, method_46426() + 4, method_46427() + (height - 8) / 2, 0xFFE0E0E0);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
