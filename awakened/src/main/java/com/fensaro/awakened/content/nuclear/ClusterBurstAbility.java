package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cluster Burst (Nuclear). Sprays explosive plasma in a cone ahead like a flamethrower for a few
 * ticks. The plasma tracks where the player looks. Crowd-clearing, best against groups.
 */
public final class ClusterBurstAbility extends Ability {

    private static final float COST = 14f;
    private static final int SPRAY_TICKS = 5;
    private static final int BLASTS_PER_TICK = 2;
    private static final double CONE_LENGTH = 9.0;
    private static final double CONE_HALF_ANGLE = Math.toRadians(34);
    private static final double BLAST_RADIUS = 2.2;
    private static final float BLAST_DAMAGE = 5f;
    private static final double KNOCKBACK = 0.55;

    private final Map<UUID, int[]> spraying = activeState(); // {framesRemaining, startTickSeed}
    // Foes each spray struck, so three across one spray counts as a bonus feat when it ends.
    private final Map<UUID, Set<UUID>> swept = playerState();

    public ClusterBurstAbility() {
        super("cluster_burst", COST, 0);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(BLAST_DAMAGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // A second activation during a spray fails rather than restarting it, so the sweep set is
        // not reset partway.
        if (spraying.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        spraying.put(player.getUUID(), new int[]{SPRAY_TICKS, player.tickCount});
        swept.put(player.getUUID(), new HashSet<>());
        Fx.sound(player.level(), player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.8f, 0.8f);
        PowerService.playAnimation(player, "cluster_burst");
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        int[] state = spraying.get(player.getUUID());
        if (state == null) {
            return;
        }
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Right and up vectors perpendicular to look, used to jitter the stream.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        // When looking almost straight up or down, the cross product with vertical is near zero.
        // Falling back to the x axis keeps normalize from blowing up.
        if (right.lengthSqr() < 1.0e-4) {
            right = new Vec3(1, 0, 0);
        }
        right = right.normalize();
        Vec3 up = right.cross(look).normalize();

        // Frame runs 0 to 4 as the remaining count goes 5 to 1.
        int frame = SPRAY_TICKS - state[0];
        DamageSource src = Dmg.by(player, DamageTypes.MAGIC);
        // The foes this spray catches: only those that count as foes are recorded toward the sweep feat.
        Set<UUID> caught = swept.get(player.getUUID());
        boolean hit = false;
        LivingEntity threat = null;
        for (int i = 0; i < BLASTS_PER_TICK; i++) {
            // The seed mixes start tick, frame and blast index, so each blast gets its own jitter.
            // For example, start tick 100, frame 0, blast 1 gives 13107.
            int seed = state[1] * 131 + frame * 17 + i * 7;
            // rand lies in [-1, 1), which keeps yaw within ±34° and pitch within ±23.8°.
            double yaw = rand(seed) * CONE_HALF_ANGLE;
            double pitch = rand(seed + 3) * CONE_HALF_ANGLE * 0.7;
            // The factor 0.5 + 0.5·rand lies in [0, 1), so blasts land between 3 and 9 blocks out.
            double dist = 3.0 + (0.5 + 0.5 * rand(seed + 5)) * 6.0;
            // Offset the look ray by yaw/pitch jitter to form the cone.
            Vec3 dir = look.add(right.scale(Math.tan(yaw))).add(up.scale(Math.tan(pitch))).normalize();
            Vec3 point = eye.add(dir.scale(dist));

            NuclearFx.boom(level, point, BLAST_RADIUS, NuclearFx.Kind.CLUSTER);
            // An entity inside two overlapping blasts in one tick goes through Dmg.hurt once per
            // blast.
            for (LivingEntity e : AimUtil.livingAround(player, point, BLAST_RADIUS)) {
                Dmg.hurt(e, level, src, MasteryScaling.scaledDamage(BLAST_DAMAGE, player, balanceKey()));
                Vec3 push = e.position().subtract(player.position());
                // A target standing on the player's position is pushed along the look instead.
                if (push.lengthSqr() < 1.0e-4) {
                    push = look;
                }
                push = push.normalize();
                Harm.push(player, e, push.x * KNOCKBACK, 0.3, push.z * KNOCKBACK);
                hit = true;
                // Every entity in range is damaged and pushed. Only those that count as foes can
                // become the credited threat. If no foe was hit, threat stays null when awarded.
                if (Foes.counts(player, e)) {
                    if (threat == null) {
                        threat = e;
                    }
                    if (caught != null) {
                        caught.add(e.getUUID());
                    }
                }
            }
        }
        if (hit) {
            // Credit only once per tick, however many blasts landed.
            MasterySystem.award(player, MasteryReason.HIT, threat);
        }

        // The spray ends after five ticks, and the sweep is judged on the last one.
        if (--state[0] <= 0) {
            spraying.remove(player.getUUID());
            creditSweep(player);
        }
    }

    /** Three or more foes across a single spray earns the sweep feat. */
    private void creditSweep(ServerPlayer player) {
        Set<UUID> caught = swept.remove(player.getUUID());
        // UUIDs in a set mean a foe caught on several ticks counts once.
        if (caught != null && caught.size() >= 3) {
            QuestSystem.feat(player, "nuclear_cluster_sweep");
        }
    }

    /** Stable per-tick pseudo-random in [-1, 1] from an integer seed (cheap integer hash). */
    private static double rand(int seed) {
        int h = seed * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        h ^= h >>> 13;
        // The low 16 bits give 0..65535. Dividing by 32768 and subtracting 1 maps 0 to -1.0 and
        // 65535 to about 0.99997.
        return ((h >>> 8) & 0xFFFF) / 32768.0 - 1.0;
    }

}
