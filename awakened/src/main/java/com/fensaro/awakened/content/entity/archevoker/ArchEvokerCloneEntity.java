package com.fensaro.awakened.content.entity.archevoker;

import com.fensaro.awakened.content.entity.ai.RangedKiteGoal;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import javax.annotation.Nullable;

/**
 * A mirror image of the Arch-Evoker. It looks the part and casts a shorter fang line, but one
 * hit bursts it, and it fades when its caster is gone or its time runs out.
 */
public final class ArchEvokerCloneEntity extends Monster {
    private static final int LIFETIME = 400;
    private static final int CAST_INTERVAL = 60;

    @Nullable
    private ArchEvokerEntity owner;

    public ArchEvokerCloneEntity(EntityType<? extends ArchEvokerCloneEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    public void setOwner(ArchEvokerEntity owner) {
        this.owner = owner;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new RangedKiteGoal(this, 7.0D, 1.1D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Clones are not saved with their caster, so a reloaded clone fades at once.
        if (owner == null || !owner.isAlive() || tickCount > LIFETIME) {
            fade(level);
            return;
        }
        LivingEntity target = getTarget();
        // Offset from the caster's own rhythm by a per-clone phase.
        if (target != null && target.isAlive() && (tickCount + getId()) % CAST_INTERVAL == 0) {
            ArchEvokerMoves.fangLineToward(level, this, position(), target.position(), 8, 1.25, 1.5, 1);
            Fx.sound(level, position(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0f, 1.2f);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any real hit shatters the illusion.
        if (amount > 0) {
            fade(level);
            return true;
        }
        return false;
    }

    private void fade(ServerLevel level) {
        Fx.burst(level, ParticleTypes.POOF, position().add(0, getBbHeight() * 0.5, 0), 20, 0.4, 0.05);
        Fx.burst(level, ParticleTypes.WITCH, position().add(0, getBbHeight() * 0.5, 0), 10, 0.4, 0.05);
        discard();
    }
}
