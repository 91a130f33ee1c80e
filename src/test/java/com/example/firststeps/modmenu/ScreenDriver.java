package com.example.firststeps.modmenu;

import java.util.List;
import java.util.Optional;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Test helper: opens the settings screen as Mod Menu does and drives it as a player would, with clicks at screen
 * coordinates, typed characters and keys, and the wheel; each step ends with a frame drawn.
 */
public final class ScreenDriver {
    final class_310 client = class_310.method_1551();
    final class_437 parent = new class_437(class_2561.method_43470("Mods")) {
    };

    public ScreenDriver(int width, int height) {
        client.setWindowSize(width, height);
        client.method_1507(new ModMenuIntegration().getModConfigScreenFactory().create(parent));
        frame();
    }

    class_437 screen() {
        return client.currentScreen();
    }

    class_332 frame() {
        return client.render(0, 0);
    }

    List<String> texts() {
        return frame().texts().stream().map(class_332.Text::text).toList();
    }

    /** The widget taking input now whose message starts with the label. */
    Optional<class_339> find(String label) {
        return find(label, class_339.class);
    }

    <T extends class_339> Optional<T> find(String label, Class<T> type) {
        return screen().method_25396().stream().filter(type::isInstance).map(type::cast)
            .filter(w -> w.method_25369().getString().startsWith(label)).findFirst();
    }

    class_339 widget(String label) {
        return find(label).orElseThrow(() -> new AssertionError("no widget " + label + " in " + screen().method_25396()));
    }

    public void click(String label) {
        class_339 w = widget(label);
        clickAt(w.method_46426() + w.method_25368() / 2.0, w.method_46427() + w.method_25364() / 2.0);
    }

    void clickAt(double x, double y) {
        screen().method_25402(new class_11909(x, y, 0), false);
        screen().method_25406(new class_11909(x, y, 0));
        frame();
    }

    /** Focuses the field, clears it with Backspace and types the text. */
    public void type(String label, String text) {
        class_342 field = find(label, class_342.class).orElseThrow(() -> new AssertionError("no field " + label));
        clickAt(field.method_46426() + 2, field.method_46427() + 2);
        while (!field.method_1882().isEmpty()) {
            screen().method_25404(new class_11908(class_11908.BACKSPACE, 0, 0));
        }
        text.codePoints().forEach(c -> screen().method_25400(new class_11905(c, 0)));
        frame();
    }

    /** Types into the focused element, as a player keeps typing. */
    void keepTyping(String text) {
        text.codePoints().forEach(c -> screen().method_25400(new class_11905(c, 0)));
        frame();
    }

    void wheel(double x, double y, double amount) {
        screen().method_25401(x, y, 0, amount);
        frame();
    }
}
