// Stand-in for Minecraft's Text (class_2561): literal or translated text with appended siblings.
package net.minecraft;

public interface class_2561 extends class_5348 {
    static class_5250 method_43470(String text) {
        return new class_5250(text, null, null, new Object[0]);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, null, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, null, args);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    static class_5250 method_48321(String key, String fallback) {
        return new class_5250(null, key, fallback, new Object[0]);
    }

    class_5250 method_27661();

    class_5481 method_30937();

    /** The colour of the first formatting that carries one, or null. */
    Integer color();
}
