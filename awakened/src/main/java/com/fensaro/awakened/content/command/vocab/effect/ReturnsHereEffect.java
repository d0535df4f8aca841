package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.TeleportGuard;
import com.fensaro.awakened.core.TeleportUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Returns Here — remembers where the body stood when the effect took hold and moves it back to that spot on release.
 * Nothing happens if the body died, changed dimension, the caster is offline, or no safe spot is found nearby.
 *
 * <p>A body that was just returned has its next fall within {@link #CUSHION_TICKS} cancelled.
 */
public final class ReturnsHereEffect implements Effect {

    /**
     * Search bounds passed to nearestSafeSpot as radius and drop, used only when the exact spot is
     * not safe to stand on.
     */
    private static final double NUDGE_RADIUS = 3;
    private static final int NUDGE_DROP = 4;

    /** Where to return: the body's original spot and the caster it belongs to. */
    private record Home(ResourceKey<Level> dimension, Vec3 pos, UUID caster) {}

    /**
     * One Home per held body, built by the supplier that apply hands to take.
     */
    private static final HoldMemory<Home> HOMES = new HoldMemory<>();

    @Override public String id() { return "returns_here"; }
    @Override public int unlockLevel() { return 7; }
    @Override public double defaultWeight() { return 15; }

    @Override public boolean supports(TargetKind kind) { return kind != TargetKind.NEAR; }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // The Home keeps the body's dimension and position as read when the supplier runs, plus
        // the caster's UUID so forgetCaster can find it.
        return HOMES.take(target, age, () -> new Home(target.level().dimension(), target.position(), caster.getUUID()));
    }

    @Override
    public void release(LivingEntity target) {
        Home home = HOMES.release(target);
        // A missing Home, a dead body or a level that is not a ServerLevel ends the release
        // without moving anything.
        if (home == null || !target.isAlive() || !(target.level() instanceof ServerLevel here)) return;
        // No cross-dimension return is attempted, and an offline caster also cancels it.
        if (!here.dimension().equals(home.dimension()) || !casterOnline(here.getServer(), home.caster())) return;

        // Back to the exact spot, or the nearest safe one around it; if there is none, the body stays where it is.
        Vec3 spot = TeleportUtil.safeToStand(target, home.pos())
                ? home.pos()
                : TeleportUtil.nearestSafeSpot(target, home.pos(), NUDGE_RADIUS, NUDGE_DROP);
        if (spot == null) return;

        // Read before the move: the guard check and the particle burst both need the departure
        // point.
        Vec3 from = target.position();
        // A player is only moved if the teleport guard allows it.
        if (target instanceof ServerPlayer asPlayer && TeleportGuard.crosses(asPlayer, from, spot)) return;

        // The body is dismounted first so it is moved on its own.
        target.stopRiding();
        TeleportUtil.moveBody(target, spot);
        // Remember when the body was returned so its next fall can be cushioned.
        CUSHIONED.put(target.getUUID(), here.getGameTime());

        Fx.burst(here, ParticleTypes.REVERSE_PORTAL, from.add(0, target.getBbHeight() * 0.5, 0), 20, 0.3, 0.1);
        Fx.sound(here, spot, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 0.9f);
    }

    @Override
    public void forget(UUID bodyId) {
        HOMES.forget(bodyId);
        CUSHIONED.remove(bodyId);
    }

    /** Bodies recently returned, with the game time of the return. */
    private static final Map<UUID, Long> CUSHIONED = new ConcurrentHashMap<>();
    /**
     * In game ticks: 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final long CUSHION_TICKS = 600;

    /** Cancels fall damage for a body whose return was at most {@link #CUSHION_TICKS} ago. */
    public static void onFall(LivingFallEvent event) {
        // Removed rather than read, so the first fall after a return spends the entry even when it
        // is too late to help.
        Long since = CUSHIONED.remove(event.getEntity().getUUID());
        // Example: returned at game time 1000, a fall at 1600 is cushioned, one at 1601 is not.
        if (since != null && event.getEntity().level().getGameTime() - since <= CUSHION_TICKS) {
            // A multiplier of zero leaves the fall dealing no damage.
            event.setDamageMultiplier(0.0f);
        }
    }

    /** Whether the caster is still connected to the server. */
    private static boolean casterOnline(MinecraftServer server, UUID casterId) {
        ServerPlayer caster = server.getPlayerList().getPlayer(casterId);
        // A missing entry and a disconnected player both count as offline.
        return caster != null && !caster.hasDisconnected();
    }

    /** Forget every body that was tied to the given caster. */
    public static void forgetCaster(UUID casterId) {
        // Only Homes are dropped; cushion entries stay until the next fall or forget.
        HOMES.forgetIf(home -> home.caster().equals(casterId));
    }

    /**
     * Clears both the cushions and the Homes.
     */
    public static void forgetAll() {
        CUSHIONED.clear();
        HOMES.clear();
    }
}
