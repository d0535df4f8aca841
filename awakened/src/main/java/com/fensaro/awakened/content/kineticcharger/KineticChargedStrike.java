package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.progression.AbilityScaling;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A held strike: wind up, pour charge while held, strike on release once the wind-up is done. */
abstract class KineticChargedStrike extends KineticHoldAbility {
    private final int windupTicks;
    private final float maxSpend;

    /** Strikes released before the wind-up finished, waiting out the rest of it. Keyed by player. */
    private final Map<UUID, Chamber> chambered = activeState();
    /** Released strikes waiting out their swing before they land. Keyed like the chamber. */
    private final Map<UUID, Chamber> swinging = activeState();

    /** Per-player delayed hits a strike schedules. */
    protected final TimedBlows blows = new TimedBlows(playerState());

    protected KineticChargedStrike(String id, float staminaCost, int unlockLevel,
            int windupTicks, float maxSpend, int capTicks) {
        super(id, staminaCost, unlockLevel, capTicks);
        this.windupTicks = windupTicks;
        this.maxSpend = maxSpend;
    }

    // -- What each held strike is ------------------------------------------------------

    /** @param progress 0..1 through the wind-up. */
    protected abstract void windupFx(ServerPlayer player, float progress);

    /** @param fill the pour 0..1, for growing the drawn mark. */
    protected abstract void pourFx(ServerPlayer player, int ticks, float fill);

    /** The tell the arc plays from, fired in both the instant and the chambered release. */
    protected abstract void releaseFx(ServerPlayer player);

    /** Fires after {@link #swingTicks}, with the charge poured into the strike. */
    protected abstract void strike(ServerPlayer player, float spent);

    /** The arc's length in ticks. Zero strikes on the release frame. */
    protected int swingTicks() {
        // With the default of 2, the strike lands on the second tick after release.
        return 2;
    }

    /** Runs every tick outside the hold, so a strike can keep effects going after it lands. */
    protected void tickAftermath(ServerPlayer player) {}

    /** Checked just before the wind-up opens; false refuses the hold. */
    protected boolean canBegin(ServerPlayer player) {
        return true;
    }

    // -- Body ----------------------------------------------------------------------------------------

    /** Flat direction from the origin out to the target, falling back to the player's flat look. */
    protected static Vec3 outward(ServerPlayer player, Vec3 origin, LivingEntity target) {
        Vec3 flat = new Vec3(target.getX() - origin.x, 0, target.getZ() - origin.z);
        // A target directly over the origin has no flat direction, so the player's look is used
        // instead.
        return flat.lengthSqr() < 1.0e-4 ? AimUtil.lookFlat(player) : flat.normalize();
    }

    protected final float maxSpend() {
        return maxSpend;
    }

    protected final int windupTicks() {
        return windupTicks;
    }

    protected final float fillOf(float spent) {
        // For example, 30 spent of 60 gives 0.5. This assumes maxSpend is above zero.
        return Math.min(1f, spent / maxSpend);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    protected final int pourFromTick() {
        // Pouring starts the tick the wind-up completes, the same tick tick() switches from
        // windupFx to pourFx.
        return windupTicks;
    }

    @Override
    protected final float pourCap() {
        return maxSpend;
    }

    // -- Lifecycle ----------------------------------------------------------------------------------------

    @Override
    protected final boolean begin(ServerPlayer player, Hold hold) {
        // Only one strike can be pending per player; a new hold is refused while one is chambered
        // or swinging.
        if (chambered.containsKey(player.getUUID()) || swinging.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        if (!canBegin(player)) {
            return false;
        }
        windupFx(player, 0f);
        return true;
    }

    @Override
    protected final void tick(ServerPlayer player, Hold hold) {
        if (hold.ticks < windupTicks) {
            windupFx(player, hold.ticks / (float) windupTicks);
        } else {
            pourFx(player, hold.ticks, hold.poured / maxSpend);
        }
    }

    @Override
    protected final void end(ServerPlayer player, Hold hold, End reason) {
        // A torn-down or cancelled hold queues no strike, whatever was poured.
        if (reason == End.TORN_DOWN || reason == End.CANCELLED) {
            return;
        }
        // Wind-up 10 released at tick 4 leaves 6 ticks to wait out in the chamber.
        int left = windupTicks - hold.ticks;
        if (left > 0) {
            // Released early: the wind-up finishes on its own, then the strike lands.
            chambered.put(player.getUUID(), new Chamber(left, hold.poured));
        } else {
            // Released at full wind-up: the strike fires now.
            release(player, hold.poured);
        }
    }

    private void release(ServerPlayer player, float spent) {
        releaseFx(player);
        int swing = swingTicks();
        // A swing of zero or less strikes on the release frame and never enters the swinging map.
        if (swing <= 0) {
            strike(player, spent);
        } else {
            swinging.put(player.getUUID(), new Chamber(swing, spent));
        }
    }

    @Override
    protected final void tickOutsideHold(ServerPlayer player) {
        // Order matters. A chamber that completes this tick enters swinging after tickSwing has
        // run, so its swing countdown starts on the next tick.
        blows.tick(player);
        tickSwing(player);
        tickChamber(player);
        tickAftermath(player);
    }

    // -- State machine -------------------------------------------------------------------------------

    private void tickSwing(ServerPlayer player) {
        Chamber swing = swinging.get(player.getUUID());
        if (swing == null) {
            return;
        }
        // The decrement happens before the check, so a swing of 2 lands on the second tick after
        // release.
        if (--swing.left > 0) {
            return;
        }
        swinging.remove(player.getUUID());
        // Not re-validated: a started swing always lands.
        strike(player, swing.spent);
    }

    private void tickChamber(ServerPlayer player) {
        Chamber chamber = chambered.get(player.getUUID());
        if (chamber == null) {
            return;
        }
        if (--chamber.left > 0) {
            // Progress picks up from where the hold stopped. Wind-up 10 with 6 left becomes 5
            // after the decrement, showing 0.5.
            windupFx(player, 1f - chamber.left / (float) windupTicks);
            return;
        }
        chambered.remove(player.getUUID());
        release(player, chamber.spent);
    }

    /** Ticks left and charge spent for one pending strike. */
    private static final class Chamber {
        /**
         * Only the countdown changes; the spent charge is fixed at release.
         */
        private int left;
        private final float spent;

        private Chamber(int left, float spent) {
            this.left = left;
            this.spent = spent;
        }
    }
}
