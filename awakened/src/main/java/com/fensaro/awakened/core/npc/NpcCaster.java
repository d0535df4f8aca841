package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.caster.Caster;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * {@link Caster} for a {@link PoweredNpc}. {@link #aimDir} and {@link #yaw} follow the head.
 * A held aim point, when set, replaces the aim point and clears the aim target.
 */
public final class NpcCaster implements Caster {

    private final PoweredNpc npc;
    /** Fixed aim point; null to aim normally. */
    private @Nullable Vec3 heldAim;

    NpcCaster(PoweredNpc npc) {
        this.npc = npc;
    }

    public void holdAim(@Nullable Vec3 point) {
        heldAim = point;
    }

    public PoweredNpc npc() {
        return npc;
    }

    @Override
    public LivingEntity body() {
        return npc;
    }

    @Override
    public ServerLevel level() {
        // Only valid on a server level; a client level fails this cast.
        return (ServerLevel) npc.level();
    }

    @Override
    public int masteryLevel() {
        return npc.mastery();
    }

    @Override
    public Vec3 aimDir() {
        return npc.getViewVector(1F);
    }

    @Override
    public float yaw() {
        return npc.getYHeadRot();
    }

    @Override
    public float pitch() {
        return npc.getXRot();
    }

    @Override
    public Vec3 aimPoint(double range) {
        return heldAim != null ? heldAim : Caster.super.aimPoint(range);
    }

    @Override
    public @Nullable LivingEntity aimTarget(double range) {
        // With a held point, casts go to that point and never lock onto an entity.
        if (heldAim != null) return null;
        LivingEntity t = npc.getTarget();
        // Compared squared to skip a square root. A dead target or one beyond range gives null.
        return t != null && t.isAlive() && npc.distanceToSqr(t) <= range * range ? t : null;
    }

    @Override
    public boolean canHarm(Entity target) {
        // Never itself and never a dead entity.
        if (target == npc || !target.isAlive()) return false;
        // NPCs of the same kit never harm each other.
        if (target instanceof PoweredNpc other && other.kit() == npc.kit()) return false;
        return Harm.allowed(npc, target);
    }

    @Override
    public SoundSource soundSource() {
        // NPC sounds follow the hostile-creature volume setting.
        return SoundSource.HOSTILE;
    }

    @Override
    public float var(String name, float fallback) {
        return npc.var(name, fallback);
    }

    @Override
    public void setVar(String name, float value) {
        npc.setVar(name, value);
    }
}
