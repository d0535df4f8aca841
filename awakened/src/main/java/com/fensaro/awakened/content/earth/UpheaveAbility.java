package com.fensaro.awakened.content.earth;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * EARTH skill — UPHEAVE: erupt the land at a distance. Aim at a grounded
 * creature and the ground under their feet bursts upward, hurling them skyward.
 * Aim at the terrain and a monolith of the block underfoot rises there. Sneaking
 * launches yourself instead. Launch strength scales with {@link MasteryScaling},
 * and the eruption carries whoever it threw for a short beat.
 *
 * <p>The secondary action vaults a self-launch forward.</p>
 */
public final class UpheaveAbility extends Ability {
    private static final double RANGE = 18;
    private static final float DAMAGE = 6;
    private static final double FOE_LAUNCH = 1.35;
    private static final double SELF_LAUNCH = 1.25;
    /** Floor vertical velocity while the eruption still carries its rider. */
    private static final double RIDE_VY = 0.8;
    /** Ticks to be carried by the full eruption push (≈0.25s). */
    private static final int PUSH_TICKS = 5;
    /** Ticks of particle eruption beat before settling (≈0.8s). */
    private static final int ERUPT_TICKS = 16;
    private static final int SELF_RIDE_MAX_TICKS = 100;
    private static final int CRACK_TICK = 3;
    /** The raised monolith: footprint width, height, lifetime. */
    private static final float PILLAR_WIDTH = 1.0f;
    private static final float PILLAR_HEIGHT = 3f;
    private static final int PILLAR_LIFE = 50;
    /** The stone slab spawned under a launched creature (or you). */
    private static final float LAUNCH_PILLAR_W = 1.2f;
    private static final float LAUNCH_PILLAR_H = 3.6f;
    private static final int LAUNCH_PILLAR_LIFE = 28;
    /** Horizontal / vertical component of a vaulted leap. */
    private static final double VAULT_FORWARD = 0.95;
    private static final double VAULT_UP = 0.5;

    /**
     * Live eruptions carrying someone, by thrower. Each eruption tracks its own
     * age and vault state independently.
     */
    private final Map<UUID, List<Erupt>> erupts = playerState();

    public UpheaveAbility() {
        super("upheave", /* cd */ 20, /* inputs */ 3);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(DAMAGE).range(RANGE).build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true; // an eruption riding to the sky can't hold a teleport
    }
    @Override
    public boolean requiresFootingWhenRealistic() {
        return true; // raising the ground needs ground to stand on
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        // A worked example: a mastery value of 3.0 becomes 2.5, and 0.8 becomes 1.0. Every launch,
        // ride push and stored Erupt power stays within 1.0 to 2.5.
        double power = Math.min(2.5, Math.max(1.0, MasteryScaling.scaled(1f, player))); // clamped to 1.0..2.5
        // Only range scales here. The soft foe search and the terrain clip below both reach this
        // far, not the raw RANGE.
        double range = MasteryScaling.scaled((float) RANGE, player);

        // Sneaking = a self-launch: the ground under your own feet throws you skyward.
        if (player.isShiftKeyDown()) return selfLaunch(player, level, power);

        // Soft aim: prefer a grounded living foe near the look ray.
        LivingEntity foe = AimUtil.aimedLivingSoft(player, range, 12.0,
                e -> e != player && e.onGround() && Harm.allowed(player, e));
        if (foe != null) {
            EarthMaterial foeMat = EarthMaterial.under(foe);
            Vec3 base = foe.position();
            // The launch happens even if the hit deals no damage. The dealt result only decides
            // the mastery award further down.
            boolean dealt = Dmg.hurt(foe, level, Dmg.by(player, DamageTypes.FALLING_BLOCK),
                    MasteryScaling.scaledDamage(DAMAGE, player, balanceKey()));
            Vec3 v = foe.getDeltaMovement();
            // A worked example: power 2.5 with a lift factor of 1.0 gives 1.35 * 2.5 = 3.375
            // upward.
            double lift = FOE_LAUNCH * power * foeMat.liftFactor();
            // The max keeps a foe that is already rising faster than the lift. Horizontal speed
            // drops to 20% so the throw goes mostly straight up.
            foe.setDeltaMovement(v.x * 0.2, Math.max(v.y, lift), v.z * 0.2);
            // Without this flag the server would not push the new velocity to the client.
            foe.hurtMarked = true;
            foe.resetFallDistance(); // the throw must not convert to fall damage mid-arc
            foeMat.stagger(foe);
            spawnLaunchPillar(level, base, foeMat, foe.getYRot());
            // Registering the eruption is what makes serverTick carry this foe for PUSH_TICKS and
            // draw the column effect.
            add(player, new Erupt(foe, base, power, foeMat));
            EarthFx.upheave(level, base, foeMat);
            if (dealt) MasterySystem.award(player, MasteryReason.HIT, foe);
            return true;
        }

        // This is reached only when no foe qualified, so a self-launch request never takes
        // priority over a grounded target.
        if (AimUtil.wantsSelfLaunch(player)) {
            return selfLaunch(player, level, power);
        }

        // Aimed at the terrain (or nothing): a column of the block under your
        // feet rises where you look.
        EarthMaterial mat = EarthMaterial.under(player);
        Block block = mat.state().getBlock();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The clip stops at the scaled range and ignores fluids. Aiming at open air or past the
        // range gives the no_ground failure.
        if (hit.getType() != HitResult.Type.BLOCK) return fail(player, "ability.awakened.upheave.no_ground");
        Vec3 ground = hit.getLocation();
        StoneConstructEntity.spawn(level, ground, block, PILLAR_WIDTH, PILLAR_HEIGHT, PILLAR_LIFE, player.getYRot());
        EarthFx.upheave(level, ground, mat);
        /* nothing was hit, so no mastery award */
        return true;
    }

    /**
     * Self-upheave: the ground under your own feet hoists you skyward, like a
     * foe-launch with yourself as the rider. Requires standing on the ground.
     */
    private boolean selfLaunch(ServerPlayer player, ServerLevel level, double power) {
        if (!player.onGround()) return fail(player, "ability.awakened.upheave.airborne");
        EarthMaterial mat = EarthMaterial.under(player);
        Vec3 feet = player.position();
        Vec3 v = player.getDeltaMovement();
        // Vertical speed is set outright here, not floored as for foes. That gives 1.25 up to
        // 3.125, and horizontal speed is cut to 30%.
        player.setDeltaMovement(v.x * 0.3, SELF_LAUNCH * power, v.z * 0.3);
        player.hurtMarked = true;
        player.resetFallDistance();
        spawnLaunchPillar(level, feet, mat, player.getYRot());
        // A null target marks this as the caster's own eruption. serverTick and the vault both
        // rely on that marker.
        add(player, new Erupt(null /* self */, feet, power, mat));
        EarthFx.upheave(level, feet, mat);
        return true;
    }

    /** The stone construct that rises under a launched creature. */
    private static void spawnLaunchPillar(ServerLevel level, Vec3 feet, EarthMaterial mat, float yaw) {
        StoneConstructEntity.spawn(level, feet, mat.state().getBlock(),
                LAUNCH_PILLAR_W, LAUNCH_PILLAR_H, LAUNCH_PILLAR_LIFE, yaw, /* trail */ false);
    }

    @Override
    public void serverTick(ServerPlayer player) {
        List<Erupt> list = erupts.get(player.getUUID());
        if (list == null || list.isEmpty()) return;
        ServerLevel level = player.level();
        for (Iterator<Erupt> it = list.iterator(); it.hasNext(); ) {
            Erupt e = it.next();
            // A self eruption always rides the current player object. A foe eruption holds its
            // entity and drops it once it dies.
            boolean self = e.target == null;
            LivingEntity rider = self ? player : e.target;
            if (rider == null || !rider.isAlive()) { it.remove(); continue; }
            // The eruption's carrying motion: keep pushing the rider upward for a beat.
            if (e.age < PUSH_TICKS) {
                Vec3 v = rider.getDeltaMovement();
                rider.setDeltaMovement(v.x * 0.6, Math.max(v.y, RIDE_VY * e.power), v.z * 0.6);
                rider.hurtMarked = true;
            }
            // The eruption beat: rock keeps bursting up the column toward the rider.
            if (e.age <= ERUPT_TICKS) {
                EarthFx.upheaveColumn(level, e.base, rider.getY() + rider.getBbHeight() * 0.5, e.mat, e.age);
                // A single crack at the rider's head.
                if (e.age == CRACK_TICK) {
                    EarthFx.upheaveCrack(level, new Vec3(rider.getX(), rider.getY() + rider.getBbHeight(),
                            rider.getZ()), e.mat);
                }
            }
            // Age advances before the end check, so a foe eruption ends on the tick that drew age
            // 16.
            e.age++;
            // A self-launch lasts until you land after the beat (capped); a foe's ends with the beat.
            boolean done = self ? (e.age > ERUPT_TICKS && player.onGround() || e.age > SELF_RIDE_MAX_TICKS)
                    : e.age > ERUPT_TICKS;
            if (done) it.remove();
        }
        // Dropping the emptied list keeps the map from collecting empty entries per player.
        if (list.isEmpty()) erupts.remove(player.getUUID());
    }

    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        if (action != AbilityActionPayload.VAULT) return;
        // Vault your own live eruption forward: take the first self-launch not yet vaulted.
        List<Erupt> list = erupts.get(player.getUUID());
        if (list == null) return;
        // Only the first self eruption that has not been vaulted is used, and each self-launch can
        // be vaulted once.
        for (Erupt e : list) {
            if (e.target != null || e.vaulted) continue; // a foe's eruption / already vaulted
            Vec3 look = player.getLookAngle();
            Vec3 lead = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves almost no horizontal part. Falling back to +Z
            // avoids normalizing a zero vector.
            lead = lead.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : lead.normalize();
            // This replaces the whole velocity, which cancels any upward carry from the ride that
            // is still running.
            player.setDeltaMovement(lead.x * VAULT_FORWARD, VAULT_UP, lead.z * VAULT_FORWARD);
            player.hurtMarked = true;
            player.resetFallDistance(); // the vault mustn't pre-pay its own fall
            EarthFx.upheaveCrack(player.level(), player.position().add(0, player.getBbHeight() * 0.5, 0),
                    e.mat); // the earth you're leaving snaps where you stood
            e.vaulted = true;
            return;
        }
    }

    private void add(ServerPlayer player, Erupt e) {
        erupts.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(e);
    }

    /**
     * One live eruption. Age counts the ticks it has been served, and vaulted applies only when
     * target is null.
     */
    private static final class Erupt {
        private final LivingEntity target; // null = the player themselves is the eruption's rider
        private final Vec3 base;
        private final double power;
        private final EarthMaterial mat;
        private int age;
        private boolean vaulted;

        private Erupt(LivingEntity target, Vec3 base, double power, EarthMaterial mat) {
            this.target = target;
            this.base = base;
            this.power = power;
            this.mat = mat;
        }
    }
}
