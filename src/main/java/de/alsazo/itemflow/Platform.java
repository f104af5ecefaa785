/*
 * Thin wrappers over the game's input and bundle APIs; the constants are keyboard key codes for
 * the helpers below.
 */
package de.alsazo.itemflow;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;

final class Platform {
    static final int MENU = 74;
    static final int MARK = 75;
    static final int PAUSE = 80;
    static final int STOP = 269;

    static Stream<ItemStack> bundleItems(BundleContents contents) { return contents.itemCopies(); }
    static boolean down(int key) { return InputConstants.isKeyDown(key); }
    static String name(int key) { return InputConstants.Type.KEYBOARD.getOrCreate(key).getDisplayName().getString(); }
    /**
     * token and parse map the value -1, which stands for no key, to an empty token and back again.
     */
    static String token(int key) { return key < 0 ? "" : InputConstants.Type.KEYBOARD.getOrCreate(key).getName(); }
    static int parse(String token) { return token.isEmpty() ? -1 : InputConstants.getKey(token).getValue(); }
}
