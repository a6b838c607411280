// Stand-in for Mojang's InputConstants (not served by Maven Central): written from this project's callers.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keys by their saved names ("key.keyboard.tab", "key.mouse.right") with GLFW's codes, and which keys
 * the host holds down.
 */
public final class InputConstants {
    public static final int KEY_ESCAPE = 256, KEY_ENTER = 257, KEY_BACKSPACE = 259,
            KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_HOME = 268, KEY_END = 269, KEY_NUMPADENTER = 335;
    public static final int MOD_SHIFT = 1, MOD_CONTROL = 2, MOD_ALT = 4;

    private static final Map<String, Integer> KEYBOARD = new HashMap<>();
    private static final Set<Integer> held = new HashSet<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) KEYBOARD.put(String.valueOf(c), (int) Character.toUpperCase(c));
        for (char c = '0'; c <= '9'; c++) KEYBOARD.put(String.valueOf(c), (int) c);
        for (int i = 1; i <= 12; i++) KEYBOARD.put("f" + i, 289 + i);
        Object[] named = {"space", 32, "apostrophe", 39, "comma", 44, "minus", 45, "period", 46, "slash", 47,
                "semicolon", 59, "equal", 61, "escape", 256, "enter", 257, "tab", 258, "backspace", 259,
                "insert", 260, "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265, "page.up", 266,
                "page.down", 267, "home", 268, "end", 269, "keypad.enter", 335, "left.shift", 340,
                "left.control", 341, "left.alt", 342, "right.shift", 344, "right.control", 345, "right.alt", 346};
        for (int i = 0; i < named.length; i += 2) KEYBOARD.put((String) named[i], (Integer) named[i + 1]);
    }

    private InputConstants() {}

    /** A key from its saved name; an unknown name is the unknown key (-1). */
    public static Key getKey(String name) {
        if (name.startsWith("key.mouse.")) {
            String button = name.substring(10);
            int code = switch (button) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> button.matches("\\d+") ? Integer.parseInt(button) - 1 : -1;
            };
            return new Key(Type.MOUSE, code);
        }
        Integer code = name.startsWith("key.keyboard.") ? KEYBOARD.get(name.substring(13)) : null;
        return new Key(Type.KEYSYM, code == null ? -1 : code);
    }

    public static boolean isKeyDown(long window, int key) {
        return held.contains(key);
    }

    /** The host holds a key (or mouse button) down or lets it go. */
    public static void setKeyDown(int key, boolean down) {
        if (down) held.add(key);
        else held.remove(key);
    }

    public enum Type { KEYSYM, MOUSE }

    /** One key: its kind and code. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }
    }
}
