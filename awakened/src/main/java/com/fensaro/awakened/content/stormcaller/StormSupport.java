package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.quest.QuestSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared lightning strike for the Storm Caller abilities: a visual bolt plus area damage attributed to the caster.
 */
public final class StormSupport {
    private StormSupport() {}

    /** A strike's tally: {@code hits} is every entity damaged, {@code threats} the hits that count as foes of the
     *  cause ({@link Foes#counts}). */
    public record Result(int hits, int threats) {}

    /** Strikes lightning at {@code pos} ({@code damage} flat within {@code radius}; attributed to {@code cause}).
     *  Returns how many entities were damaged. */
    public static int strike(ServerLevel level, ServerPlayer cause, Vec3 pos, float damage, double radius) {
        // The threat count is discarded; callers that need it use strikeResult.
        return strikeResult(level, cause, pos, damage, radius).hits();
    }

    /** {@link #strike} plus the threat tally. Under a thundering sky, a kill under open sky also earns the
     *  thunderhead feat. */
    public static Result strikeResult(ServerLevel level, ServerPlayer cause, Vec3 pos, float damage, double radius) {
        LightningBolt bolt = new LightningBolt(EntityType.LIGHTNING_BOLT, level);
        bolt.snapTo(pos.x, pos.y, pos.z);
        bolt.setVisualOnly(true); // visual only: the damage is applied below
        // The bolt is attributed to the caster.
        bolt.setCause(cause);
        level.addFreshEntity(bolt);
        StormFx.strikeImpact(level, pos, radius);
        // The weather is read once, before any damage is dealt.
        boolean thunderhead = level.isThundering();
        int hits = 0;
        int threats = 0;
        // The search area is a cube of side 2 * radius, not a sphere, so targets at the corners
        // are hit too; the caster is always excluded.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(pos, pos).inflate(radius),
                e -> e != cause && e.isAlive())) {
            // Only hurts that succeeded are counted, so immune or cancelled targets add nothing.
            if (Dmg.hurt(e, level, Dmg.by(cause, DamageTypes.LIGHTNING_BOLT), damage)) {
                // Marks the entity so its new motion is sent to clients.
                e.hurtMarked = true;
                hits++;
                if (Foes.counts(cause, e)) threats++;
                // A kill in the open under a thundering sky earns the feat.
                if (thunderhead && Foes.defeatedBy(e, cause) && level.canSeeSky(e.blockPosition()))
                    QuestSystem.feat(cause, "storm_thunderhead");
            }
        }
        return new Result(hits, threats);
    }
}
