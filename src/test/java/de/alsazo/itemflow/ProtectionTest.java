/*
 * Runs sales through the menu with the protection page's settings. Then checks Policy directly,
 * counting what a task may take from the inventory and from containers under locks, filters and
 * reserves.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The protection page's settings keep runs off locked, named and filled items and leave reserves; then Policy's rules. */
class ProtectionTest {
    @TempDir
    Path dir;

    @Test
    void runsSkipLockedSlotsAndNamedItemsAndKeepTheReserve() {
        Game game = sale("give 0 minecraft:diamond*10", "give 1 minecraft:diamond*5#Gem", "give 2 minecraft:diamond*8");
        game.click("minecraft:diamond");
        game.type("1", "4");
        game.click("Protection");
        game.click("minecraft:diamond");
        game.click("Skip named items · Off");
        game.type("0", "4");
        game.click("Back");
        game.click("Start");
        game.run("tick 40");
        assertEquals("/sell", game.run("received"));
        // Of 23 diamonds only 4 leave, all from slot 2, in one /sell. Slot 0's 10 stay, and the
        // named Gem stack in slot 1 is skipped.
        assertEquals("0: 10 minecraft:diamond\n1: 5 minecraft:diamond \"Gem\"\n2: 4 minecraft:diamond", game.run("inventory"));
    }

    @Test
    void runsTakeOnlyEmptyShulkers() {
        // Slot 0 is a shulker box holding 3 diamonds, and slot 1 is an empty one.
        Game game = sale("give 0 minecraft:shulker_box*1[minecraft:diamond*3]", "give 1 minecraft:shulker_box*1");
        game.click("Protection");
        game.click("Empty shulkers only · Off");
        game.click("Back");
        game.click("Start");
        game.run("tick 30");
        assertEquals("/sell", game.run("received"));
        // Only the empty box in slot 1 is sold; the filled one stays.
        assertEquals("0: 1 minecraft:shulker_box [3 minecraft:diamond]", game.run("inventory"));
    }

    @Test
    void runsLeaveTheSourceReserveInContainers() {
        Game game = sale("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:shulker_box*1", "set 0 0 3 1 minecraft:shulker_box*1",
                "look 0 0 3", "key ctrl+k");
        game.click("Protection");
        var label = game.find("Keep in source");
        // Clicks the field 25 below the Keep in source label, clears it and types 1, so one box
        // stays in the chest.
        game.run("click " + (label.x() + 8) + " " + (label.y() + 25), "key backspace", "type 1", "tick");
        game.click("Back");
        game.click("Marked containers");
        game.click("Start");
        game.run("tick 60");
        assertEquals("/sell", game.run("received"));
        assertEquals("1: 1 minecraft:shulker_box", game.run("container 0 0 3"));
    }

    @Test
    void policyLeavesOutLockedSlotsNamedItemsAndFilledShulkers() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*10", "give 1 minecraft:diamond*5#Gem", "give 2 minecraft:diamond*6",
                "give 3 minecraft:shulker_box*1[minecraft:stone*1]", "give 4 minecraft:shulker_box*1", "tick 2");
        // Locking slot 0 leaves 5 + 6 = 11 diamonds. Both shulkers count until the task's filters
        // are set.
        game.mod().storage.config.lockedSlots.add(0);
        Model.Task task = new Model.Task();
        Policy policy = new Policy(game.mod(), task);
        assertEquals(11, policy.inventory("minecraft:diamond"));
        assertEquals(2, policy.inventory("minecraft:shulker_box"));
        assertFalse(policy.usable(game.mc.player.inventoryMenu.slots.get(game.mod().runner.tx.playerSlot(0))));
        task.excludeNamed = task.emptyShulkersOnly = true;
        // With the filters set, named and filled items drop out too: 6 diamonds from slot 2 and
        // the one empty shulker remain.
        assertEquals(6, policy.inventory("minecraft:diamond"));
        assertEquals(1, policy.inventory("minecraft:shulker_box"));
    }

    @Test
    void policyReservesClampAndCapAtWhatIsHeld() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:oak_planks*40", "give 1 minecraft:stick*3", "place 0 0 3 minecraft:chest",
                "set 0 0 3 0 minecraft:stick*10", "tick 2", "use 0 0 3", "tick 3");
        Model.Task task = new Model.Task();
        task.reserveInventory = 4;
        task.reserveSource = 6;
        Policy policy = new Policy(game.mod(), task);
        // Reserves come off what is held and stop at zero: 40 - 4 = 36 planks, 3 - 4 gives 0
        // sticks, and 10 - 6 = 4 sticks in the chest.
        assertEquals(Map.of("minecraft:oak_planks", 36L, "minecraft:stick", 0L), policy.stock());
        assertEquals(4, policy.sourceAvailable("minecraft:stick"));
        // A reserve of -1 counts as none, so everything held is available.
        task.reserveInventory = task.reserveSource = -1;
        assertEquals(40, policy.available("minecraft:oak_planks"));
        assertEquals(10, policy.sourceAvailable("minecraft:stick"));
        task.crafting = true;
        task.reserveInventory = 64;
        Policy crafting = new Policy(game.mod(), task);
        // With crafting on, reserving 64 of 40 planks leaves 0, and an item not held has a reserve
        // of 0. At a reserve of 30, 40 - 30 = 10 planks are free.
        assertEquals(0, crafting.available("minecraft:oak_planks"));
        assertEquals(0, crafting.reserve("minecraft:diamond"));
        task.reserveInventory = 30;
        assertEquals(10, new Policy(game.mod(), task).available("minecraft:oak_planks"));
    }

    /** Runs the setup commands and opens the menu on a sale with /sell (shulker boxes, portions of 1). */
    private Game sale(String... setup) {
        Game game = new Game(dir);
        game.run(setup);
        // The shop command comes after the caller's setup, and two ticks pass before the menu
        // opens.
        game.run("shop /sell", "tick 2", "key ctrl+j");
        game.type("Text or /command", "/sell");
        return game;
    }
}
