package com.fensaro.awakened.core.caster;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryScaling;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Whoever is casting a power's abilities. Powers are written against this instead of
 * ServerPlayer, so the same ability can be cast by non-player entities as well.
 *
 * The defaults work from the caster's body; player-specific behaviour (mastery, feedback,
 * client sync) lives in PlayerCaster.
 */
public interface Caster {

    /**
     * Every default method works from this entity.
     */
    LivingEntity body();

    ServerLevel level();

    /** The caster's mastery level, used for damage scaling. */
    int masteryLevel();

    /** The caster's Ability Power for damage scaling; 0 by default. */
    default float abilityPower() {
        return 0f;
    }

    default Vec3 eyePos() {
        return body().getEyePosition();
    }

    Vec3 aimDir();

    default float yaw() {
        return body().getYRot();
    }

    default float pitch() {
        return body().getXRot();
    }

    /** The first block hit along the aim within range, or the end of the range if none. */
    default Vec3 aimPoint(double range) {
        Vec3 eye = eyePos();
        Vec3 end = eye.add(aimDir().scale(range));
        BlockHitResult hit = AimUtil.clipBlocks(level(), body(), eye, end);
        // A MISS means nothing was hit within range, so the full-range end point is returned.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    @Nullable
    default LivingEntity aimTarget(double range) {
        // Casters that do not override this never pick an entity target.
        return null;
    }

    /** The direction to launch a projectile from origin towards what the caster aims at. */
    default Vec3 throwDirection(Vec3 origin, double range) {
        return AimUtil.throwDirection(level(), body(), eyePos(), aimDir(), origin, range);
    }

    default double handSign(boolean offHand) {
        return AimUtil.handSign(body(), offHand);
    }

    /** Whether the given hand is the body's right arm. */
    default boolean rightArm(boolean offHand) {
        // The main hand is the right arm only when the main arm is right. The off hand is the
        // right arm only when the main arm is left.
        return (body().getMainArm() == HumanoidArm.RIGHT) != offHand;
    }

    /** The position of the given hand, computed from the eye, yaw and shoulder offsets. */
    default Vec3 hand(boolean offHand, double armPitch, double halfWidth, double drop, double reach) {
        return AimUtil.shoulderHand(eyePos(), yaw(), armPitch, handSign(offHand), halfWidth, drop, reach);
    }

    default DamageSource damageSource(ResourceKey<DamageType> type) {
        return Dmg.by(body(), type);
    }

    default float scaledDamage(float base, String abilityKey, float... extraBonusFractions) {
        // This default scales from masteryLevel() and abilityPower(), so an implementation only
        // needs to supply those two.
        return MasteryScaling.scaledDamage(base, masteryLevel(), abilityPower(), abilityKey, extraBonusFractions);
    }

    default boolean canHarm(Entity target) {
        return Harm.allowed(body(), target);
    }

    float var(String key, float fallback);

    void setVar(String key, float value);

    /** The sound source used for the caster's sounds. */
    default SoundSource soundSource() {
        return SoundSource.PLAYERS;
    }

    /** Sends the owner's power state to its client; a no-op by default. */
    default void syncOwner() {
    }

    default void onHit(LivingEntity victim) {
    }

    /** Feedback for a failed cast, as a translation key with arguments; ignored by default. */
    default void fail(String langKey, Object... args) {
    }

    @Nullable
    default ServerPlayer asPlayer() {
        return null;
    }
}
