/*
 * Keeps a per-player countdown of storm ticks: activate() stores 130 and plays the onset, and
 * serverTick() for each player with an entry suppresses regen, draws the storm at the player's
 * current position, keeps a looping rain sound, then counts down. On every tenth tick of the
 * player's tickCount, each allowed living entity within 6.5 blocks takes scaled freeze damage and
 * one Frostbite stack. The entry is removed when the count runs out, which lets the player cast
 * again.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.LoopSound;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blizzard — raise a freezing storm around the caster. For its duration the
 * storm follows the caster; every damage beat it hurts each foe in the radius
 * and adds a Frostbite stack. Stamina regen is suppressed while it lasts.
 */
public final class BlizzardAbility extends Ability {
    private static final int UNLOCK = 10;
    private static final float COST = 50.0F;
    private static final int DURATION_TICKS = 130;
    private static final int DAMAGE_INTERVAL = 10;
    private static final double RADIUS = 6.5;
    private static final float DAMAGE = 3.5F;

    /** state: ticks the storm has left. */
    private final Map<UUID, Integer> blizzards = playerState();

    public BlizzardAbility() {
        super("blizzard", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    @Override
    public boolean activate(final ServerPlayer player) {
        // An entry still counting down means a storm is active, so a recast fails as busy.
        if (blizzards.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        // The first serverTick sees 130 and the 130th sees 1 and removes the entry, so the storm
        // lasts 130 ticks.
        blizzards.put(player.getUUID(), DURATION_TICKS);
        CryoFx.blizzardOnset(player.level(), player.position(), RADIUS);
        PowerService.playAnimation(player, "blizzard");
        return true;
    }

    @Override
    public void serverTick(final ServerPlayer player) {
        Integer ticks = blizzards.get(player.getUUID());
        if (ticks == null) {
            return;
        }
        ServerLevel level = player.level();
        Vec3 center = player.position();

        // No stamina regen while the storm lasts.
        StaminaSystem.suppressRegen(PowerService.data(player), level.getGameTime());
        // The player's tickCount drives blizzardTick's swirl angle and its every-2, 11 and 16 tick
        // effects.
        CryoFx.blizzardTick(level, center, RADIUS, player.tickCount);
        LoopSound.keep(
            player, "blizzard_rain", SoundEvents.WEATHER_RAIN, SoundSource.PLAYERS, 0.9F, 0.5F);

        // Beats land on multiples of 10 of tickCount, so the first can come 0 to 9 ticks after
        // casting; 130 ticks hold exactly 13 beats.
        if (player.tickCount % DAMAGE_INTERVAL == 0) {
            float damage = MasteryScaling.scaledDamage(DAMAGE, player, balanceKey());
            int hits = 0;
            LivingEntity threat = null;
            // The squared-distance test against 6.5² = 42.25 trims the box to a sphere around the
            // player's position.
            for (LivingEntity t : level.getEntitiesOfClass(
                    LivingEntity.class,
                    player.getBoundingBox().inflate(RADIUS),
                    e ->
                            e != player
                                    && e.isAlive()
                                    && e.distanceToSqr(player) <= RADIUS * RADIUS
                                    && Harm.allowed(player, e))) {
                // Damage lands before the Frostbite stack here, the reverse of Frost Breath's
                // order.
                Dmg.hurt(t, level, Dmg.by(player, DamageTypes.FREEZE), damage);
                Frostbite.apply(player, t, 1);
                t.hurtMarked = true;
                hits++;
                if (threat == null && Foes.counts(player, t)) {
                    threat = t;
                }
            }
            // Mastery is awarded once per beat however many were hit, and threat may be null.
            if (hits > 0) {
                MasterySystem.award(player, MasteryReason.HIT, threat);
            }
        }

        // A count of 1 reaches removal here instead of storing 0.
        if (ticks - 1 <= 0) {
            blizzards.remove(player.getUUID());
        } else {
            blizzards.put(player.getUUID(), ticks - 1);
        }
    }
}
