/*
 * Runs a held seizure. activate picks an aimed foe in range, checks harm and control permission,
 * tick-freezes non-players, stores a Squeeze keyed by the caster's UUID and spawns coils around
 * the foe. While the grip holds, serverTick ends it if the foe is gone or too far away. Otherwise
 * it bills stamina, reapplies the hold through grip, moves the coils and deals magic damage every
 * ten ticks. stop undoes all of this: it removes the entry, lifts the silence or tick freeze,
 * discards the coils and syncs. A static set of seized players feeds an AbilityGate check that
 * blocks their own abilities.
 */
package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.AbilityGate;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 3 • Shadow Squeeze — seize a foe at range and hold them in place while a
 * darkness-scaled choke damages them. Holding drains stamina; releasing,
 * running dry or losing the target ends the grip.
 */
public final class ShadowSqueezeAbility extends Ability {

    private static final float COST = 10f;     // cast cost — holding drains more below
    private static final float HOLD_COST = 0.6f;
    private static final int UNLOCK = 3;
    /**
     * A foe is grabbed within 16 blocks but kept until they pass 22, so small movements just after
     * the seizure do not break the hold.
     */
    private static final double RANGE = 16.0;
    private static final double KEEP_RANGE = 22.0;
    private static final double LIFT = 1.6;   // the seized foe's height above their feet
    private static final float DOT_DIM = 0.6f;  // choke damage per second in the light
    private static final float DOT_DARK = 2.2f; // choke damage per second in full darkness

    /**
     * Ticks between choke hits. At 20 ticks a second, each hit deals half of the per-second value.
     */
    private static final int DOT_INTERVAL = 10;

    /**
     * Holds one live Squeeze per caster. A second activate while an entry exists fails as busy.
     */
    private final Map<UUID, Squeeze> active = activeState();

    /** Players currently seized by a squeeze; they cannot use abilities. */
    private static final Set<UUID> SILENCED = ConcurrentHashMap.newKeySet();

    static {
        // A seized player is a silenced caster.
        AbilityGate.register(player -> SILENCED.contains(player.getUUID()));
    }

    public ShadowSqueezeAbility() {
        super("shadow_squeeze", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The busy check runs before targeting, so a second cast never replaces a live entry.
        if (active.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE);
        if (target == null || !Harm.allowed(player, target)) {
            return fail(player, "awakened.shadow.squeeze_no_target");
        }
        // A seizure controls the foe's body, so it needs control permission
        // on top of being allowed to harm them.
        if (!Harm.controls(player, target)) {
            return fail(player, "awakened.feedback.pvp_control_off");
        }
        ServerLevel level = player.level();
        // The lock point is the target's feet position raised by LIFT. Non-players are moved there
        // every tick, so they hang 1.6 blocks up.
        Vec3 anchor = target.position().add(0, LIFT, 0);
        Squeeze sq = new Squeeze(target, anchor);

        // Only non-players are tick-frozen; players are held by effects and silenced.
        if (!(target instanceof Player)) {
            TickFreeze.freeze(target);
        }
        active.put(player.getUUID(), sq);
        spawnCoils(player, sq);
        // grip runs on the cast tick, so the hold starts at once rather than on the next
        // serverTick.
        grip(player, sq);
        ShadowFx.chokeSeize(level, target.position().add(0, target.getBbHeight() * 0.6, 0));
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Squeeze sq = active.get(player.getUUID());
        if (sq == null) {
            return;
        }
        ServerLevel level = player.level();
        LivingEntity target = sq.target;
        // A target counts as gone when it is dead or removed. Only that case, not distance, can
        // earn the choke-kill feat.
        boolean targetGone = !target.isAlive() || target.isRemoved();
        // Comparing squared distances avoids a square root: 22 squared is 484.
        if (targetGone || target.distanceToSqr(player) > KEEP_RANGE * KEEP_RANGE) {
            // A seized foe dying in the grip counts as a choke kill.
            if (targetGone && Foes.defeatedBy(target, player)) {
                QuestSystem.feat(player, "shadow_choke_kill");
            }
            stop(player);
            return;
        }

        // Holding suppresses stamina regen and drains stamina; let go when it runs out.
        PowerData data = PowerService.data(player);
        long now = level.getGameTime();
        StaminaSystem.suppressRegen(data, now);
        if (!data.infiniteStamina()) {
            // The per-tick hold cost goes through billed. If stamina is below it, the grip ends
            // before anything is drained. Infinite stamina skips billing entirely.
            float hold = billed(HOLD_COST);
            if (data.stamina() < hold) {
                stop(player);
                return;
            }
            StaminaSystem.drainSustained(data, now, hold);
        }

        // Hold the victim in place and keep the choke + coils as long as it lasts.
        grip(player, sq);
        ShadowFx.chokeGrip(level, target.position().add(0, target.getBbHeight() * 0.5, 0),
                target.getBbHeight());

        // Magic damage scaled by darkness, every half-second.
        if (++sq.dotTimer >= DOT_INTERVAL) {
            sq.dotTimer = 0;
            float perSecond = ShadowDark.scaleAt(level, target.position(), DOT_DIM, DOT_DARK);
            float dmg = MasteryScaling.scaledDamage(perSecond * (DOT_INTERVAL / 20f),
                    player, balanceKey());
            Dmg.hurt(target, level, Dmg.by(player, DamageTypes.MAGIC), dmg);
        }

        // Syncing every fourth tick keeps the client current without sending a packet every tick.
        // stop always sends one more sync.
        if (player.tickCount % 4 == 0) {
            PowerService.sync(player);
        }
    }

    /** Hold the victim in place and refresh the coils; seized players are silenced. */
    private void grip(ServerPlayer player, Squeeze sq) {
        LivingEntity target = sq.target;
        // No fall damage from the hold; push the position update to clients.
        target.fallDistance = 0f;
        target.hurtMarked = true;

        // Players are not moved by setPos. Short effects reapplied every tick hold them instead,
        // and these run out within 12 ticks once the grip ends.
        if (target instanceof ServerPlayer victim) {
            // Players are held by short, re-applied effects: levitation,
            // heavy slowness and weakness.
            // Levitation is only applied below the lock height, so the victim hovers there.
            if (victim.getY() < sq.lockPos.y) {
                Harm.effect(player, victim, new MobEffectInstance(MobEffects.LEVITATION, 8, 1, false, false));
            } else {
                victim.removeEffect(MobEffects.LEVITATION);
            }
            Harm.effect(player, victim, new MobEffectInstance(MobEffects.SLOWNESS, 12, 250, false, false));
            Harm.effect(player, victim, new MobEffectInstance(MobEffects.WEAKNESS, 12, 4, false, false));
            // Adding the player again every tick does nothing new because SILENCED is a set. Only
            // stop removes the player.
            SILENCED.add(victim.getUUID());
        } else {
            // Non-players are pinned: their velocity is zeroed and their position reset to the
            // lock point every tick.
            target.setDeltaMovement(0, 0, 0);
            target.setPos(sq.lockPos.x, sq.lockPos.y, sq.lockPos.z);
        }
        // caster-side weight; refreshed every tick while holding
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 3, false, false));
        placeCoils(sq);
    }

    /** A band of shadow coils sized to the victim. */
    private void spawnCoils(ServerPlayer player, Squeeze sq) {
        LivingEntity target = sq.target;
        ShadowShapeEntity shape = new ShadowShapeEntity(AwakenedEntities.SHADOW_SHAPE.get(), player.level());
        // Example: a target 1.0 wide gets radius 0.62. Anything narrower than about 0.73 is raised
        // to the 0.45 floor.
        float radius = Math.max(0.45f, target.getBbWidth() * 0.62f);
        // A lifetime of 0 means the coils never discard themselves, so stop must discard them.
        shape.configure(ShadowShapeEntity.Shape.COILS, radius, 0x52307A, 210, 0);
        shape.setHeight(Math.max(0.8f, target.getBbHeight() * 0.95f));
        sq.coils = shape;
        // The coils are positioned before addFreshEntity, so they spawn at the target's
        // mid-height.
        placeCoils(sq);
        player.level().addFreshEntity(shape);
    }

    private void placeCoils(Squeeze sq) {
        if (sq.coils == null) {
            return;
        }
        LivingEntity target = sq.target;
        sq.coils.setPos(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
    }

    private void stop(ServerPlayer player) {
        // Removing the entry first makes repeated calls harmless. If onRelease is followed by
        // clearPlayer, the second stop finds nothing and returns.
        Squeeze sq = active.remove(player.getUUID());
        if (sq == null) {
            return;
        }
        if (sq.target instanceof ServerPlayer victim) {
            SILENCED.remove(victim.getUUID());
        } else if (!(sq.target instanceof Player)) {
            // players were never tick-frozen
            TickFreeze.release(sq.target);
        }
        if (sq.coils != null) {
            sq.coils.discard();
            sq.coils = null;
        }
        if (player.level() instanceof ServerLevel level) {
            ShadowFx.murk(level,
                    sq.target.position().add(0, sq.target.getBbHeight() * 0.5, 0), 14, 0.5);
        }
        // This final sync is needed because serverTick returns early once the entry is gone, so
        // its periodic sync no longer runs for this caster.
        PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        stop(player);
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // stop runs before the base cleanup, so the victim is released and the coils removed
        // first.
        stop(player);
        super.clearPlayer(player);
    }

    /** The caster's live seizure. */
    private static final class Squeeze {
        /**
         * coils stays null until spawnCoils sets it and is set back to null in stop. dotTimer
         * counts ticks toward the next choke hit.
         */
        private final LivingEntity target;
        private final Vec3 lockPos;
        private ShadowShapeEntity coils;
        private int dotTimer;

        private Squeeze(LivingEntity target, Vec3 lockPos) {
            this.target = target;
            this.lockPos = lockPos;
        }
    }
}
