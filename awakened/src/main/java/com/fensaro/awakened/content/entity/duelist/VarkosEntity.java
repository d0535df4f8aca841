/*
 * Drives a melee swordsman boss whose AI step runs one move at a time through the MoveScheduler
 * and picks the next one by distance to its target. The first move of each instance is a rooted
 * bow. After that, a target between 6 and 14 blocks away may draw the iai, with a chance that
 * grows with the tier; close targets get a rooted slash, and those up to 10 blocks away get an
 * unrooted lunge. strike() fires each move's effect once, at the end of its windup, and iai()
 * resolves the long cut against the aim committed when the draw began.
 */
package com.fensaro.awakened.content.entity.duelist;

import com.fensaro.awakened.content.entity.Telegraphs;
import com.fensaro.awakened.content.entity.ThreatMoves;
import com.fensaro.awakened.content.entity.boss.AwakenedBossEntity;
import com.fensaro.awakened.content.entity.boss.BossDefenses;
import com.fensaro.awakened.content.entity.boss.MoveScheduler;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Varkos, the duelist: a swordsman boss. He opens each duel with a bow ({@link #ACTION_INTRO}),
 * then presses with quick slashes and lunges; his signature is the iai ({@link #ACTION_IAI}), a
 * long still draw followed by a cut straight through the spot his opponent stood on.
 */
public final class VarkosEntity extends AwakenedBossEntity {

    /**
     * strike() switches on the first three; the intro has no case there and only holds the boss
     * through its windup and recover.
     */
    public static final byte ACTION_SLASH = 1;
    public static final byte ACTION_LUNGE = 2;
    public static final byte ACTION_IAI = 4;
    public static final byte ACTION_INTRO = 16;

    /**
     * Matches the Arch-Evoker's profile, except that he reacts after 60 hidden ticks rather than
     * 80.
     */
    private static final BossDefenses.Profile DEFENSE_PROFILE = new BossDefenses.Profile(40.0, 30.0f, 2.0, 60);

    /**
     * All in blocks: the reach and range are squared before comparing, and the half-width sets
     * both the search box and the hit test.
     */
    private static final double SLASH_REACH = 4.0;
    private static final double IAI_RANGE = 14.0;
    private static final double IAI_HALF_WIDTH = 1.2;

    private final MoveScheduler<VarkosEntity> moves = new MoveScheduler<>(this);
    /**
     * Set when the bow starts, so every later choice skips it.
     */
    private boolean greeted;
    /**
     * Starts at 0, so the first move can begin as soon as there is a living target.
     */
    private int nextMoveAt;

    public VarkosEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level, Component.translatable("entity.awakened.varkos"), BossEvent.BossBarColor.WHITE,
                BossEvent.BossBarOverlay.PROGRESS);
        xpReward = 80;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 360.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.33)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    protected BossDefenses.Profile defenseProfile() {
        return DEFENSE_PROFILE;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, true));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        moves.tick();
        LivingEntity target = getTarget();
        if (moves.active()) {
            // Outside the iai, the committed heading is steered toward the target while the move
            // runs; during the iai it stays as it was when the draw began.
            if (target != null && getAction() != ACTION_IAI) {
                steerCommittedFacing(moves.yawTo(target.position()));
            }
            if (latchMoveEvent()) {
                strike(level, target);
            } else if (getAction() == ACTION_IAI && !isInRecover()) {
                // The draw: a thin glint at the hilt, the only tell.
                Fx.burst(level, ParticleTypes.END_ROD, position().add(0, getBbHeight() * 0.55, 0), 1, 0.2, 0);
            }
            return;
        }
        if (target == null || !target.isAlive() || tickCount < nextMoveAt) {
            return;
        }
        int tier = escalationPhase();
        double d = distanceToSqr(target);
        // Facing the target before choosing means the locked heading that start() captures from
        // the current rotation points at it.
        moves.face(moves.yawTo(target.position()));
        if (!greeted) {
            // The bow opens the duel once per encounter.
            greeted = true;
            moves.start(ACTION_INTRO, 30, 10, true);
            Fx.sound(level, position(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 1.5f, 0.8f);
        } else if (d >= 6 * 6 && d <= IAI_RANGE * IAI_RANGE && getRandom().nextInt(3) < tier) {
            // The windup is 26 - 4 * tier: at tier 1 the draw holds 22 ticks before the cut.
            moves.start(ACTION_IAI, 26 - 4 * tier, 14, true);
            Fx.sound(level, position(), SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.HOSTILE, 1.2f, 0.6f);
        } else if (d <= SLASH_REACH * SLASH_REACH) {
            // The slash windup shortens by one tick per tier, from 9 at tier 0.
            moves.start(ACTION_SLASH, 9 - tier, 8, true);
        } else if (d <= 10 * 10) {
            // Not rooted, so the scheduler does not stop his navigation during the windup.
            moves.start(ACTION_LUNGE, 12 - 2 * tier, 8, false);
        } else {
            // Beyond 10 blocks with no iai, no move starts and nextMoveAt is left as it is, so the
            // choice is tried again next tick.
            return;
        }
        // The cooldown counts from the move's start: 24 ticks at tier 0, 12 at tier 3.
        nextMoveAt = tickCount + 24 - 4 * tier;
    }

    private void strike(ServerLevel level, LivingEntity target) {
        switch (getAction()) {
            case ACTION_SLASH -> {
                Fx.burst(level, ParticleTypes.SWEEP_ATTACK, position().add(0, 1.6, 0).add(getLookAngle().scale(2.0)), 1, 0, 0);
                // Reach is checked again at the event, so a target that stepped out during the
                // windup takes nothing.
                if (target != null && distanceToSqr(target) <= SLASH_REACH * SLASH_REACH) {
                    doHurtTarget(level, target);
                }
            }
            case ACTION_LUNGE -> {
                if (target != null) {
                    ThreatMoves.lungeForward(this, target, 0.25, 8.0);
                }
            }
            case ACTION_IAI -> iai(level);
            default -> {
            }
        }
    }

    /** The cut: every player along the line to the committed spot is struck, and Varkos ends past it. */
    private void iai(ServerLevel level) {
        Vec3 from = position();
        Vec3 aim = committedAim();
        if (aim == null) return;
        Vec3 flat = new Vec3(aim.x - from.x, 0, aim.z - from.z);
        // A spot straight above or below gives no direction, so the cut is dropped.
        if (flat.lengthSqr() < 1.0E-4) return;
        // The cut runs 2 blocks past the committed spot, capped at 14: a spot 8 blocks off gives a
        // 10-block cut, and one 13 off gives 14.
        double len = Math.min(IAI_RANGE, flat.length() + 2.0);
        Vec3 dir = flat.normalize();
        Vec3 to = from.add(dir.scale(len));
        // The box is only a coarse filter; the segment test below decides each hit.
        AABB box = new AABB(from, to).inflate(IAI_HALF_WIDTH, 1.5, IAI_HALF_WIDTH);
        for (Player p : level.getEntitiesOfClass(Player.class, box, p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            // Strikes players whose position lies within 1.5 blocks of the cut (the half-width
            // plus 0.3), measured flat.
            if (Telegraphs.distToSegmentSq2D(p.position(), from, to) <= (IAI_HALF_WIDTH + 0.3) * (IAI_HALF_WIDTH + 0.3)) {
                Dmg.hurt(p, level, damageSources().mobAttack(this), scaleDamage(22f));
            }
        }
        // One sweep every half block, so a 10-block cut shows 20.
        for (double d = 0; d < len; d += 0.5) {
            Fx.burst(level, ParticleTypes.SWEEP_ATTACK, from.add(dir.scale(d)).add(0, 1.2, 0), 1, 0, 0);
        }
        // Ends the cut on open ground only.
        if (level.noCollision(this, getBoundingBox().move(to.subtract(from)))) {
            // The end point keeps the starting height, since the direction is flat.
            teleportTo(to.x, to.y, to.z);
        }
        // The sound plays at the cut's end even when he stays put.
        Fx.sound(level, to, SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 1.6f, 1.4f);
    }

    @Override
    protected void onEscalate(ServerLevel level, int tier) {
        // A new tier brings only sound and flame here, with no attack.
        Fx.sound(level, position(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.0f, 0.6f);
        Fx.burst(level, ParticleTypes.SOUL_FIRE_FLAME, position().add(0, getBbHeight() * 0.5, 0), 30, 0.6, 0.05);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown only to the players tracking this entity.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public boolean isBoss() {
        return true;
    }

    @Override
    public double bonusMastery() {
        return 30.0;
    }

    @Override
    public double bonusXp() {
        return 200.0;
    }

    /**
     * Only hurt and death are overridden, both with iron golem sounds.
     */
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
}
