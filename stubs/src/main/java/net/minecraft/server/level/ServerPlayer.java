// Stand-in for Minecraft's server-side player: the server's copy of the inventory and open menu.
// Where it stands is read from the client's player, which the integrated server shares.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final Player body;

    public ServerPlayer(Player body) { this.body = body; }

    public Player body() { return body; }

    @Override
    public boolean isSprinting() { return body.isSprinting(); }

    @Override
    public void closeContainer() {
        // Sends no close packet here, unlike the game.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
