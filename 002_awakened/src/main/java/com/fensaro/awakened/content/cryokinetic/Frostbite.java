package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Frostbite — the cryokinetic's lingering cold. Striking a foe applies stacks
 * (up to five); more stacks mean deeper slowing and a fuller freeze meter, plus
 * periodic cold damage. Marks expire unless refreshed.
 */
public final class Frostbite {
    public static final int MAX_STACKS = 5;

    /**
     * 100 ticks, five seconds; every apply pushes expiry back the full lifetime.
     */
    private static final int LIFETIME = 100;   // re-stacking keeps foes chilled
    private static final int CHIP_INTERVAL = 20; // cold damage beat
    /**
     * Chip is 0.5 per stack every 20 ticks: 2.5 at five stacks, before mastery scaling.
     */
    private static final float CHIP_PER_STACK = 0.5F;
    /** Balance key for scaling frostbite's chip damage. */
    private static final String BALANCE_KEY = "CryokineticFrostbite";

    private static final class Mark {
        private int stacks;
        private long expiry;
        private UUID source;
    }

    /** entity → mark. */
    private static final Map<LivingEntity, Mark> MARKED = new ConcurrentHashMap<>();

    /**
     * Shared by every caller; holds the last server tick that ran the sweep.
     */
    private static int lastTick = -1;

    private Frostbite() {}

    /** Apply {@code add} Frostbite stacks to {@code target} from {@code source}. */
    public static void apply(final ServerPlayer source, final LivingEntity target, final int add) {
        // The caster and dead or removed entities never gain a mark.
        if (target == source || !target.isAlive() || target.isRemoved()) {
            return;
        }
        if (!Harm.allowed(source, target)) {
            return; // the source may not harm this target
        }
        Mark m = MARKED.computeIfAbsent(target, t -> new Mark());
        // Stacks cap at five, but expiry and source still refresh at the cap; the latest applier
        // owns the chip damage.
        m.stacks = Math.min(MAX_STACKS, m.stacks + add);
        m.expiry = target.level().getGameTime() + LIFETIME;
        m.source = source.getUUID();
        chill(target, m.stacks);
    }

    /** Apply Frostbite to every living entity near {@code center}, keyed to the caster. */
    public static void applyNear(
            final ServerPlayer source,
            final ServerLevel level,
            final Vec3 center,
            final double radius,
            final int add) {
        for (LivingEntity t : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e != source && e.isAlive() && e.distanceToSqr(center) <= radius * radius)) {
            apply(source, t, add);
        }
    }

    /** Current stacks on {@code target}, 0 if none. */
    public static int stacks(final LivingEntity target) {
        Mark m = MARKED.get(target);
        return m == null ? 0 : m.stacks;
    }

    private static void chill(final LivingEntity t, final int stacks) {
        // Slowness deepens with stacks; vanilla powder-snow-style freeze builds.
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, Math.min(4, stacks - 1), false, false));
        // Frost the entity a fraction of the way to vanilla's freeze point.
        int freezeTo = (t.getTicksRequiredToFreeze() * stacks) / MAX_STACKS;
        frostAtLeast(t, freezeTo);
    }

    /**
     * Raise {@code t}'s freeze timer to at least {@code ticks} (capped at the
     * ticks required to freeze, never lowering it).
     */
    static void frostAtLeast(final LivingEntity t, final int ticks) {
        int target = Math.min(t.getTicksRequiredToFreeze(), ticks);
        // Only raises the timer, so deeper freezing from other sources is kept.
        if (t.getTicksFrozen() < target) {
            t.setTicksFrozen(target);
        }
    }

    /** Server-tick upkeep: reapply chill and apply periodic cold damage. */
    public static void tickAll(final MinecraftServer server) {
        // Several awakened cryokinetics call this each server tick — run the
        // sweep only once per server tick.
        int now = server.getTickCount();
        // Later calls in the same server tick return here.
        if (now == lastTick) {
            return;
        }
        lastTick = now;
        Iterator<Map.Entry<LivingEntity, Mark>> it = MARKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Mark> e = it.next();
            LivingEntity t = e.getKey();
            Mark m = e.getValue();
            // Marks drop when the target dies, is removed, is off a server level, or reaches
            // expiry by its own level's game time.
            if (!t.isAlive() || t.isRemoved() || !(t.level() instanceof ServerLevel level)
                    || level.getGameTime() >= m.expiry) {
                it.remove();
                continue;
            }
            Vec3 c = t.position().add(0, t.getBbHeight() * 0.5, 0);
            // Snowflakes scale with stacks; the chill refreshes slowness and freeze.
            Fx.burst(level, ParticleTypes.SNOWFLAKE, c, m.stacks, t.getBbWidth() * 0.6 + 0.1, 0.01);
            // Chill reruns every tick, holding slowness and freeze while marked.
            chill(t, m.stacks);
            // Chip follows the server tick count, so every mark chips on the same tick and the
            // first chip comes 0 to 19 ticks after marking.
            if (now % CHIP_INTERVAL == 0) {
                float chip = CHIP_PER_STACK * m.stacks;
                // If the source is offline or unset, chip is unscaled and dealt as plain freeze
                // damage.
                ServerPlayer src = (m.source == null)
                        ? null
                        : level.getServer().getPlayerList().getPlayer(m.source);
                if (src != null) {
                    chip = MasteryScaling.scaledDamage(chip, src, BALANCE_KEY);
                }
                Dmg.hurt(t, level, freezeFrom(level, m.source), chip);
            }
        }
    }

    private static DamageSource freezeFrom(final ServerLevel level, final UUID source) {
        ServerPlayer src = (source == null)
                ? null
                : level.getServer().getPlayerList().getPlayer(source);
        return (src != null) ? Dmg.by(src, DamageTypes.FREEZE) : level.damageSources().freeze();
    }
}
