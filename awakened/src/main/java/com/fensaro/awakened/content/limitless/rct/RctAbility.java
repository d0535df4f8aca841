/*
 * Runs a held healing channel that spends stamina every tick while it lasts. activate checks the
 * press, then begin records the start tick in heals, and that entry alone marks the channel as
 * live. serverTick charges one tick's drain each tick and calls pulse every 5 ticks; the channel
 * ends on release, when the drain can no longer be afforded, or in clearPlayer. noteHarm fills a
 * per-player RecentHarm pool, and pulse pays that pool down with the health it restores, awarding
 * survival mastery only for damage that is repaid.
 */
package com.fensaro.awakened.content.limitless.rct;

import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.LimitlessFx;
import com.fensaro.awakened.content.limitless.LimitlessPower;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

/**
 * Reverse Cursed Technique — spend stamina to heal.
 *
 * <p>Hold to channel: stamina drains every tick and, every few ticks, a little health is
 * restored. When the stamina can no longer be afforded the channel ends.
 *
 * <p>Healing that pays back damage taken within the last 200 ticks (see {@link #noteHarm})
 * earns survival mastery.
 */
public final class RctAbility extends Ability {

    public static final String ID = "limitless_rct";
    /** Held-cast animation played while channelling. */
    public static final String ANIMATION = "limitless_rct";

    /** Per-player channel clock. */
    private record Heal(int start) {}

    /**
     * Holds an entry only while a player is channelling; serverTick does nothing for players
     * missing from it.
     */
    private final Map<UUID, Heal> heals = activeState();

    /** Recent damage per player, paid down by healing. */
    private final Map<UUID, RecentHarm> harm = playerState();

    public RctAbility() {
        super(ID, 0f, 7);
    }

    /** No press cost — charged as a drain while held instead. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0f;
    }

    /**
     * The label's 8 per second is the 0.4 base drain per tick over 20 ticks a second.
     */
    @Override
    public String costLabel() {
        return (int) billed(8f) + "/s";
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }

    @Override
    public AbilityScaling scalingInfo() {
        // 2.0 per second is 0.5 health per pulse at four pulses a second, one every 5 ticks.
        return AbilityScaling.of()
                .value("healing_per_second", AbilityScaling.Unit.RAW, 2.0)
                .build();
    }

    /** Note damage taken so later healing can pay it back. */
    public void noteHarm(ServerPlayer player, float amount) {
        // The pool is created on the first damage with a 200-tick window and is removed again in
        // pulse once it empties.
        harm.computeIfAbsent(player.getUUID(), u -> new RecentHarm(200))
                .add(player.level().getGameTime(), amount);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Already channelling: ignore the re-press.
        if (heals.containsKey(player.getUUID())) return failSilently(player);
        // Another Limitless cast already in progress blocks the channel with the busy message.
        if (LimitlessPower.castingOther(player, this))
            return fail(player, "awakened.fail.busy");

        PowerResource resource = resource(player);
        // One tick's drain must be affordable at the press, so a channel never starts only to end
        // on its first tick.
        if (!resource.canAfford(player, drain())) {
            resource.refuse(player);
            return failSilently(player);
        }

        begin(player);
        return true;
    }

    @Override
    public void onRelease(ServerPlayer player) {
        end(player);
    }

    private void begin(ServerPlayer player) {
        // Game time is cut to int here, and serverTick measures age with the same int arithmetic.
        int now = (int) player.level().getGameTime();
        heals.put(player.getUUID(), new Heal(now));

        // Bring the body to a stable state before channelling: out of fire, and free of the
        // damage-over-time that would otherwise keep undoing the heal.
        player.clearFire();
        player.removeEffect(MobEffects.POISON);
        player.removeEffect(MobEffects.WITHER);
        player.setSprinting(false);

        LimitlessCast.set(player, LimitlessCast.RCT, LimitlessCast.started(now));
        PowerService.playAnimation(player, ANIMATION, true);
        LimitlessFx.rctStarted(player.level(), player);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Heal heal = heals.get(player.getUUID());
        if (heal == null) return;

        PowerResource resource = resource(player);
        float drain = drain();
        // Out of stamina: the channel ends.
        if (!resource.canAfford(player, drain)) {
            PowerService.feedback(player, 0);
            end(player);
            return;
        }
        resource.sustain(player, drain);

        // No sprinting while channelling.
        if (player.isSprinting()) player.setSprinting(false);

        // Example: a channel started at tick 100 pulses at ticks 105, 110 and so on; age 0 is
        // skipped, so the press itself never heals.
        int age = (int) player.level().getGameTime() - heal.start();
        if (age > 0 && age % 5 == 0) {
            pulse(player);
        }

        // Unlike the pulse, this also syncs on the starting tick, where age is 0.
        if (age % 5 == 0) PowerService.sync(player);
        LimitlessFx.rctHum(player);
    }

    /**
     * One healing pulse. Health that pays back recently taken damage earns survival mastery.
     */
    private void pulse(ServerPlayer player) {
        float before = player.getHealth();
        // Pulses at full health stop here, so they heal nothing and earn nothing.
        if (before >= player.getMaxHealth()) return;

        player.heal(MasteryScaling.scaled(0.5F, player));
        // Measures what heal actually added, which can be less than the scaled amount asked for.
        float healed = player.getHealth() - before;
        if (healed <= 0f) return;

        RecentHarm pool = harm.get(player.getUUID());
        if (pool == null) return;
        // Only the part of the heal that repays damage still inside the window counts; healing
        // past that earns no mastery.
        float taxed = pool.consume(player.level().getGameTime(), healed);
        if (taxed > 0f) MasterySystem.award(player, MasteryReason.SURVIVAL);
        if (pool.isEmpty(player.level().getGameTime())) harm.remove(player.getUUID());
    }

    private void end(ServerPlayer player) {
        // remove returns null when no channel is running, so a release after a refused press, or a
        // second end, does nothing.
        if (heals.remove(player.getUUID()) == null) return;
        PowerService.stopHeldAnimation(player, ANIMATION);

        int now = (int) player.level().getGameTime();
        LimitlessCast.end(player, LimitlessCast.RCT, now, false);
        LimitlessFx.rctEnded(player);
        PowerService.sync(player);
    }

    /** Per-tick drain, adjusted by the stamina system. */
    private float drain() {
        // The 0.4 base is passed through StaminaSystem with the balance key, so the real per-tick
        // charge can differ from 0.4.
        return StaminaSystem.effectiveCost(0.4F, balanceKey());
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Closes any running channel before the base clean-up runs.
        end(player);
        super.clearPlayer(player);
    }

}
