/*
 * Checks Model's static helpers on bare tasks with only the fields under test set. The first test
 * covers which preset hotkeys count as conflicting. The second covers how a container reference is
 * toggled between transport roles and purged from a task and its sequence steps.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Preset hotkey conflicts, and a container's transport role: one role at a time, purged everywhere. */
class BindingsAndRolesTest {
    /**
     * Adds the preset to the config, so bindingConflict judges it against the other presets too.
     */
    private static Model.Task preset(Model.Config config, int key, int modifiers) {
        Model.Task task = new Model.Task();
        task.key = key;
        task.modifiers = modifiers;
        config.presets.add(task);
        return task;
    }

    @Test
    void presetHotkeysConflictWithEachOtherAndTheBuiltInActions() {
        Model.Config config = new Model.Config();
        // Key -1 is expected never to conflict. The same key 74 is expected free with modifiers 4
        // but clashing with modifiers 2, which by the test's name is a built-in action.
        Model.Task unbound = preset(config, -1, 0), own = preset(config, 74, 4), menu = preset(config, 74, 2);
        Model.Task first = preset(config, 81, 1), second = preset(config, 81, 1);
        assertFalse(Model.bindingConflict(config, unbound));
        assertFalse(Model.bindingConflict(config, own));
        assertTrue(Model.bindingConflict(config, menu));
        assertTrue(Model.bindingConflict(config, first) && Model.bindingConflict(config, second));
        // With the duplicate preset and the built-in clash removed, no conflict is expected to
        // remain.
        config.presets.remove(second);
        config.presets.remove(menu);
        assertFalse(Model.hasBindingConflicts(config));
    }

    @Test
    void aContainerHasOneRoleAndIsPurgedFromNestedSteps() {
        Model.ContainerRef ref = new Model.ContainerRef("world", "minecraft:overworld", 1);
        Model.Task task = new Model.Task(), step = new Model.Task();
        // Toggling the target role on a source moves the ref from the sources to the targets, and
        // toggling it again removes it.
        Model.toggleTransportRole(task, ref, true);
        Model.toggleTransportRole(task, ref, false);
        assertEquals(List.of(List.of(), List.of(ref)), List.of(task.transportSources, task.transportTargets));
        Model.toggleTransportRole(task, ref, false);
        assertEquals(List.of(), task.transportTargets);
        step.transportSources.add(ref);
        task.transportTargets.add(ref);
        task.sequence.add(step);
        // purgeRef reports true when it removed the ref anywhere, including a nested step, and
        // false once nothing is left.
        assertTrue(Model.purgeRef(task, ref));
        assertEquals(List.of(List.of(), List.of()), List.of(task.transportTargets, step.transportSources));
        assertFalse(Model.purgeRef(task, ref));
    }
}
