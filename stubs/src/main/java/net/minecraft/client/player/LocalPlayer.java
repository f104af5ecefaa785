// Stand-in for Minecraft's client player: it walks forward along its yaw while the forward key
// is held (faster when sprinting), jumps with the jump key, falls, and collides with blocks.
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();
    private ClientLevel level;
    private double fall;
    private boolean sprinting;

    public LocalPlayer(Minecraft minecraft, ClientLevel level) {
        this.minecraft = minecraft;
        this.level = level;
    }

    public ClientLevel level() { return level; }

    public void setLevel(ClientLevel level) { this.level = level; }

    public ClientRecipeBook getRecipeBook() { return recipeBook; }

    @Override
    public boolean isSprinting() { return sprinting; }

    @Override
    public void closeContainer() {
        minecraft.getConnection().send(new ServerboundContainerClosePacket(containerMenu.containerId));
        containerMenu.setCarried(ItemStack.EMPTY);
        containerMenu = inventoryMenu;
        minecraft.setScreenAndShow(null);
    }

    /** One tick of movement from the movement keys. */
    public void tick() {
        var options = minecraft.options;
        boolean forward = options.keyUp.isDown();
        sprinting = forward && options.keySprint.isDown();
        // Only the forward key moves the player in this stub, and it moves at a fixed speed with
        // no acceleration or friction, while the game also handles the back and sideways keys and
        // speeds up gradually.
        double speed = forward ? sprinting ? 0.28 : 0.216 : 0;
        double yaw = Math.toRadians(getYRot());
        if (options.keyJump.isDown() && onGround) fall = 0.42;
        if (!move(0, fall, 0)) {
            // Landed on the block below, or hit a ceiling.
            if (fall < 0) setPos(getX(), Math.ceil(getY() + fall), getZ());
            fall = 0;
        }
        onGround = !level.noCollision(this, box(0, -0.01, 0));
        fall = onGround && fall <= 0 ? 0 : (fall - 0.08) * 0.98;
        move(-Math.sin(yaw) * speed, 0, 0);
        move(0, 0, Math.cos(yaw) * speed);
    }

    private boolean move(double dx, double dy, double dz) {
        if (!level.noCollision(this, box(dx, dy, dz))) return false;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        return true;
    }

    private AABB box(double dx, double dy, double dz) {
        return new AABB(getX() - .3, getY(), getZ() - .3, getX() + .3, getY() + 1.8, getZ() + .3).move(dx, dy, dz);
    }
}
