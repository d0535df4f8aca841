/*
 * Defines a melee minion that chases players and bites, and each bite that lands lays a short fang
 * line toward the bitten entity through the shared spell shapes. Its goals handle the chase; the
 * fang effect depends only on doHurtTarget succeeding.
 */
package com.fensaro.awakened.content.entity.archevoker;

import com.fensaro.awakened.core.Fx;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The evogator: a low, fanged beast the Arch-Evoker calls up. It rushes in and bites, and every
 * bite that lands snaps a short line of fangs out past its prey.
 */
public final class EvogatorEntity extends Monster {

    public EvogatorEntity(EntityType<? extends EvogatorEntity> type, Level level) {
        super(type, level);
        // Worth 8 experience, while the caster's clones give none.
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // With false, the chase is dropped once the target is out of sight instead of being
        // followed regardless.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.3D, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The fang line depends on the bite's own result, so a missed or failed bite casts
        // nothing.
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            // Three fangs rise at 1.0, 2.2 and 3.4 blocks out, at 0, 2 and 4 ticks, reaching past
            // prey that stands about a block away.
            ArchEvokerMoves.fangLineToward(level, this, position(), target.position(), 3, 1.2, 1.0, 2);
            Fx.sound(level, position(), SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 1.0f, 0.7f);
        }
        // Returns the bite's result unchanged, so callers see the hit exactly as the base attack
        // decided it.
        return hit;
    }
}
