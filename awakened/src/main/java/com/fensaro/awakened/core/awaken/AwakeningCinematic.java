package com.fensaro.awakened.core.awaken;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.net.AwakenScreenFxPayload;
import com.fensaro.awakened.core.power.Power;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server-driven awakening cinematic, advanced once per server tick:
 *
 *   an optional delay, so the eruption lands at a chosen tick;
 *
 *   the build-up (BUILDUP_TICKS): coloured motes spiral inwards and upwards around the player,
 *   with the beacon ambient sound halfway through;
 *
 *   the eruption (one tick): the pending reveal callback runs, a particle and sound burst plays,
 *   the power's onAwaken fires, and the title, subtitle and screen overlay are sent;
 *
 *   the settle (SETTLE_TICKS): a few lingering motes that thin out over time.
 *
 * One cinematic per player at a time: a new begin replaces the running one, running the
 * replaced one's reveal callback first.
 */
public final class AwakeningCinematic {
    private AwakeningCinematic() {}

    private static final int BUILDUP_TICKS = 22;
    private static final int SETTLE_TICKS = 30;
    private static final int SCREEN_FX_TICKS = 24;

    /**
     * Keyed by player UUID, so each player has at most one cinematic. The concurrent map does not
     * throw ConcurrentModificationException when a reveal callback calls begin or flushPending
     * while onServerTick is walking it.
     */
    private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();

    public static void register(IEventBus gameBus) {
        gameBus.addListener(AwakeningCinematic::onServerTick);
        gameBus.addListener(AwakeningCinematic::onLogout);
        gameBus.addListener(AwakeningCinematic::onServerStopping);
    }

    /** The power of this player's running cinematic while its reveal callback is still pending;
     *  null if there is no cinematic or the reveal has already run. */
    public static Power pendingPower(UUID playerId) {
        Active a = ACTIVE.get(playerId);
        return a == null || a.onReveal == null ? null : a.power;
    }

    /** Runs a pending reveal now and drops the cinematic, so the next begin starts clean. */
    public static void flushPending(ServerPlayer player) {
        Active a = ACTIVE.get(player.getUUID());
        if (a != null && a.onReveal != null) {
            // The entry is removed before the callback runs, so a callback that begins a new
            // cinematic is not dropped with the old one.
            ACTIVE.remove(player.getUUID());
            a.reveal(player);
        }
    }

    public static void begin(ServerPlayer player, Power power) {
        beginDelayed(player, power, 0);
    }

    /** Starts the cinematic so that the eruption lands roughly ticksUntilEruption ticks from now
     *  (at once if that is shorter than the build-up). */
    public static void beginDelayed(ServerPlayer player, Power power, int ticksUntilEruption) {
        beginDelayed(player, power, ticksUntilEruption, null);
    }

    /** As above, with a callback run once on reveal: at the eruption, or earlier if the
     *  cinematic is skipped, replaced, flushed or interrupted by logout or server stop. */
    public static void beginDelayed(ServerPlayer player, Power power, int ticksUntilEruption,
                                    Consumer<ServerPlayer> onReveal) {
        Active a = new Active(power, onReveal);
        // The delay covers everything except the build-up. For example, 60 gives a delay of 38,
        // then the build-up at t 0..21, and the eruption at t == 22, about 61 ticks after the
        // call. Any value up to 22 gives no delay.
        a.delay = Math.max(0, ticksUntilEruption - BUILDUP_TICKS);
        // The new entry is installed before the replaced one's callback runs, so pendingPower
        // called from that callback reports the new power.
        Active replaced = ACTIVE.put(player.getUUID(), a);
        if (replaced != null) replaced.reveal(player);
        Fx.sound(player.level(), player.position(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1f, 0.8f);
    }

    /** Cancels the remaining delay and runs the pending reveal immediately. */
    public static void skipDelay(ServerPlayer player) {
        if (player == null) return;
        Active a = ACTIVE.get(player.getUUID());
        if (a != null) {
            // Only the delay is cancelled, and the build-up and eruption still play. The
            // eruption's reveal then does nothing, because the callback has already been cleared.
            a.delay = 0;
            a.reveal(player);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        ACTIVE.entrySet().removeIf(entry -> {
            ServerPlayer sp = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (sp == null) return true; // player no longer online
            return advance(sp, entry.getValue());
        });
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // drop the cinematic, but still run its pending reveal
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Removed before revealing, so the callback never sees the stale entry.
            Active a = ACTIVE.remove(sp.getUUID());
            if (a != null) a.reveal(sp);
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // run every pending reveal for players still online before clearing
        ACTIVE.forEach((id, a) -> {
            ServerPlayer sp = event.getServer().getPlayerList().getPlayer(id);
            if (sp != null) a.reveal(sp);
        });
        // Entries for players who are not online are dropped without running their reveal.
        ACTIVE.clear();
    }

    /** Returns true when the cinematic is over and the entry should be dropped. */
    private static boolean advance(ServerPlayer sp, Active a) {
        // Delay ticks are used up before the step counter starts, so tick stays 0 until the delay
        // reaches 0.
        if (a.delay > 0) {
            a.delay--;
            return false;
        }
        // Post-increment, so t is this call's step. Steps 0..21 are the build-up, 22 is the
        // eruption and 23..52 are the settle. The entry is dropped after step 52, giving 53 ticks
        // after the delay.
        int t = a.tick++;
        if (t < BUILDUP_TICKS) {
            buildUp(sp, a.power, t);
        } else if (t == BUILDUP_TICKS) {
            // The reveal callback runs before the burst and before onAwaken.
            a.reveal(sp);
            erupt(sp, a.power);
        } else {
            settle(sp, a.power, t - BUILDUP_TICKS);
        }
        return t >= BUILDUP_TICKS + SETTLE_TICKS;
    }

    private static void buildUp(ServerPlayer sp, Power power, int t) {
        ServerLevel level = sp.level();
        // The mask keeps only the low 24 RGB bits of the theme colour.
        DustParticleOptions core = Fx.dust(power.themeColor() & 0xFFFFFF, 1.0f);
        Vec3 feet = sp.position();
        // progress through the build-up: the ring shrinks from 2.6 to 0.2 and rises from 0.1 to 2.0
        float p = t / (float) BUILDUP_TICKS;
        // p never reaches 1. At t = 11, p = 0.5, so the radius is 1.4 and the height 1.05. At t =
        // 21, p ≈ 0.955, so the radius is ≈ 0.31 and the height ≈ 1.91.
        double radius = 2.4 * (1 - p) + 0.2;
        double height = 0.1 + p * 1.9;
        int motes = 7;
        for (int i = 0; i < motes; i++) {
            // The ring turns 0.55 rad per tick, and the 7 motes sit 2π/7 (about 51°) apart.
            double angle = t * 0.55 + i * (Math.PI * 2 / motes);
            double mx = feet.x + Math.cos(angle) * radius;
            double mz = feet.z + Math.sin(angle) * radius;
            // A count of 1 with zero offsets and speed puts each mote exactly at the computed
            // point.
            level.sendParticles(core, mx, feet.y + height, mz, 1, 0, 0, 0, 0);
        }
        level.sendParticles(ParticleTypes.ENCHANT, feet.x, feet.y + 0.2, feet.z,
                2, 0.25, 0.1, 0.25, 0.4);
        // With integer division this is t == 11.
        if (t == BUILDUP_TICKS / 2) {
            Fx.sound(level, feet, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.9f, 1.4f);
        }
    }

    private static void erupt(ServerPlayer sp, Power power) {
        ServerLevel level = sp.level();
        Vec3 chest = sp.position().add(0, 1.0, 0);
        Fx.burst(level, ParticleTypes.EXPLOSION, chest, 1, 0, 0);
        Fx.burst(level, ParticleTypes.END_ROD, chest, 80, 0.6, 0.25);
        Fx.burst(level, ParticleTypes.ENCHANT, sp.position().add(0, 1.2, 0), 60, 0.8, 0.5);
        DustParticleOptions core = Fx.dust(power.themeColor() & 0xFFFFFF, 1.4f);
        ring(level, core, sp.position().add(0, 0.1, 0), 2.6, 40);
        Fx.sound(level, sp.position(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1f, 1f);
        Fx.sound(level, sp.position(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1.2f);
        Fx.sound(level, sp.position(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7f, 0.7f);

        // onAwaken runs after the reveal callback and the burst effects, and before the title is
        // sent.
        power.onAwaken(sp);

        // title drop with the power's name, plus the coloured screen overlay on the client
        sp.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 20));
        sp.connection.send(new ClientboundSetTitleTextPacket(power.displayName()));
        sp.connection.send(new ClientboundSetSubtitleTextPacket(
                Component.translatable("awakened.awakening.subtitle")));
        PacketDistributor.sendToPlayer(sp,
                new AwakenScreenFxPayload(power.themeColor() & 0xFFFFFF, SCREEN_FX_TICKS));
    }

    private static void settle(ServerPlayer sp, Power power, int t) {
        ServerLevel level = sp.level();
        DustParticleOptions core = Fx.dust(power.themeColor() & 0xFFFFFF, 0.9f);
        Vec3 feet = sp.position();
        // sparse lingering motes, thinning out over the tail
        int motes = Math.max(1, 5 - t / 8);
        level.sendParticles(core, feet.x, feet.y + 1.1, feet.z, motes, 0.6, 0.8, 0.6, 0.02);
    }

    private static void ring(ServerLevel level, DustParticleOptions core, Vec3 center, double radius, int points) {
        for (int i = 0; i < points; i++) {
            // Evenly spaced points, so 40 points are 9° apart.
            double angle = i * (Math.PI * 2 / points);
            level.sendParticles(core, center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius, 1, 0, 0.05, 0, 0);
        }
    }

    /**
     * Per-player state. tick counts steps after the delay, and delay counts down first.
     */
    private static final class Active {
        private final Power power;
        private int tick;
        private int delay;
        /** Callback run once on reveal; non-null means the reveal hasn't run yet. */
        private Consumer<ServerPlayer> onReveal;

        private Active(Power power, Consumer<ServerPlayer> onReveal) {
            this.power = power;
            this.onReveal = onReveal;
        }

        private void reveal(ServerPlayer sp) {
            if (onReveal != null) {
                // The field is cleared before the callback runs, so the reveal happens at most
                // once, even if the callback triggers another reveal on this entry.
                Consumer<ServerPlayer> p = onReveal;
                onReveal = null;
                p.accept(sp);
            }
        }
    }
}
