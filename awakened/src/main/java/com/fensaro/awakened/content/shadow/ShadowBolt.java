package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.OwnedProjectile;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown shadow projectile — a bolt/orb, or a shadow blade disc (crescent mode). Hits every
 * living entity overlapping its contact box, pierces {@code pierce} entities, then detonates.
 * It also detonates on terrain or when its lifetime runs out, optionally damaging an area.
 */
public final class ShadowBolt extends ThrowableItemProjectile implements OwnedProjectile {

    @Override public Entity shooter() { return getOwner(); }

    @Override public float shotDamage() { return directDamage; }

    private float directDamage = 6f;
    private float aoeDamage = 0f;
    private float aoeRadius = 0f;
    /** Visual size of the bolt. */
    private double visualRadius = 0.4;
    /** Distance at which the bolt connects with an entity; never smaller than 0.4. */
    private double contactRadius = 0.4;
    private int pierce = 0;
    private int slowSeconds = 0;
    private int maxLifeTicks = 60;
    /** Fired once when the bolt detonates, at its final position (server-side). */
    private Consumer<Vec3> onDetonate;
    /**
     * Entity ids already struck. This keeps a victim in the contact box from being hit every tick,
     * and keeps it out of the area damage.
     */
    private final Set<Integer> hit = new HashSet<>();

    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(ShadowBolt.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> CRESCENT =
            SynchedEntityData.defineId(ShadowBolt.class, EntityDataSerializers.BOOLEAN);

    public ShadowBolt(EntityType<? extends ShadowBolt> type, Level level) { super(type, level); }

    /** A bolt owned by the given shooter. */
    public ShadowBolt(EntityType<? extends ShadowBolt> type, LivingEntity owner, Level level) {
        // The carried item is coal, matching getDefaultItem.
        super(type, owner, level, new ItemStack(Items.COAL));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults match the field defaults of 0.4 and orb mode.
        builder.define(SIZE, 0.4f);
        builder.define(CRESCENT, false);
    }

    /** Sets the damage values, area radius and visual size (synced to clients). */
    public void configure(float directDamage, float aoeDamage, float aoeRadius, double visualRadius) {
        this.directDamage = directDamage; this.aoeDamage = aoeDamage;
        // Contact radius follows the visual size but never drops below 0.4, e.g. visual 0.2 gives
        // contact 0.4 and visual 1.0 gives 1.0.
        this.aoeRadius = aoeRadius; this.visualRadius = visualRadius;
        // Contact region follows the visual size, with a floor of 0.4.
        this.contactRadius = Math.max(0.4, visualRadius);
        // Only the visual size is synced to clients; the damage values and contact radius stay on
        // the server.
        entityData.set(SIZE, (float) visualRadius);
    }

    /** Flip into "shadow blade disc" mode. */
    public void setCrescent(boolean crescent) { entityData.set(CRESCENT, crescent); }

    /** Visual orb size. */
    public float size() { return entityData.get(SIZE); }
    /** Crescent = shadow blade disc; otherwise spherical orb. */
    public boolean isCrescent() { return entityData.get(CRESCENT); }

    public void setPierce(int n) { this.pierce = n; }
    public void setSlow(int s) { this.slowSeconds = s; }
    public void setMaxLife(int t) { this.maxLifeTicks = t; }
    public void setOnDetonate(Consumer<Vec3> cb) { this.onDetonate = cb; }

    @Override protected Item getDefaultItem() { return Items.COAL; }
    @Override protected double getDefaultGravity() { return 0.01; }

    @Override public void tick() {
        super.tick();
        // Hits, particles and detonation run only on the server. Clients just move the projectile.
        if (!(level() instanceof ServerLevel server)) return;
        if (entityData.get(CRESCENT)) {
            var p = position();
            server.sendParticles(ParticleTypes.SQUID_INK, p.x, p.y, p.z, 1, 0.04, 0.04, 0.04, 0.0);
        } else ShadowFx.boltTrail(server, position(), visualRadius);

        var owner = getOwner();
        // Hit every living entity overlapping the contact box that hasn't been hit yet.
        for (var victim : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(contactRadius),
                e -> e.isAlive() && e != owner && !hit.contains(e.getId()) && Harm.allowed(this, e))) {
            // The id is recorded before striking, so the victim is excluded from the detonation
            // area damage even if the strike dealt nothing.
            hit.add(victim.getId());
            strike(server, victim, owner);
            // pierce 0 and pierce 1 both detonate on the first hit, while pierce n ≥ 1 hits n
            // entities. With pierce 3, the third victim triggers the detonation. Several victims
            // can be struck in the same tick.
            if (pierce <= 0) { detonate(server); return; }
            pierce--;
            if (pierce <= 0) { detonate(server); return; }   // spent
        }

        // With the default 60, the bolt detonates on tick 61.
        if (tickCount > maxLifeTicks) detonate(server);
    }

    private void strike(ServerLevel server, LivingEntity victim, Entity owner) {
        boolean dealt = Dmg.hurt(victim, server,
                damageSources().thrown(this, owner), directDamage);
        // Slowness is applied even when the damage was refused. The amplifier of 1 gives Slowness
        // II for slowSeconds × 20 ticks.
        if (slowSeconds > 0)
            Harm.effect(this, victim, new MobEffectInstance(MobEffects.SLOWNESS, slowSeconds * 20, 1));
        // Mastery is awarded only to player owners, and only when the hit dealt damage.
        if (dealt && owner instanceof ServerPlayer sp) MasterySystem.award(sp, MasteryReason.HIT, victim);
    }

    /** Terrain stops a bolt and detonates it; entities are handled by the contact check in tick(). */
    @Override protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        // Terrain detonates the bolt only on the server.
        if (level() instanceof ServerLevel server) detonate(server);
    }

    /** Damage any unhit victims in the area, play the impact effect, notify the callback and die. */
    private void detonate(ServerLevel server) {
        // Without this guard, a bolt hitting a block and an entity in the same tick would deal its
        // area damage twice.
        if (isRemoved()) return;                 // already detonated
        var p = position();
        var owner = getOwner();
        if (aoeRadius > 0) {
            for (var victim : server.getEntitiesOfClass(LivingEntity.class,
                    new AABB(p, p).inflate(aoeRadius), e -> e.isAlive() && e != owner && !hit.contains(e.getId()))) {
                // Area hits award no mastery, and their damage result is ignored.
                Dmg.hurt(victim, server, damageSources().thrown(this, owner), aoeDamage);
                if (slowSeconds > 0)
                    Harm.effect(this, victim, new MobEffectInstance(MobEffects.SLOWNESS, slowSeconds * 20, 1));
            }
            ShadowFx.orbBurst(server, p, aoeRadius);
        } else if (isCrescent()) {
            // shadow blade disc impact: a slash mark instead of an orb burst
            ShadowFx.slashImpact(server, p, visualRadius);
        } else {
            // The burst has a floor of 0.9, e.g. visual 0.4 gives 0.9 and visual 1.0 gives 1.5.
            ShadowFx.orbBurst(server, p, Math.max(0.9, visualRadius * 1.5));
        }
        // The callback runs before discard, at the bolt's final position.
        if (onDetonate != null) onDetonate.accept(p);
        discard();
    }
}
