package de.alsazo.itemflow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.slf4j.LoggerFactory;

/**
 * Settings in config.json and the known containers of each world scope in
 * containers/&lt;scope&gt;.json, both under the directory given to the constructor.
 */
public final class Storage {
    // Loaded sets and maps are created sorted, like the defaults in Model.Config and Task.
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(Set.class, (InstanceCreator<Set<?>>) type -> new TreeSet<>())
            .registerTypeAdapter(Map.class, (InstanceCreator<Map<?, ?>>) type -> new TreeMap<>())
            .create();
    /**
     * The container file holds a JSON array of Saved records, one per entry.
     */
    private static final Type SAVED = new TypeToken<List<Saved>>() {}.getType();
    /**
     * Top-level config fields that hold key codes; convertKeys turns each into a key name and
     * back.
     */
    private static final String[] KEYS = {"menuKey", "markKey", "pauseKey", "stopKey"};

    private final Path directory;
    /**
     * Loaded once in the constructor and written back only by saveConfig.
     */
    public Model.Config config;
    /**
     * Insertion order, so the file lists containers in the order they were loaded or first
     * remembered.
     */
    public final Map<Key, Entry> entries = new LinkedHashMap<>();
    /**
     * Empty means no world: remember returns null and switchWorld loads nothing.
     */
    private String scope = "";
    /**
     * Cleared only after a successful write, so a failed flush is tried again on the next one.
     */
    private boolean changed;
    // Warns only once, so a disk that keeps failing does not flood the log.
    private boolean warned;

    /**
     * position is a BlockPos packed with asLong; pos() unpacks it.
     */
    public record Key(String dimension, long position) {
        public BlockPos pos() { return BlockPos.of(position); }
    }

    public static final class Entry {
        public final Key key;
        public String block = "";
        // unreachable is only set during runs and is not saved.
        public boolean marked, unreachable;
        /** Epoch millis of the last look inside; 0 means never. */
        public long observed;
        /**
         * Both are replaced by sorted copies in observe.
         */
        public Map<String, Long> items = new TreeMap<>(), nested = new TreeMap<>();

        public Entry(Key key) { this.key = key; }
    }

    /** The saved form of an Entry. */
    private record Saved(String dimension, long position, String block, boolean marked, long observed,
                         Map<String, Long> items, Map<String, Long> nested) {}

    public Storage(Path directory) {
        this.directory = directory;
        config = loadConfig();
    }

    /**
     * Needs a loaded level.
     */
    public Key key(Minecraft mc, BlockPos pos) {
        return new Key(mc.level.dimension().identifier().toString(), pos.asLong());
    }

    /**
     * Uses the scope active now, not the one the key was made in.
     */
    public Model.ContainerRef ref(Key key) {
        return new Model.ContainerRef(scope, key.dimension(), key.position());
    }

    public String scopeId() { return scope; }

    /** Returns the entry, created when new, or null without a world scope. */
    public Entry remember(Key key, String block) {
        if (scope.isEmpty()) return null;
        Entry entry = entries.get(key);
        // Both a new entry and a changed block reach the update below. An unchanged block returns
        // without asking for a save.
        if (entry == null) entries.put(key, entry = new Entry(key));
        else if (entry.block.equals(block)) return entry;
        entry.block = block;
        changed = true;
        return entry;
    }

    public void mark(Key key, String block) {
        Entry entry = remember(key, block);
        if (entry == null) return;
        // A second call unmarks.
        entry.marked = !entry.marked;
        // Needed because remember returns early without setting changed when the block is
        // unchanged.
        changed = true;
    }

    public void observe(Key key, String block, Map<String, Long> items, Map<String, Long> nested) {
        Entry entry = remember(key, block);
        if (entry == null) return;
        // Copies, so later changes to the caller's maps do not reach the entry.
        entry.items = new TreeMap<>(items);
        entry.nested = new TreeMap<>(nested);
        entry.observed = System.currentTimeMillis();
        // Seeing inside it proves it can be reached again.
        entry.unreachable = false;
        changed = true;
    }

    public void remove(Key key) {
        if (entries.remove(key) != null) changed = true;
        // A container that is gone must not stay a transport source or target anywhere.
        Model.ContainerRef ref = ref(key);
        // |= rather than ||, so every task is purged even after one has matched. The purge runs
        // even when no entry was known.
        boolean purged = Model.purgeRef(config.draft, ref);
        for (Model.Task task : config.presets) purged |= Model.purgeRef(task, ref);
        for (Model.Task task : config.queue) purged |= Model.purgeRef(task, ref);
        // The config is written at once; entries wait for flush.
        if (purged) saveConfig();
    }

    public void flush() {
        if (!changed) return;
        List<Saved> saved = new ArrayList<>();
        for (Entry entry : entries.values())
            saved.add(new Saved(entry.key.dimension(), entry.key.position(), entry.block, entry.marked,
                    entry.observed, entry.items, entry.nested));
        // On a failed write, changed stays true.
        if (write(scopeFile(), GSON.toJson(saved, SAVED))) changed = false;
    }

    public void switchWorld(Minecraft mc) {
        // Must come before the scope changes, because scopeFile names the old world's file only
        // until then.
        flush();
        scope = scope(mc);
        entries.clear();
        // Without this, the old world's entries could be written into the new world's file.
        changed = false;
        if (scope.isEmpty() || !Files.exists(scopeFile())) return;
        try {
            // A missing items or nested field makes putAll throw, and the whole file is then
            // dropped by the handler below.
            List<Saved> saved = GSON.fromJson(Files.readString(scopeFile()), SAVED);
            for (Saved value : saved) {
                Entry entry = new Entry(new Key(value.dimension(), value.position()));
                entry.block = value.block();
                entry.marked = value.marked();
                entry.observed = value.observed();
                entry.items.putAll(value.items());
                entry.nested.putAll(value.nested());
                entries.put(entry.key, entry);
            }
        } catch (Exception error) {
            // An unreadable file counts as no known containers; it is replaced on the next flush.
            entries.clear();
            LoggerFactory.getLogger("ItemFlow").warn("Cannot read known containers of " + scope, error);
        }
    }

    public void saveConfig() {
        // Key codes are converted on the JSON tree only; config keeps its codes.
        JsonObject tree = GSON.toJsonTree(config).getAsJsonObject();
        convertKeys(tree, code -> new JsonPrimitive(Platform.token(code.getAsInt())));
        // The result is ignored, so a failed save is only logged.
        write(directory.resolve("config.json"), GSON.toJson(tree));
    }

    private Model.Config loadConfig() {
        Path file = directory.resolve("config.json");
        if (!Files.exists(file)) return new Model.Config();
        try {
            JsonObject tree = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            // This is the reverse of saveConfig. Any failure here, including a missing field,
            // falls back to full defaults.
            convertKeys(tree, token -> new JsonPrimitive(Platform.parse(token.getAsString())));
            return GSON.fromJson(tree, Model.Config.class);
        } catch (Exception error) {
            LoggerFactory.getLogger("ItemFlow").warn("Cannot read settings, using defaults", error);
            return new Model.Config();
        }
    }

    /**
     * Key codes are saved as key names through Platform, so the file does not depend on the
     * host's numbering of keys. Modifiers stay plain bit flags.
     */
    private static void convertKeys(JsonObject config, UnaryOperator<JsonElement> convert) {
        // Every KEYS field and the presets, queue and draft must be in the tree, or a lookup below
        // throws.
        for (String field : KEYS) config.add(field, convert.apply(config.get(field)));
        for (JsonElement task : config.getAsJsonArray("presets")) convertTask(task.getAsJsonObject(), convert);
        for (JsonElement task : config.getAsJsonArray("queue")) convertTask(task.getAsJsonObject(), convert);
        convertTask(config.getAsJsonObject("draft"), convert);
    }

    private static void convertTask(JsonObject task, UnaryOperator<JsonElement> convert) {
        task.add("key", convert.apply(task.get("key")));
        // Chains keep their steps, with their own keys, in sequence.
        for (JsonElement step : task.getAsJsonArray("sequence")) convertTask(step.getAsJsonObject(), convert);
    }

    private static String scope(Minecraft mc) {
        // With no level, nothing is remembered.
        if (mc.level == null) return "";
        // Singleplayer worlds are told apart by level name, so two saves with the same name share
        // a file. Servers are told apart by their address string.
        if (mc.getSingleplayerServer() != null) return mc.getSingleplayerServer().getWorldData().getLevelName();
        if (mc.getCurrentServer() != null) return mc.getCurrentServer().ip;
        return "";
    }

    /**
     * For example, the scope "My World:1" becomes My+World%3A1.json.
     */
    private Path scopeFile() {
        // Percent-encoding keeps distinct scopes in distinct files. URLEncoder leaves '*' alone,
        // which Windows does not allow in file names.
        return directory.resolve("containers")
                .resolve(URLEncoder.encode(scope, StandardCharsets.UTF_8).replace("*", "%2A") + ".json");
    }

    private boolean write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            // Written beside the file and moved over it, so a crash while writing leaves the old
            // file whole.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, text);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException error) {
            if (!warned) {
                warned = true;
                LoggerFactory.getLogger("ItemFlow").warn("Cannot write " + file, error);
            }
            // flush relies on false here to keep its changes.
            return false;
        }
    }
}
