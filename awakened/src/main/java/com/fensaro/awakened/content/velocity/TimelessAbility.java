package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.net.VelocityScreenFxPayload;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <strong>Timeless</strong> (Lv7): a toggled field, held only with Over-Drive on and at
 * gear 3 or above, that slows living things around the player.
 *
 * <p>A {@link VelocityHoldAbility hold-ability}: toggle on to plant the field, toggle
 * again to collapse it. The ring grows from nothing over {@link #RING_TICKS} and shrinks
 * back to nothing over the same time before the hold ends.</p>
 */
public final class TimelessAbility extends VelocityHoldAbility {

    /** The field radius below gear 5. */
    public static final double RADIUS = 24;
    /** The field radius at gear 5 and above. */
    public static final double WIDE_RADIUS = 32;
    /** Ticks the ring takes to grow open and to shrink closed. */
    private static final int RING_TICKS = 8;
    /** Smallest radius the exit ring is shown at. */
    private static final double MIN_RING_RADIUS = 1.0;
    /** Gear needed to hold the field. */
    private static final int GEAR = 3;
    /** Momentum drained per second while sprinting. */
    private static final float DRAIN_PER_SECOND = 4f;
    /** Momentum drained per second while not sprinting. */
    private static final float STANDING_DRAIN_PER_SECOND = 6f;
    /** Anti-AFK ceiling: ten minutes. */
    private static final int CAP_TICKS = 12000;
    /** Ticks the field must stand before it earns Mastery; then it awards every
     *  {@link #MASTERY_BEAT} ticks. */
    private static final int MASTERY_MIN_TICKS = 40;
    private static final int MASTERY_BEAT = 20;

    /** One live field. */
    private static final class Field extends Hold {
        private final SlowField slow = new SlowField();
        /** Grow-in clock: ticks the ring has been opening, 0 → {@link #RING_TICKS}. */
        private int opened;
        /** Collapse clock: -1 while the ring holds open; ticks since closing began
         *  otherwise, and the hold stops once it passes {@link #RING_TICKS}. */
        private int closing = -1;
        /** The gear the field runs at, re-read each tick while open. */
        private int gear;
        /** Whether the exit ring has been shown. */
        private boolean exitRing;
    }

    public TimelessAbility() {
        super("timeless", 7, CAP_TICKS, VelocityHoldAbility.Input.TOGGLE);
    }

    @Override
    protected Hold newHold() { return new Field(); }

    @Override
    protected float drainPerSecond() { return DRAIN_PER_SECOND; }

    /** Sprinting costs less than standing still. */
    @Override
    protected float drainPerSecond(Player player) {
        // A null player is charged the standing rate of 6 per second.
        return player != null && player.isSprinting() ? DRAIN_PER_SECOND : STANDING_DRAIN_PER_SECOND;
    }

    @Override
    protected int requiredGear() { return 0; }

    @Override
    protected boolean holdsMomentum() { return true; }

    @Override
    protected boolean begin(ServerPlayer player, Hold hold) {
        PowerData d = PowerService.data(player);
        // Over-Drive is checked on its own first, so a player without it gets that message rather
        // than the gear one.
        if (!OverdriveAbility.isOn(d)) return fail(player, "awakened.velocity.timeless_needs_overdrive");
        if (!canHold(player)) return fail(player, "awakened.velocity.timeless_needs_gear", GEAR);
        Field field = (Field) hold;
        field.gear = gear(player);
        VelocityVisualState.setTimeless(player, true);
        PacketDistributor.sendToPlayer(player,
            VelocityScreenFxPayload.timeless(true), new CustomPacketPayload[0]);
        VelocityFx.timelessOpen(player, radius(field.gear));
        return true;
    }

    /** Closing starts the collapse instead of stopping at once. */
    @Override
    protected boolean close(ServerPlayer player) { startClosing(player); return true; }

    @Override
    protected void tick(ServerPlayer player, Hold hold) {
        Field field = (Field) hold;
        // Losing Over-Drive or the gear folds the field.
        if (field.closing < 0 && !canHold(player)) startClosing(player);
        // Once the collapse has played out, the hold ends.
        if (field.closing >= 0 && ++field.closing > RING_TICKS) { stop(player, End.RELEASED); return; }
        // Grow toward open while not closing.
        if (field.closing < 0 && field.opened < RING_TICKS) field.opened++;
        // Gear is frozen once closing starts, so the collapsing ring cannot jump between 24 and
        // 32.
        if (field.closing < 0) field.gear = gear(player);
        double radius = radius(field.gear) * envelope(field);
        VelocityVisualState.setTimelessField(player, radius, field.closing >= 0);
        field.slow.sweep(player, radius, divisor(field.gear));
        // Mastery goes to the caught foes at ticks 40, 60, 80 and so on.
        if (hold.ticks >= MASTERY_MIN_TICKS && hold.ticks % MASTERY_BEAT == 0) {
            MasterySystem.award(player, MasteryReason.HIT, field.slow.caught());
        }
    }

    @Override
    protected void end(ServerPlayer player, Hold hold, End end) {
        ((Field) hold).slow.releaseAll();
        VelocityVisualState.setTimeless(player, false);
        PacketDistributor.sendToPlayer(player,
            VelocityScreenFxPayload.timeless(false), new CustomPacketPayload[0]);
        // Exit ring, unless torn down.
        if (end == End.TORN_DOWN) return; // no field
        Field field = (Field) hold;
        // If the collapse already showed the exit ring, this does nothing. Otherwise, for example
        // on the tick cap, the ring shows here at the current radius.
        exitRing(player, field);
    }

    @Override
    public boolean occupiesHands(ServerPlayer player) { return false; }

    /** Viewers see the field while the Timeless visual bit is on. */
    @Override
    protected boolean heldByViewer(VelocityVisual v) {
        return v.timeless();
    }

    private void startClosing(ServerPlayer player) {
        // Only the first close starts the clock; later calls leave a running collapse untouched.
        if (hold(player) instanceof Field field && field.closing < 0) {
            field.closing = 0;
            exitRing(player, field);
        }
        return;
    }

    /** Shows the closing ring once, at the field's current radius, if it is at least one block. */
    private static void exitRing(ServerPlayer player, Field field) {
        if (field.exitRing) return;
        field.exitRing = true;
        double radius = radius(field.gear) * envelope(field);
        if (radius < 1) return; // nothing was ever there to collapse
        VelocityFx.timelessClose(player, radius);
    }

    /** Over-Drive on and at least {@link #GEAR}. */
    private static boolean canHold(ServerPlayer player) {
        PowerData d = PowerService.data(player);
        return OverdriveAbility.isOn(d) && Gearbox.effectiveGear(player, d) >= GEAR;
    }

    private static int gear(ServerPlayer player) {
        return Gearbox.effectiveGear(player, PowerService.data(player));
    }

    // @balance:start VelocityPower
    /** Slow divisor: 5 at gear 4 and above, 3 below. */
    public static int divisor(int gear) { return gear >= 4 ? 5 : 3; }

    private static double radius(int gear) { return gear >= 5 ? WIDE_RADIUS : RADIUS; }

    /** Ring size factor in [0,1]: the grow-in, times the collapse while closing. */
    private static double envelope(Field field) {
        // Float division, so opened 4 of 8 gives 0.5 rather than 0. While closing, closing 8 gives
        // 1 − 8/8 = 0.
        double open = VelocityFx.ringFront(field.opened / (float) RING_TICKS);
        return field.closing < 0 ? open
            : open * VelocityFx.ringFront(1 - field.closing / (float) RING_TICKS);
    }
    // @balance:end VelocityPower
}
