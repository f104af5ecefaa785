// Stand-in for Minecraft's client: a headless single player game. Each tick the integrated
// server steps (unless the game pauses), the client handles the server's packets, the player
// moves, the open screen and the client tick listeners run, and one frame is drawn into a
// recording GuiGraphicsExtractor. The loaded mods' client entrypoints run when it starts.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private ClientPacketListener connection;
    private IntegratedServer server;
    private final Map<String, IntegratedServer> worlds = new HashMap<>();
    /** What the last frame drew; the mouse position it was drawn with. */
    public GuiGraphicsExtractor frame = new GuiGraphicsExtractor();
    public int mouseX, mouseY;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        Event.resetAll();
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public ClientPacketListener getConnection() { return connection; }
    public IntegratedServer getSingleplayerServer() { return server; }
    public ServerData getCurrentServer() { return null; }
    /**
     * Always true in this stub, unlike the game, which checks for the client thread.
     */
    public boolean isSameThread() { return true; }

    /** Joins the named single player world, at 0.5 0 0.5 in the overworld. */
    public void joinWorld(String name) {
        setScreenAndShow(null);
        // A world joined again is as the player left it.
        server = worlds.computeIfAbsent(name, IntegratedServer::new);
        level = server.level(Level.OVERWORLD);
        Connection toServer = new Connection(server::receive);
        connection = new ClientPacketListener(this, toServer);
        gameMode = new MultiPlayerGameMode(connection);
        player = new LocalPlayer(this, level);
        player.setPos(0.5, 0, 0.5);
        player.getRecipeBook().setCollections(List.of(new RecipeCollection(RecipeManager.get().displays())));
        server.join(player, level, toServer);
    }

    public void changeDimension(String dimension) {
        level = server.level(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
        player.setLevel(level);
        player.containerMenu = player.inventoryMenu;
        setScreenAndShow(null);
        server.changeDimension(level);
    }

    /** Shows a screen, or none; the shown screen is initialized for the window's GUI size. */
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null && old != screen) old.removed();
        gui.setScreen(screen);
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void tick() {
        // Packets sent during the last tick arrive now; what the server sends this tick, the next.
        connection.tick();
        boolean paused = gui.isPausing();
        if (!paused) server.tick();
        if (!paused) player.tick();
        gui.toastManager().tick();
        Vec3 eye = player.getEyePosition();
        double yaw = Math.toRadians(player.getYRot()), pitch = Math.toRadians(player.getXRot());
        // The ray is fixed at 4.5 blocks; the game takes the player's block interaction range.
        Vec3 reach = eye.add(-Math.sin(yaw) * Math.cos(pitch) * 4.5, -Math.sin(pitch) * 4.5, Math.cos(yaw) * Math.cos(pitch) * 4.5);
        hitResult = level.clip(new ClipContext(eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (gui.screen() != null) gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        render();
    }

    private void render() {
        frame = new GuiGraphicsExtractor();
        HudElementRegistry.ELEMENTS.invoker().extractRenderState(frame, 0);
        Screen screen = gui.screen();
        if (screen == null) return;
        screen.extractRenderState(frame, mouseX, mouseY, 0);
        ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, frame, mouseX, mouseY, 0);
    }

    public void stop() { ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this); }
}
