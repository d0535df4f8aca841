/*
 * Runs a held breath: activate() marks the player in the breathing map and breathes once,
 * serverTick() breathes again each tick while that mark stays, and release or low stamina clears
 * it through stop(). Each breath draws CryoFx.frostBreath from the eyes along the look vector. On
 * every tick where the player's tickCount is a multiple of 8, each allowed living entity inside
 * the cone gets one Frostbite stack and scaled freeze damage, and mastery is awarded once for that
 * pulse if anything was hit.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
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
 * Frost Breath — exhale a freezing cone while held; on each pulse every foe
 * caught stacks Frostbite and takes light cold damage. Drains stamina every
 * tick it is held.
 */
public final class FrostBreathAbility extends Ability {
    private static final double RANGE = 5.0;
    private static final double CONE_DOT = 0.55;       // about 57° off the look axis
    private static final float COST = 4.0F;            // activation cost
    private static final float BREATH_COST = 0.6F;     // per-tick draw while exhaling
    private static final int DAMAGE_INTERVAL = 8;      // ticks between damage/stack pulses
    private static final float DAMAGE = 2.5F;

    /**
     * A present TRUE entry means the player is exhaling; removing it is the only way the breath
     * ends.
     */
    private final Map<UUID, Boolean> breathing = activeState();

    public FrostBreathAbility() {
        super("frost_nova", COST, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).build();
    }

    @Override
    public boolean activate(final ServerPlayer player) {
        // A second press while the entry is present fails as busy rather than restarting the
        // breath.
        if (Boolean.TRUE.equals(breathing.get(player.getUUID()))) {
            return fail(player, "awakened.fail.busy");
        }
        breathing.put(player.getUUID(), Boolean.TRUE);
        breathe(player);
        return true;
    }

    @Override
    public void serverTick(final ServerPlayer player) {
        if (!Boolean.TRUE.equals(breathing.get(player.getUUID()))) {
            return;
        }
        PowerData data = PowerService.data(player);
        long gameTime = player.level().getGameTime();
        // Regen is suppressed on every held tick, even for players with infinite stamina.
        StaminaSystem.suppressRegen(data, gameTime);

        if (!data.infiniteStamina()) {
            // Checked before draining, so 0.5 stamina against the 0.6 cost ends the breath instead
            // of going negative.
            if (data.stamina() < BREATH_COST) {
                stop(player);
                return;
            }
            StaminaSystem.drainSustained(data, gameTime, BREATH_COST);
        }
        breathe(player);
        // State is pushed to the client on one tick in three while breathing; stop() pushes it
        // right away when the breath ends.
        if (player.tickCount % 3 == 0) {
            PowerService.sync(player);
        }
    }

    @Override
    public void onRelease(final ServerPlayer player) {
        stop(player);
    }

    @Override
    public void clearPlayer(final ServerPlayer player) {
        breathing.remove(player.getUUID());
        super.clearPlayer(player);
    }

    private void stop(final ServerPlayer player) {
        // remove() returns non-null only while breathing, so the end animation and sync happen
        // once even if release and a stamina stop both reach here.
        if (breathing.remove(player.getUUID()) != null) {
            PowerService.playAnimation(player, "frost_nova_end");
            PowerService.sync(player);
        }
    }

    private void breathe(final ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        CryoFx.frostBreath(level, eye, look, RANGE);
        if (player.tickCount % 7 == 0) {
            Fx.sound(
                    level,
                    player.position(),
                    SoundEvents.PLAYER_HURT_FREEZE,
                    SoundSource.PLAYERS,
                    0.4F,
                    1.4F);
        }

        // Pulses follow the player's own tickCount (0, 8, 16...), not the time since activation;
        // on other ticks entities are still gathered but left untouched.
        boolean pulse = player.tickCount % DAMAGE_INTERVAL == 0;
        float damage = MasteryScaling.scaledDamage(DAMAGE, player, balanceKey());
        boolean hit = false;
        LivingEntity threat = null;
        // The box around the player is the only distance limit, since inCone checks direction
        // alone.
        for (LivingEntity t : level.getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive() && inCone(eye, look, e) && Harm.allowed(player, e))) {
            if (pulse) {
                Frostbite.apply(player, t, 1);
                Dmg.hurt(t, level, Dmg.by(player, DamageTypes.FREEZE), damage);
                // Flags the entity so its changed motion is sent to clients.
                t.hurtMarked = true;
                hit = true;
                // threat is the first hit entity that Foes.counts accepts; it may stay null while
                // hit is true, and award still runs with null.
                if (threat == null && Foes.counts(player, t)) {
                    threat = t;
                }
            }
        }
        if (pulse && hit) {
            MasterySystem.award(player, MasteryReason.HIT, threat);
        }
    }

    private static boolean inCone(final Vec3 eye, final Vec3 look, final LivingEntity target) {
        // Aims at the target's mid-height; a target at the eye position counts as inside so a zero
        // vector is never normalized.
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(eye);
        if (to.lengthSqr() < 1.0E-4) {
            return true;
        }
        // getLookAngle is unit length, so the dot is the cosine of the angle: 45° off gives about
        // 0.71 and is in, 60° gives 0.5 and is out.
        return to.normalize().dot(look) >= CONE_DOT;
    }
}
