// Stand-in for Minecraft's client start: starts the headless stand-in game with the loaded mods
// in a game directory (default run/), joins the single player world "world", and takes the
// player's and the world's part from commands, one a line, until "quit" or end of input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    public static final String HELP = """
            place X Y Z BLOCK        put a block (chests beside a single chest join it)
            set X Y Z SLOT ITEM      put an item stack into a container slot (ITEM: id*count#Name[inner,...])
            give SLOT ITEM           put an item stack into a player inventory slot
            drop X Y Z ITEM          drop an item entity
            tp X Y Z [YAW PITCH]     move the player
            dimension ID             change dimension, e.g. minecraft:the_nether
            world NAME               join another single player world
            shop TEXT                the server takes the held stack when it receives TEXT (chat, or /command)
            key CHORD                press keys for one tick, e.g. ctrl+j, escape, backspace, f1
            hold CHORD / release     hold keys until released
            type TEXT                type into the focused text box
            click X Y [BUTTON]       click the screen at a GUI position
            scroll X Y AMOUNT        scroll the screen at a GUI position
            use X Y Z                use the block (open it)
            look X Y Z               turn towards the block (the crosshair's target)
            tick [N]                 run N ticks of 1/20 s (default 1)
            screen                   what the HUD and the open screen drew in the last frame
            player / inventory / menu / container X Y Z / received
            quit""";
    private final Minecraft minecraft;
    private final List<Integer> held = new ArrayList<>();
    /** Whether ticks take their real 50 ms, as for a player; tests run them at once. */
    private final boolean realTime;

    public Main(File gameDirectory, boolean realTime) {
        this.realTime = realTime;
        gameDirectory.mkdirs();
        minecraft = new Minecraft(gameDirectory);
        // Joins a world at once, while the game starts at its title screen and waits for the
        // player to pick one.
        join("world");
    }

    /** Joins a world and lets it load for a tick, as the game does before the player can act. */
    private void join(String world) {
        minecraft.joinWorld(world);
        minecraft.tick();
    }

    public Minecraft minecraft() { return minecraft; }

    public static void main(String[] args) throws Exception {
        // The first argument is taken as the game directory, while the game's start reads it from
        // a --gameDir option among many others.
        Main game = new Main(new File(args.length > 0 ? args[0] : "run"), true);
        System.out.println("Stand-in client started with the loaded mods; type help for the commands.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Reads commands from standard input instead of opening a window; the game's start runs
        // its own loop until it is closed.
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                String output = game.run(line);
                if (!output.isEmpty()) System.out.println(output);
            } catch (RuntimeException error) {
                System.out.println("error: " + error);
            }
        }
        game.minecraft.stop();
    }

    /** Runs one command and returns what it prints. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1) : "";
        var server = minecraft.getSingleplayerServer();
        var level = minecraft.level;
        switch (words[0]) {
            case "", "#" -> {}
            case "help" -> { return HELP; }
            case "place" -> server.setBlock(pos(words, 1), BuiltInRegistries.BLOCK.getValue(Identifier.parse(words[4])).defaultBlockState());
            case "set" -> level.getContainer(pos(words, 1)).setItem(Integer.parseInt(words[4]), item(words[5]));
            case "give" -> server.player().getInventory().setItem(Integer.parseInt(words[1]), item(words[2]));
            case "drop" -> server.drop(Vec3.atBottomCenterOf(pos(words, 1)), item(words[4]));
            case "tp" -> {
                minecraft.player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                if (words.length > 5) { minecraft.player.setYRot(Float.parseFloat(words[4])); minecraft.player.setXRot(Float.parseFloat(words[5])); }
            }
            case "dimension" -> minecraft.changeDimension(words[1]);
            case "world" -> join(words[1]);
            case "shop" -> server.shopTexts.add(rest);
            case "key" -> {
                int[] chord = chord(words[1]);
                held.forEach(minecraft.getWindow().heldKeys::add);
                for (int key : chord) minecraft.getWindow().heldKeys.add(key);
                Screen screen = minecraft.gui.screen();
                // Only the open screen gets the key event; with none open, only Escape does
                // anything. The game's keyboard handler also passes keys to the key bindings when
                // no screen is open.
                if (screen != null) screen.keyPressed(new KeyEvent(chord[chord.length - 1], 0, modifiers(chord)));
                else if (chord[chord.length - 1] == 256) minecraft.setScreenAndShow(new PauseScreen());
                minecraft.tick();
                minecraft.getWindow().heldKeys.clear();
                minecraft.getWindow().heldKeys.addAll(held);
            }
            case "hold" -> { for (int key : chord(words[1])) held.add(key); minecraft.getWindow().heldKeys.addAll(held); }
            case "release" -> { held.clear(); minecraft.getWindow().heldKeys.clear(); }
            case "type" -> { for (char typed : rest.toCharArray()) screen().charTyped(typed); }
            case "click" -> {
                pointer(words);
                var event = new MouseButtonEvent(minecraft.mouseX, minecraft.mouseY, new MouseButtonInfo(words.length > 3 ? Integer.parseInt(words[3]) : 0, 0));
                screen().mouseClicked(event, false);
                if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseReleased(event);
            }
            case "scroll" -> { pointer(words); screen().mouseScrolled(minecraft.mouseX, minecraft.mouseY, 0, Double.parseDouble(words[3])); }
            case "use" -> {
                BlockPos pos = pos(words, 1);
                face(pos);
                // The hit always claims the top face at the block's centre, while the game uses
                // the face and point that the crosshair's ray actually struck.
                minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            }
            case "look" -> face(pos(words, 1));
            case "tick" -> {
                long due = System.nanoTime();
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    minecraft.tick();
                    due += 50_000_000L;
                    if (realTime) LockSupport.parkNanos(due - System.nanoTime());
                }
            }
            case "screen" -> { return frame(); }
            case "player" -> {
                var player = minecraft.player;
                return String.format(Locale.ROOT, "%s at %.2f %.2f %.2f yaw %.1f pitch %.1f, selected slot %d", level.dimension().identifier(),
                        player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), player.getInventory().getSelectedSlot());
            }
            case "inventory" -> { return slots(minecraft.player.getInventory()); }
            case "menu" -> {
                var menu = minecraft.player.containerMenu;
                List<String> lines = new ArrayList<>(List.of("menu " + menu.containerId + " " + menu.getClass().getSimpleName() + ", carried " + describe(menu.getCarried())));
                for (var slot : menu.slots) if (!slot.getItem().isEmpty()) lines.add(slot.index + ": " + describe(slot.getItem()));
                return String.join("\n", lines);
            }
            case "container" -> { return slots(level.getContainer(pos(words, 1))); }
            case "received" -> { return String.join("\n", server.received); }
            default -> { return "unknown command; type help"; }
        }
        return "";
    }

    private Screen screen() {
        if (minecraft.gui.screen() == null) throw new IllegalStateException("no screen is open");
        return minecraft.gui.screen();
    }

    private void pointer(String[] words) {
        minecraft.mouseX = Integer.parseInt(words[1]);
        minecraft.mouseY = Integer.parseInt(words[2]);
    }

    private static BlockPos pos(String[] words, int at) {
        return new BlockPos(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
    }

    /** Turns the player's view to the block's centre. */
    private void face(BlockPos pos) {
        Vec3 delta = Vec3.atCenterOf(pos).subtract(minecraft.player.getEyePosition());
        minecraft.player.setYRot((float) (Math.toDegrees(Math.atan2(delta.z(), delta.x())) - 90));
        minecraft.player.setXRot((float) -Math.toDegrees(Math.atan2(delta.y(), Math.hypot(delta.x(), delta.z()))));
    }

    /** "ctrl+shift+j": the modifier keys, then the key. */
    private static int[] chord(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("\\+")).mapToInt(name -> switch (name) {
            case "ctrl" -> 341;
            case "shift" -> 340;
            case "alt" -> 342;
            default -> {
                int code = InputConstants.getKey("key.keyboard." + name.replace("pageup", "page.up").replace("pagedown", "page.down")).getValue();
                if (code < 0) throw new IllegalArgumentException("unknown key " + name);
                yield code;
            }
        }).toArray();
    }

    private static int modifiers(int[] chord) {
        int modifiers = 0;
        for (int key : chord) modifiers |= key == 340 ? 1 : key == 341 ? 2 : key == 342 ? 4 : 0;
        return modifiers;
    }

    /** id*count#Name[inner,...]: the inner stacks go into a bundle's or a container item's contents. */
    static ItemStack item(String spec) {
        int end = spec.length(), open = spec.indexOf('[');
        List<ItemStack> inner = new ArrayList<>();
        if (open >= 0) {
            int depth = 0, start = open + 1;
            for (int i = open; i < spec.length(); i++) {
                char c = spec.charAt(i);
                if (c == '[') depth++;
                if (c == ']' && --depth == 0 || c == ',' && depth == 1) {
                    if (i > start) inner.add(item(spec.substring(start, i)));
                    start = i + 1;
                }
            }
            end = open;
        }
        String head = spec.substring(0, end);
        String name = head.contains("#") ? head.substring(head.indexOf('#') + 1).replace('_', ' ') : null;
        head = head.contains("#") ? head.substring(0, head.indexOf('#')) : head;
        String[] idCount = head.split("\\*");
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(idCount[0]));
        if (item == Items.AIR) throw new IllegalArgumentException("unknown item " + idCount[0]);
        ItemStack stack = new ItemStack(item, idCount.length > 1 ? Integer.parseInt(idCount[1]) : 1);
        if (name != null) stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        if (item == Items.BUNDLE) stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(inner));
        else if (open >= 0) stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(inner));
        return stack;
    }

    static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        String text = stack.toString() + (stack.has(DataComponents.CUSTOM_NAME) ? " \"" + stack.getHoverName().getString() + "\"" : "");
        var contents = stack.has(DataComponents.CONTAINER) ? stack.get(DataComponents.CONTAINER).items()
                : stack.has(DataComponents.BUNDLE_CONTENTS) ? stack.get(DataComponents.BUNDLE_CONTENTS).items() : List.<ItemStack>of();
        return contents.isEmpty() ? text : text + " [" + contents.stream().map(Main::describe).collect(Collectors.joining(", ")) + "]";
    }

    private static String slots(Container container) {
        if (container == null) return "no container there";
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) if (!container.getItem(i).isEmpty()) lines.add(i + ": " + describe(container.getItem(i)));
        return lines.isEmpty() ? "empty" : String.join("\n", lines);
    }

    private String frame() {
        GuiGraphicsExtractor frame = minecraft.frame;
        Screen screen = minecraft.gui.screen();
        List<String> lines = new ArrayList<>(List.of("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName())));
        for (var text : frame.texts) lines.add(text.x() + "," + text.y() + " " + text.text());
        for (var item : frame.items) lines.add(item.x() + "," + item.y() + " item " + item.text());
        for (var tooltip : frame.tooltips) lines.add("tooltip " + tooltip);
        return String.join("\n", lines);
    }
}
