package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Base for Velocity abilities that stay open over time: one hold per player, capped at a tick count,
 * paid for with a per-second stamina drain, and ended by release, re-press or teardown depending on
 * its {@link Input}.
 *
 * <p>A hold may own a {@code shell} effect entity; {@link #stop} discards it on every end, and
 * {@link #activate} discards it when {@link #begin} refuses.
 */
abstract class VelocityHoldAbility extends Ability {

    /** How a hold ended. */
    protected enum End { RELEASED, CAPPED, TORN_DOWN }

    /** How the hold is ended by input: {@code HELD} on release, {@code TOGGLE} on re-press,
     *  {@code TIMED} by neither. */
    protected enum Input { HELD, TOGGLE, TIMED }

    /** Per-player hold state — subclasses override {@link #newHold()} to carry their own fields. */
    protected static class Hold {
        /**
         * Counted up once per server tick; compared against capTicks before tick() runs.
         */
        int ticks;
        /** The effect entity owned by this hold, or null. */
        VfxEntity shell;
    }

    /**
     * One map per ability instance, keyed by player UUID. A key being present is exactly what
     * "hold open" means.
     */
    private final Map<UUID, Hold> holds = activeState();
    private final int capTicks;
    private final Input input;

    protected VelocityHoldAbility(String id, int unlockLevel, int capTicks, Input input) {
        super(id, 0f, unlockLevel);
        this.capTicks = capTicks;
        this.input = input;
    }

    /** A fresh per-player record — override in a subclass that carries extra state. */
    protected Hold newHold() {
        return new Hold();
    }

    /** Opens the hold. Returning false aborts it; its {@code shell}, if set, is then discarded and
     *  {@link #end} is not called. */
    protected abstract boolean begin(ServerPlayer player, Hold hold);

    /** Ability-specific teardown, called by {@link #stop} after the gear demand, momentum hold and
     *  shell have been released, and before the visual state is synced. */
    protected abstract void end(ServerPlayer player, Hold hold, End reason);

    /** Per-tick work, run after the cap and stamina checks pass. Default does nothing. */
    protected void tick(ServerPlayer player, Hold hold) {
    }

    /** Per-second stamina drain while the hold is open — zero by default. */
    protected float drainPerSecond() {
        return 0f;
    }

    /** The drain for a specific player. Default: the flat {@link #drainPerSecond()}. */
    protected float drainPerSecond(Player viewer) {
        return drainPerSecond();
    }

    /** The gear demanded from the {@link Gearbox} while the hold is open. Default 0. */
    protected int requiredGear() {
        return 0;
    }

    /** Whether momentum is held while the hold is open. Default false. */
    protected boolean holdsMomentum() {
        return false;
    }

    /** Whether the viewer's visual state shows this ability being held. Default false. */
    protected boolean heldByViewer(VelocityVisual visual) {
        return false;
    }

    /** The viewer's drain while {@link #heldByViewer} is true, otherwise 0. */
    final float viewerDrain(Player viewer, VelocityVisual visual) {
        return heldByViewer(visual) ? drainPerSecond(viewer) : 0f;
    }

    /** The cost label without a viewer: the flat drain and no extra gears. */
    @Override
    public String costLabel() {
        return costLabel(drainPerSecond(), 0);
    }

    /** The cost label for a viewer: their drain plus 5/s for each extra gear the required gear forces. */
    @Override
    public String costLabel(Player viewer) {
        // A null viewer falls back to the flat drain for the stamina part.
        return costLabel(viewer == null ? drainPerSecond() : drainPerSecond(viewer),
                Gearbox.extraForcedGears(viewer, requiredGear()));
    }

    /** The shared label body: the press cost alone, the drain alone, or "press + drain/s";
     *  "hold" when both are zero. */
    private String costLabel(float ownDrain, int extraGears) {
        // Each extra forced gear adds 5/s. Example: a 3/s drain with 2 extra gears gives 13/s, and
        // with a press cost of 10 the label reads "10 + 13/s".
        float perSec = ownDrain + extraGears * 5.0F;
        int press = Math.round(pressCost());
        if (perSec <= 0f) {
            return press > 0 ? String.valueOf(press) : "hold";
        }
        // Both numbers are rounded to whole values for display only.
        String hold = Math.round(perSec) + "/s";
        return press > 0 ? press + " + " + hold : hold;
    }

    /** The cost shown for pressing the ability — defaults to {@link #staminaCost()}. */
    protected float pressCost() {
        return staminaCost();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        Hold hold = holds.get(player.getUUID());
        if (hold != null) {
            // A second press while open closes the hold only for TOGGLE. HELD and TIMED fail as
            // busy and leave the open hold untouched.
            return input == Input.TOGGLE ? close(player) : fail(player, "awakened.fail.busy");
        }
        hold = newHold();
        // When begin refuses, nothing is recorded: no map entry, no gear demand, no momentum hold,
        // no sync, and end is never called.
        if (!begin(player, hold)) {
            if (hold.shell != null) {
                hold.shell.discard();
            }
            return false;
        }
        // The hold is recorded before the gear demand and momentum hold, and the visual sync runs
        // last, once all of them are in place.
        holds.put(player.getUUID(), hold);
        Gearbox.demand(player, id(), requiredGear());
        Momentum.holdBleed(player, id(), holdsMomentum());
        VelocityVisualState.sync(player);
        return true;
    }

    /** A re-press closing the open hold — the default ends it as released. */
    protected boolean close(ServerPlayer player) {
        stop(player, End.RELEASED);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Hold hold = holds.get(player.getUUID());
        if (hold == null) {
            return;
        }
        // Pre-increment: with capTicks 20, tick() runs 19 times and the hold ends as CAPPED on the
        // 20th server tick. A cap of 1 or less ends it on the first tick.
        if (++hold.ticks >= capTicks) {
            stop(player, End.CAPPED);
            return;
        }
        // Running out of stamina ends the hold as RELEASED, not as a separate reason.
        if (!VelocityStamina.drainPerSecond(player, drainPerSecond(player))) {
            stop(player, End.RELEASED);
            return;
        }
        tick(player, hold);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        // TOGGLE and TIMED holds ignore key release.
        if (input == Input.HELD) {
            stop(player, End.RELEASED);
        }
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public void onDimensionChange(ServerPlayer player, ServerLevel from) {
        stop(player, End.TORN_DOWN);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The hold is torn down before the base class clears the player.
        stop(player, End.TORN_DOWN);
        super.clearPlayer(player);
    }

    /** Whether the player has an open hold.
     * @param player the caster
     * @return true while the hold is open */
    public boolean holding(ServerPlayer player) {
        return holds.containsKey(player.getUUID());
    }

    /** The player's live hold record, or null once the hold ended.
     * @param player the holder
     * @return the live record, or null */
    protected final Hold hold(ServerPlayer player) {
        return holds.get(player.getUUID());
    }

    /** Ends the hold with the shared teardown — does nothing if the player has no open hold. */
    public final void stop(ServerPlayer player, End reason) {
        // The record is removed first, so a stop reached again from inside end() finds nothing and
        // returns, and end runs once per hold.
        Hold hold = holds.remove(player.getUUID());
        if (hold == null) {
            return;
        }
        Gearbox.release(player, id());
        Momentum.holdBleed(player, id(), false);
        if (hold.shell != null) {
            hold.shell.discard();
            // The shell is cleared so end() and later code see that the hold no longer owns it.
            hold.shell = null;
        }
        end(player, hold, reason);
        VelocityVisualState.sync(player);
    }
}
