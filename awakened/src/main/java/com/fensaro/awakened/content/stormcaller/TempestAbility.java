/*
 * Runs a timed storm per caster: activate registers a state keyed by the caster's UUID, and each
 * server tick then moves the storm onto the caster, suppresses stamina regeneration, draws the
 * cloud and counts down a strike cooldown. When the cooldown runs out, one random harmable living
 * entity in the area is struck with mastery-scaled damage, and mastery is awarded if the strike
 * reports threats. The state is dropped once its tick counter reaches zero.
 */
package com.fensaro.awakened.content.stormcaller;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tempest. A storm cloud follows the caster for a fixed duration and strikes a random
 * living entity in its area at a fixed interval. Stamina regeneration is suppressed
 * while the storm lasts.
 */
public final class TempestAbility extends Ability {

    private static final float COST = 60f;
    private static final int UNLOCK = 9;

    private static final int DURATION_TICKS = 120;
    private static final int STRIKE_INTERVAL = 14;
    private static final double AREA_RADIUS = 10.0;
    private static final double CLOUD_HEIGHT = 8.0;
    // Base per-strike damage; routed through MasteryScaling on use.
    private static final float DAMAGE = 7f;
    private static final double STRIKE_RADIUS = 2.0;

    /**
     * The presence of an entry marks an active storm, which is why activate refuses a second cast
     * until serverTick removes it.
     */
    private final Map<UUID, TempestState> tempests = playerState();

    public TempestAbility() {
        super("tempest", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        if (tempests.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        tempests.put(player.getUUID(), new TempestState(DURATION_TICKS, player.position()));
        Fx.sound(player.level(), player.position(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        PowerService.playAnimation(player, "tempest");
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        TempestState tempest = tempests.get(player.getUUID());
        if (tempest == null) return;
        ServerLevel level = player.level();
        // Called on every tick the storm lives, passing the current game time.
        StaminaSystem.suppressRegen(PowerService.data(player), level.getGameTime());

        tempest.center = player.position();
        Vec3 cloud = tempest.center.add(0, CLOUD_HEIGHT, 0);
        Fx.burst(level, ParticleTypes.LARGE_SMOKE, cloud, 12, 5.0, 0.01);
        Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, cloud, 4, 4.0, 0.03);
        // A visible storm sky over the whole covered area.
        if (player.tickCount % 20 == 0) {
            StormFx.stormDome(level, tempest.center, AREA_RADIUS, CLOUD_HEIGHT);
        }
        // Rolling thunder across the storm.
        if ((DURATION_TICKS - tempest.ticksLeft) % 100 == 0) {
            Fx.sound(level, tempest.center, SoundEvents.LIGHTNING_BOLT_THUNDER,
                    SoundSource.PLAYERS, 0.4f, 1.2f);
        }

        // Pre-decrement from 14 fires on ticks 14, 28, …, 112, which is eight strike attempts per
        // storm. The cooldown resets even when no victim is found.
        if (--tempest.strikeCooldown <= 0) {
            LivingEntity victim = randomEnemy(level, player, tempest.center);
            if (victim != null) {
                // Damage is scaled again on each strike, so it reflects the caster's mastery at
                // that moment.
                StormSupport.Result struck = StormSupport.strikeResult(level, player, victim.position(),
                        MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()), STRIKE_RADIUS);
                if (struck.threats() > 0) MasterySystem.award(player, MasteryReason.HIT);
            }
            tempest.strikeCooldown = STRIKE_INTERVAL;
        }
        // The final tick still runs its effects and any strike before the state is removed.
        if (--tempest.ticksLeft <= 0) tempests.remove(player.getUUID());
    }

    /**
     * The box is a cube reaching AREA_RADIUS along each axis, so corner targets can be farther
     * away than the radius. Dead entities, the caster and anything Harm disallows are filtered
     * out. Returns null when nothing qualifies, otherwise a uniform pick using the player's random
     * source.
     */
    private static LivingEntity randomEnemy(ServerLevel level, ServerPlayer player, Vec3 center) {
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(AREA_RADIUS),
                e -> e != player && e.isAlive() && Harm.allowed(player, e));
        return foes.isEmpty() ? null : foes.get(player.getRandom().nextInt(foes.size()));
    }

    /** Active storm state: the storm follows the caster, so its center tracks their position. */
    private static final class TempestState {
        private int ticksLeft;
        private int strikeCooldown = STRIKE_INTERVAL;
        private Vec3 center;
        private TempestState(int ticksLeft, Vec3 center) {
            this.ticksLeft = ticksLeft;
            this.center = center;
        }
    }
}
