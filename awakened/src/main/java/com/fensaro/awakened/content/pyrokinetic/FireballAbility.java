/*
 * Casts alternating-hand fireballs through a per-player pending throw. activate refuses while any
 * listed channel owns the body or within the cooldown. Otherwise it winds up a throw for the hand
 * held in nextOffHand, stamps the cast time and flips the hand. serverTick polls the engine each
 * tick until the throw is due, then releases it once.
 */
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
 * Fireball (Pyrokinetic). Each cast winds up a throw that is released once due, alternating
 * hands on every cast. Refused while a channel owns the body or within the cooldown.
 */
public final class FireballAbility extends Ability {

    /** A re-cast within this many ticks of the previous cast warns once, then stays quiet. */
    public static final int COOLDOWN_TICKS = 12;
    public static final double HAND_WIDTH = 0.34;
    public static final double HAND_DROP = 0.46;
    public static final double HAND_REACH = 0.6;

    private final Map<UUID, Long> lastCast = playerState();
    private final Map<UUID, Long> coolWarned = playerState();
    /**
     * The hand to use for the next cast; it is absent until the first cast, which then uses the
     * main hand.
     */
    private final Map<UUID, Boolean> nextOffHand = playerState();
    private final Map<UUID, FireballEngine.Throw> pending = playerState();
    private final List<Ability> channels;

    public FireballAbility(List<Ability> channels) {
        // Base stamina cost 6, available from unlock value 0.
        super("fireball", 6.0F, 0);
        this.channels = channels;
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(5.0).build();
    }

    @Override
    public boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // The hand of the cast that was just made is the opposite of the one queued next.
        boolean offHand = !nextOffHand.getOrDefault(player.getUUID(), true);
        // Inequality acts as XOR: an off-hand throw uses the arm opposite the main arm.
        boolean rightArm = (player.getMainArm() == HumanoidArm.RIGHT) != offHand;
        return rightArm ? "fireball_throw_r" : "fireball_throw_l";
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Any channel owning the body blocks the cast silently.
        for (Ability channel : channels) {
            if (channel.ownsBody(player)) return failSilently(player);
        }
        long now = player.level().getGameTime();
        Long last = lastCast.get(player.getUUID());
        // With last = 100, casts at 100 to 111 are refused and one at 112 passes.
        if (last != null && now - last < COOLDOWN_TICKS) {
            if (last.equals(coolWarned.get(player.getUUID()))) {
                return failSilently(player); // held keys stay quiet
            }
            // The warning is shown once per cooldown window.
            coolWarned.put(player.getUUID(), last);
            return fail(player, "awakened.fail.busy");
        }
        boolean offHand = nextOffHand.getOrDefault(player.getUUID(), false);
        // put replaces any throw still pending for this player with the new wind-up.
        pending.put(player.getUUID(), FireballEngine.windUp(PlayerCaster.of(player), offHand));
        lastCast.put(player.getUUID(), now);
        nextOffHand.put(player.getUUID(), !offHand); // alternate hands on every cast
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        FireballEngine.Throw wound = pending.get(player.getUUID());
        if (wound == null) return;
        PlayerCaster caster = PlayerCaster.of(player);
        // Timing is left to the engine; the throw stays pending and is polled again next tick
        // until due.
        if (!FireballEngine.isDue(caster, wound)) return;
        // Removed before release so it fires only once. A dead player's throw is dropped without
        // firing.
        pending.remove(player.getUUID());
        if (player.isAlive()) FireballEngine.release(caster, wound);
    }
}
