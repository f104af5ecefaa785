// Stand-in for the Fabric API HUD registry: the stand-in game draws the game's own layers as
// nothing, so attached elements are drawn in the order they were attached.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static final Event<HudElement> ELEMENTS = Event.global(listeners -> (graphics, delta) -> listeners.forEach(element -> element.extractRenderState(graphics, delta)));

    /**
     * Both ids ignored, unlike Fabric.
     */
    public static void attachElementAfter(Identifier before, Identifier id, HudElement element) { ELEMENTS.register(element); }
}
