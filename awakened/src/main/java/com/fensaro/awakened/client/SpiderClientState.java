package com.fensaro.awakened.client;

import net.minecraft.world.phys.Vec3;

/**
 * Client mirror of the server's swing/zip state and the loaded web type.
 */
public final class SpiderClientState {

    private static boolean swinging;
    private static boolean hanging;
    private static boolean zipping;
    private static boolean leftArm;
    /**
     * The anchor starts at, and resets to, the world origin.
     */
    private static Vec3 anchor = Vec3.ZERO;
    /** The synced loaded web type key. */
    private static String loadedType = "splat";
    /** Whether the player has gauntlets. */
    private static boolean hasGauntlets;

    private SpiderClientState() {}

    public static void setLoadedType(String type, boolean gauntlets) {
        loadedType = type;
        hasGauntlets = gauntlets;
    }

    public static String loadedType() { return loadedType; }

    public static boolean hasGauntlets() { return hasGauntlets; }

    /**
     * Leaves zipping untouched. Both this and setZip overwrite leftArm and anchor, so the latest
     * call decides them.
     */
    public static void set(boolean swingingNow, boolean hangingNow, double ax, double ay, double az, boolean leftArmNow) {
        swinging = swingingNow;
        hanging = hangingNow;
        leftArm = leftArmNow;
        anchor = new Vec3(ax, ay, az);
    }

    /** Zip state: shares the arm and anchor fields with the swing but leaves {@link #swinging} alone. */
    public static void setZip(boolean zippingNow, double tx, double ty, double tz, boolean leftArmNow) {
        zipping = zippingNow;
        leftArm = leftArmNow;
        anchor = new Vec3(tx, ty, tz);
    }

    public static boolean swinging() {
        return swinging;
    }

    public static boolean zipping() {
        return zipping;
    }

    /**
     * Hanging from the anchor.
     */
    public static boolean hanging() {
        return hanging;
    }

    public static boolean leftArm() {
        return leftArm;
    }

    public static Vec3 anchor() {
        return anchor;
    }

    /**
     * The loaded web type and gauntlet flag survive a reset.
     */
    public static void reset() {
        swinging = false;
        hanging = false;
        zipping = false;
        leftArm = false;
        anchor = Vec3.ZERO;
    }
}
