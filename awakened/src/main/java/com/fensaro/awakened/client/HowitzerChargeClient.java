package com.fensaro.awakened.client;

import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.content.nuclear.HowitzerAbility;
import com.fensaro.awakened.content.particle.NukeFxOptions;
import com.fensaro.awakened.core.AwId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The howitzer charge as a growing particle cloud at the muzzle, spawned client-side each tick
 * for every caster whose charge clip is running.
 *
 * <br>The cloud is carried along with the muzzle as the caster moves, so it stays attached to
 * the weapon.
 */
public final class HowitzerChargeClient {
    private HowitzerChargeClient() {
    }

    private static final ClipClock CHARGE = new ClipClock(AwId.of("howitzer"));
    /** Overall scale of the charge particles. */
    private static final double SIZE = 1.45;

    /** Caster entity id -> that caster's charge cloud. */
    private static final Map<Integer, Charge> CHARGES = new HashMap<>();

    /**
     * Holds the particles spawned for one caster, the muzzle position they were last moved to, and
     * whether that caster was visited this tick.
     */
    private static final class Charge {
        private final List<Particle> particles = new ArrayList<>();
        private Vec3 muzzle;
        private boolean seen;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(HowitzerChargeClient::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null || mc.isPaused()) {
            // Clearing while paused only stops tracking; particles already in the particle engine
            // are not removed here.
            CHARGES.clear();
            return;
        }
        // Mark and sweep: reset every seen flag, let each visited caster set its own, then drop
        // the unvisited ones.
        CHARGES.values().forEach(c -> c.seen = false);
        ClipBearers.forEachCaster(level, body -> tick(mc, body));
        // A cloud whose particles have all died is dropped, and a new one is made on a later tick
        // if the clip is still running.
        CHARGES.values().removeIf(c -> !c.seen || c.particles.isEmpty());
    }

    private static void tick(Minecraft mc, LivingEntity body) {
        long age = CHARGE.age(body);
        Charge charge = CHARGES.get(body.getId());
        Vec3 muzzle = HowitzerAbility.muzzle(body);
        if (charge != null) {
            charge.seen = true;
            // Carrying happens before the age check, so leftover particles keep following the
            // muzzle after the clip ends, until they die.
            carry(charge, muzzle);
        }
        // A negative age means no particles are spawned this tick.
        if (age < 0) {
            return;
        }
        if (charge == null) {
            charge = new Charge();
            // A new cloud starts at the current muzzle, so its first carry delta is zero.
            charge.muzzle = muzzle;
            charge.seen = true;
            CHARGES.put(body.getId(), charge);
        }
        // Ramp up over the charge: small at first, full size after 32 ticks.
        double f = Math.min(1.0, (age + 1) / 32.0);
        spawn(mc, charge, AwakenedParticles.BURST, muzzle, (0.12 + f * 0.30) * SIZE);
        // f passes 0.6 at age 19, since 20/32 = 0.625; from then on sparks are added.
        if (f > 0.6) {
            spawn(mc, charge, AwakenedParticles.SPARK, muzzle, 0.16 * SIZE);
        }
    }

    /** Move every live particle by this tick's muzzle delta so the cloud stays on the muzzle,
     * and drop the dead ones. */
    private static void carry(Charge charge, Vec3 muzzle) {
        // The delta must be taken before muzzle is overwritten.
        Vec3 d = muzzle.subtract(charge.muzzle);
        charge.muzzle = muzzle;
        Iterator<Particle> it = charge.particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            if (!p.isAlive()) {
                it.remove();
            } else if (d.lengthSqr() > 0) {
                p.move(d.x, d.y, d.z);
            }
        }
    }

    private static void spawn(Minecraft mc, Charge charge,
                              Supplier<ParticleType<NukeFxOptions>> type,
                              Vec3 at, double scale) {
        Particle p = mc.particleEngine.createParticle(
                new NukeFxOptions(type.get(), (float) scale),
                at.x, at.y, at.z, 0, 0, 0);
        // Only particles the engine actually created are tracked.
        if (p != null) {
            charge.particles.add(p);
        }
    }
}
