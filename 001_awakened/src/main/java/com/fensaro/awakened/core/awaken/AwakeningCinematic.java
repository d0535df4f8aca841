/*
 * Plays a timed particle, sound and title sequence around a player gaining a power, and defers a
 * caller-supplied reveal callback to the sequence's eruption frame. beginDelayed stores one Active
 * entry per player, and the server tick handler advances every entry by one frame. An entry is
 * removed once advance reports it finished or the player can no longer be found. Each entry's
 * callback runs at most once, at whichever comes first: eruption, flushPending, skipDelay,
 * replacement, logout or shutdown. The callback therefore still runs when the presentation is cut
 * short. None of the ticking or cleanup happens unless register is called with the game event bus.
 */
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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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

// Server-side awakening presentation. The only state is the per-player schedule in
// ACTIVE (cleared on logout and server stop).
//
// The animation runs off one tick counter, after an optional hold (delay):
//   * BUILD-UP (BUILDUP_TICKS): motes spiral inward and rise around the player, with
//     faint enchant sparks and a charging tone.
//   * ERUPTION (once, on the BUILDUP boundary): the deferred reveal runs, then the
//     burst - flash, upward column, dust ring, sounds, title, screen tint - and the
//     power's own awaken effect.
//   * SETTLE (SETTLE_TICKS): a thin drift of the power's motes that tapers off.
public final class AwakeningCinematic {
    // Build-up: motes converge over the player right up until eruption.
    private static final int BUILDUP_TICKS = 22;
    // Settle: a thin ambient drift after the burst.
    private static final int SETTLE_TICKS = 30;
    // Length of the screen tint sent to the client at the eruption.
    private static final int SCREEN_FX_TICKS = 24;
    /**
     * Keyed by player UUID with one entry per player; a new begin replaces the old entry.
     */
    private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();

    private AwakeningCinematic() {} // static utility; not instantiable

    public static void register(IEventBus gameBus) {
        gameBus.addListener(AwakeningCinematic::onServerTick);
        gameBus.addListener(AwakeningCinematic::onLogout);
        gameBus.addListener(AwakeningCinematic::onServerStopping);
    }

    // The power an awakening is in the middle of adopting, or null if none. The
    // cinematic defers the reveal to the eruption frame; null once the reveal has run.
    public static Power pendingPower(UUID playerId) {
        Active active = ACTIVE.get(playerId);
        // Also null when the entry was started without a callback, so a plain begin never reports
        // a pending power.
        return active != null && active.onReveal != null ? active.power : null;
    }

    // Runs the deferred reveal right now and drops the player's cinematic. No-op when
    // there is no cinematic or its reveal has already run.
    public static void flushPending(ServerPlayer player) {
        Active active = ACTIVE.get(player.getUUID());
        if (active == null || active.onReveal == null) return;
        // Removed before the reveal, so no build-up or eruption plays afterwards; reveal clears
        // its callback before calling it, so pendingPower already returns null inside the
        // callback.
        ACTIVE.remove(player.getUUID());
        active.reveal(player);
    }

    public static void begin(ServerPlayer player, Power power) {
        // With no delay and no callback, the build-up starts on the next server tick and the
        // eruption frame lands on the 23rd.
        beginDelayed(player, power, 0);
    }

    // Starts the entrance so that the eruption lands about eruptInTicks from now (never
    // sooner than the build-up allows). A delay of 0 starts the build-up immediately.
    public static void beginDelayed(ServerPlayer player, Power power, int eruptInTicks) {
        beginDelayed(player, power, eruptInTicks, null);
    }

    // As beginDelayed, and runs onReveal once, at the eruption (or earlier if the
    // cinematic is flushed, skipped, replaced or interrupted by a logout or shutdown).
    public static void beginDelayed(ServerPlayer player, Power power, int eruptInTicks, Consumer<ServerPlayer> onReveal) {
        // Worked example: eruptInTicks 40 gives delay 18; the hold uses 18 ticks, build-up frames
        // t=0 to 21 take 22 more, and the eruption frame falls on the 41st tick. Any value up to
        // 22 gives delay 0, so the eruption comes on the 23rd tick.
        Active active = new Active(power, onReveal);
        // Hold the build-up back so the eruption lands at the requested moment.
        active.delay = Math.max(0, eruptInTicks - BUILDUP_TICKS);
        // The new entry is stored before the old reveal runs, so the old entry is never advanced
        // again. During that old callback, pendingPower already reports the new power if the new
        // entry has a callback.
        Active replaced = ACTIVE.put(player.getUUID(), active);
        // A re-entry mid-cinematic: get the previous power adopted before this one starts.
        if (replaced != null) replaced.reveal(player);
        // Charging tone as the awakening begins.
        Fx.sound(player.serverLevel(), player.position(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // Ends an entrance hold early and runs the pending reveal right away; the build-up
    // and eruption presentation then play as usual. No-op for players with no cinematic.
    public static void skipDelay(ServerPlayer player) {
        if (player == null) return;
        Active active = ACTIVE.get(player.getUUID());
        if (active != null) {
            // Only the hold is cut; if the build-up is already under way, tick is untouched and
            // the sequence carries on from where it is. The reveal at the eruption frame then does
            // nothing, because the callback has cleared itself.
            active.delay = 0;
            active.reveal(player);
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        // removeIf calls advance on every entry, so each tick's particles and sounds are side
        // effects of this predicate; returning true drops the entry.
        ACTIVE.entrySet().removeIf(entry -> {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null) return true; // logged out or otherwise gone
            return advance(player, entry.getValue());
        });
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Active active = ACTIVE.remove(player.getUUID());
            // Mid-cinematic at logout: still get the power adopted.
            if (active != null) active.reveal(player);
        }
    }

    // Server shutting down mid-cinematic: reveal pending entrances while the players are
    // still reachable, then clear.
    private static void onServerStopping(ServerStoppingEvent event) {
        // Players the list can no longer find are skipped, and their callbacks never run.
        ACTIVE.forEach((id, active) -> {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(id);
            if (p != null) active.reveal(p);
        });
        ACTIVE.clear();
    }

    // Advances one player's cinematic by a tick. Returns true when it is done.
    private static boolean advance(ServerPlayer player, Active a) {
        // Scheduled entrance: hold the cinematic (and the power reveal) until the start tick.
        if (a.delay > 0) {
            // Held ticks only count down; nothing is shown and tick stays at 0.
            a.delay--;
            return false;
        }
        // Post-increment: this frame uses the old value, so frames run t = 0, 1, 2 and onward.
        int t = a.tick++;
        // Phase 1 - build-up.
        if (t < BUILDUP_TICKS) {
            buildUp(player, a.power, t);
        }
        // The eruption: the single burst frame, plus everything that should land with it.
        else if (t == BUILDUP_TICKS) {
            // The reveal runs before the burst, so its effects are in place when onAwaken and the
            // title packets run; it does nothing if skipDelay already ran the callback.
            a.reveal(player);
            erupt(player, a.power);
        }
        // Phase 2 - settle: thin ambient drift after the burst.
        else {
            // sinceErupt runs from 1 on the first settle frame to 30 on the last.
            settle(player, a.power, t - BUILDUP_TICKS);
        }
        // Finishes after frame t=52, the 30th settle frame, so an uninterrupted run after the hold
        // lasts 53 ticks: 22 build-up, 1 eruption and 30 settle.
        return t >= BUILDUP_TICKS + SETTLE_TICKS;
    }

    // Build-up: motes spiral inward and rise around the player, with a faint sparkle
    // and a charging chime halfway through.
    private static void buildUp(ServerPlayer player, Power power, int t) {
        ServerLevel level = player.serverLevel();
        int argb = power.themeColor();
        // Masking drops the alpha byte, leaving the RGB colour for the dust.
        DustParticleOptions dust = Fx.dust(argb & 0x00FFFFFF, 1.0F);
        Vec3 base = player.position();
        // Progress 0 -> 1 over the build-up: the spiral tightens and the motes climb.
        float p = (float) t / BUILDUP_TICKS;
        // At t=0 the ring has radius 2.6 at 0.1 blocks up; at t=21, the last build-up frame, p is
        // about 0.95, the radius about 0.31 and the rise about 1.91.
        double radius = 2.4 * (1.0 - p) + 0.2; // closer at the end
        double rise = 0.1 + p * 1.9; // up to just over the head
        // A ring of motes swirling around the player.
        int count = 7;
        for (int i = 0; i < count; i++) {
            // Seven motes spaced evenly around the circle, with the whole ring turning 0.55
            // radians per tick.
            double angle = t * 0.55 + i * (2.0 * Math.PI / count);
            double x = base.x + Math.cos(angle) * radius;
            double z = base.z + Math.sin(angle) * radius;
            level.sendParticles(dust, x, base.y + rise, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // A faint enchant sparkle at the player's feet.
        level.sendParticles(ParticleTypes.ENCHANT, base.x, base.y + 0.2, base.z, 2, 0.25, 0.1, 0.25, 0.4);
        // A charging tone halfway through the build-up.
        if (t == BUILDUP_TICKS / 2) {
            Fx.sound(level, base, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.9F, 1.4F);
        }
    }

    // Eruption: explosion flash, an upward column, a dust ring, sounds, the title and
    // the screen tint.
    private static void erupt(ServerPlayer player, Power power) {
        ServerLevel level = player.serverLevel();
        Vec3 chest = player.position().add(0, 1.0, 0);
        // A single sharp explosion flash at the chest.
        Fx.burst(level, ParticleTypes.EXPLOSION, chest, 1, 0.0, 0.0);
        // Bright upward column: end rods bursting from the chest.
        Fx.burst(level, ParticleTypes.END_ROD, chest, 80, 0.6, 0.25);
        // Enchant glyphs around the player and a dust ring at the feet.
        Fx.burst(level, ParticleTypes.ENCHANT, player.position().add(0, 1.2, 0), 60, 0.8, 0.5);
        DustParticleOptions ritual = Fx.dust(power.themeColor() & 0x00FFFFFF, 1.4F);
        ring(level, ritual, player.position().add(0, 0.1, 0), 2.6, 40);
        Fx.sound(level, player.position(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        Fx.sound(level, player.position(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.2F);
        // A deep body-thump under the burst.
        Fx.sound(level, player.position(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7F, 0.7F);
        // The power's own awaken effect, at the burst.
        power.onAwaken(player);
        // Title flash: the power's name with the awakening subtitle.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 20));
        // Follows the timing packet of 8 ticks fade-in, 50 stay and 20 fade-out; the title text is
        // the power's display name.
        player.connection.send(new ClientboundSetTitleTextPacket(power.displayName()));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable("awakened.awakening.subtitle")));
        // Whole-screen colour flash in the power's own theme colour.
        PacketDistributor.sendToPlayer(player, new AwakenScreenFxPayload(power.themeColor() & 0xFFFFFF, SCREEN_FX_TICKS), new CustomPacketPayload[0]);
    }

    // Settle: a thin ambient drift of the power's motes whose density tapers off with
    // the ticks since the eruption.
    private static void settle(ServerPlayer player, Power power, int sinceErupt) {
        ServerLevel level = player.serverLevel();
        DustParticleOptions drift = Fx.dust(power.themeColor() & 0x00FFFFFF, 0.9F);
        Vec3 base = player.position();
        // Fewer motes as it settles, never less than one.
        int count = Math.max(1, 5 - (sinceErupt / 8));
        // Traced over sinceErupt 1 to 30: 5 motes for 1 to 7, 4 for 8 to 15, 3 for 16 to 23 and 2
        // for 24 to 30, spread 0.6 by 0.8 by 0.6 around a point 1.1 blocks above the feet.
        level.sendParticles(drift, base.x, base.y + 1.1, base.z, count, 0.6, 0.8, 0.6, 0.02);
    }

    // Horizontal particle ring of the given radius around center.
    private static void ring(ServerLevel level, DustParticleOptions dust, Vec3 center, double radius, int points) {
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced, so the 40 used at the eruption sit 9 degrees apart.
            double angle = i * (2.0 * Math.PI / points);
            level.sendParticles(dust, center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius, 1, 0.0, 0.05, 0.0, 0.0);
        }
    }

    // Per-player cinematic state: the elapsed animation tick plus the target power.
    private static final class Active {
        private final Power power;
        /**
         * Frames elapsed since the hold ended; read and then incremented in advance.
         */
        private int tick;
        /**
         * Hold ticks remaining before the first build-up frame; set once in beginDelayed and
         * zeroed by skipDelay.
         */
        private int delay;
        // Pending gameplay reveal, run once. Null when there is nothing to defer or it
        // already ran.
        private Consumer<ServerPlayer> onReveal;

        private Active(Power power, Consumer<ServerPlayer> onReveal) {
            this.power = power;
            this.onReveal = onReveal;
        }

        // Runs the deferred reveal exactly once (clears itself), so later calls are no-ops.
        private void reveal(ServerPlayer player) {
            if (onReveal != null) {
                Consumer<ServerPlayer> swap = onReveal;
                // Cleared before accept, so a call that re-enters reveal from inside the callback
                // finds null and can't run it twice.
                onReveal = null;
                swap.accept(player);
            }
        }
    }
}
