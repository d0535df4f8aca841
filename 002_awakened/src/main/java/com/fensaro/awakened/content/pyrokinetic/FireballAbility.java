package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.caster.PlayerCaster;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Fireball: a short cast that winds up and throws a {@link PyroFireball} a few ticks
 * later, alternating between the main hand and the off hand.
 */
public final class FireballAbility extends Ability {
    public static final int COOLDOWN_TICKS = 12;

    /** Cast-point offsets from the caster's hand. */
    public static final double HAND_WIDTH = 0.34;
    public static final double HAND_DROP = 0.46;
    public static final double HAND_REACH = 0.6;

    /**
     * Game time of each player's last wind-up. The cooldown counts from here, not from the
     * release.
     */
    private final Map<UUID, Long> lastCast = playerState();
    /** The cast whose cooldown has already produced a busy message. */
    private final Map<UUID, Long> coolWarned = playerState();

    /** Alternates main hand and off hand between casts. */
    private final Map<UUID, Boolean> nextOffHand = playerState();

    /** Wind-ups waiting for their release tick. */
    private final Map<UUID, FireballEngine.Throw> pending = playerState();

    /** Abilities that, while they own the body, block a cast. */
    private final List<Ability> channels;

    public FireballAbility(List<Ability> channels) {
        super("fireball", 6, 0);
        this.channels = channels;
    }

    @Override public AbilityScaling scalingInfo() { return AbilityScaling.of().damage(FireballEngine.DAMAGE).build(); }

    @Override public boolean cancelsOnDimensionChange() { return true; }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // The stored flag is negated and then negated again with default true. This yields false
        // for a new player, the same default activate uses, so the animation picks the hand the
        // coming throw uses.
        boolean offHand = !nextOffHand.getOrDefault(player.getUUID(), true);
        // The right arm is used for a right-handed main hand, or for a left-handed player's off
        // hand.
        boolean rightArm = (player.getMainArm() == HumanoidArm.RIGHT) == !offHand;
        return rightArm ? "fireball_throw_r" : "fireball_throw_l";
    }

    @Override
    public boolean activate(ServerPlayer player) {
        for (Ability channel : channels) {
            if (channel.ownsBody(player)) return failSilently(player);
        }
        long now = player.level().getGameTime();
        Long last = lastCast.get(player.getUUID());
        if (last != null && now - last < COOLDOWN_TICKS) {
            // One busy message per cooldown, then silent failures.
            if (last.equals(coolWarned.get(player.getUUID()))) return failSilently(player);
            // The warning is tied to this cast's time. A later cast has a new time, so its
            // cooldown warns again once.
            coolWarned.put(player.getUUID(), last);
            return fail(player, "awakened.fail.busy");
        }
        boolean offHand = nextOffHand.getOrDefault(player.getUUID(), false);
        // A new wind-up replaces any throw still pending for this player.
        pending.put(player.getUUID(), FireballEngine.windUp(PlayerCaster.of(player), offHand));
        lastCast.put(player.getUUID(), now);
        // The hand flips only on a successful cast. Blocked or cooling presses keep the same hand.
        nextOffHand.put(player.getUUID(), !offHand);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        FireballEngine.Throw wound = pending.get(player.getUUID());
        if (wound == null) return;
        PlayerCaster caster = PlayerCaster.of(player);
        if (!FireballEngine.isDue(caster, wound)) return;
        // The throw is removed before the alive check, so a dead caster's throw does not stay
        // pending.
        pending.remove(player.getUUID());
        // A dead caster's pending throw is dropped.
        if (!player.isAlive()) return;

        FireballEngine.release(caster, wound);
    }

}
