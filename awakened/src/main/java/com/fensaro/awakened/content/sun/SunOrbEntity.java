/*
 * A motionless sun that counts its age up to a synced lifetime and then discards itself. On the
 * server, every tenth tick it relights a personal sun for each sun-power player inside the synced
 * radius, and every fourth tick it sheds sun motes. It refuses damage and cannot be picked.
 * Radius, lifetime and age are written to save data, so a reloaded orb keeps the time it has left.
 */
package com.fensaro.awakened.content.sun;

import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A small sun hanging in the air for its lifetime. Sun holders within its radius bathe in a personal
 * sun centred on it ({@link Solar#lightPersonalSun}), kept lit while they stay close. Radius and
 * lifetime are synced for the renderer.
 */
public final class SunOrbEntity extends Entity {
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(SunOrbEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(SunOrbEntity.class, EntityDataSerializers.INT);
    /** How often the personal sun is relit, and how long each lighting lasts past that. */
    private static final int LIGHT_EVERY = 10, LIGHT_TICKS = 30;

    public SunOrbEntity(EntityType<? extends SunOrbEntity> type, Level level) {
        super(type, level);
        // noPhysics makes any movement of the orb skip block collision.
        noPhysics = true;
    }

    public float radius() {
        return entityData.get(RADIUS);
    }

    public int lifetime() {
        return entityData.get(LIFETIME);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients run only the base tick; expiry, lighting and particles are server work.
        if (!(level() instanceof ServerLevel server)) return;
        // Age starts at zero, so with the default lifetime of 600 the orb ticks from 0 through 599
        // and is discarded at 600.
        if (tickCount >= lifetime()) {
            discard();
            return;
        }
        if (tickCount % LIGHT_EVERY == 0) {
            // Each lighting is capped at LIGHT_TICKS and trimmed near the end: at tick 590 of 600,
            // left is min(30, 10) = 10, so the personal sun never outlasts the orb.
            int left = Math.min(LIGHT_TICKS, lifetime() - tickCount);
            double r = radius();
            for (ServerPlayer p : server.players()) {
                // Compares squared distances to avoid a square root; with the default radius 4,
                // players within 4 blocks of the orb's position (16 squared) qualify.
                if (p.distanceToSqr(this) <= r * r && Solar.hasSunPower(p)) {
                    Solar.lightPersonalSun(p, PowerService.data(p), left, position());
                }
            }
        }
        // Motes spread over 80 percent of the radius, so the cloud stays inside the area that
        // lights players.
        if (tickCount % 4 == 0) Fx.burst(server, AwakenedParticles.SUN_MOTE.get(), position(), 3, radius() * 0.8, 0.02);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false turns away every damage source.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults used until set: radius 4 blocks and a lifetime of 600 ticks.
        builder.define(RADIUS, 4f);
        builder.define(LIFETIME, 600);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        entityData.set(RADIUS, in.getFloatOr("radius", 4f));
        entityData.set(LIFETIME, in.getIntOr("lifetime", 600));
        // Restores the age so a reloaded orb resumes its countdown instead of starting a fresh
        // lifetime.
        tickCount = in.getIntOr("age", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putFloat("radius", radius());
        out.putInt("lifetime", lifetime());
        out.putInt("age", tickCount);
    }
}
