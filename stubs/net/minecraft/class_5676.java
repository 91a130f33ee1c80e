// Stand-in for Minecraft's CyclingButtonWidget (class_5676): a click steps to the next value and calls the callback;
// the message reads "<option>: <value>".
package net.minecraft;

import java.util.List;
import java.util.function.Function;

public class class_5676<T> extends class_339 {
    private final class_2561 optionText;
    private final List<T> values;
    private final Function<T, class_2561> valueToText;
    private final class_5678<T> callback;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values, T value,
                       Function<T, class_2561> valueToText, class_5678<T> callback) {
        super(x, y, width, height, optionText);
        this.optionText = optionText;
        this.values = values;
        this.valueToText = valueToText;
        this.callback = callback;
        this.value = value;
        updateMessage();
    }

    public static class_5677<Boolean> method_32614(boolean initial) {
        return new class_5677<Boolean>(value -> class_2561.method_43471(value ? "options.on" : "options.off"), initial)
            .method_32624(Boolean.TRUE, Boolean.FALSE);
    }

    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText, T initial) {
        return new class_5677<>(valueToText, initial);
    }

    @Override
    public void onClick(class_11909 click, boolean doubled) {
        // Minecraft steps backwards while Shift is held, but this stub always steps forward. With
        // values [true, false] and value false, index 1 wraps to (1 + 1) % 2 = 0 and gives true.
        int index = values.indexOf(value);
        value = values.get((index + 1) % values.size());
        updateMessage();
        callback.onValueChange(this, value);
    }

    private void updateMessage() {
        method_25355(optionText.method_27661().method_27693(": ").method_10852(valueToText.apply(value)));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_46426() + width, method_46427() + height, 0xFF404040);
        drawLabel(context, method_25369(), 0xFFFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }

    @FunctionalInterface
    public interface class_5678<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    public static class class_5677<T> {
        private final Function<T, class_2561> valueToText;
        private final T initial;
        private List<T> values = List.of();

        class_5677(Function<T, class_2561> valueToText, T initial) {
            this.valueToText = valueToText;
            this.initial = initial;
        }

        @SafeVarargs
        public final class_5677<T> method_32624(T... values) {
            this.values = List.of(values);
            return this;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5678<T> callback) {
            return new class_5676<>(x, y, width, height, optionText, values, initial, valueToText, callback);
        }
    }
}
