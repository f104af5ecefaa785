// Stand-in for Minecraft's text component: literal or translated text from the lang files
// (assets/<namespace>/lang/en_us.json) on the class path, with %s and %1$s filled in.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class Component {
    private static Map<String, String> language;
    private final String key;
    private final Object[] args;
    private final boolean literal;

    private Component(String key, Object[] args, boolean literal) { this.key = key; this.args = args; this.literal = literal; }

    public static Component literal(String text) { return new Component(text, new Object[0], true); }

    public static Component translatable(String key, Object... args) { return new Component(key, args, false); }

    public String getString() {
        if (literal) return key;
        String format = language().get(key);
        if (format == null) return key;
        Object[] values = Arrays.stream(args).map(arg -> arg instanceof Component component ? component.getString() : arg).toArray();
        try {
            return String.format(format, values);
        } catch (IllegalFormatException error) {
            // A broken pattern shows as is, the way the game shows it.
            return format;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        language = new HashMap<>();
        try {
            Enumeration<URL> files = Component.class.getClassLoader().getResources("assets/itemflow/lang/en_us.json");
            for (URL url : Collections.list(files)) read(url);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        return language;
    }

    private static void read(URL url) throws Exception {
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                    .forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }

    @Override
    public boolean equals(Object other) { return other instanceof Component component && getString().equals(component.getString()); }

    @Override
    public int hashCode() { return getString().hashCode(); }

    @Override
    public String toString() { return getString(); }
}
