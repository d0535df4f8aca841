package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The shared radial blast for Kinetic ground attacks. Each target's total push is clamped. */
public final class KineticBlast {
    /** The longest push any one target gets. */
    private static final double MAX_PUSH = 2.2;

    private KineticBlast() {}

    /** {@link #shockwave(ServerPlayer, ServerLevel, List, double, float, double, double)} at one point. */
    public static List<LivingEntity> shockwave(ServerPlayer player, ServerLevel level, Vec3 center,
            double radius, float damage, double knockOut, double knockUp) {
        return shockwave(player, level, List.of(center), radius, damage, knockOut, knockUp);
    }

    /** Shoves each body away from every center it stands near, stronger the closer it is. Damage and
     * push are summed over the centers, then dealt once per body. Bodies fighting for the player are skipped.
     *
     * @return everything that took the blast.
     */
    public static List<LivingEntity> shockwave(ServerPlayer player, ServerLevel level, List<Vec3> centers,
            double radius, float damagePerCenter, double knockOut, double knockUp) {
        // Insertion order gives the returned list first-caught order. The push map is only looked
        // up, so plain hashing is enough.
        Map<LivingEntity, Float> damage = new LinkedHashMap<>();
        Map<LivingEntity, Vec3> push = new HashMap<>();
        for (Vec3 center : centers) {
            for (LivingEntity target : Harm.only(player, AimUtil.livingAround(player, center, radius))) {
                if (Foes.fightsFor(player, target)) continue;
                Vec3 away = target.position().subtract(center);
                Vec3 flat = new Vec3(away.x, 0, away.z);
                // A target standing exactly on the center is pushed along +Z.
                Vec3 dir = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
                // Proximity is 1 at the center and 0 at the edge. Radius 4 at distance 2 gives
                // 0.5, for 0.7 of knockOut outward and 0.75 of knockUp.
                double prox = 1.0 - Math.min(1.0, Math.sqrt(flat.lengthSqr()) / radius);
                double out = knockOut * (0.4 + 0.6 * prox);
                double up = knockUp * (0.5 + 0.5 * prox);
                damage.merge(target, damagePerCenter, Float::sum);
                push.merge(target, new Vec3(dir.x * out, up, dir.z * out), Vec3::add);
            }
        }
        List<LivingEntity> caught = new ArrayList<>(damage.size());
        for (var e : damage.entrySet()) {
            LivingEntity target = e.getKey();
            // A body with zero total damage is still pushed and still returned as caught.
            if (e.getValue() > 0f) {
                // Knockback is suppressed so that only the clamped Harm.push moves the body.
                Dmg.hurtNoKnockback(target, level, player.damageSources().playerAttack(player), e.getValue());
            }
            Vec3 p = clamp(push.get(target));
            Harm.push(player, target, p.x, p.y, p.z);
            caught.add(target);
        }
        return caught;
    }

    private static Vec3 clamp(Vec3 push) {
        double len = push.length();
        // Scaling keeps the direction intact. Two same-way pushes of 1.5 each sum to 3.0 and
        // shrink to 2.2.
        return len > MAX_PUSH ? push.scale(MAX_PUSH / len) : push;
    }
}
