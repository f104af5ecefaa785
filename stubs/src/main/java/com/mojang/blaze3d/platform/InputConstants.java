// Stand-in for Minecraft's key constants. Key codes are GLFW key codes, as in the game; names
// are tokens such as key.keyboard.j.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    private InputConstants() {}

    private static final Map<Integer, Key> BY_CODE = new HashMap<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) key(65 + i, String.valueOf((char) ('a' + i)), String.valueOf((char) ('A' + i)));
        for (int i = 0; i < 10; i++) key(48 + i, String.valueOf(i), String.valueOf(i));
        for (int i = 1; i <= 12; i++) key(289 + i, "f" + i, "F" + i);
        // Only letters, digits, F1 to F12 and these keys have names here; the game also names
        // keypad, punctuation and other keys, which this stub knows only through getOrCreate.
        String[][] named = {{"257", "enter", "Enter"}, {"256", "escape", "Escape"}, {"259", "backspace", "Backspace"},
                {"258", "tab", "Tab"}, {"32", "space", "Space"}, {"260", "insert", "Insert"}, {"268", "home", "Home"},
                {"266", "page.up", "Page Up"}, {"261", "delete", "Delete"}, {"269", "end", "End"}, {"267", "page.down", "Page Down"},
                {"262", "right", "Right Arrow"}, {"263", "left", "Left Arrow"}, {"264", "down", "Down Arrow"}, {"265", "up", "Up Arrow"},
                {"341", "left.control", "Left Control"}, {"340", "left.shift", "Left Shift"}, {"342", "left.alt", "Left Alt"},
                {"345", "right.control", "Right Control"}, {"344", "right.shift", "Right Shift"}, {"346", "right.alt", "Right Alt"}};
        for (String[] entry : named) key(Integer.parseInt(entry[0]), entry[1], entry[2]);
    }

    private static void key(int code, String name, String display) {
        Key key = new Key(code, "key.keyboard." + name, display);
        BY_CODE.put(code, key);
        BY_NAME.put(key.getName(), key);
    }

    public static boolean isKeyDown(int key) { return Minecraft.getInstance().getWindow().heldKeys.contains(key); }

    /** Unknown names give the unknown key, -1. */
    public static Key getKey(String name) { return BY_NAME.getOrDefault(name, new Key(-1, "key.keyboard.unknown", "Unknown")); }

    /**
     * Only the keyboard type exists here; the game also has scancode and mouse types.
     */
    public enum Type {
        KEYBOARD;

        public Key getOrCreate(int code) { return BY_CODE.computeIfAbsent(code, ignored -> new Key(code, "key.keyboard.unknown." + code, "Key " + code)); }
    }

    public static final class Key {
        private final int value;
        private final String name, display;

        Key(int value, String name, String display) { this.value = value; this.name = name; this.display = display; }

        public int getValue() { return value; }
        public String getName() { return name; }
        public Component getDisplayName() { return Component.literal(display); }
    }
}
