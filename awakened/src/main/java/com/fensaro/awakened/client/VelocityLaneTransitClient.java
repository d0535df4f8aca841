package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.net.LaneTransitPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client mirror of a server-broadcast lane transit: the from/to points and duration of the run, plus
 * the derived timing curves (progress, start ramp, arrival exit, end flare, stride cadence) the
 * visuals, sounds and pose read. The run is cleared when the server sends a stop, when the synced
 * tunnel flag drops after a short grace, or after an overrun safety limit.
 */
public final class VelocityLaneTransitClient {
    /** Ticks after a run starts before a missing tunnel flag ends it. */
    private static final int FLAG_GRACE_TICKS = 3;
    /** Safety limit past the run's duration, in ticks, after which the run is cleared regardless. */
    private static final int OVERRUN_TICKS = 40;

    /** Ticks per full stride cycle of {@link #cadence}. */
    public static final float CADENCE_TICKS = 6F;

    /** Ticks over which the start {@link #ramp} eases up to 1. {@code RISE_MAX_FRACTION} caps it to a
     *  fraction of the run so a short hop is not all ramp. */
    private static final float RISE_TICKS = 10F;
    /**
     * For example, a 10-tick run gets a rise of min(10, 10 × 0.4) = 4 ticks, not 10.
     */
    private static final float RISE_MAX_FRACTION = 0.4F;
    /** Fraction of the run, at its end, over which {@link #exit} rises from 0 to 1. */
    private static final float EXIT_FRACTION = 0.25F;

    /** Ticks at the end of the run over which {@link #flare} rises from 0 to 1. */
    private static final float FLARE_TICKS = 4F;
    /** Upper bound on the flare span as a fraction of the run. */
    private static final float FLARE_MAX_FRACTION = 0.25F;

    private static Vec3 from = Vec3.ZERO;
    private static Vec3 to = Vec3.ZERO;
    /**
     * duration > 0 is the only marker of an active run. clear() sets it to 0.
     */
    private static int duration;
    private static int ticks;

    private VelocityLaneTransitClient() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityLaneTransitClient::onClientTick);
    }

    /** Mirror a server-broadcast run; a payload that is not running clears the current one. */
    public static void set(LaneTransitPayload payload) {
        if (!payload.running()) {
            clear();
            return;
        }
        from = payload.from();
        to = payload.to();
        duration = payload.duration();
        // A new payload during a run replaces the endpoints and restarts the age from 0.
        ticks = 0;
    }

    public static void clear() {
        duration = 0;
        ticks = 0;
        from = Vec3.ZERO;
        to = Vec3.ZERO;
    }

    public static boolean active() {
        return duration > 0;
    }

    public static Vec3 from() {
        return from;
    }

    public static Vec3 to() {
        return to;
    }

    public static int duration() {
        return duration;
    }

    /** Ticks since the run started, including the partial tick; 0 while idle. */
    public static float age(float partialTick) {
        return duration > 0 ? ticks + partialTick : 0F;
    }

    /** Linear 0..1 across the run. */
    public static float progress(float partialTick) {
        if (duration <= 0) {
            return 0F;
        }
        // The age keeps growing past duration (up to the overrun limit), so the clamp holds
        // progress at 1.
        return Mth.clamp(age(partialTick) / duration, 0F, 1F);
    }

    /** The flight vector's length; 0 while idle. */
    public static double distance() {
        return duration > 0 ? from.distanceTo(to) : 0F;
    }

    /** Blocks remaining to the destination (distance × un-progressed fraction). */
    public static double remaining(float partialTick) {
        return distance() * (1F - progress(partialTick));
    }

    /** The current position, interpolated from {@code from} toward {@code to}. Zero while idle. */
    public static Vec3 position(float partialTick) {
        return duration > 0 ? from.lerp(to, progress(partialTick)) : Vec3.ZERO;
    }

    /** Fixed transit speed. */
    public static double speed() {
        return 5.0;
    }

    /** 0..1 start ramp: 0 when the run opens, easing up to 1 over {@code RISE_TICKS} (clamped to a
     *  fraction of the run). */
    public static float ramp(float partialTick) {
        if (duration <= 0) {
            return 0F;
        }
        // Because duration > 0 here, rise is never 0 and the division below is defined. A 1-tick
        // run gives rise 0.4.
        float rise = Math.min(RISE_TICKS, duration * RISE_MAX_FRACTION);
        float u = 1F - Mth.clamp(age(partialTick) / rise, 0F, 1F);
        // Quadratic ease-out: halfway through the rise, u = 0.5 and the ramp is already 0.75.
        return 1F - u * u;
    }

    /** 0..1 arrival amount across the last {@code EXIT_FRACTION} of the run: 0 before, 1 at the end. */
    public static float exit(float partialTick) {
        if (duration <= 0) {
            return 0F;
        }
        // For example, progress 0.875 gives (0.875 − 0.75) / 0.25 = 0.5.
        return Mth.clamp((progress(partialTick) - (1F - EXIT_FRACTION)) / EXIT_FRACTION, 0F, 1F);
    }

    /** 0..1 arrival-flare amount rising over the last stretch of the run; the stretch is clamped to both
     *  a short window and a fraction of the run. */
    public static float flare(float partialTick) {
        if (duration <= 0) {
            return 0F;
        }
        // A 40-tick run gets span 4, so the flare starts at age 36. An 8-tick run gets span 2,
        // starting at age 6.
        float span = Math.min(FLARE_TICKS, duration * FLARE_MAX_FRACTION);
        return Mth.clamp((age(partialTick) - (duration - span)) / span, 0F, 1F);
    }

    /** The stride phase in radians: one full cycle every {@link #CADENCE_TICKS} ticks. */
    public static float cadence(float partialTick) {
        // The phase is not wrapped and keeps growing with age; it is π at 3 ticks. It is 0 while
        // idle.
        return age(partialTick) * Mth.TWO_PI / CADENCE_TICKS;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (duration <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer local = mc.player;
        // Leaving the world drops the run.
        if (local == null || mc.level == null) {
            // With no player, the tunnel flag cannot be read, so the run is dropped.
            clear();
            return;
        }
        // Don't accrue age while the game is paused.
        if (mc.isPaused()) {
            return;
        }
        // Only whole ticks are counted here. age() adds the partial tick.
        ticks++;
        // After a short grace, end the run once the synced tunnel flag clears, or at the overrun limit.
        boolean flagGone = ticks > FLAG_GRACE_TICKS && !VelocityVisualState.of(local).tunnel();
        // For example, a 20-tick run is cleared by tick 61 at the latest.
        if (flagGone || ticks > duration + OVERRUN_TICKS) {
            clear();
        }
    }
}
