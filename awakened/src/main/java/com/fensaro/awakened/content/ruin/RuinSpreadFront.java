package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One erupted SPREAD wedge: grows along its strip, gives every hostile it
 * reaches RUIN stacks once, and keeps reporting the bodies on it until its
 * lifetime ends.
 */
final class RuinSpreadFront {
    private final ServerLevel level;
    private final RuinStrip strip;
    /**
     * Per front: a body reached by two fronts gets stacks from each.
     */
    private final Set<Integer> reached = new HashSet<>();
    private int age;

    RuinSpreadFront(ServerLevel level, RuinStrip strip) {
        this.level = level;
        this.strip = strip;
    }

    /** Age at which a front is dropped: its travel time plus 80 ticks. */
    static int lifetime(RuinStrip strip) {
        // Example: a travel of 20 ticks gives a lifetime of 100.
        return strip.travel() + 80;
    }

    /**
     * One front tick: records the bodies on the rot in {@code onRot} and the
     * newly reached ones in {@code struck}.
     *
     * @return true once the front's lifetime is over and it may be dropped
     */
    boolean tick(ServerPlayer caster, Map<Integer, LivingEntity> onRot, Set<Integer> struck) {
        age++;
        // Age starts at 1 on the first tick. After the travel time the front stays at full length
        // and only keeps reporting bodies on it.
        reach(caster, strip.frontAt(Math.min(age, strip.travel())), onRot, struck);
        return age >= lifetime(strip);
    }

    /** Collects every hostile in the floor band of the wedge up to {@code front}
     *  blocks out; bodies reached for the first time gain 3 stacks. */
    private void reach(ServerPlayer caster, double front,
            Map<Integer, LivingEntity> onRot, Set<Integer> struck) {
        // A front still at its apex covers nothing.
        if (front <= 0.05) return;
        for (LivingEntity hit : Harm.hostilesOnly(caster, AimUtil.livingInGroundWedge(caster,
                strip.apex(), strip.dir(), front, strip.halfNear(),
                strip.halfAt(front), 1.5))) {
            int id = hit.getId();
            // Bodies on the rot are reported every tick, but struck only on their first reach by
            // this front.
            onRot.put(id, hit);
            if (reached.add(id)) {
                struck.add(id);
                Vec3 touch = hit.position();
                // The body counts as reached even when the stacks are refused, so it is never
                // retried by this front.
                if (RuinStacks.add(hit, 3, caster, touch)) RuinSpreadFx.touch(level, hit);
            }
        }
    }
}
