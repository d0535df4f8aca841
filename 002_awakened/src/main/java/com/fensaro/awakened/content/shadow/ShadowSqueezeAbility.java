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

/** Shadow Squeeze — seize the aimed foe in shadow coils and hold it suspended while a pulse of
 *  damage tears at it. Holding the grip costs stamina; release, range or exhaustion lets go. */
public final class ShadowSqueezeAbility extends Ability {

    private static final float COST = 10F;
    private static final float HOLD_COST = 0.6F;   // stamina drained while you keep the grip
    private static final int UNLOCK = 3;             // mastery level to learn the squeeze
    private static final double RANGE = 16.0;
    private static final double KEEP_RANGE = 22.0;
    private static final double LIFT = 1.6;

    /** Damage-per-second range, from dim to full darkness. */
    private static final float DOT_DIM = 0.6F;
    private static final float DOT_DARK = 2.2F;
    /** Ticks between damage pulses (10 ticks = half a second). */
    private static final int DOT_INTERVAL = 10;

    /** Silence gate: a player held in the squeeze is in this set, and the gate
     *  (registered below) blocks their abilities while they are. */
    private static final Set<UUID> SILENCED = ConcurrentHashMap.newKeySet();

    static {
        // Registered once when the class loads. The set is static, so every instance feeds the
        // same gate.
        AbilityGate.register(player -> SILENCED.contains(player.getUUID()));
    }

    private final Map<UUID, Squeeze> active = activeState();

    public ShadowSqueezeAbility() {
        super("shadow_squeeze", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // One hold per caster at a time.
        if (active.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        LivingEntity target = AimUtil.aimedLivingEntity(player, RANGE);
        if (target == null || !Harm.allowed(player, target))
            return fail(player, "awakened.shadow.squeeze_no_target");

        ServerLevel level = player.level();
        Vec3 lockPos = target.position().add(0, LIFT, 0);
        Squeeze squeeze = new Squeeze(target, lockPos);
        // Only non-players are frozen; players are held through effects in grip. stop must release
        // under the same condition.
        if (!(target instanceof Player)) TickFreeze.freeze(target);
        active.put(player.getUUID(), squeeze);
        spawnCoils(player, squeeze);
        // Applied at once, so the hold starts on the casting tick instead of the next one.
        grip(player, squeeze);
        ShadowFx.chokeSeize(level, target.position().add(0, target.getBbHeight() * 0.6, 0));
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Squeeze squeeze = active.get(player.getUUID());
        if (squeeze == null) return;
        ServerLevel level = player.level();
        LivingEntity target = squeeze.target;

        // A removed or dead target ends the hold before the range check. KEEP_RANGE (22) exceeds
        // RANGE (16), so some drift is tolerated.
        boolean gone = !target.isAlive() || target.isRemoved();
        if (gone || target.distanceToSqr(player) > KEEP_RANGE * KEEP_RANGE) {
            if (gone && Foes.defeatedBy(target, player)) QuestSystem.feat(player, "shadow_choke_kill");
            stop(player);
            return;
        }

        // Holding the grip costs stamina as channeled upkeep; running dry ends it.
        PowerData data = PowerService.data(player);
        long gameTime = level.getGameTime();
        // Regen is suppressed even with infinite stamina, which only skips the drain.
        StaminaSystem.suppressRegen(data, gameTime);
        if (!data.infiniteStamina()) {
            // Ends when there isn't enough stamina left for one tick's upkeep.
            if (data.stamina() < HOLD_COST) { stop(player); return; }
            StaminaSystem.drainSustained(data, gameTime, HOLD_COST);
        }

        grip(player, squeeze);
        ShadowFx.chokeGrip(level, target.position().add(0, target.getBbHeight() * 0.5, 0), target.getBbHeight());

        // A damage pulse on the held foe every half-second, scaled by the dark.
        squeeze.dotTimer++;
        if (squeeze.dotTimer >= DOT_INTERVAL) {
            squeeze.dotTimer = 0;
            float perSecond = ShadowDark.scaleAt(level, target.position(),
                    DOT_DIM, DOT_DARK);
            // For example, at full dark 2.2 per second × 10/20 gives 1.1 per pulse before mastery
            // scaling.
            float dmg = MasteryScaling.scaledDamage(perSecond * (DOT_INTERVAL / 20f), player, balanceKey());
            Dmg.hurt(target, level, Dmg.by(player, DamageTypes.MAGIC), dmg);
        }

        // Syncs every 4 ticks to keep the caster's stamina display moving without a packet each
        // tick.
        if (player.tickCount % 4 == 0) PowerService.sync(player);
    }

    /** Hold the victim suspended, and silence players. */
    private void grip(ServerPlayer player, Squeeze squeeze) {
        LivingEntity target = squeeze.target;
        // Reset each tick so the lifted height never builds up fall damage.
        target.fallDistance = 0;
        target.hurtMarked = true;
        if (target instanceof ServerPlayer victim) {
            // The effects last 8–12 ticks and are re-applied each tick, so they fade shortly after
            // release. Levitation is only applied below the lock height, so the victim hovers there.
            if (victim.getY() < squeeze.lockPos.y) {
                victim.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 8, 1, false, false));
            } else {
                victim.removeEffect(MobEffects.LEVITATION);
            }
            // A held player can barely move or strike back.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 12, 250, false, false));
            victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 12, 4, false, false));
            // Gate-level silence — blocks their abilities while held.
            SILENCED.add(victim.getUUID());
        } else {
            // Pin the mob at the lifted lock position for the whole hold.
            target.setDeltaMovement(0, 0, 0);
            // Re-pinned every tick, so knockback from the damage pulses can't move the mob.
            target.setPos(squeeze.lockPos.x, squeeze.lockPos.y, squeeze.lockPos.z);
        }
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 3, false, false));
        placeCoils(squeeze);
    }

    private void spawnCoils(ServerPlayer player, Squeeze squeeze) {
        LivingEntity target = squeeze.target;
        ShadowShapeEntity coils = new ShadowShapeEntity(AwakenedEntities.SHADOW_SHAPE.get(), player.level());
        // For example, a 0.6-wide target gives 0.372, which is raised to the 0.45 floor.
        float radius = Math.max(0.45F, target.getBbWidth() * 0.62F);
        coils.configure(ShadowShapeEntity.Shape.COILS, radius, 0x52307A, 210, 0);
        // Height goes with the spawn data, so it must be set before addFreshEntity.
        coils.setHeight(Math.max(0.8F, target.getBbHeight() * 0.95F));
        squeeze.coils = coils;
        // Positioned before spawning so the coils appear on the target, not at the origin.
        placeCoils(squeeze);
        player.level().addFreshEntity(coils);
    }

    private void placeCoils(Squeeze squeeze) {
        if (squeeze.coils == null) return;
        LivingEntity target = squeeze.target;
        squeeze.coils.setPos(target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ());
    }

    private void stop(ServerPlayer player) {
        // Removing first makes stop idempotent: release, dimension change and clearPlayer may all
        // call it.
        Squeeze squeeze = active.remove(player.getUUID());
        if (squeeze == null) return;
        if (squeeze.target instanceof ServerPlayer victim) {
            SILENCED.remove(victim.getUUID());
        } else if (!(squeeze.target instanceof Player)) {
            TickFreeze.release(squeeze.target);
        }
        if (squeeze.coils != null) {
            squeeze.coils.discard();
            squeeze.coils = null;
        }
        if (player.level() instanceof ServerLevel level)
            ShadowFx.murk(level, squeeze.target.position().add(0, squeeze.target.getBbHeight() * 0.5, 0), 14, 0.5);
        PowerService.sync(player);
    }

    @Override
    public void onRelease(ServerPlayer player) { stop(player); }

    @Override
    protected boolean cancelsOnDimensionChange() { return true; }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Releases the target and discards the coils before the base cleanup runs.
        stop(player);
        super.clearPlayer(player);
    }

    /**
     * Per-caster hold state. The target and lock point are fixed for the whole hold.
     */
    private static final class Squeeze {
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
