package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.AbilityFeedback;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * NUCLEAR's nuke: a held, charged throw. Holding charges the shell while
 * stamina drains every tick, with a rising crackle. At full charge the player
 * heaves a Nuke Charge projectile; where it detonates, a mushroom cloud, a
 * fallout zone and an occluded blast follow.
 *
 * <p>The charge fizzles if it is released early, if stamina runs dry, or if
 * the player takes damage from another entity.
 */
public final class NukeAbility extends Ability {
    private static final int UNLOCK = 11;
    /**
     * This is the cost of the whole charge, drained in 50 equal parts. An effective cost of 70
     * gives 1.4 per tick.
     */
    private static final float COST = 70f;
    // Sync the charge state to the client every 5th tick of the charge.
    private static final int DRAIN_SYNC_TICKS = 5;
    /** Ticks to a full charge (~2.5s); the shell is heaved once it is reached. */
    private static final int MAX_CHARGE_TICKS = 50;
    /** Server ticks between the throw animation starting and the shell leaving
     *  the hand. */
    public static final int RELEASE_DELAY_TICKS = 3;
    /** Direct hit damage. */
    private static final float IMPACT_DAMAGE = 55f;
    /** Blast-zone AoE damage. */
    private static final float AOE_DAMAGE = 34f;

    /** A held charge: ticks held so far and the stamina drained per tick. */
    private static final class Charge {
        /**
         * Ticks are capped at MAX_CHARGE_TICKS.
         */
        int ticks;
        final float perTick;
        Charge(float perTick) { this.perTick = perTick; }
    }
    private final Map<UUID, Charge> charging = activeState();
    /** Ticks since the shell was heaved, until it detonates or times out. */
    private final Map<UUID, int[]> pending = activeState();
    /** Remaining ticks until the heaved shell is launched. */
    private final Map<UUID, int[]> throwing = activeState();
    /** Blast damage radius around the impact. */
    private static final float AOE_RADIUS = 9f;
    /** Outward knockback strength of the blast. */
    private static final float KNOCKBACK = 1.6f;
    /** Size of the mushroom cloud. */
    private static final double MUSHROOM_RADIUS = 8.0;
    /** The lasting fallout zone left at the impact. */
    private static final double FALLOUT_RADIUS = 7.0;
    private static final int FALLOUT_TICKS = 240;
    private static final float FALLOUT_DAMAGE = 3.5f;
    /** Launch speed of the thrown shell. */
    private static final double LAUNCH_VELOCITY = 1.7;
    /** How far below the impact point the blast still reaches. */
    private static final double DOWNWARD_REACH = 2.0;
    /** Pending detonation expiry (10s): only clears state if a shot never lands. */
    private static final int PENDING_TIMEOUT_TICKS = 200;

    public NukeAbility() { super("nuke", 0f, UNLOCK); }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .damage(IMPACT_DAMAGE)
                .build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        UUID id = player.getUUID();
        // Only one nuke can run per player. A charge, the throw delay and a shell in flight each
        // block a new activation.
        if (charging.containsKey(id) || throwing.containsKey(id) || pending.containsKey(id)) return fail(player, "awakened.fail.busy");
        PowerData data = PowerService.data(player);
        float total = StaminaSystem.effectiveCost(COST, balanceKey());
        // The full cost must be available up front, but nothing is deducted here. Stamina drains
        // tick by tick in serverTick.
        if (!data.infiniteStamina() && data.stamina() < total) return fail(player, "awakened.feedback.no_stamina");
        charging.put(id, new Charge(total / MAX_CHARGE_TICKS));
        var level = player.level();
        Fx.sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8f, 0.4f);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        UUID id = player.getUUID();
        // Pending detonation expiry (clears only if a shot never lands).
        int[] wait = pending.get(id);
        // The counter starts at 0. It clears after 201 ticks even if the shell is still flying,
        // which only lifts the busy block. A later landing still detonates.
        if (wait != null && ++wait[0] > PENDING_TIMEOUT_TICKS) pending.remove(id);
        // Throw animation tail → launch the shell.
        int[] heave = throwing.get(id);
        // The counter starts at 3. A heave on tick T launches on tick T+3.
        if (heave != null && --heave[0] <= 0) { throwing.remove(id); launch(player); }
        // Pending and throwing advance before this check, so they keep counting while no charge is
        // held.
        Charge state = charging.get(id);
        if (state == null) return;
        PowerData data = PowerService.data(player);
        // Hold-drain: every held tick costs; dry tank fizzles the charge out.
        if (!data.infiniteStamina()) {
            // The check runs before the drain. The charge fizzles once less than one tick's share
            // is left, even if some stamina remains.
            if (data.stamina() < state.perTick) {
                charging.remove(id);
                fizzle(player);
                AbilityFeedback.fail(player, "awakened.feedback.no_stamina");
                PowerService.sync(player);
                return;
            }
            StaminaSystem.drainSustained(data, player.level().getGameTime(), state.perTick);
        }
        // With infinite stamina the charge still takes the full 50 ticks.
        state.ticks = Math.min(MAX_CHARGE_TICKS, state.ticks + 1);
        // Syncs on ticks 5, 10, … 50.
        if (state.ticks % DRAIN_SYNC_TICKS == 0 || state.ticks >= MAX_CHARGE_TICKS) PowerService.sync(player);
        // Rising crackle: pitch climbs with the charge.
        float f = (float) state.ticks / MAX_CHARGE_TICKS;
        // Pitch rises from 0.4 toward 1.3 at full charge.
        com.fensaro.awakened.core.LoopSound.keep(player, "nuke_charge",
                SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, 0.6f, 0.4f + f * 0.9f);
        // Full charge reached: heave the shell.
        if (state.ticks >= MAX_CHARGE_TICKS) {
            // Removed before heave so that a release after full charge finds nothing to fizzle.
            charging.remove(id);
            heave(player);
        }
    }

    /**
     * Only a charge in progress is cancelled. A throw or a shell in flight goes on, and stamina
     * already drained stays spent.
     */
    @Override
    public void onRelease(ServerPlayer player) {
        // Releasing before full charge fizzles it.
        if (charging.remove(player.getUUID()) != null) fizzle(player);
    }

    /** The stamina cost shown for the charge. */
    @Override public String costLabel() { return String.valueOf((int) COST); }

    /**
     * Damage with no source entity, or from the player itself, does not break the charge.
     */
    @Override
    public float onIncomingDamage(ServerPlayer player, DamageSource source, float amount) {
        // Damage from another entity breaks the charge.
        if (amount > 0f && source.getEntity() != null && source.getEntity() != player
                && charging.remove(player.getUUID()) != null) fizzle(player);
        // The damage amount is passed through unchanged.
        return amount;
    }

    /** The charge fizzles: stop the crackle and the animation, extinguish. */
    private static void fizzle(ServerPlayer player) {
        com.fensaro.awakened.core.LoopSound.stop(player, "nuke_charge");
        PowerService.stopAnimation(player);
        Fx.sound(player.level(), player.position(), SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    // Death/world-exit: no crackle loop or animation is left behind.
    @Override
    public void clearPlayer(ServerPlayer player) {
        // A pending shell has no loop or animation to stop, so only charging and throwing count
        // here.
        if (charging.containsKey(player.getUUID()) || throwing.containsKey(player.getUUID())) {
            com.fensaro.awakened.core.LoopSound.stop(player, "nuke_charge");
            PowerService.stopAnimation(player);
        }
        super.clearPlayer(player);
    }

    /** Full charge reached: stop the crackle, mark the shot pending and start
     *  the throw animation; the shell launches after the release delay. */
    private void heave(ServerPlayer player) {
        com.fensaro.awakened.core.LoopSound.stop(player, "nuke_charge");
        // Pending is set at the heave, so the busy check covers the release delay as well as the
        // flight.
        pending.put(player.getUUID(), new int[]{0});
        throwing.put(player.getUUID(), new int[]{RELEASE_DELAY_TICKS});
        // The charge animation is stopped first so the throw animation replaces it.
        PowerService.stopAnimation(player);
        PowerService.playAnimation(player, "nuke_throw");
    }

    private void launch(ServerPlayer player) {
        var level = player.level();
        // The shell spawns 0.8 blocks ahead of the eyes along the view.
        Vec3 origin = player.getEyePosition().add(player.getViewVector(1f).scale(0.8));
        KineticProjectile shell = new KineticProjectile(
                com.fensaro.awakened.content.AwakenedEntities.KINETIC_CHARGE.get(), player, level,
                new ItemStack(com.fensaro.awakened.content.AwakenedItems.NUKE_CHARGE.get()));
        shell.setPos(origin.x, origin.y, origin.z);
        shell.configure(
                com.fensaro.awakened.core.progression.MasteryScaling.scaledDamage(IMPACT_DAMAGE, player, balanceKey()),
                0f, 0f, 0f);
        shell.setContactRadius(0.8);
        // The shell's detonation is handled by the callback below.
        shell.setCustomDetonation(true);
        shell.setTrail(false);
        // The callback keeps the launching player and level for the blast.
        shell.setOnDetonate(pos -> detonate(player, level, pos));
        // Aim at the crosshair point, up to 80 blocks out.
        Vec3 target = player.pick(80, 1f, false).getLocation();
        Vec3 dir = target.subtract(origin);
        shell.shoot(dir.x, dir.y, dir.z, (float) LAUNCH_VELOCITY, 0.6f);
        level.addFreshEntity(shell);
        player.swing(InteractionHand.MAIN_HAND);
        Fx.sound(level, player.position(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1f, 0.6f);
    }

    /** The shell's detonation: mushroom cloud, fallout zone and the blast. */
    private void detonate(ServerPlayer player, ServerLevel level, Vec3 pos) {
        // Clearing pending lets the player start the next nuke.
        pending.remove(player.getUUID());
        NuclearFx.boom(level, pos, MUSHROOM_RADIUS, NuclearFx.Kind.MUSHROOM);
        NuclearFx.screenShake(level, pos, 48, 24);
        Fallout.add(player, level, pos, FALLOUT_RADIUS, FALLOUT_TICKS,
            com.fensaro.awakened.core.progression.MasteryScaling.scaledDamage(FALLOUT_DAMAGE, player, balanceKey()));
        // Direct AoE: a cylinder below the impact, a hemisphere above it.
        DamageSource src = Dmg.by(player, DamageTypes.MAGIC);
        float dmg = com.fensaro.awakened.core.progression.MasteryScaling.scaledDamage(AOE_DAMAGE, player, balanceKey());
        double R = AOE_RADIUS;
        // An 18-block cube is gathered first. The shape test below narrows it.
        AABB box = new AABB(pos, pos).inflate(R, R, R);
        boolean hit = false;
        LivingEntity threat = null;
        int finished = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                v -> v.isAlive() && v != player)) {
            // Distances are measured from the entity's mid-height.
            Vec3 c = e.position().add(0, e.getBbHeight() * 0.5, 0);
            double horiz = Math.hypot(c.x - pos.x, c.z - pos.z);
            double up = c.y - pos.y;
            // Above the impact the shape is a hemisphere: horiz 5, up 7 gives 74 ≤ 81 and is
            // inside, while horiz 7, up 7 gives 98 and is outside. Below, it is a full-radius
            // cylinder down to 2 blocks.
            if (horiz > R || up > R || up < -DOWNWARD_REACH || (up > 0 && horiz * horiz + up * up > R * R)) continue;
            // A ray from the impact to mid-height must be clear. A block hit within 1 block of the
            // target still counts as exposed.
            if (!exposed(level, pos, c)) continue;
            Dmg.hurt(e, level, src, dmg);
            // This is checked right after the damage, so only kills by this blast are counted.
            if (Foes.defeatedBy(e, player)) finished++;
            // Outward + up launch.
            Vec3 push = c.subtract(pos);
            // An entity at the impact point is launched straight up.
            push = push.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : push.normalize();
            // The lift is at least 0.45. An entity directly above gets 1.6 + 0.4 = 2.0.
            Harm.push(player, e, push.x * KNOCKBACK, Math.max(0.45, push.y * KNOCKBACK + 0.4), push.z * KNOCKBACK);
            hit = true;
            if (threat == null && Foes.counts(player, e)) threat = e;
        }
        // Mastery is awarded once per blast. Three or more kills also grant the ground-zero feat.
        if (hit) MasterySystem.award(player, MasteryReason.HIT, threat);
        // Ground zero: three or more defeated by one blast.
        if (finished >= 3) QuestSystem.feat(player, "nuclear_ground_zero");
    }

    /** The blast doesn't reach through solid blocks. */
    private static boolean exposed(ServerLevel level, Vec3 from, Vec3 target) {
        var hit = level.clip(new ClipContext(from, target, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(target) < 1.0;
    }

}
