/*
 * Describes one on/off passive switch. Its state lives in the player's PowerData as a float var
 * named "ptoggle_" plus the key. enabled reads that var on the server, a client-side mirror on the
 * client, and defaultOn anywhere else. Wedge pairs the toggle with either an item icon or a
 * texture for the wheel.
 */
package com.fensaro.awakened.core.power;

/**
 * An on/off passive switch shown as a wheel wedge. Its state rides a per-power sync var; only
 * {@code defaultOn} lives here, answering when the var was never set.
 */
public record PassiveToggle(String key, String nameKey, String descKey, boolean defaultOn) {

    private static final String VAR_PREFIX = "ptoggle_";

    /** A wedge showing an item as its icon. */
    public Wedge wedge(net.minecraft.world.level.ItemLike icon) {
        // Exactly one of item and texture is set; the other stays null.
        return new Wedge(this, icon, null);
    }

    /** A wedge showing a texture as its icon. */
    public Wedge wedge(net.minecraft.resources.Identifier texture) {
        return new Wedge(this, null, texture);
    }

    public record Wedge(
            PassiveToggle toggle,
            @javax.annotation.Nullable net.minecraft.world.level.ItemLike item,
            @javax.annotation.Nullable net.minecraft.resources.Identifier texture) { }

    /** The sync var this toggle rides. */
    public String var() { return varOf(key); }

    /** The sync var a toggle key rides. */
    public static String varOf(String key) { return VAR_PREFIX + key; }

    /** Reads the switch from the synced var, falling back to {@code defaultOn}. */
    public boolean enabled(com.fensaro.awakened.core.data.PowerData data) {
        // The var is a float, so any stored value above 0.5 means on. An unset var reads 1 or 0
        // from defaultOn.
        return data.var(var(), defaultOn ? 1f : 0f) > 0.5f;
    }

    /**
     * The server reads the synced var, the client reads its mirror in PassiveToggleClient;
     * anything else answers {@code defaultOn}.
     */
    public boolean enabled(net.minecraft.world.entity.player.Player holder) {
        // A server player reads its own PowerData directly.
        if (holder instanceof net.minecraft.server.level.ServerPlayer sp) {
            return enabled(com.fensaro.awakened.core.PowerService.data(sp));
        }
        // On the client the mirror answers. A non-ServerPlayer on the logical server gets
        // defaultOn.
        return holder.level().isClientSide()
                ? com.fensaro.awakened.client.PassiveToggleClient.enabled(this)
                : defaultOn;
    }
}
