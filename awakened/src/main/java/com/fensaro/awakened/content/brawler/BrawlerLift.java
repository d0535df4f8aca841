package com.fensaro.awakened.content.brawler;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;

/**
 * Vertical lifts for the brawler, run as a tickable service. A lift launches the player up, ends the rise at the apex,
 * optionally hangs them there with a hidden slow-falling effect, and absorbs fall damage until they land or time out.
 */
public final class BrawlerLift {

    /** Safety cap — no lift or fall cover lasts longer than this by default. */
    private static final int MAX_TIMEOUT = 100;

    /**
     * Per-player lift state. ticks counts server ticks since the lift started (rideUp resets it)
     * and is what timeout and parkedAt are measured against.
     */
    private static final class Lift {
        boolean rising = true;
        int ticks;
        int hoverTicks;
        boolean floating;
        /** A slow-falling effect the player already had when the hang took over, and the lift tick it was parked at. */
        @Nullable MobEffectInstance parked;
        int parkedAt;
        int timeout;

        Lift() {
            this.timeout = MAX_TIMEOUT;
        }
    }

    /**
     * Keyed by player UUID. tickAll drops an entry once it times out, once the player lands or
     * enters water, or once the player is no longer in the player list.
     */
    private static final Map<UUID, Lift> LIFTS = new ConcurrentHashMap<>();
    /** Players recently seen airborne, and how many on-ground footing samples of grace remain before the entry drops. */
    private static final Map<UUID, Integer> AIR_GRACE = new ConcurrentHashMap<>();

    /**
     * Shared by all players. It holds the server tick of the last tickAll pass, so a second call
     * in the same tick does nothing. Starting at -1 means the first call always runs.
     */
    private static int lastTick = -1;

    private BrawlerLift() {}

    /** Is this player currently in a state a lift may take over? Riding, flying, gliding, swimming and being in water
     *  all rule it out. */
    public static boolean liftable(ServerPlayer player) {
        return !player.isPassenger()
                && !player.getAbilities().flying
                && !player.isFallFlying()
                && !player.isSwimming()
                && !player.isInWater();
    }

    /**
     * Record the player's footing this tick (from the passive tick). Being airborne refreshes the grace to 6 samples;
     * each on-ground sample spends one until the entry is removed.
     */
    public static void noteFooting(ServerPlayer player) {
        if (!player.onGround()) {
            // Any airborne sample refills the grace to 6, even if an entry already exists.
            AIR_GRACE.put(player.getUUID(), 6);
            return;
        }
        Integer left = AIR_GRACE.get(player.getUUID());
        if (left == null) return;
        // From 6, five on-ground samples count down to 1 and the sixth removes the entry. After
        // that, wantsLift stops treating the player as recently airborne.
        if (left <= 1) AIR_GRACE.remove(player.getUUID());
        else AIR_GRACE.put(player.getUUID(), left - 1);
    }

    /**
     * Does this player's live state call for a lift: airborne, recently airborne, or standing un-sneaked while looking
     * up at least 25 degrees.
     */
    public static boolean wantsLift(ServerPlayer player) {
        if (!liftable(player)) return false;
        return !player.onGround()
                || AIR_GRACE.containsKey(player.getUUID())
                || (!player.isShiftKeyDown() && player.getXRot() <= -25f);
    }

    /** Launch the player up to {@code heightBlocks}, keeping their current horizontal velocity, then hang for up to
     *  {@code hoverTicks} at the apex. */
    public static boolean rideUp(ServerPlayer player, double heightBlocks, int hoverTicks) {
        return rideUp(player, heightBlocks, hoverTicks, null);
    }

    /**
     * Like {@link #rideUp(ServerPlayer, double, int)} but the horizontal velocity is taken from {@code drift} when it is
     * given. Heights under 0.4 blocks are refused; the hang is capped at 30 ticks.
     */
    public static boolean rideUp(ServerPlayer player, double heightBlocks, int hoverTicks, @Nullable Vec3 drift) {
        // A refused lift changes nothing: there is no velocity change and no map entry.
        if (heightBlocks < 0.4 || !liftable(player)) return false;
        Vec3 v = drift == null ? player.getDeltaMovement() : drift;
        player.setDeltaMovement(v.x, BrawlerTuning.launchSpeedFor(heightBlocks), v.z);
        // Flags the entity so the server sends the new velocity to the client.
        player.hurtMarked = true;
        player.resetFallDistance();
        // An existing lift is reused, but ticks is reset so apex detection and the timeout count
        // from this launch.
        Lift lift = LIFTS.computeIfAbsent(player.getUUID(), id -> new Lift());
        lift.rising = true;
        lift.ticks = 0;
        // Negative values pass through unchanged. rise only hangs when this is above 0.
        lift.hoverTicks = Math.min(hoverTicks, 30);
        lift.timeout = MAX_TIMEOUT;
        return true;
    }

    /** Absorb fall damage for the next {@code ticks} ticks. Without an active lift this starts a non-rising one;
     *  otherwise it extends the existing lift's timeout. */
    public static void coverFall(ServerPlayer player, int ticks) {
        player.resetFallDistance();
        Lift lift = LIFTS.get(player.getUUID());
        if (lift == null) {
            lift = new Lift();
            lift.rising = false; // fall cover only, no launch to track
            // ticks starts at 0, so this cover lasts exactly the requested number of server ticks.
            lift.timeout = ticks;
            LIFTS.put(player.getUUID(), lift);
            return;
        }
        // Never shorten a longer cover that is already running.
        lift.timeout = Math.max(lift.timeout, lift.ticks + ticks);
    }

    /** End the rise and any hang now: drop the hover slow-falling and hand back a parked effect. */
    public static void endHover(ServerPlayer player) {
        Lift lift = LIFTS.get(player.getUUID());
        if (lift == null) return;
        lift.rising = false;
        lift.hoverTicks = 0;
        // Slow falling is only added while floating, so without a hang there is nothing to remove
        // or hand back.
        if (!lift.floating) return;

        lift.floating = false;
        player.removeEffect(MobEffects.SLOW_FALLING);
        restoreParked(player, lift);
    }

    /** Once per server tick (not per player): advance every active lift. */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        if (now == lastTick) return; // may be invoked more than once per tick
        lastTick = now;
        Iterator<Map.Entry<UUID, Lift>> it = LIFTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Lift> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Lift lift = entry.getValue();
            // ticks is incremented before the check, so a timeout of T gives T ticks of handling.
            // With the default 100, the entry is dropped on tick 101.
            if (player == null || ++lift.ticks > lift.timeout) { it.remove(); continue; }
            // Absorb fall damage for as long as the lift is active.
            player.resetFallDistance();
            if (lift.rising) rise(player, lift);
            // The min-ticks floor keeps an on-ground read from the launch frame from ending the lift immediately.
            if (lift.ticks >= 5 && (player.onGround() || player.isInWater())) it.remove();
        }
    }

    /**
     * Runs only while rising. The ticks >= 2 guard keeps an early vertical-speed reading from
     * counting as the apex.
     */
    private static void rise(ServerPlayer player, Lift lift) {
        // Apex: vertical speed has died down, a hard stop at tick 16, or a ceiling/ledge collision.
        boolean apex = (lift.ticks >= 2 && player.getDeltaMovement().y <= 0.02)
                || lift.ticks >= 16 || player.verticalCollision;
        if (!apex) return;
        lift.rising = false;
        // If the player is on the ground or no hang was asked for, the lift just stops rising and
        // stays on as fall cover.
        if (!player.onGround() && lift.hoverTicks > 0) {
            Vec3 v = player.getDeltaMovement();
            player.setDeltaMovement(v.x * 0.2, 0.0, v.z * 0.2); // bleed drift so we hang in place
            player.hurtMarked = true;
            // Must run before addEffect, which would otherwise change the player's own slow
            // falling before it is copied.
            park(player, lift);
            // Hidden effect (not ambient, not visible) lasting hoverTicks + 2 ticks. For example,
            // a 30-tick hang gets 32.
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, lift.hoverTicks + 2, 0, false, false));
            lift.floating = true;
            return;
        }
    }

    /** Remember a slow-falling effect the player already had, so it can be handed back after the hang. */
    private static void park(ServerPlayer player, Lift lift) {
        MobEffectInstance own = player.getEffect(MobEffects.SLOW_FALLING);
        if (own == null) {
            return;
        }
        // A copy, so later changes to the live effect do not alter what is handed back.
        lift.parked = new MobEffectInstance(own);
        lift.parkedAt = lift.ticks;
    }

    /** Re-apply a parked slow-falling effect with the time spent since parking deducted. */
    private static void restoreParked(ServerPlayer player, Lift lift) {
        MobEffectInstance parked = lift.parked;
        lift.parked = null;
        if (parked == null) {
            return;
        }
        // Example: a 200-tick effect parked at lift tick 10 and restored at tick 25 comes back
        // with 185 ticks.
        int left = parked.getDuration() - (lift.ticks - lift.parkedAt);
        // A parked effect that would already have run out is not re-added.
        if (left > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, left,
                    parked.getAmplifier(), parked.isAmbient(), parked.isVisible(), parked.showIcon()));
        }
    }

    public static void clearPlayer(ServerPlayer player) {
        LIFTS.remove(player.getUUID());
        AIR_GRACE.remove(player.getUUID());
    }

    public static void clearAll() {
        LIFTS.clear();
        AIR_GRACE.clear();
        // Back to -1 so the next tickAll runs whatever the server's tick count is.
        lastTick = -1;
    }
}
