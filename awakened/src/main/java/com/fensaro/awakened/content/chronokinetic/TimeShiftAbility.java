/*
 * Runs the level's day clock forward, or backward when cast while sneaking, for as long as the
 * cast key stays held. activate charges a small up-front cost and registers a Shift. serverTick
 * then moves the clock at a rate that ramps up with hold time, sends the new time to everyone in
 * the level, keeps the animation running and drains stamina each tick. The shift ends when the key
 * is released, stamina runs out or the player is cleared, and all three paths stop the animation
 * and the watch sound loop.
 */
package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Time Shift (chronokinetic) — acts on the <b>day/night cycle</b>, not the player.
 *
 * <p>A channeled time spell: while the cast key is held, the level's day time runs forward, or
 * backward when cast while sneaking. The rate ramps up the longer it is held, and the new time is
 * sent to every player in the level. Stamina drains every tick; releasing the key or running dry
 * ends the shift.
 */
public final class TimeShiftAbility extends Ability
{
    /** Animation played on the caster while the shift runs. */
    public static final String ANIMATION = "time_shift";

    /** Stamina paid on activation; the rest drains per tick while the shift runs. */
    private static final float UPFRONT_COST = 2.0f;
    /** Reserve drained per tick while the cycle is shifted. */
    private static final float DRAIN_PER_TICK = 0.12f;

    // Cast is fast-forward; sneak + cast is rewind. The rate scheme below is shared by both.
    /** Initial day-time ticks moved per tick. */
    private static final long START_RATE = 16L;
    /** Rate added per tick held. */
    private static final long ACCEL = 4L;
    /** Upper limit of the rate before mastery scaling. */
    private static final long MAX_RATE = 1000L;

    /** Per-player active shift; present while the cast is held. */
    private final Map<java.util.UUID, Shift> shifts = new ConcurrentHashMap<>();
    /** How often the caster's power data is synced while stamina drains. */
    private static final int SYNC_INTERVAL = 5;
    /** Ticks the look animation may be missing mid-cast before it's forced back on. */
    private static final int REASSERT_TICKS = 16;

    /** One running shift: its direction (+1 forward, -1 backward), hold time and animation state. */
    private static final class Shift
    {
        private final int dir;
        private int heldTicks;
        /**
         * This is the heldTicks value at which the animation was first seen missing; -1 means the
         * animation is currently present.
         */
        private int lostAt = -1;

        private Shift(int dir)
        {
            this.dir = dir;
        }
    }

    public TimeShiftAbility()
    {
        super("time_shift", UPFRONT_COST, 0);
    }

    /** The up-front cost is charged in activate, so the generic cost is zero. */
    @Override
    public float staminaCost(ServerPlayer player)
    {
        return 0.0f;
    }

    @Override
    public boolean activate(ServerPlayer player)
    {
        // A repeated activation while shifting succeeds without charging again or changing
        // direction.
        if (this.shifts.containsKey(player.getUUID()))
        {
            return true; // already shifting
        }
        PowerData data = PowerService.data(player);
        // The charge is checked and deducted here, rather than through staminaCost, because
        // staminaCost returns zero.
        float upfront = com.fensaro.awakened.core.stamina.StaminaSystem.effectiveCost(UPFRONT_COST, this.balanceKey());
        if (!data.infiniteStamina() && data.stamina() < upfront)
        {
            return this.fail(player, "awakened.feedback.no_stamina");
        }
        if (!data.infiniteStamina())
        {
            data.setStamina(data.stamina() - upfront);
        }
        // Sneaking at cast time picks rewind; the direction is fixed for the whole cast.
        boolean rewind = player.isShiftKeyDown();
        this.shifts.put(player.getUUID(), new Shift(rewind ? -1 : 1));
        PowerService.playAnimation(player, ANIMATION, true);
        player.displayClientMessage(Component.translatable(
            rewind ? "awakened.chronokinetic.time_rewind" : "awakened.chronokinetic.time_hasten")
            .withStyle(ChatFormatting.GOLD), true);
        PowerService.sync(player);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player)
    {
        Shift shift = this.shifts.get(player.getUUID());
        if (shift == null)
        {
            return;
        }
        ServerLevel level = player.level();
        // The rate ramps up with hold time to the cap, then is scaled by mastery.
        long rate = Math.min(MAX_RATE, START_RATE + shift.heldTicks * ACCEL);
        // The mastery-scaled rate is rounded and kept at least 1, so the clock always moves by at
        // least one tick.
        rate = Math.max(1L, Math.round(com.fensaro.awakened.core.progression.MasteryScaling.scaled(rate, player)));
        // Move the clock in the shift's direction.
        level.setDayTime(Math.max(0L, level.getDayTime() + rate * shift.dir));
        ChronoSounds.keepWatchLoop(player, rate, shift.dir < 0); // the watch loop keeps pace with the rate

        // Keep the pose held for the whole cast: if no animation is live for a grace window,
        // start ours again — never replacing another animation that is playing.
        String held = PowerService.heldAnimation(player);
        if (held != null)
        {
            // Some animation is live — close any grace window.
            shift.lostAt = -1;
        }
        else
        {
            // The first tick without an animation opens the grace window. Once 16 held ticks pass
            // with still none, ours is replayed; for example, lost at 30 means replayed at 46.
            if (shift.lostAt < 0)
            {
                shift.lostAt = shift.heldTicks;
            }
            else if (shift.heldTicks - shift.lostAt >= REASSERT_TICKS)
            {
                PowerService.playAnimation(player, ANIMATION, true);
                shift.lostAt = -1;
            }
        }
        // The counter grows only after both the rate and the grace window have used this tick's
        // value.
        shift.heldTicks++;

        // Send the new time to every player in the level.
        net.minecraft.network.protocol.game.ClientboundSetTimePacket timePacket =
            new net.minecraft.network.protocol.game.ClientboundSetTimePacket(
                level.getGameTime(), level.getDayTime(), true);
        // Every player in the caster's level gets the packet on every tick, so their clients
        // follow the shifted clock.
        for (ServerPlayer viewer : level.players())
        {
            viewer.connection.send(timePacket);
        }

        // Drain the reserve; running dry ends the shift.
        PowerData data = PowerService.data(player);
        if (!data.infiniteStamina())
        {
            float remaining = com.fensaro.awakened.core.stamina.StaminaSystem.drainSustained(
                data, level.getGameTime(), com.fensaro.awakened.core.stamina.StaminaSystem.effectiveCost(DRAIN_PER_TICK, this.balanceKey()));
            // A reserve at or below zero ends the shift at once, and the sync below is skipped.
            if (remaining <= 0.0f)
            {
                this.end(player);
                return;
            }
            // While stamina drains, syncing happens only when the caster's tickCount is a multiple
            // of 5.
            if ((player.tickCount % SYNC_INTERVAL) == 0)
            {
                PowerService.sync(player); // live reserve so the caster's own bar tracks the drain
            }
        }
    }

    @Override
    public String activationAnimation(ServerPlayer player)
    {
        return null; // activate starts the animation itself
    }

    @Override
    public void onRelease(ServerPlayer player)
    {
        this.end(player); // releasing the cast key ends the shift
    }

    @Override
    public void clearPlayer(ServerPlayer player)
    {
        // Dropping the player mid-cast ends the shift and stops the look animation.
        if (this.shifts.remove(player.getUUID()) != null)
        {
            stopLook(player);
        }
        super.clearPlayer(player);
    }

    /** Ends the time spell: the clock stops being shifted and the look animation stops. */
    private void end(ServerPlayer player)
    {
        // The removal check makes end do nothing when called again, since both the key release and
        // running dry call it.
        if (this.shifts.remove(player.getUUID()) == null)
        {
            return;
        }
        stopLook(player);
        PowerService.sync(player);
    }

    /**
     * Stops the look animation only while it is still this ability's, and always stops the watch
     * tick loop.
     */
    private static void stopLook(ServerPlayer player)
    {
        // The animation is stopped only if it is still this ability's, so another ability's
        // animation started meanwhile keeps playing.
        if (ANIMATION.equals(PowerService.heldAnimation(player)))
        {
            PowerService.stopAnimation(player);
        }
        ChronoSounds.stopWatchLoop(player);
    }
}
