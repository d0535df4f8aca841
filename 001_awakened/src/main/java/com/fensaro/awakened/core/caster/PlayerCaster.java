/*
 * Adapts a server player to the Caster interface, so ability code can read position, aim and
 * mastery, apply damage and keep per-player variables without handling the player type itself.
 * Every method forwards in one line, either to the wrapped player or to a static service keyed by
 * that player. The record keeps no state of its own beyond the player reference.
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

/**
 * {@link Caster} backed by a {@link ServerPlayer}. Delegates to the player services; {@link #asPlayer()} is non-null.
 */
public record PlayerCaster(ServerPlayer player) implements Caster {

    /**
     * Same as the canonical constructor and does no null check, so a null player only fails when
     * one of the methods is called.
     */
    public static PlayerCaster of(ServerPlayer player) {
        return new PlayerCaster(player);
    }

    // ---- identity & state ----
    @Override public LivingEntity body() { return player; }
    @Override public ServerLevel level() { return player.serverLevel(); }
    /**
     * Mastery level and variables are looked up through PowerService.data on every call, not
     * stored when the record is built.
     */
    @Override public int masteryLevel() { return PowerService.data(player).masteryLevel(); }
    @Override public float abilityPower() { return MasteryScaling.abilityPower(player); }

    // ---- eye / aim / direction ----
    @Override public Vec3 eyePos() { return player.getEyePosition(); }
    /**
     * A partial tick of 1 gives the current look direction rather than one interpolated toward the
     * previous tick.
     */
    @Override public Vec3 aimDir() { return player.getViewVector(1f); }
    @Override public float yaw() { return player.getYRot(); }
    @Override public float pitch() { return player.getXRot(); }
    @Override public Vec3 aimPoint(double range) { return AimUtil.aimedPosition(player, range); }
    @Override @Nullable public LivingEntity aimTarget(double range) { return AimUtil.aimedLivingEntity(player, range); }
    @Override public Vec3 throwDirection(Vec3 origin, double range) { return AimUtil.throwDirection(player, origin, range); }

    // ---- attribution ----
    @Override public DamageSource damageSource(ResourceKey<DamageType> type) { return Dmg.by(player, type); }
    /**
     * The base value, player, ability key and any extra factors go straight to MasteryScaling,
     * which decides how they combine.
     */
    @Override public float scaledDamage(float base, String abilityKey, float... extra) { return MasteryScaling.scaledDamage(base, player, abilityKey, extra); }
    @Override public boolean canHarm(Entity e) { return Harm.allowed(player, e); }

    // ---- variables ----
    @Override public float var(String key, float def) { return PowerService.data(player).var(key, def); }
    @Override public void setVar(String key, float v) { PowerService.data(player).setVar(key, v); }

    // ---- output ----
    @Override public void syncOwner() { PowerService.sync(player); }
    /**
     * Each call passes one HIT award for the given target to MasterySystem, so reporting one hit
     * twice passes two awards.
     */
    @Override public void onHit(LivingEntity target) { MasterySystem.award(player, MasteryReason.HIT, target); }

    // ---- messaging ----
    @Override public void fail(String langKey, Object... args) { AbilityFeedback.fail(player, langKey, args); }

    // ---- escape hatch ----
    @Override public ServerPlayer asPlayer() { return player; }
}
