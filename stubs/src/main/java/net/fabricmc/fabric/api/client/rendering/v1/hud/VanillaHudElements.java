// Stand-in for the Fabric API ids of the game's own HUD layers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final Identifier MISC_OVERLAYS = Identifier.withDefaultNamespace("misc_overlays");
}
