/*
 * Builds Model.Planner on hand-made recipes and checks each plan's steps, its produced count and
 * its leftover stock.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The crafting planner: chains, cycles, remainders, material choices and the maximum. */
class PlannerTest {
    /**
     * PLANKS makes 4 planks from one log, and STICK makes 4 sticks from two planks.
     */
    private static final Model.Recipe PLANKS = new Model.Recipe("planks", "planks", 4, 1, 1, List.of(List.of("log")));
    private static final Model.Recipe STICK = new Model.Recipe("stick", "stick", 4, 1, 2, List.of(List.of("planks"), List.of("planks")));

    @Test
    void chainsIntermediateCraftsAndKeepsSurplus() {
        // 8 sticks take 2 stick crafts, so 4 planks, so 1 log. The steps are planks, stick, stick,
        // and no planks are left over.
        var plan = new Model.Planner(List.of(PLANKS, STICK)).plan("stick", 8, false, Map.of("log", 1L), Map.of());
        assertEquals(List.of("planks", "stick", "stick"), plan.steps().stream().map(step -> step.recipe().id()).toList());
        assertEquals(8, plan.produced());
        assertEquals(0L, plan.remaining().get("planks"));
    }

    @Test
    void maximumCraftsUntilMaterialsRunOut() {
        // With the maximum flag, 3 logs give 3 crafts of 4 planks, so 12, well above the 1 asked
        // for.
        var plan = new Model.Planner(List.of(PLANKS)).plan("planks", 1, true, Map.of("log", 3L), Map.of());
        assertEquals(12, plan.produced());
    }

    @Test
    void cyclesAndMissingMaterialsGiveNoPlan() {
        var a = new Model.Recipe("a", "a", 1, 1, 1, List.of(List.of("b")));
        var b = new Model.Recipe("b", "b", 1, 1, 1, List.of(List.of("a")));
        // Recipes a and b need each other, and planks have no log to start from. Both give a plan
        // with no steps.
        assertTrue(new Model.Planner(List.of(a, b)).plan("a", 1, false, Map.of(), Map.of()).steps().isEmpty());
        assertTrue(new Model.Planner(List.of(PLANKS)).plan("planks", 4, false, Map.of(), Map.of()).steps().isEmpty());
    }

    @Test
    void remaindersReturnToStock() {
        var cake = new Model.Recipe("cake", "cake", 1, 1, 1, List.of(List.of("milk")), Map.of("milk", "bucket"));
        // Each cake uses milk and returns a bucket to stock, so 2 cakes leave 2 buckets.
        var plan = new Model.Planner(List.of(cake)).plan("cake", 2, false, Map.of("milk", 2L), Map.of());
        assertEquals(2, plan.produced());
        assertEquals(2L, plan.remaining().get("bucket"));
    }

    @Test
    void materialChoiceLimitsTheOptions() {
        var table = new Model.Recipe("table", "table", 1, 1, 1, List.of(List.of("oak", "birch")));
        Map<String, Long> stock = Map.of("oak", 5L, "birch", 1L);
        var any = new Model.Planner(List.of(table)).plan("table", 1, false, stock, Map.of());
        // Without a choice the cell takes oak. The choice keyed by birch|oak limits the cell to
        // birch.
        assertEquals(List.of("oak"), any.steps().getFirst().cells());
        var chosen = new Model.Planner(List.of(table)).plan("table", 1, false, stock, Map.of("birch|oak", Set.of("birch")));
        assertEquals(List.of("birch"), chosen.steps().getFirst().cells());
    }
}
