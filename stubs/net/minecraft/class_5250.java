// Stand-in for Minecraft's MutableText (class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_124 formatting;

    class_5250(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    /**
     * Minecraft's formatted merges the formatting into the text's style, so bold and a colour can
     * both apply; here only the last one given is kept.
     */
    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, fallback, args);
        copy.formatting = formatting;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public class_5481 method_30937() {
        String text = getString();
        Integer color = color();
        return new class_5481() {
            public String text() {
                return text;
            }

            public Integer color() {
                return color;
            }
        };
    }

    @Override
    public Integer color() {
        if (formatting != null) {
            return formatting.color();
        }
        return siblings.stream().map(class_2561::color).filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (literal != null) {
            out.append(literal);
        } else if (fallback != null && !class_1074.hasKey(key)) {
            out.append(fallback);
        } else {
            out.append(class_1074.method_4662(key, args));
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
