/*
 * Adapts a ServerPlayer to the Caster interface so powers can act through one player's body.
 * Almost every method is overridden to route through player-specific helpers: mastery level and
 * stored variables come from PowerService's per-player data, damage and ability power from
 * MasteryScaling, aiming from AimUtil's player overloads, and hits and failed casts feed
 * MasterySystem and AbilityFeedback. The record holds no state of its own; everything is read from
 * or written to the player and its power data on each call.
 */
package com.fensaro.awakened.core.caster;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A player casting with their own body: uses the player's power data and mastery, sends
 *  failure feedback, and aims with AimUtil's player helpers. */
public record PlayerCaster(ServerPlayer player) implements Caster {

    public static PlayerCaster of(ServerPlayer player) {
        return new PlayerCaster(player);
    }

    @Override
    public LivingEntity body() {
        return player;
    }

    @Override
    public ServerLevel level() {
        return player.level();
    }

    @Override
    public int masteryLevel() {
        return PowerService.data(player).masteryLevel();
    }

    @Override
    public float abilityPower() {
        return MasteryScaling.abilityPower(player);
    }

    @Override
    public Vec3 eyePos() {
        return player.getEyePosition();
    }

    @Override
    public Vec3 aimDir() {
        // A partial tick of 1 takes the view direction as of the current tick, without
        // interpolating towards the previous one.
        return player.getViewVector(1f);
    }

    @Override
    public float yaw() {
        return player.getYRot();
    }

    @Override
    public float pitch() {
        return player.getXRot();
    }

    @Override
    public Vec3 aimPoint(double range) {
        return AimUtil.aimedPosition(player, range);
    }

    @Override
    @Nullable
    public LivingEntity aimTarget(double range) {
        return AimUtil.aimedLivingEntity(player, range);
    }

    @Override
    public Vec3 throwDirection(Vec3 origin, double range) {
        return AimUtil.throwDirection(player, origin, range);
    }

    @Override
    public DamageSource damageSource(ResourceKey<DamageType> type) {
        return Dmg.by(player, type);
    }

    @Override
    public float scaledDamage(float base, String abilityKey, float... extraBonusFractions) {
        // Passes the player itself to MasteryScaling rather than masteryLevel() and
        // abilityPower(), so the interface default's two-value path is not used for players.
        return MasteryScaling.scaledDamage(base, player, abilityKey, extraBonusFractions);
    }

    @Override
    public boolean canHarm(Entity target) {
        return Harm.allowed(player, target);
    }

    @Override
    public float var(String key, float fallback) {
        // Variables are kept in the player's power data, so they persist with it; syncOwner is the
        // separate call that sends that state to the client.
        return PowerService.data(player).var(key, fallback);
    }

    @Override
    public void setVar(String key, float value) {
        PowerService.data(player).setVar(key, value);
    }

    @Override
    public void syncOwner() {
        PowerService.sync(player);
    }

    @Override
    public void onHit(LivingEntity victim) {
        // Each hit landed awards mastery with the HIT reason, passing the victim along.
        MasterySystem.award(player, MasteryReason.HIT, victim);
    }

    @Override
    public void fail(String langKey, Object... args) {
        AbilityFeedback.fail(player, langKey, args);
    }

    @Override
    public ServerPlayer asPlayer() {
        // Unlike the default null, this lets callers tell a player caster apart and reach the
        // ServerPlayer.
        return player;
    }
}
