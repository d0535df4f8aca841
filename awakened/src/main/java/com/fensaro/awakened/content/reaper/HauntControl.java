/*
 * Keeps a server-side registry of haunted living entities and drives their damage-over-time. haunt
 * and previewSelf both feed lay, which creates or refreshes one Haunt record per target. tickAll
 * is called from the server tick; it walks the map, drops expired or invalid entries and hands
 * live ones to tickOne for the cling effect, the confusion refresh and the periodic magic drain.
 * The map and the lastTick guard are static, so every level shares them.
 */
package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.net.ReaperHauntPayload;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * HAUNTING — persistent magic damage-over-time. A haunting laid on a target hurts it on a fixed cadence for a window,
 * with a wail effect on each pulse ({@link ReaperFx#hauntWail}). With a living caster the damage is scaled by the
 * caster's mastery and soul offense; otherwise it uses the config-scaled base. The brand lays only on what the caster is
 * allowed to harm ({@link Harm#allowed}); where the caster also controls the victim ({@link Harm#controls}), the haunting
 * keeps it disoriented while it lasts. Session-only: hauntings don't survive a restart. A self-haunt
 * ({@link #previewSelf}) always disorients.
 */
public final class HauntControl {
    /** How long a haunting hangs on, in ticks. */
    private static final int HAUNT_TICKS = 120;
    /** Magic haunt damage per second — a steady drain, not a burst. */
    private static final float DOT_PER_SECOND = 1.5f;
    /** Ticks between damage pulses (also the wail cadence). */
    private static final int DOT_INTERVAL = 20;
    /** How long the forced disorientation holds per refresh; it is refreshed at this same cadence. */
    private static final int DISORIENT_TICKS = 60;

    /**
     * Mutable per-target state. The record is reused when a haunting is laid again, so a second
     * caster overwrites the first one's UUID, key and window.
     */
    private static final class Haunt {
        private UUID caster;
        private String abilityKey;
        private long expiry;
        /** Whether the haunting refreshes the confusion effect on the victim. */
        private boolean disorients;
    }

    /**
     * Keyed by the entity object. tickAll removes finished entries through the iterator during its
     * walk.
     */
    private static final Map<LivingEntity, Haunt> HAUNTED = new ConcurrentHashMap<>();
    /**
     * Server tick count of the last tickAll run. The starting value of -1 makes the very first
     * call always proceed.
     */
    private static int lastTick = -1;

    private HauntControl() {}

    /** Lay a haunting on the aimed entity. Silently ignores self-targeting, dead or removed targets and anything the
     *  caster lacks the right to harm. Refreshes the window if already hung on that target. */
    public static void haunt(ServerPlayer caster, LivingEntity target, String abilityKey) {
        // The guard order keeps Harm.allowed from being asked about the caster itself or about a
        // dead or removed target.
        if (target == caster || !target.isAlive() || target.isRemoved() || !Harm.allowed(caster, target)) return;
        // Whether the haunting disorients is decided once here from Harm.controls and stored;
        // later ticks do not re-check it.
        lay(target, caster.getUUID(), abilityKey, caster.level().getGameTime(), Harm.controls(caster, target));
    }

    /** Lay a casterless haunting on the player themself, with disorientation. */
    public static void previewSelf(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isRemoved()) return;
        // With no caster UUID and no ability key, every pulse takes the casterless branch, calling
        // configScaledDamage with a null key.
        lay(player, null, null, player.level().getGameTime(), true);
    }

    private static void lay(LivingEntity target, UUID caster, String abilityKey, long gameTime,
                            boolean disorients) {
        // computeIfAbsent reuses an existing record, so a repeat haunt restarts the 120-tick
        // window from now rather than stacking a second haunting.
        Haunt h = HAUNTED.computeIfAbsent(target, t -> new Haunt());
        h.caster = caster;
        h.abilityKey = abilityKey;
        h.expiry = gameTime + HAUNT_TICKS;
        h.disorients = disorients;
        if (disorients) {
            refreshDisorient(target); // the disorientation bites immediately, not just on the pulse
            // The overlay gets the full 120 ticks up front; tickOne resends the remaining time on
            // each disorient refresh.
            sendOverlay(target, HAUNT_TICKS);
        }
    }

    /** Drive the victim-side overlay: the remaining window, or 0 to clear it. */
    private static void sendOverlay(LivingEntity target, int remainingTicks) {
        // Only players have a client overlay, so other living targets get no packet.
        if (target instanceof ServerPlayer victim) {
            PacketDistributor.sendToPlayer(victim, new ReaperHauntPayload(remainingTicks));
        }
    }

    /** Server-tick driver: pulses every active haunting and expires the finished ones. Runs at most once per server
     *  tick. */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        // Stops a second call in the same server tick from doubling the cling effect and the
        // pulses.
        if (now == lastTick) return;
        lastTick = now;
        Iterator<Map.Entry<LivingEntity, Haunt>> it = HAUNTED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Haunt> e = it.next();
            LivingEntity target = e.getKey();
            Haunt h = e.getValue();
            // Expiry compares the level's game time with the stored expiry, while the pulses below
            // key off the server tick count passed in as now.
            if (!target.isAlive() || target.isRemoved() || !(target.level() instanceof ServerLevel level)
                    || level.getGameTime() >= h.expiry) {
                sendOverlay(target, 0); // clear the victim's overlay
                it.remove();
                continue;
            }
            tickOne(level, target, h, now);
        }
    }

    /** One tick of a live haunting: the cling effect, the disorientation refresh, and on the {@link #DOT_INTERVAL}
     *  cadence the wail and drain. */
    private static void tickOne(ServerLevel level, LivingEntity target, Haunt h, long now) {
        // Effects are centred at 60% of the hitbox height.
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.6, 0);

        ReaperFx.hauntCling(level, center, target.getBbWidth(), now);

        // The confusion lasts 60 ticks and is reapplied whenever now is a multiple of 60. It
        // therefore stays unbroken while the haunting lasts and fades within 60 ticks after it
        // ends.
        if (h.disorients && now % DISORIENT_TICKS == 0) {
            refreshDisorient(target);
            sendOverlay(target, (int) Math.max(0, h.expiry - level.getGameTime())); // keep the victim's overlay in step with the brand
        }

        // Pulses fire on ticks divisible by 20, and a 120-tick window holds five or six of them.
        // An unscaled haunting therefore drains 7.5 to 9 damage in total.
        if (now % DOT_INTERVAL != 0) return;

        // the drain — magic damage, scaled by the caster's current offense when they're online and alive
        ServerPlayer caster = h.caster == null ? null : level.getServer().getPlayerList().getPlayer(h.caster);
        float dmg = DOT_PER_SECOND;
        // A caster who is offline or dead falls back to the config-scaled base with a plain magic
        // source that names no attacker.
        if (caster != null && caster.isAlive()) {
            // The extra factor is the soul offense minus one, so an offense of 1.0 passes 0.
            dmg = MasteryScaling.scaledDamage(dmg, caster, h.abilityKey,
                    new float[]{(float) ReaperScaling.offense(ReaperAttachments.souls(caster).souls()) - 1f});
            Dmg.hurt(target, level, Dmg.by(caster, DamageTypes.MAGIC), dmg);
        } else {
            dmg = MasteryScaling.configScaledDamage(dmg, h.abilityKey);
            Dmg.hurt(target, level, level.damageSources().magic(), dmg);
        }

        // the wail rides the same beat
        ReaperFx.hauntWail(level, center);
    }

    /** Re-apply the confusion effect; it wears off once the haunting stops refreshing it. */
    private static void refreshDisorient(LivingEntity target) {
        // Amplifier 0, and with ambient and visible both false the effect shows no particles.
        target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, DISORIENT_TICKS, 0, false, false));
    }
}
