package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * A hold ability: the press starts a hold, which ends on release, on reaching the tick cap, on a
 * sneak cancel, or on teardown. From {@link #pourFromTick()} on, each held tick pours energy
 * from the kinetic bank up to {@link #pourCap()}. Cancelled and torn-down holds refund the
 * reserved cost and the pour.
 */
abstract class KineticHoldAbility extends Ability {

    /** {@link #pourFromTick()} value: this ability pours nothing. */
    protected static final int NO_POUR = -1;

    protected enum End { RELEASED, CAPPED, CANCELLED, TORN_DOWN }

    /** Per-attempt state. Subclasses extend this to add their own fields. */
    protected static class Hold {
        /** Ticks held so far, 0 on press. */
        int ticks;
        /** Cost reserved on press. */
        float cost;
        /** Bank energy poured so far. */
        float poured;
        /** False when sneak was already held at press time; set once sneak is released, after
         *  which a sneak press cancels the hold. */
        boolean sneakArmed;
    }

    /**
     * An entry exists exactly while a hold is running, so each player has at most one hold at a
     * time.
     */
    private final Map<UUID, Hold> holds = activeState();
    private final int capTicks;

    protected KineticHoldAbility(String id, float staminaCost, int unlockLevel, int capTicks) {
        super(id, staminaCost, unlockLevel);
        this.capTicks = capTicks;
    }

    /** The hold-state instance for this attempt — subclasses override to return their extended state. */
    protected Hold newHold() { return new Hold(); }

    /** Check preconditions and start the hold. Return false to fail. */
    protected abstract boolean begin(ServerPlayer player, Hold hold);

    /** Called exactly once per attempt, on release, cap, cancel, or teardown. */
    protected abstract void end(ServerPlayer player, Hold hold, End reason);

    /** Per-tick while holding. Pouring is automatic — see {@link #pourFromTick}. */
    protected void tick(ServerPlayer player, Hold hold) {}

    /**
     * Per-tick for the player, holding or not; runs before the hold lookup in
     * {@link #serverTick}.
     */
    protected void tickOutsideHold(ServerPlayer player) {}

    /** The hold tick after which the bank is poured ({@link KineticBank#pourTick}); {@link #NO_POUR}
     *  (the default) means the ability pours nothing. */
    protected int pourFromTick() { return NO_POUR; }

    /** The cap on the cumulative pour. */
    protected float pourCap() { return 60f; }

    /** Whether a sneak press during the hold cancels it. */
    protected boolean cancelsOnSneak() { return false; }

    @Override
    public final boolean activate(ServerPlayer player) {
        // A second press while holding is rejected and does not start a new attempt.
        if (holds.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        Hold hold = newHold();
        // The cost is stored at press time, so a refund returns exactly what was reserved, even if
        // the ammo changes later.
        hold.cost = effectiveCost(player);
        hold.sneakArmed = !player.isShiftKeyDown();
        // On failure the hold is never stored, so end() is never called for it.
        if (!begin(player, hold)) return false;
        holds.put(player.getUUID(), hold);
        return true;
    }

    @Override
    public final void serverTick(ServerPlayer player) {
        tickOutsideHold(player);
        Hold hold = holds.get(player.getUUID());
        if (hold == null) return;
        // Counted before every check, so the first held tick is tick 1.
        hold.ticks++;
        if (cancelsOnSneak()) {
            if (!player.isShiftKeyDown()) {
                hold.sneakArmed = true; // sneak released: the next press cancels
            } else if (hold.sneakArmed) {
                // Returns before pouring and tick(), so a cancelled tick pours nothing.
                stop(player, End.CANCELLED);
                return;
            }
        }
        int pourFrom = pourFromTick();
        // This is strictly greater. With pourFromTick 24, the first pour happens on tick 25.
        if (pourFrom != NO_POUR && hold.ticks > pourFrom) {
            // Receives the running total and the cap, and returns the new total.
            hold.poured = KineticBank.pourTick(player, hold.poured, pourCap());
        }
        tick(player, hold);
        // Checked after tick(), so the capping tick is still processed. With a cap of 1200 the
        // hold ends on its 1200th tick.
        if (hold.ticks >= capTicks) {
            stop(player, End.CAPPED);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        stop(player, End.RELEASED);
    }

    // A dimension change cancels the hold.
    @Override
    protected boolean cancelsOnDimensionChange() { return true; }

    /** Tears down any running hold before clearing the player's state. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        // Stopping runs first, while the hold is still in the map, so end() sees TORN_DOWN before
        // the state is cleared.
        stop(player, End.TORN_DOWN); // refunds the reservation and the pour
        super.clearPlayer(player);
    }

    public final void stop(ServerPlayer player, End reason) {
        // Removing first makes any nested or repeated stop return early, which keeps end() to
        // exactly one call.
        Hold hold = holds.remove(player.getUUID());
        if (hold == null) return;
        PowerService.stopAnimation(player); // the animation ends with the hold, however it ends
        // Released and capped holds keep their cost and pour, since they count as spent.
        if (reason == End.CANCELLED || reason == End.TORN_DOWN) {
            refund(player, hold);
        }
        // Runs after the refund, so on cancel or teardown end() sees cost and poured already at 0.
        end(player, hold, reason);
        KineticFx.holdEnd(player);
        KineticBank.spent(player);
    }

    /** Gives the reserved cost and any pour back. */
    protected final void refund(ServerPlayer player, Hold hold) {
        refundPour(player, hold.poured);
        resource(player).refund(player, hold.cost);
        hold.poured = 0f; // refunded — a second refund path must not pay twice
        hold.cost = 0f;
    }

    /** Poured energy goes back into the bank. */
    protected final void refundPour(ServerPlayer player, float poured) {
        KineticBank.deposit(player, poured);
    }

    /** The active hold, or null. */
    protected final Hold hold(ServerPlayer player) {
        return holds.get(player.getUUID());
    }

    /** Live spend of the running hold: the reserved cost (0 with infinite stamina) plus the pour
     *  so far; 0 without a hold. */
    final float liveSpend(ServerPlayer player) {
        Hold hold = holds.get(player.getUUID());
        if (hold == null) return 0f;
        // With infinite stamina, only the pour shows as spent. The max keeps the result at 0 or
        // above.
        float cost = PowerService.data(player).infiniteStamina() ? 0f : hold.cost;
        return Math.max(0f, cost + hold.poured);
    }
}
