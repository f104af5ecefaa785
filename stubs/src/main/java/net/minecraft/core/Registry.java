// Stand-in for Minecraft's registry: values by id, in registration order, with tags and a default.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();
    private final Map<Identifier, List<T>> tags = new HashMap<>();
    private final Identifier defaultId;

    public Registry(String defaultId) { this.defaultId = defaultId == null ? null : Identifier.parse(defaultId); }

    public <V extends T> V register(String id, V value) {
        Identifier key = Identifier.parse(id);
        // A second value under the same id quietly replaces the first here, while the game's
        // registry rejects a duplicate key.
        byId.put(key, value);
        keys.put(value, key);
        return value;
    }

    public void tag(String tag, List<T> values) { tags.put(Identifier.parse(tag), values); }

    public Identifier getKey(T value) { return keys.getOrDefault(value, defaultId); }

    /** Unknown ids give the registry's default value (air for items and blocks). */
    public T getValue(Identifier id) { return byId.getOrDefault(id, defaultId == null ? null : byId.get(defaultId)); }

    public Stream<T> stream() { return byId.values().stream(); }

    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> result = new ArrayList<>();
        for (T value : tags.getOrDefault(tag.location(), List.of())) result.add(() -> value);
        return result;
    }
}
