// Stand-in for Minecraft's I18n (class_1074): en_us strings from every assets/<ns>/lang/en_us.json on the classpath;
// a missing key translates to itself.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Strings always come from en_us, unlike Minecraft, which uses the selected language.
 */
public final class class_1074 {
    private static Map<String, String> translations;

    private class_1074() {
    }

    public static String method_4662(String key, Object... args) {
        String template = translations().get(key);
        if (template == null) {
            return key;
        }
        if (args == null || args.length == 0) {
            return template;
        }
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof class_2561 text ? text.getString() : args[i];
        }
        try {
            return String.format(Locale.ROOT, template, plain);
        } catch (java.util.IllegalFormatException e) {
            return template;
        }
    }

    static boolean hasKey(String key) {
        return translations().containsKey(key);
    }

    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            Map<String, String> loaded = new HashMap<>();
            for (Path assets : class_3300.assetRoots()) {
                try (var namespaces = Files.list(assets)) {
                    for (Path lang : namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList()) {
                        try (Reader reader = Files.newBufferedReader(lang, StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                                loaded.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read language files under " + assets, e);
                }
            }
            translations = loaded;
        }
        return translations;
    }
}
