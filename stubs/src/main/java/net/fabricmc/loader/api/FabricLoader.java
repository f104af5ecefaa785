// Stand-in for the Fabric loader: finds the mods by their fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The mods are the class path entries holding a fabric.mod.json; the game ("minecraft") is the
 * entry holding the stand-in's data/minecraft/recipe/. In a plain build both are target/classes.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private record Mod(String id, JsonObject json, List<Path> roots) implements ModContainer {
        @Override public List<Path> getRootPaths() { return roots; }
    }

    private final ClassLoader loader = FabricLoader.class.getClassLoader();
    private final List<Mod> mods = new ArrayList<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.add(new Mod(json.get("id").getAsString(), json, List.of(root(url, 1))));
                }
            }
            URL game = loader.getResource("data/minecraft/recipe");
            Path root = game == null ? null : root(game, 3);
            // A root shared with a mod (target/classes in the build) is listed once, so no file is read twice.
            boolean shared = mods.stream().anyMatch(mod -> mod.roots().contains(root));
            // No metadata for the game here, unlike Fabric.
            mods.add(new Mod("minecraft", new JsonObject(), root == null || shared ? List.of() : List.of(root)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mods on the class path", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    /** Creates the classes named under "entrypoints"/key of every mod, in class path order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            // Only class-name strings here; Fabric also takes objects with a value and an adapter.
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                try {
                    result.add(type.cast(Class.forName(name.getAsString(), true, loader).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name + " of " + mod.id(), e);
                }
            }
        }
        return result;
    }

    /** The class path entry holding a resource found depth levels below it; a jar is opened as a zip file system. */
    private static Path root(URL url, int depth) throws Exception {
        URI uri = url.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
            } catch (FileSystemAlreadyExistsException e) {
                return FileSystems.getFileSystem(uri).getPath("/");
            }
        }
        Path path = Path.of(uri);
        for (int i = 0; i < depth; i++) path = path.getParent();
        return path;
    }
}
