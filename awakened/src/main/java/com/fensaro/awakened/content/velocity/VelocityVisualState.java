package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.power.PassiveToggle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Server-side authority for {@link
 * com.fensaro.awakened.core.data.VelocityVisual}, the attachment the Velocity visuals are
 * rendered from.
 *
 * <p>Overdrive, the chosen/earned/unlocked gears, the sprint bit and the colour are rebuilt
 * from the persisted {@link com.fensaro.awakened.core.data.PowerData} on every sync. The
 * ability-owned flags live here in memory and are dropped once none of them is set, or by
 * {@link #clear}.
 */
public final class VelocityVisualState {

    /** Player toggle for the Velocity trail, on by default. */
    public static final PassiveToggle TRAIL = new PassiveToggle("velocity_trail",
            "awakened.screen.setting_velocity_trail", "awakened.screen.setting_velocity_trail_desc", true);

    /**
     * Per-player ability flags, kept in memory only. An entry exists only while any() holds.
     */
    private static final Map<UUID, Flags> FLAGS = new ConcurrentHashMap<>();

    private static final class Flags {
        boolean phasing;
        boolean timeless;
        boolean tunnel;
        boolean diving;
        boolean transit;
        int charge;
        int fieldRadiusHalves;
        boolean fieldClosing;

        boolean any() {
            // The field radius and closing state are left out, so they alone never keep an entry
            // alive. They only survive while timeless or another flag is set.
            return phasing || timeless || tunnel || diving || transit || charge > 0;
        }
    }

    private VelocityVisualState() {}

    /** The attachment-backed record — the single read path both the sync and the renderer use. */
    public static VelocityVisual of(Entity entity) {
        return entity.getData(AwakenedAttachments.VELOCITY_VISUAL);
    }

    public static void setPhasing(ServerPlayer player, boolean on) { set(player, on, (f, v) -> f.phasing = v);}

    /** Turning timeless off also resets the field radius and closing state. */
    public static void setTimeless(ServerPlayer player, boolean on) { set(player, on, (f, v) -> {
        f.timeless = v;
        if (!v) {
            f.fieldRadiusHalves = 0;
            f.fieldClosing = false;
        }
    });}

    /** The live field radius (stored in half-block units, clamped to 0-127) and whether it is contracting. Ignored when no flags are held. */
    public static void setTimelessField(ServerPlayer player, double blocks, boolean closing) {
        Flags f = FLAGS.get(player.getUUID());
        // This never creates an entry, so a field update sent before any flag is on is dropped.
        if (f == null) return;
        // Worked example: 3.2 blocks gives round(6.4) = 6 halves, and 70 blocks gives 140, clamped
        // to 127 (63.5 blocks). A negative radius becomes 0.
        f.fieldRadiusHalves = Math.max(0, Math.min(VelocityVisual.MAX_FIELD_RADIUS_HALVES, (int) Math.round(blocks * 2.0)));
        f.fieldClosing = closing;
        sync(player);
    }

    public static void setTunnel(ServerPlayer player, boolean on) { set(player, on, (f, v) -> f.tunnel = v);}

    public static void setDiving(ServerPlayer player, boolean on) { set(player, on, (f, v) -> f.diving = v);}

    /** True from the launch moment until the player is delivered. */
    public static void setTransit(ServerPlayer player, boolean on) { set(player, on, (f, v) -> f.transit = v);}

    /** Charge percent, clamped to 0-100; 0 clears it. */
    public static void setCharge(ServerPlayer player, int percent) {
        // Example: 150 becomes 100. A value of -5 becomes 0 and clears the charge.
        int p = Math.max(0, Math.min(100, percent));
        set(player, p > 0, (f, v) -> f.charge = v ? p : 0);
    }

    private static void set(ServerPlayer player, boolean on, BiConsumer<Flags, Boolean> flag) {
        UUID id = player.getUUID();
        // Turning a flag off never creates an entry. Only turning one on does.
        Flags f = on ? FLAGS.computeIfAbsent(id, k -> new Flags()) : FLAGS.get(id);
        if (f != null) {
            flag.accept(f, on);
            // The entry is removed after the flag is written, so clearing the last flag drops the
            // player from the map.
            if (!f.any()) FLAGS.remove(id);
        }
        // This runs even when nothing changed, because the persisted values may have. apply skips
        // unchanged records.
        sync(player);
    }

    /** Pushes the current visual state if it changed. */
    public static void sync(ServerPlayer player) {
        if (player == null) return;
        PowerData data = PowerService.data(player);
        Flags f = FLAGS.get(player.getUUID());
        boolean overdrive = OverdriveAbility.isOn(data);
        // The gear is read once and reused for both the record and the speed multiplier.
        int gear = Gearbox.effectiveGear(player, data);
        apply(player, new VelocityVisual(
                overdrive, gear,
                Momentum.chosenGear(data), Momentum.earnedGear(data), Momentum.unlockedGear(data),
                player.isSprinting(),
                f != null && f.phasing, f != null && f.timeless, f != null && f.tunnel, f != null && f.diving,
                f != null && f.transit,
                Gearbox.forcing(player, data), Gearbox.billing(player, data),
                OverdriveControl.lavaCoyote(player),
                f == null ? 0 : f.charge,
                speedMult(player, gear, overdrive),
                VelocityColor.of(data).getId(),
                f == null ? 0 : f.fieldRadiusHalves,
                f != null && f.fieldClosing,
                TRAIL.enabled(data)));
    }

    /** The overdrive sprint multiplier, rounded to 2dp; 1 when overdrive is off. */
    private static float speedMult(ServerPlayer player, int gear, boolean overdrive) {
        if (!overdrive) return 1.0F;
        // Example: 1.2345 becomes 1.23. Tiny changes in the multiplier then compare equal in apply
        // and cause no new write.
        return Math.round(OverdriveControl.sprintMultiplier(gear, player) * 100.0) / 100.0F;
    }

    /** Flush any held traveler first, then drop all flags and reset the visual. */
    public static void clear(ServerPlayer player) {
        if (player == null) return;
        LaneTransit.deliver(player);
        FLAGS.remove(player.getUUID());
        apply(player, VelocityVisual.NONE);
    }

    private static void apply(ServerPlayer player, VelocityVisual next) {
        // The attachment is written only when the record is not equal to the current one.
        if (!of(player).equals(next)) player.setData(AwakenedAttachments.VELOCITY_VISUAL, next);
    }
}
