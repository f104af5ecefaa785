// Stand-in for Minecraft's key constants. Key codes are USB HID usage numbers, names are
// tokens such as key.keyboard.j.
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
        for (int i = 0; i < 26; i++) key(4 + i, String.valueOf((char) ('a' + i)), String.valueOf((char) ('A' + i)));
        for (int i = 1; i <= 10; i++) key(29 + i, String.valueOf(i % 10), String.valueOf(i % 10));
        for (int i = 1; i <= 12; i++) key(57 + i, "f" + i, "F" + i);
        String[][] named = {{"40", "enter", "Enter"}, {"41", "escape", "Escape"}, {"42", "backspace", "Backspace"},
                {"43", "tab", "Tab"}, {"44", "space", "Space"}, {"73", "insert", "Insert"}, {"74", "home", "Home"},
                {"75", "page.up", "Page Up"}, {"76", "delete", "Delete"}, {"77", "end", "End"}, {"78", "page.down", "Page Down"},
                {"79", "right", "Right Arrow"}, {"80", "left", "Left Arrow"}, {"81", "down", "Down Arrow"}, {"82", "up", "Up Arrow"},
                {"224", "left.control", "Left Control"}, {"225", "left.shift", "Left Shift"}, {"226", "left.alt", "Left Alt"},
                {"228", "right.control", "Right Control"}, {"229", "right.shift", "Right Shift"}, {"230", "right.alt", "Right Alt"}};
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
