package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.content.AwakenedEffects;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The hunter's bleed: stacking damage over time on a target. Each pulse hurts the target and
 * heals the player who applied it.
 *
 * <p>Marks are keyed to absolute game time, show the {@link AwakenedEffects#BLEED} effect, and
 * refresh/stack on re-application. A mark expires {@value #LIFETIME} ticks after its last
 * application; stacks are capped at {@value #MAX_STACKS}.
 */
public final class Bleed {
    private Bleed() {
    }

    /** Stack ceiling. */
    public static final int MAX_STACKS = 5;
    /** Mark duration, refreshed by every re-application (6 s). */
    private static final int LIFETIME = 120;
    /** DoT pulse cadence. */
    private static final int TICK_INTERVAL = 20;
    /** Damage per stack per pulse. */
    private static final float DAMAGE_PER_STACK = 1f;

    /** Balance entry used for mastery damage scaling. */
    private static final String BALANCE_KEY = "RegeneratorBleed";
    private static final float HEAL_PER_STACK = 0.6f;

    private static final DustParticleOptions BLOOD = Fx.dust(0xB01B2E, 1.4f);
    /** Dedicated damage type for bleed deaths. */
    private static final ResourceKey<DamageType> BLEED_TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE, AwId.of("bleed"));

    /**
     * Keyed by entity instance. Entries for dead, removed or expired targets are only dropped on
     * the next tickAll pass.
     */
    private static final Map<LivingEntity, Mark> BLEEDING = new ConcurrentHashMap<>();
    /**
     * Guards against tickAll running twice in one server tick, which would double pulses and
     * particles.
     */
    private static int lastTick = -1;

    /** True while a bleed pulse is being dealt, so hurt hooks can tell it apart from a strike. */
    private static boolean applyingTick = false;

    public static boolean isApplyingTick() {
        return applyingTick;
    }

    /**
     * Adds {@code add} bleed stacks to {@code target} from {@code source}. The source is
     * remembered so pulses can be attributed to and heal that player.
     */
    public static void apply(ServerPlayer source, LivingEntity target, int add) {
        // A player can't bleed themself through apply; inflictSelf is the self path.
        if (target == source) {
            return;
        }
        mark(source.getUUID(), target, add);
        // Runs after mark so the message shows the updated stack total.
        notifyAttacker(source, target);
    }

    /** Self-inflicted bleed on the player. */
    public static void inflictSelf(ServerPlayer hunter, int add) {
        mark(hunter.getUUID(), hunter, add);
    }

    private static void mark(UUID source, LivingEntity target, int add) {
        if (!target.isAlive() || target.isRemoved() || add <= 0) {
            return;
        }
        Mark m = BLEEDING.computeIfAbsent(target, t -> new Mark());
        // Stacks add and clamp, e.g. 4 + 3 gives 5.
        m.stacks = Math.min(MAX_STACKS, m.stacks + add);
        m.expiry = target.level().getGameTime() + LIFETIME;
        // The latest applier takes over, so later pulses credit and heal them.
        m.source = source;
        // Amplifier is stacks - 1 so one stack reads as level I. The effect lasts LIFETIME, like
        // the mark.
        target.addEffect(new MobEffectInstance(AwakenedEffects.BLEED, LIFETIME, m.stacks - 1, false, false, true));
        if (target.level() instanceof ServerLevel world) {
            spray(world, target, 4 + m.stacks * 3);
        }
        notifyVictim(target, m.stacks);
    }

    public static int stacks(LivingEntity target) {
        Mark m = BLEEDING.get(target);
        return m == null ? 0 : m.stacks;
    }

    /** Server tick: the periodic DoT phase + visuals for every bleeding entity. */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        if (now == lastTick) { // already processed this server tick
            return;
        }
        lastTick = now;
        // Pulses fall on server ticks divisible by 20, not counted from application. The first
        // comes 0 to 19 ticks after the mark, and a 120-tick mark gets about six.
        boolean payout = now % TICK_INTERVAL == 0;
        Iterator<Map.Entry<LivingEntity, Mark>> it = BLEEDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Mark> e = it.next();
            LivingEntity target = e.getKey();
            Mark m = e.getValue();
            // Expiry is compared against the target level's game time, the same clock mark() used
            // to set it.
            if (!target.isAlive() || target.isRemoved()
                    || !(target.level() instanceof ServerLevel world) || world.getGameTime() >= m.expiry) {
                // Only living, expired targets lose the icon here. Dead or removed ones are just
                // dropped from the map.
                if (target.isAlive() && !target.isRemoved()) {
                    target.removeEffect(AwakenedEffects.BLEED); // expired, not dead — drop the icon
                }
                it.remove();
                continue;
            }
            spray(world, target, 1 + m.stacks * 2);
            if (!payout) {
                continue;
            }
            // An offline or unknown source gives an unattributed pulse with no mastery scaling,
            // heal or feat.
            ServerPlayer src = m.source == null ? null : world.getServer().getPlayerList().getPlayer(m.source);
            // attributed to the source player when online
            DamageSource damageSource = bleedDamage(world, src);
            // Base damage, e.g. 3 stacks deal 3 per pulse before scaling.
            float tickDamage = DAMAGE_PER_STACK * m.stacks;
            if (src != null) {
                tickDamage = MasteryScaling.scaledDamage(tickDamage, src, BALANCE_KEY);
            }
            // try/finally keeps the flag from staying set if hurt throws.
            applyingTick = true;
            try {
                Dmg.hurt(target, world, damageSource, tickDamage);
            } finally {
                applyingTick = false;
            }
            // a bleed finish counts only if the source is credited with the defeat
            if (src != null && !target.isAlive() && Foes.defeatedBy(target, src)) {
                QuestSystem.feat(src, "regen_bleed_out");
            }
            // sustain: each pulse heals the source
            if (src != null && src.isAlive() && src.getHealth() < src.getMaxHealth()) {
                // The heal uses raw stacks, not the scaled damage, so 5 stacks restore 3 health
                // per pulse.
                src.heal(HEAL_PER_STACK * m.stacks);
            }
        }
    }

    /** Bleed damage source; the player is both cause and direct entity (null if none). */
    private static DamageSource bleedDamage(ServerLevel world, ServerPlayer src) {
        // Throws if the bleed damage type is missing from the registry.
        Holder<DamageType> type = world.registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(BLEED_TYPE);
        return new DamageSource(type, src, src);
    }

    private static void spray(ServerLevel world, LivingEntity target, int count) {
        Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Fx.burst(world, BLOOD, c, count, target.getBbWidth() * 0.5 + 0.1, 0.02);
    }

    /** Tells the attacker the target's current bleed. */
    private static void notifyAttacker(ServerPlayer attacker, LivingEntity target) {
        int stacks = stacks(target);
        if (stacks > 0) {
            attacker.displayClientMessage(Component.translatable(
                    "awakened.bleed.inflicted", stacks, dps(stacks), seconds()), true);
        }
    }

    /** Tells a player victim they are bleeding. */
    private static void notifyVictim(LivingEntity target, int stacks) {
        if (target instanceof ServerPlayer victim) {
            victim.displayClientMessage(Component.translatable(
                    "awakened.bleed.afflicted", stacks, dps(stacks), seconds()), true);
        }
    }

    private static int dps(int stacks) {
        // The shown rate is unscaled. One pulse per 20 ticks makes it per second, e.g. 5 stacks
        // show 5.
        return Math.round(DAMAGE_PER_STACK * stacks);
    }

    private static int seconds() {
        // 120 ticks at 20 per second gives 6.
        return LIFETIME / 20;
    }

    private static final class Mark {
        private int stacks;
        private long expiry;
        private UUID source;
    }
}
