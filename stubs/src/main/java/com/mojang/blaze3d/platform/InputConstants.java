package com.mojang.blaze3d.platform;

/** Stand-in for com.mojang.blaze3d.platform.InputConstants: key ids and types; a key is held while the host says so. */
public class InputConstants {
    /** The key codes the host holds down. */
    public static final java.util.Set<Integer> HELD = new java.util.HashSet<>();
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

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
