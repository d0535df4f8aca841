/*
 * Keeps a shared, static map from each marked living entity to its stack count, its expiry game
 * time and the UUID of the player who last applied stacks. apply and applyNear add stacks up to
 * the cap, push the expiry out and reapply the slow and freezing at once. tickAll then walks the
 * map once per server tick: it drops dead, removed or expired entries, re-chills the rest, and
 * every twentieth tick deals freeze damage that grows with the stack count. stacks only reads an
 * entry, while consume removes it, so after consume the target has zero stacks. The applier is
 * stored as a UUID and looked up on each tick, so damage is unattributed while that player is
 * offline.
 */
package com.fensaro.awakened.content.cryokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Iterator;
import java.util.List;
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
 * Frost stacks per foe. Each stack slows the target a little more and raises its freezing,
 * and while the stacks last they deal freeze damage at a steady interval.
 */
public final class Frostbite {

    /**
     * Caps the count in apply and is the denominator of the freeze fraction in chill, so a full
     * set of five stacks reaches the full freeze requirement.
     */
    public static final int MAX_STACKS = 5;
    /** How long a stack set lingers after the last application. */
    private static final int LIFETIME = 100;
    /**
     * Chip damage fires when the server tick count is a multiple of this value, so once every 20
     * ticks no matter when the stacks were applied.
     */
    private static final int CHIP_INTERVAL = 20;
    /** Half a point of damage per stack each chip interval, before mastery scaling. */
    private static final float CHIP_PER_STACK = 0.5f;
    /** Config-balance key for the frostbite chip (see {@link MasteryScaling#configScaledDamage}). */
    static final String BALANCE_KEY = "CryokineticFrostbite";
    /** How long the slow from each chill lasts. */
    private static final int SLOW_TICKS = 30;

    /**
     * Keyed by entity instance. Entries are removed through the iterator in tickAll, and the
     * concurrent map also lets apply add entries during that walk without a
     * ConcurrentModificationException.
     */
    private static final Map<LivingEntity, Mark> MARKED = new ConcurrentHashMap<>();
    /**
     * The server tick last processed. tickAll returns early on a repeat call within the same tick,
     * so the chill and chip damage cannot run twice in one tick.
     */
    private static int lastTick = -1;

    private Frostbite() {}

    /** Add {@code add} stacks on {@code target}, refresh their lifetime and apply the chill. */
    public static void apply(ServerPlayer source, LivingEntity target, int add) {
        // The caster, dead entities and removed entities never get an entry.
        if (target == source || !target.isAlive() || target.isRemoved()) return;
        if (!Harm.allowed(source, target)) return;

        // Added stacks are clamped, not rejected. For example, 4 existing stacks plus an add of 3
        // gives 5.
        Mark m = MARKED.computeIfAbsent(target, t -> new Mark());
        m.stacks = Math.min(MAX_STACKS, m.stacks + add);
        // Each application resets the lifetime to 100 ticks from now, measured in the target's
        // level game time, which is the clock tickAll compares against.
        m.expiry = target.level().getGameTime() + LIFETIME;
        // The most recent applier takes over damage attribution and mastery scaling for the whole
        // set.
        m.source = source.getUUID();
        chill(source, target, m.stacks);
    }

    /** Apply stacks to every living thing within {@code radius} of {@code center}. */
    public static void applyNear(ServerPlayer source, ServerLevel level, Vec3 center, double radius,
                                 int add) {
        // The box is a cube around center, and the distance test trims it to a sphere. apply still
        // runs its own liveness and Harm checks on each entity.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e != source && e.isAlive() && e.distanceToSqr(center) <= radius * radius);
        for (LivingEntity target : targets) apply(source, target, add);
    }

    public static int stacks(LivingEntity target) {
        Mark m = MARKED.get(target);
        return m == null ? 0 : m.stacks;
    }

    /** Take the stack set whole, clearing it. */
    public static int consume(LivingEntity target) {
        Mark m = MARKED.remove(target);
        return m == null ? 0 : m.stacks;
    }

    /** The slow a stack set carries, plus freezing when the source may control the target. */
    private static void chill(ServerPlayer source, LivingEntity t, int stacks) {
        // The amplifier is stacks - 1, capped at 4: one stack gives amplifier 0 and five stacks
        // give amplifier 4. The slow lasts 30 ticks, but tickAll reapplies it every tick, so it
        // holds as long as the entry exists.
        Harm.effect(source, t, new MobEffectInstance(MobEffects.SLOWNESS,
                SLOW_TICKS, Math.min(4, stacks - 1), false, false));
        // Rime piles on with each stack.
        if (Harm.controls(source, t)) {
            // Multiplies before dividing in integer math. For example, a 140-tick requirement with
            // 3 stacks gives 140 * 3 / 5 = 84 ticks of frost.
            frostAtLeast(t, t.getTicksRequiredToFreeze() * stacks / MAX_STACKS);
        }
    }

    /** Rime a foe up to (at least) {@code ticks} of being frozen — a floor, never stripped. */
    static void frostAtLeast(LivingEntity t, int ticks) {
        // Clamps to the full requirement and only ever raises the frozen ticks, so frost that is
        // already higher is left alone.
        int target = Math.min(t.getTicksRequiredToFreeze(), ticks);
        if (t.getTicksFrozen() < target) t.setTicksFrozen(target);
    }

    /** Advance every stack set once per server tick. */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        if (now == lastTick) return;
        lastTick = now;

        Iterator<Map.Entry<LivingEntity, Mark>> it = MARKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Mark> e = it.next();
            LivingEntity t = e.getKey();
            Mark m = e.getValue();
            // The instanceof pattern binds level for the rest of the loop. An entry whose entity
            // is outside a ServerLevel is dropped the same way as an expired one.
            if (!t.isAlive() || t.isRemoved() || !(t.level() instanceof ServerLevel level)
                    || level.getGameTime() >= m.expiry) {
                it.remove();
                continue;
            }
            // Aims the snowflakes at the middle of the body. The number of particles equals the
            // stack count.
            Vec3 c = t.position().add(0, t.getBbHeight() * 0.5, 0);
            Fx.burst(level, ParticleTypes.SNOWFLAKE, c, m.stacks,
                    t.getBbWidth() * 0.6 + 0.1, 0.01);
            // Resolved fresh each tick, so src is null while the applier is offline.
            ServerPlayer src = m.source == null ? null
                    : level.getServer().getPlayerList().getPlayer(m.source);
            // Called every tick, which keeps both the slow and the freeze floor topped up.
            chill(src, t, m.stacks);
            if (now % CHIP_INTERVAL == 0) {
                // For example, 3 stacks give 1.5 damage before scaling.
                float chip = CHIP_PER_STACK * m.stacks;
                // With no online player to read mastery from, only the config balance for the key
                // is applied.
                chip = src != null
                        ? MasteryScaling.scaledDamage(chip, src, BALANCE_KEY)
                        : MasteryScaling.configScaledDamage(chip, BALANCE_KEY);
                // freezeFrom resolves the UUID again to pick an attributed or unattributed source.
                Dmg.hurt(t, level, freezeFrom(level, m.source), chip);
            }
        }
    }

    /** Source is a UUID that resolves to the live player at tick time. */
    private static final class Mark {
        private int stacks;
        private long expiry;
        private UUID source;
    }

    /**
     * Gives player-attributed freeze damage when the UUID matches an online player, and the
     * level's plain freeze source otherwise, including when the UUID is null.
     */
    private static DamageSource freezeFrom(ServerLevel level, UUID source) {
        ServerPlayer src = source == null ? null
                : level.getServer().getPlayerList().getPlayer(source);
        return src != null ? Dmg.by(src, DamageTypes.FREEZE) : level.damageSources().freeze();
    }
}
