/*
 * Drives a ranged caster boss whose server AI step picks one spell at a time and runs it through
 * the shared MoveScheduler. A spell is chosen only when no move is running, the target is alive
 * and within cast range, and the tick in nextMoveAt has passed. The scheduler then holds a windup,
 * after which cast() fires the spell once, and then a recover. The casts counter drives the
 * choice, so the order of spells is fixed by how many came before, with the ring taking over
 * whenever the target is close. Clones and evogators standing near the boss are counted to cap new
 * summons.
 */
package com.fensaro.awakened.content.entity.archevoker;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.ThreatMoves;
import com.fensaro.awakened.content.entity.ai.RangedKiteGoal;
import com.fensaro.awakened.content.entity.boss.AwakenedBossEntity;
import com.fensaro.awakened.content.entity.boss.BossDefenses;
import com.fensaro.awakened.content.entity.boss.MoveScheduler;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Arch-Evoker: a caster boss that keeps its distance. It casts fang lines at its target, a
 * fang ring when crowded, flights of exploding vexes, from tier 2 mirror clones, and from tier 3
 * calls up evogators. Each spell is a telegraphed move.
 */
public final class ArchEvokerEntity extends AwakenedBossEntity {

    /**
     * Action ids published through the scheduler; cast() switches on them, and the prepare sound
     * in customServerAiStep relies on CLONES and BEASTS being the two highest.
     */
    public static final byte ACTION_FANGS = 1;
    public static final byte ACTION_RING = 2;
    public static final byte ACTION_VEXES = 3;
    public static final byte ACTION_CLONES = 4;
    public static final byte ACTION_BEASTS = 5;

    /**
     * Per the Profile fields: tracks to 40 blocks, takes at most 30 from one hit, clears blocks of
     * destroy speed up to 2.0, and reacts after the target has been hidden for 80 ticks.
     */
    private static final BossDefenses.Profile DEFENSE_PROFILE = new BossDefenses.Profile(40.0, 30.0f, 2.0, 80);

    /**
     * Both ranges are compared with squared distances, so a target 4 blocks away or nearer gets
     * the ring, and one past 24 blocks gets no spell at all.
     */
    private static final double RING_RANGE = 4.0;
    private static final double CAST_RANGE = 24.0;
    private static final int MAX_MINIONS = 4;

    /**
     * Constructing the scheduler registers it with this boss through attachScheduler.
     */
    private final MoveScheduler<ArchEvokerEntity> moves = new MoveScheduler<>(this);
    /**
     * No spell may start before this tick; the first can come no sooner than two seconds after
     * spawn.
     */
    private int nextMoveAt = 40;
    /**
     * Counts spells started so far; its remainders pick vexes, clones and beasts in turn.
     */
    private int casts;

    public ArchEvokerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level, Component.translatable("entity.awakened.archevoker"), BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.NOTCHED_6);
        xpReward = 80;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 320.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    protected BossDefenses.Profile defenseProfile() {
        return DEFENSE_PROFILE;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new RangedKiteGoal(this, 8.0D, 1.1D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The scheduler advances first, so a move whose recover ends this tick is cancelled before
        // the active check, and a new spell may be chosen in the same tick if the cooldown has
        // passed.
        moves.tick();
        LivingEntity target = getTarget();
        if (moves.active()) {
            // True once per move, on the first tick at or after the end of the windup.
            if (latchMoveEvent()) {
                cast(level, target);
            } else if (!isInRecover()) {
                // Particles over the head mark the windup; because of the return below, no new
                // spell is chosen while any move runs.
                Fx.burst(level, ParticleTypes.WITCH, position().add(0, getBbHeight() + 0.2, 0), 3, 0.4, 0.02);
            }
            return;
        }
        if (target == null || !target.isAlive() || tickCount < nextMoveAt
                || distanceToSqr(target) > CAST_RANGE * CAST_RANGE) {
            return;
        }
        int tier = escalationPhase();
        byte spell;
        // A crowded target always gets the ring, then beasts, then clones, then the plain cycle.
        // At tier 3 with room for minions: casts 3 gives clones (3 % 4 == 3), casts 4 gives beasts
        // (4 % 5 == 4), and casts 5 falls through to 5 % 3 == 2 and gives vexes.
        if (distanceToSqr(target) <= RING_RANGE * RING_RANGE) {
            spell = ACTION_RING;
        } else if (tier >= 3 && casts % 5 == 4 && minions(level) < MAX_MINIONS) {
            spell = ACTION_BEASTS;
        } else if (tier >= 2 && casts % 4 == 3 && minions(level) < MAX_MINIONS) {
            spell = ACTION_CLONES;
        } else {
            spell = casts % 3 == 2 ? ACTION_VEXES : ACTION_FANGS;
        }
        // Counted for every spell, ring included, so a ring shifts the cycle that follows.
        casts++;
        // The rooted windup is 20 - 3 * tier ticks and the recover is 10: at tier 2 the spell
        // lands 14 ticks after the start and the move ends after 24.
        moves.start(spell, 20 - 3 * tier, 10, true);
        Fx.sound(level, position(), spell >= ACTION_CLONES ? SoundEvents.EVOKER_PREPARE_SUMMON : SoundEvents.EVOKER_PREPARE_ATTACK,
                SoundSource.HOSTILE, 1.5f, 0.8f);
        // Measured from the start of the spell, not its end: at tier 0 the move lasts 30 ticks
        // against a 40-tick gap, leaving 10 idle ticks; at tier 3 it is 21 against 22.
        nextMoveAt = tickCount + 40 - 6 * tier;
    }

    private void cast(ServerLevel level, LivingEntity target) {
        byte spell = getAction();
        // The target's position when the spell started, so fang lines land where the target stood
        // during the tell rather than where it is now.
        Vec3 aim = committedAim();
        switch (spell) {
            case ACTION_FANGS -> {
                if (aim != null) {
                    // Casts 12 fangs plus 2 per tier, the first 1.5 blocks out and the rest 1.25
                    // apart, each rising one tick after the one before it.
                    ArchEvokerMoves.fangLineToward(level, this, position(), aim, 12 + 2 * escalationPhase(), 1.25, 1.5, 1);
                }
            }
            case ACTION_RING -> {
                // An inner ring of 6 rises at once and an outer ring of 10 rises four ticks later,
                // so the blast spreads outward.
                ArchEvokerMoves.fangRing(level, this, position(), 6, 1.5, 0);
                ArchEvokerMoves.fangRing(level, this, position(), 10, 3.0, 4);
            }
            case ACTION_VEXES -> {
                if (target != null) {
                    // Sends one vex plus one per tier. Each starts at a random point up to a block
                    // sideways of the caster and half a block above its head, and flies at the
                    // target's middle as it stands now, not at the committed aim.
                    for (int i = 0; i < 1 + escalationPhase(); i++) {
                        Vec3 from = position().add((getRandom().nextDouble() - 0.5) * 2, getBbHeight() + 0.5, (getRandom().nextDouble() - 0.5) * 2);
                        VexplodeEntity vex = new VexplodeEntity(AwakenedEntities.VEXPLODE.get(), level);
                        vex.setPos(from.x, from.y, from.z);
                        vex.launch(this, from, target.position().add(0, target.getBbHeight() * 0.5, 0), 0.7);
                        level.addFreshEntity(vex);
                    }
                }
            }
            case ACTION_CLONES -> {
                for (int i = 0; i < 2; i++) {
                    ArchEvokerCloneEntity clone = new ArchEvokerCloneEntity(AwakenedEntities.ARCHEVOKER_CLONE.get(), level);
                    // A clone whose owner is unset fades on its next AI step, so setOwner must
                    // follow every clone summon.
                    summon(level, clone, target);
                    clone.setOwner(this);
                }
                // The real one slips away among them.
                if (target != null) {
                    ThreatMoves.blinkNear(this, target, 9.0, ParticleTypes.WITCH);
                }
            }
            case ACTION_BEASTS -> {
                for (int i = 0; i < 2; i++) {
                    // Two evogators per cast; unlike the clones, they are given no owner.
                    summon(level, new EvogatorEntity(AwakenedEntities.EVOGATOR.get(), level), target);
                }
            }
            default -> {
                // An unknown action casts nothing and skips the cast sound.
                return;
            }
        }
        Fx.sound(level, position(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.5f, 0.9f);
    }

    /** Places a minion beside the caster, aimed at the caster's target. */
    private void summon(ServerLevel level, Mob minion, LivingEntity target) {
        // Picks a random angle on a circle of radius 2 at the caster's height: an angle of pi/2
        // puts the minion 2 blocks toward +z.
        double a = getRandom().nextDouble() * Math.PI * 2;
        minion.snapTo(getX() + Math.cos(a) * 2.0, getY(), getZ() + Math.sin(a) * 2.0, getYRot(), 0f);
        // The target may be null here, since cast() is reached without a target check for summons.
        minion.setTarget(target);
        level.addFreshEntity(minion);
        Fx.burst(level, ParticleTypes.POOF, minion.position().add(0, 0.5, 0), 12, 0.4, 0.05);
    }

    private int minions(ServerLevel level) {
        // Counts living clones and evogators within 32 blocks of the boss's box, matched by class
        // alone, whoever summoned them.
        return level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(32.0),
                m -> m.isAlive() && (m instanceof ArchEvokerCloneEntity || m instanceof EvogatorEntity)).size();
    }

    @Override
    protected void onEscalate(ServerLevel level, int tier) {
        Fx.burst(level, ParticleTypes.WITCH, position().add(0, getBbHeight() * 0.5, 0), 60, 1.0, 0.1);
        Fx.sound(level, position(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2.0f, 0.6f);
        // Each new tier also fires a 12-fang ring at radius 3 with no delay.
        ArchEvokerMoves.fangRing(level, this, position(), 12, 3.0, 0);
    }

    @Override
    protected void onTargetHidden(ServerLevel level, LivingEntity target) {
        // A hidden target is answered with the same blink as the clone spell, at 6.0 instead of
        // 9.0.
        ThreatMoves.blinkNear(this, target, 6.0, ParticleTypes.WITCH);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown only to the players tracking this entity, and is added and removed
        // along with it.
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

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.EVOKER_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.EVOKER_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.EVOKER_DEATH; }
}
