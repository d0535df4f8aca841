package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ruin decay stacks on living bodies: applying, paying out and clearing them,
 * and the damage over time that ticks every second (0.25 per stack, scaled by
 * the applier's mastery) until the decay expires.
 */
public final class RuinStacks {
    /** Damage type of decay damage. */
    public static final ResourceKey<DamageType> DECAY_TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE, AwId.of("ruin_decay"));

    /** Ticks between decay damage ticks. */
    private static final int DOT_INTERVAL = 20;

    /** Per-body DoT schedule: when the next damage tick lands and how many have been dealt. */
    private static final class Track {
        long nextDot;
        int dotTicks;

        Track(long nextDot) {
            this.nextDot = nextDot;
        }
    }

    private static final Map<LivingEntity, Track> TRACKED = new ConcurrentHashMap<>();
    private static int lastTick = -1; // one catch-up per server tick, however many callers call in

    private RuinStacks() {}

    // --- write path --------------------------------------------------------------------------

    /**
     * Adds {@code n} stacks, refreshing the applier and the decay's timestamp; the
     * origin is stamped, in body frame, only when the decay is new. Returns whether
     * stacks actually landed.
     */
    public static boolean add(LivingEntity target, int n, ServerPlayer caster, Vec3 hitPoint) {
        // Nothing is applied for a non-positive count, a body that refuses this caster, or a
        // suppressed caster.
        if (n <= 0 || !accepts(target, caster) || PowerSuppression.isSuppressed(caster)) return false;
        if (!(target.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        RuinDecay old = get(target);
        // An existing decay keeps its first origin; only a new decay takes this hit's point.
        float ox = old.originX(), oy = old.originY(), oz = old.originZ();
        if (!old.active()) {
            Vec3 local = RuinDecay.toBodyFrame(hitPoint.subtract(target.position()), target.yBodyRot);
            ox = (float) local.x; oy = (float) local.y; oz = (float) local.z;
        }
        // Saturating add: old stacks near Integer.MAX_VALUE plus n stop at MAX_VALUE instead of
        // wrapping negative.
        int stacks = (int) Math.min((long) Integer.MAX_VALUE, (long) old.stacks() + n);
        set(target, new RuinDecay(stacks, caster.getUUID(), now, ox, oy, oz, old.pulseSeq() + 1, (byte) 1, now, n));
        RuinFeats.stacked(caster, target, old.stacks(), stacks);
        // computeIfAbsent leaves an existing track as it is, so re-applying never resets the DoT
        // clock. The first tick lands one interval after the first application.
        TRACKED.computeIfAbsent(target, t -> new Track(now + DOT_INTERVAL));
        return true;
    }

    /**
     * Whether the target can carry decay from this caster: a living, non-prop body
     * that is not the caster and that the caster may harm.
     */
    public static boolean accepts(LivingEntity target, ServerPlayer caster) {
        return canCarry(target) && target != caster && Harm.allowed(caster, target);
    }

    /** What a decay carries, and what it can be lifted to: alive, unremoved, not a prop. */
    private static boolean canCarry(LivingEntity target) {
        if (!target.isAlive() || target.isRemoved()) return false;
        if (target instanceof ArmorStand) return false;
        // Creative and spectator players are immune.
        return !(target instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    /** Whether this player holds the ruin power. */
    static boolean isRuin(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        return data.hasPower() && "ruin".equals(data.powerId());
    }

    /**
     * Pays {@code perStack} per stack to the target as decay damage and stamps a
     * payout pulse; the stacks are left as they are. No-op on a clean body.
     * Returns the amount paid out.
     */
    public static float payout(LivingEntity target, float perStack) {
        RuinDecay d = get(target);
        if (!d.active() || perStack <= 0 || !(target.level() instanceof ServerLevel level)) return 0;
        // Example: 1.5 per stack on 4 stacks pays 6. Unlike the DoT, this amount is not
        // mastery-scaled.
        float amount = perStack * d.stacks();
        set(target, d.withPulse((byte) 2, level.getGameTime(), d.stacks()));
        Dmg.hurtThrough(target, level, decaySource(level, applierOnline(level, d)), amount);
        return amount;
    }

    // --- read path ---------------------------------------------------------------------------

    public static RuinDecay get(LivingEntity target) {
        return target.getData(RuinAttachments.DECAY);
    }

    public static int stacks(LivingEntity target) {
        return get(target).stacks();
    }

    /** Drops the target's decay: stops its DoT and zeroes its stacks with a clear pulse. */
    public static void clear(LivingEntity target) {
        // The track is dropped even when the decay is already inactive.
        TRACKED.remove(target);
        RuinDecay d = get(target);
        if (d.active() && target.level() instanceof ServerLevel level) {
            set(target, d.withPulse((byte) 4,
                    level.getGameTime(), d.stacks()).withStacks(0));
        }
    }

    /** Clears every tracked decay applied by {@code applier}. */
    public static void clearAllBy(UUID applier) {
        // Works on a snapshot, because clear removes entries from TRACKED. Only bodies with a live
        // track are reached.
        for (LivingEntity target : List.copyOf(TRACKED.keySet())) {
            if (applier.equals(get(target).applier())) clear(target);
        }
    }

    // --- touch point -------------------------------------------------------------------------

    /**
     * The point where the toucher's look ray meets the target's hitbox; when the
     * ray misses (an eye inside the box, say), the eye position clamped to the box.
     */
    public static Vec3 touchPoint(Entity toucher, LivingEntity target) {
        Vec3 eye = toucher.getEyePosition();
        AABB box = target.getBoundingBox();
        double reach = eye.distanceTo(target.position()) + box.getSize() + 1.0; // covers any entity dimensions
        Vec3 far = eye.add(toucher.getLookAngle().scale(reach));
        // clip gives the point where the eye-to-far segment enters the box, if it does.
        return box.clip(eye, far).orElseGet(() -> new Vec3(
                clamp(eye.x, box.minX, box.maxX),
                clamp(eye.y, box.minY, box.maxY),
                clamp(eye.z, box.minZ, box.maxZ)));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // --- per-tick catch-up: expire + DoT beat ------------------------------------------------

    /** Per-tick sweep: expires decays and deals DoT ticks; runs at most once per server tick. */
    static void tickAll(MinecraftServer server) {
        int tick = server.getTickCount();
        // Repeated calls within one server tick return here, so DoT and expiry run once per tick.
        if (tick == lastTick) return;
        lastTick = tick;
        var it = TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            LivingEntity target = e.getKey();
            if (!target.isAlive() || target.isRemoved() || !(target.level() instanceof ServerLevel level)) {
                it.remove();
                continue;
            }
            // Authoritative decay state: stacks, the clocks, and the applier.
            // Decay empty (cleansed/dropped elsewhere) → the track dies.
            RuinDecay d = get(target);
            if (!d.active()) {
                it.remove();
                continue;
            }
            long now = level.getGameTime();
            // Expiry is checked before the DoT, so the tick a decay expires deals no damage.
            if (now >= d.expiresAt()) { // expired: zero the stacks with an expiry pulse
                it.remove();
                set(target, d.withPulse((byte) 3, now, d.stacks()).withStacks(0));
                continue;
            }
            Track track = e.getValue();
            if (now >= track.nextDot) {
                // The next tick is scheduled from now, not from the old nextDot, so a late sweep
                // never fires a burst of catch-up ticks.
                track.nextDot = now + DOT_INTERVAL;
                dot(level, target, d, track);
            }
        }
    }

    private static void dot(ServerLevel level, LivingEntity target, RuinDecay d,
                            Track track) {
        ServerPlayer applier = applierOnline(level, d);
        // Example: 8 stacks deal 2.0 per interval before mastery scaling.
        float amount = 0.25F * d.stacks();
        // Scale by the online applier's mastery.
        if (applier != null) {
            amount = MasteryScaling.scaledDamage(amount, applier, "RuinDecay", new float[0]);
        }
        // Only ticks that hurtTick reports as landed count toward dotTicks.
        if (!Dmg.hurtTick(target, level, decaySource(level, applier), amount)) return;
        track.dotTicks++;
        // Mastery is awarded on the 1st, 2nd, 4th, 8th... dealt tick.
        if (applier != null && isRuin(applier) && Integer.bitCount(track.dotTicks) == 1) {
            MasterySystem.award(applier, MasteryReason.HIT, target);
        }
    }

    /** Wipes the in-memory tracking. */
    static void clearAll() {
        TRACKED.clear();
        // Resetting lastTick lets the next sweep run even if the tick counter repeats a value.
        lastTick = -1;
    }

    // --- shared helpers ----------------------------------------------------------------------

    /** The decay damage source, caused by {@code applier} when online, else by no entity. */
    private static DamageSource decaySource(ServerLevel level, @Nullable ServerPlayer applier) {
        // Throws if the decay damage type is not in the registry.
        Holder<DamageType> type = level.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(DECAY_TYPE);
        // No direct entity; the applier, when online, is the causing entity.
        return new DamageSource(type, null, applier);
    }

    /** The stored applier UUID, resolved to an online player — or null. */
    @Nullable
    private static ServerPlayer applierOnline(ServerLevel level, RuinDecay d) {
        UUID id = d.applier();
        // The lookup covers the whole server, not just this level. An offline or unknown applier
        // gives null.
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    private static void set(LivingEntity target, RuinDecay next) {
        target.setData(RuinAttachments.DECAY, next);
    }
}
