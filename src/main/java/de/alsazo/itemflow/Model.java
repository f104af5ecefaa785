/*
 * Holds the task and config data classes, static helpers for transport roles and key-binding
 * conflicts, and a crafting planner. The planner indexes recipes by output and simulates repeated
 * crafts of one item against a stock map, choosing an ingredient option per cell and crafting
 * missing ingredients recursively. A shared search budget, a depth limit and a set of outputs in
 * progress keep the search bounded and reject cycles. Each crafting attempt works on a copied
 * stock, so a failed branch leaves the caller's stock and steps unchanged.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Model {
    private Model() {}

    public enum Source { INVENTORY, MARKED, HISTORY }
    public enum MarkMode { FAVORITE, SOURCE, TARGET }

    public record Need(String item, int amount) {}
    public record ContainerRef(String scope, String dimension, long position) {}

    public static final class Task {
        public String name = "ItemFlow";
        public String item = "minecraft:shulker_box";
        public String text = "";
        public Source source = Source.INVENTORY;
        public int portion = 1, amount = 300, hotbar = 8;
        public int key = -1, modifiers;
        public boolean crafting, maximum;
        public boolean pickupMode, patrol; public int farmMotion; public String farmStart = "", farmEnd = "", farmDimension = "";
        public boolean excludeNamed, emptyShulkersOnly, smartDeposit, allowEmptyTargets, collecting, craftMissing;
        public boolean waitBefore;
        public int reserveInventory, reserveSource;
        public List<Need> needs = new ArrayList<>();
        public List<Task> sequence = new ArrayList<>();
        public boolean transport, transportAll = true;
        public List<ContainerRef> transportSources = new ArrayList<>(), transportTargets = new ArrayList<>();
        public String outputDimension = "";
        public Long outputPosition;
        public Map<String, Set<String>> materials = new TreeMap<>();

        /**
         * Lists and the materials map are copied into new collections and sequence tasks are
         * copied recursively; Need and ContainerRef records are shared.
         */
        public Task copy() {
            Task copy = new Task();
            copy.name = name; copy.item = item; copy.text = text; copy.source = source;
            copy.portion = portion; copy.amount = amount; copy.hotbar = hotbar;
            copy.key = key; copy.modifiers = modifiers; copy.excludeNamed = excludeNamed;
            copy.emptyShulkersOnly = emptyShulkersOnly; copy.smartDeposit = smartDeposit;
            copy.allowEmptyTargets = allowEmptyTargets; copy.collecting = collecting;
            copy.craftMissing = craftMissing; copy.waitBefore = waitBefore;
            copy.reserveInventory = reserveInventory; copy.reserveSource = reserveSource;
            copy.needs = new ArrayList<>(needs);
            for (Task task : sequence) copy.sequence.add(task.copy());
            copy.patrol = patrol; copy.pickupMode = pickupMode; copy.farmMotion = farmMotion; copy.farmStart = farmStart; copy.farmEnd = farmEnd;
            copy.farmDimension = farmDimension; copy.crafting = crafting; copy.maximum = maximum;
            copy.outputDimension = outputDimension; copy.outputPosition = outputPosition;
            copy.transport = transport; copy.transportAll = transportAll;
            copy.transportSources = new ArrayList<>(transportSources);
            copy.transportTargets = new ArrayList<>(transportTargets);
            materials.forEach((k, v) -> copy.materials.put(k, new TreeSet<>(v)));
            return copy;
        }
    }

    public static final class Config {
        public boolean liveDiagnostics;
        // Modifier bits: 1 Shift, 2 Ctrl, 4 Alt.
        public int menuKey = Platform.MENU, menuModifiers = 2;
        public int markKey = Platform.MARK, markModifiers = 2;
        public int pauseKey = Platform.PAUSE, pauseModifiers = 2;
        public int stopKey = Platform.STOP, stopModifiers = 2;
        public int minimumMessageIntervalMs = 2000;
        public MarkMode markMode = MarkMode.FAVORITE;
        public Set<Integer> lockedSlots = new TreeSet<>();
        public List<Need> materialList = new ArrayList<>();
        public List<Task> queue = new ArrayList<>();
        public List<Task> presets = new ArrayList<>();
        public Task draft = new Task();
    }

    /**
     * If the ref is already in the requested list it is removed and nothing else changes;
     * otherwise it is added and removed from the opposite list.
     */
    public static void toggleTransportRole(Task task, ContainerRef ref, boolean source) {
        List<ContainerRef> list = source ? task.transportSources : task.transportTargets;
        if (list.remove(ref)) return;
        list.add(ref);
        (source ? task.transportTargets : task.transportSources).remove(ref);
    }

    public static boolean purgeRef(Task task, ContainerRef ref) {
        // The non-short-circuit | makes both lists get purged; the result is true if any list in
        // the task or its sequence changed.
        boolean found = task.transportSources.remove(ref) | task.transportTargets.remove(ref);
        for (Task step : task.sequence) found |= purgeRef(step, ref);
        return found;
    }

    public static boolean bindingConflict(Config config, Task task) {
        // A preset conflicts when its chord is shared with another preset
        // or with one of the built-in actions.
        if (task.key < 0) return false;
        // When the task is itself a preset the count includes it, so one other preset with the
        // same chord makes the count 2.
        if (config.presets.stream()
                .filter(candidate -> candidate.key == task.key && candidate.modifiers == task.modifiers)
                .count() > 1) return true;
        return task.key == config.menuKey && task.modifiers == config.menuModifiers
                || task.key == config.markKey && task.modifiers == config.markModifiers
                || task.key == config.pauseKey && task.modifiers == config.pauseModifiers
                || task.key == config.stopKey && task.modifiers == config.stopModifiers;
    }

    public static boolean hasBindingConflicts(Config config) {
        // True if any preset shares its chord with another preset or a built-in action.
        return config.presets.stream().anyMatch(task -> bindingConflict(config, task));
    }

    public record Recipe(String id, String output, int count, int width, int height,
                         List<List<String>> cells, Map<String, String> remainders) {
        public Recipe(String id, String output, int count, int width, int height,
                      List<List<String>> cells) {
            this(id, output, count, width, height, cells, Map.of());
        }
    }

    public record Step(Recipe recipe, List<String> cells) {}
    /**
     * Steps in crafting order, the simulated stock after all steps, and the number of output units
     * gained.
     */
    public record Plan(List<Step> steps, Map<String, Long> remaining, long produced) {}

    /** Recursive crafting planner with cycle and depth limits and a search budget. */
    public static final class Planner {
        private final Map<String, List<Recipe>> byOutput = new HashMap<>();
        private int budget;

        public Planner(Collection<Recipe> recipes) {
            // Recipes with a count of 0 or less are dropped; recipes for the same output are tried
            // in the given order.
            for (Recipe recipe : recipes) if (recipe.count > 0)
                byOutput.computeIfAbsent(recipe.output, ignored -> new ArrayList<>()).add(recipe);
        }

        /**
         * Returns the map's live key-set view, not a copy.
         */
        public Set<String> outputs() { return byOutput.keySet(); }

        /**
         * Each pass crafts one batch on a copied stock. Requesting 10 from a recipe yielding 4
         * runs three passes and produces 12, since overshoot is kept. With matchSource the
         * requested amount is ignored and passes continue until one fails. The budget is reset
         * here and shared by all passes.
         */
        public Plan plan(String output, long requestedAmount, boolean matchSource,
                         Map<String, Long> initialAvailable, Map<String, Set<String>> sourceAllowance) {
            Map<String, Long> available = new HashMap<>(initialAvailable);
            List<Step> steps = new ArrayList<>();
            budget = 100_000;
            long produced = 0;
            while (matchSource || produced < requestedAmount) {
                // Caps the plan at 4096 steps regardless of the requested amount.
                if (steps.size() >= 4_096) break;
                State attempt = new State(new HashMap<>(available), new ArrayList<>());
                if (!craft(output, attempt, new HashSet<>(), sourceAllowance, 0)) break;
                // Net change in the output's stock; a batch that consumes as much output as it
                // yields gives 0 and ends the loop.
                long grown = attempt.stock.getOrDefault(output, 0L)
                        - available.getOrDefault(output, 0L);
                if (grown <= 0) break;
                available = attempt.stock;
                steps.addAll(attempt.steps);
                produced += grown;
            }
            // Steps and final stock are returned as immutable copies.
            return new Plan(List.copyOf(steps), Map.copyOf(available), produced);
        }

        /**
         * One search branch: its stock map is replaced wholesale when a sub-attempt succeeds, and
         * its steps are appended.
         */
        private static final class State {
            Map<String, Long> stock;
            List<Step> steps;

            State(Map<String, Long> stock, List<Step> steps) {
                this.stock = stock;
                this.steps = steps;
            }
        }

        /**
         * Uses one unit from stock if any is there; otherwise crafts a batch one level deeper and
         * uses one unit of it, so a batch of 4 leaves 3 in stock for later cells.
         */
        private boolean take(String item, State state, Set<String> path,
                             Map<String, Set<String>> allowance, int depth) {
            long stocked = state.stock.getOrDefault(item, 0L);
            if (stocked > 0) {
                state.stock.merge(item, -1L, Long::sum);
                return true;
            }
            if (!craft(item, state, path, allowance, depth + 1)) return false;
            state.stock.merge(item, -1L, Long::sum);
            return true;
        }

        private boolean craft(String output, State state, Set<String> path,
                              Map<String, Set<String>> allowance, int depth) {
            // Each call spends budget, depths past 32 fail, and an output already in progress up
            // the chain fails as a cycle; these early returns skip the finally.
            if (--budget < 0 || depth > 32 || !path.add(output)) return false;
            try {
                // The first recipe whose ingredients can all be satisfied wins; recipes are not
                // compared by cost.
                for (Recipe recipe : byOutput.getOrDefault(output, List.of())) {
                    // A recipe is atomic: failing one ingredient must not leak
                    // earlier ingredient subcrafts into the caller's stock.
                    State attempt = new State(new HashMap<>(state.stock), new ArrayList<>());
                    List<String> chosen = new ArrayList<>();
                    if (!ingredients(recipe, 0, attempt, path, allowance, depth, chosen)) continue;
                    // Add the remainders left behind by the consumed ingredients.
                    for (String consumed : chosen) {
                        String remainder = recipe.remainders().get(consumed);
                        if (remainder != null) attempt.stock.merge(remainder, 1L, Long::sum);
                    }
                    // The recipe's full yield is added, even if only part is needed.
                    attempt.stock.merge(output, (long) recipe.count(), Long::sum);
                    attempt.steps.add(new Step(recipe, List.copyOf(chosen)));
                    state.stock = attempt.stock;
                    state.steps.addAll(attempt.steps);
                    return true;
                }
                return false;
            } finally {
                // Leaving the chain lets sibling branches craft this output again.
                path.remove(output);
            }
        }

        private boolean ingredients(Recipe recipe, int index, State state, Set<String> path,
                                    Map<String, Set<String>> allowance, int depth, List<String> chosen) {
            if (index == recipe.cells().size()) return true;
            List<String> options = recipe.cells().get(index);
            // An empty cell adds "" so chosen stays aligned with the cell index.
            if (options.isEmpty()) {
                chosen.add("");
                if (ingredients(recipe, index + 1, state, path, allowance, depth, chosen)) return true;
                chosen.removeLast();
                return false;
            }
            // Allowed choices for this ingredient, keyed by its sorted options; empty allows any.
            // Options with the most stock are tried first.
            Set<String> permitted = allowance.getOrDefault(String.join("|", new TreeSet<>(options)), Set.of());
            List<String> ordered = new ArrayList<>(options);
            // Sorting is stable, so options with equal stock keep their recipe order.
            ordered.sort(Comparator.comparingLong(item -> -state.stock.getOrDefault(item, 0L)));
            for (String option : ordered) {
                if (--budget < 0) return false;
                if (!permitted.isEmpty() && !permitted.contains(option)) continue;
                // Each option works on its own stock copy, so its consumption and subcrafts are
                // discarded if it or any later cell fails.
                State attempt = new State(new HashMap<>(state.stock), new ArrayList<>());
                if (!take(option, attempt, path, allowance, depth)) continue;
                chosen.add(option);
                if (ingredients(recipe, index + 1, attempt, path, allowance, depth, chosen)) {
                    state.stock = attempt.stock;
                    state.steps.addAll(attempt.steps);
                    return true;
                }
                // Backtracks the choice before trying the next option.
                chosen.removeLast();
            }
            return false;
        }
    }
}
