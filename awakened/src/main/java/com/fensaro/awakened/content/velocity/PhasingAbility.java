package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Phasing: hold to pass through blocks. While held the player is non-colliding with terrain,
 * invulnerable, and sheds nearby mob aggro every tick; stamina drains for the length of the hold.
 * On release the body is pushed out of any wall and, if needed, moved to the nearest safe spot.
 */
public final class PhasingAbility extends VelocityHoldAbility {

    /** Radius around the player within which mob aggro is cleared. */
    private static final double AGGRO_CLEAR_RADIUS = 24.0;

    /** Ticks of phasing before it counts as real use for mastery. */
    private static final int EFFECTIVE_TICKS = 20;
    /** Distance from where you began before a phase run counts as real use. */
    private static final double EFFECTIVE_DISTANCE = 4.0;

    /**
     * 12,000 ticks at 20 ticks per second is 600 seconds. This is passed to the base class as the
     * longest a single hold may run.
     */
    private static final int CAP_TICKS = 12_000; // ~10 minutes
    /**
     * At 6 stamina per second, a hold that runs to the full cap would drain 3,600 stamina.
     */
    private static final float DRAIN_PER_SECOND = 6.0f;
    private static final int GEAR = 2;

    /** Search radius and maximum drop for the safe spot used on release. */
    private static final double EXIT_RADIUS = 6.0;
    private static final int EXIT_MAX_DROP = 6;

    public PhasingAbility() {
        super("phasing", 3, CAP_TICKS, Input.HELD);
    }

    /** Where the hold began — set on {@link #begin}, read at {@code end} for mastery. */
    private static final class PhaseHold extends Hold {
        Vec3 from; // the spot the hold began, for phase-distance mastery
    }

    @Override
    protected Hold newHold() {
        return new PhaseHold();
    }

    @Override
    protected float drainPerSecond() { return DRAIN_PER_SECOND; }

    @Override
    protected int requiredGear() { return GEAR; }

    @Override
    protected boolean begin(ServerPlayer player, Hold hold) {
        ((PhaseHold) hold).from = player.position();
        VelocityVisualState.setPhasing(player, true);
        PhaseState.setServer(player.getUUID(), true);
        player.setInvulnerable(true);
        // Cancel any item in use when the phase starts.
        player.stopUsingItem();
        PhaseState.dropAggro(player, AGGRO_CLEAR_RADIUS);
        return true;
    }

    @Override
    protected void tick(ServerPlayer player, Hold hold) {
        // Re-applied every tick rather than latched once on begin.
        PhaseState.setServer(player.getUUID(), true);
        player.setInvulnerable(true);
        // Shed any aggro gained since the last tick.
        PhaseState.dropAggro(player, AGGRO_CLEAR_RADIUS);
    }

    @Override
    protected void end(ServerPlayer player, Hold hold, End end) {
        VelocityVisualState.setPhasing(player, false);
        PhaseState.setServer(player.getUUID(), false);
        player.setInvulnerable(false);
        // The body is ejected and relocated before the mastery check, so the distance is measured
        // from where the player finally stands.
        release(player);
        // A torn-down hold does not count toward mastery.
        if (end != End.TORN_DOWN) awardEffectiveUse((PhaseHold) hold, player);
    }

    /**
     * Push the body out of the block it stopped in and, if it still cannot stand there, move it to
     * the nearest safe spot.
     */
    private static void release(ServerPlayer player) {
        TeleportUtil.ejectFromWall(player);
        // If the player can already stand where the ejection left them, no search is made.
        if (TeleportUtil.safeToStand(player, player.position())) return;

        Vec3 spot = TeleportUtil.nearestSafeSpot(player, player.position(), EXIT_RADIUS, EXIT_MAX_DROP);
        if (spot != null) {
            player.teleportTo(spot.x, spot.y, spot.z);
            // The move to the spot should not turn into fall damage.
            player.resetFallDistance();
        }
        // No spot found: the player stays where the wall ejection left them.
    }

    /**
     * Both conditions must hold. For example, 30 ticks spent covering 3 blocks earns nothing, and
     * neither do 10 ticks covering 8 blocks.
     */
    private static void awardEffectiveUse(PhaseHold hold, ServerPlayer player) {
        boolean sustained = hold.ticks >= EFFECTIVE_TICKS;
        // This is straight-line distance from start to finish, so a run that loops back near its
        // start does not count. from is null only if begin never ran for this hold.
        boolean traversed = hold.from != null
            && player.position().distanceTo(hold.from) >= EFFECTIVE_DISTANCE;
        if (sustained && traversed) MasterySystem.awardUse(player);
    }

    @Override
    protected boolean heldByViewer(VelocityVisual v) { return v.phasing(); }
}
