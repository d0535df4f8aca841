package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.Terrain;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Tsunami</b> — a charged wave. Activate to start charging (up to 50 ticks, or until
 * release); the charge sets the water and stamina spent. The thrown wave then runs forward
 * along the ground, following the terrain, drowning and knocking back every living thing
 * in its path once. Defeating three foes with one wave pays the rout feat.
 */
public final class TsunamiAbility extends Ability {

    /**
     * A full charge takes 2.5 seconds, and the wave then fires at full strength without a release.
     */
    private static final int MAX_CHARGE_TICKS = 50;
    /** Wave speed (blocks/tick). */
    private static final double WAVE_SPEED = 1.3;
    /** The face's vertical crest height above the floor. */
    private static final double WAVE_HEIGHT = 3.5;
    private static final int FLOOR_UP = 3, FLOOR_DOWN = 5;
    /** Water spent at no charge and at full charge. */
    private static final float WATER_MIN = 3f, WATER_MAX = 12f;
    /** Stamina spent at no charge and at full charge. */
    private static final float STAMINA_MIN = 8f, STAMINA_MAX = 30f;
    private static final float DAMAGE_PER_CHARGE = 2.2f;
    private static final double BASE_DIST = 12.0, DIST_PER_CHARGE = 1.2;
    private static final double BASE_HALF_WIDTH = 2.5, WIDTH_PER_CHARGE = 0.25;

    private final Map<UUID, int[]> charging = activeState();
    private final Map<UUID, Wave> waves = playerState();

    public TsunamiAbility() {
        super("tsunami", 30f, 9);
    }

    /** The wave's damage scales with mastery. */
    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    /** Charging ends when the player changes dimension. */
    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** No activation stamina — water and stamina are spent when the wave is thrown, scaled by the charge. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0f;
    }

    @Override
    public boolean activate(ServerPlayer p) {
        // Only charging blocks a new use. A new wave replaces the player's previous wave in the
        // map, which then stops advancing.
        if (charging.containsKey(p.getUUID())) return fail(p, "awakened.fail.busy");
        Hydro.Source src = Hydro.resolve(p);
        // In the Nether, charging never starts; a puff of steam appears 2 blocks ahead.
        if (src == Hydro.Source.NETHER) {
            Hydro.evaporate(p.level(), p.getEyePosition().add(p.getLookAngle().scale(2)));
            HydroFeedback.nether(p);
            return false;
        }
        if (!src.usable()) {
            HydroFeedback.dry(p);
            return false;
        }
        // A one-element array, so the tick can bump the count in place.
        charging.put(p.getUUID(), new int[]{0});
        Hydro.showDraw(p, p.position().add(horizontal(p).scale(3)).add(0, 1, 0));
        Fx.sound(p.level(), p.position(), SoundEvents.CONDUIT_AMBIENT, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        tickCharge(player);
        tickWave(player);
    }

    private void tickCharge(ServerPlayer player) {
        int[] charge = charging.get(player.getUUID());
        if (charge == null) return;
        charge[0] = Math.min(MAX_CHARGE_TICKS, charge[0] + 1);
        // The charge fraction runs from 0 to 1.
        float f = charge[0] / (float) MAX_CHARGE_TICKS;
        ServerLevel level = player.level();
        Vec3 fwd = horizontal(player);
        Vec3 base = player.position().add(fwd.scale(2));
        // A sheet of water forming ahead, widening with the charge.
        double half = 1.0 + f * 2.5;
        // The heading rotated 90° in the horizontal plane.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        for (double w = -half; w <= half; w += 0.6) {
            Vec3 c = base.add(side.scale(w));
            for (double h = 0; h <= 1.0 + f * 2.0; h += 0.6)
                Fx.burst(level, ParticleTypes.FALLING_WATER, c.add(0, h, 0), 1, 0.04, 0);
        }
        if (charge[0] >= MAX_CHARGE_TICKS) {
            // Removed before firing so that a later release finds no charge and cannot fire a
            // second wave.
            charging.remove(player.getUUID());
            fire(player, 1.0f);
        }
    }

    private void tickWave(ServerPlayer player) {
        Wave w = waves.get(player.getUUID());
        if (w == null) return;
        if (!w.advance(player, player.level())) waves.remove(player.getUUID());
    }

    @Override
    public void onRelease(ServerPlayer player) {
        int[] charge = charging.remove(player.getUUID());
        // A release at 25 ticks gives f = 0.5: 19 stamina and 7.5 water.
        if (charge != null) fire(player, charge[0] / (float) MAX_CHARGE_TICKS);
    }

    private void fire(ServerPlayer player, float f) {
        float stamina = lerp(STAMINA_MIN, STAMINA_MAX, f);
        // Stamina is only checked here and spent after the water draw succeeds, so a tired player
        // keeps their water and a dry draw keeps their stamina.
        if (!Hydro.canAffordStamina(player, stamina)) {
            HydroFeedback.tired(player);
            return;
        }
        Vec3 fwd = horizontal(player);
        Vec3 origin = player.position();
        Hydro.Draw d = Hydro.spendWater(player, lerp(WATER_MIN, WATER_MAX, f));
        if (!d.ok()) {
            if (d.source() != Hydro.Source.NETHER) HydroFeedback.dry(player);
            return;
        }
        Hydro.spendStamina(player, stamina);
        // Wave size and damage follow the charges the draw reports, not f. With 6 charges: reach
        // 19.2, half-width 4.0, base damage 13.2 before mastery, knockback 1.18.
        float charges = d.charges();
        double maxDist = BASE_DIST + DIST_PER_CHARGE * charges;
        double halfWidth = BASE_HALF_WIDTH + WIDTH_PER_CHARGE * charges;
        float damage = MasteryScaling.scaledDamage(DAMAGE_PER_CHARGE * charges, player, balanceKey());
        double knock = 0.7 + 0.08 * charges;
        Wave w = new Wave(origin, fwd, maxDist, halfWidth, damage, knock);
        waves.put(player.getUUID(), w);
        ServerLevel level = player.level();
        Fx.sound(level, origin, SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 1.5f, 0.4f);
        Fx.sound(level, origin, SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        PowerService.sync(player);
    }

    private static Vec3 horizontal(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 h = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves no usable horizontal heading, so +Z is used.
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }

    /**
     * A wave in motion: a line of water advancing along a fixed heading, following the floor
     * profile and hitting each living thing in its path once.
     */
    private static final class Wave {
        private final Vec3 origin, fwd, side;
        private final double maxDist, halfWidth;
        private final float damage;
        private final double knock;
        /**
         * Entity ids already struck; each entity is hit at most once per wave.
         */
        private final Set<Integer> hit = new HashSet<>();
        /** Foes this wave has defeated; three pay the rout feat. */
        private int finished;
        /** The rout feat pays at most once per wave. */
        private boolean routPaid;
        private double front;
        private double floorY;
        private int tick;

        private Wave(Vec3 origin, Vec3 fwd, double maxDist, double halfWidth, float damage, double knock) {
            this.origin = origin;
            this.fwd = fwd;
            this.side = new Vec3(-fwd.z, 0, fwd.x);
            this.maxDist = maxDist;
            this.halfWidth = halfWidth;
            this.damage = damage;
            this.knock = knock;
            this.floorY = origin.y;
        }

        /** Advances the front one tick; @return false once the wave has run its full distance. */
        private boolean advance(ServerPlayer player, ServerLevel level) {
            front += WAVE_SPEED;
            Vec3 head = origin.add(fwd.scale(front));
            // Track the terrain profile under the front (climb hills, drop into hollows).
            double y = Terrain.floorNear(level, head.x, head.z, floorY, FLOOR_UP, FLOOR_DOWN);
            if (!Double.isNaN(y)) floorY = y;

            // Everything in a band just behind the front.
            Vec3 tail = origin.add(fwd.scale(front - 2.0));
            // A coarse box around the band; the heading checks below then trim it.
            AABB band = new AABB(tail.x, floorY, tail.z, head.x, floorY, head.z)
                    .inflate(halfWidth + 1.0, 4, halfWidth + 1.0);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, band,
                    c -> c != player && c.isAlive() && !hit.contains(c.getId())
                            && Harm.allowed(player, c))) {
                Vec3 rel = e.position().subtract(origin);
                double along = rel.x * fwd.x + rel.z * fwd.z;              // distance along the heading
                // Entities must lie from 2.5 blocks behind the front to 0.5 ahead of it.
                if (along < front - 2.5 || along > front + 0.5) continue;     // not in the band
                double off = Math.abs(rel.x * side.x + rel.z * side.z);   // perpendicular to the heading
                // They must also be within the half-width sideways and within 4 blocks of the
                // floor height.
                if (off > halfWidth || Math.abs(e.getY() - floorY) > 4) continue;
                Dmg.hurt(e, level, Dmg.by(player, DamageTypes.DROWN), damage);
                if (Foes.defeatedBy(e, player)) finished++;
                // Push along the heading and lift.
                e.knockback(knock, -fwd.x, -fwd.z);
                e.setDeltaMovement(e.getDeltaMovement().add(0, 0.4, 0));
                e.hurtMarked = true;
                hit.add(e.getId());
            }

            // Three foes defeated by one wave pay the rout feat.
            if (!routPaid && finished >= 3) {
                QuestSystem.feat(player, "hydro_wave_rout");
                routPaid = true;
            }

            renderFront(level);
            // Splash sound on ticks 0, 5, 10 and so on.
            if (tick++ % 5 == 0)
                Fx.sound(level, origin.add(fwd.scale(front)), SoundEvents.PLAYER_SPLASH,
                        SoundSource.PLAYERS, 1.1f, 0.5f);
            // Checked after the hits, so the step that passes maxDist still strikes. With maxDist
            // 19.2 the wave runs 15 ticks.
            return front <= maxDist;
        }

        /** The visible crest: a wide face of rising water with splashes at the top and the foot. */
        private void renderFront(ServerLevel level) {
            Vec3 head = origin.add(fwd.scale(front));
            for (double w = -halfWidth; w <= halfWidth; w += 0.7) {
                double x = head.x + side.x * w;
                double z = head.z + side.z * w;
                // Each column finds its own floor, so the face follows uneven ground across its
                // width; columns with no floor are skipped.
                double baseY = Terrain.floorNear(level, x, z, floorY, FLOOR_UP, FLOOR_DOWN);
                if (Double.isNaN(baseY)) continue;
                for (double h = 0; h <= WAVE_HEIGHT; h += 0.4)
                    Hydro.water(level, new Vec3(x, baseY + h, z), 1, 0.06);
                // A splash topping the column, pushed slightly ahead, and one at its foot.
                Fx.burst(level, ParticleTypes.SPLASH,
                        new Vec3(x, baseY + WAVE_HEIGHT, z).add(fwd.scale(0.4)), 1, 0.06, 0.02);
                Fx.burst(level, ParticleTypes.SPLASH, new Vec3(x, baseY + 0.1, z), 2, 0.12, 0.05);
            }
        }

    }
}
