// Stand-in for Minecraft's text component: literal or translated text from the loaded mods' lang
// files (assets/<namespace>/lang/en_us.json), with %s and %1$s filled in.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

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
        // Only the en_us strings are read, once and then cached, whatever language is selected,
        // while the game loads the selected language.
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
            for (ModContainer mod : FabricLoader.getInstance().getAllMods())
                for (Path root : mod.getRootPaths()) {
                    if (!Files.isDirectory(root.resolve("assets"))) continue;
                    try (Stream<Path> namespaces = Files.list(root.resolve("assets"))) {
                        for (Path file : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::exists).toList())
                            JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()
                                    .forEach(entry -> language.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read the lang files", error);
        }
        return language;
    }

    /**
     * Components are equal here when their rendered text matches, so a literal and a translation
     * that read the same are equal; the game compares contents, style and siblings instead.
     */
    @Override
    public boolean equals(Object other) { return other instanceof Component component && getString().equals(component.getString()); }

    @Override
    public int hashCode() { return getString().hashCode(); }

    @Override
    public String toString() { return getString(); }
}
