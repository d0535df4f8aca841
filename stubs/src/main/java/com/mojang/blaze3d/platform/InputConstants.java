package com.mojang.blaze3d.platform;

/** Stand-in for com.mojang.blaze3d.platform.InputConstants: key ids and types; a key is held while the host says so. */
public class InputConstants {
    /** The key codes the host holds down. */
    public static final java.util.Set<Integer> HELD = new java.util.HashSet<>();
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    /** Keyboard keys by the names the game gives them ("key.keyboard.left", "key.keyboard.a"…); UNKNOWN for any other. */
    public static Key getKey(String name) {
        String n = name.startsWith("key.keyboard.") ? name.substring(13) : "";
        if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) return Type.KEYSYM.getOrCreate(Character.toUpperCase(n.charAt(0)));
        int code = java.util.List.of("escape", "enter", "tab", "backspace", "insert", "delete", "right", "left", "down", "up").indexOf(n);
        return code >= 0 ? Type.KEYSYM.getOrCreate(256 + code) : n.equals("space") ? Type.KEYSYM.getOrCreate(32) : UNKNOWN;
    }

    public static boolean isKeyDown(Window window, int key) {
        return HELD.contains(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
