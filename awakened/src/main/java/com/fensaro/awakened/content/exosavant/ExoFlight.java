/*
 * Runs boot-thruster flight for each player from a map keyed by UUID; a player flies while an
 * entry exists. toggleFlight adds the entry and land removes it. igniteAfterburner and
 * toggleDefaultFlight change a live entry. tick must be called each server tick to drain stamina,
 * set velocity and end the flight. The jet preference is stored as a power variable and sent to
 * the client through syncPref. The getters at the end turn the state into values for the HUD.
 */
package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.ExoVisual;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.ExoFlightPrefSyncPayload;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Boot-thruster flight. Hover holds altitude (sneak sinks) and leaves steering to the player; jet
 * (mastery {@value #JET_UNLOCK}) drives the wearer along the aim and can light the afterburner.
 * Flight drains stamina; running dry sputters the jet into a slow glide that ends on landing.
 */
public final class ExoFlight {
    private ExoFlight() {}

    private static final String K_PREF_JET = "exo_pref_jet";
    public static final int JET_UNLOCK = 8;
    private static final double JET_SPEED = 0.9;
    private static final double AFTERBURNER_SPEED = 1.6;
    private static final double HOVER_SINK = -0.3;
    private static final double SPUTTER_SINK = -0.12;
    private static final int AFTERBURNER_TICKS = 30;
    /** Boost cooldown; the HUD reads it as 0..255 over five seconds. */
    private static final int BOOST_COOLDOWN = 100;
    private static final float HOVER_DRAIN = 0.2f, JET_DRAIN = 0.4f, AFTERBURNER_DRAIN = 1.0f;

    /** One player's flight. */
    private static final class Flight {
        /**
         * True while the jet drives along the look direction; false means hover.
         */
        boolean jet;
        /**
         * Set once stamina runs out and never cleared; the flight then lasts until the player
         * lands.
         */
        boolean sputtering;
        /**
         * Afterburner ticks left; counts down only while in jet mode.
         */
        int afterburner;
        /**
         * Game time when the afterburner can be lit again.
         */
        long boostReadyAt;
    }

    /**
     * Concurrent map keyed by player UUID; nothing here removes entries except land.
     */
    private static final Map<UUID, Flight> FLIGHTS = new ConcurrentHashMap<>();

    public static boolean flying(ServerPlayer player) {
        return FLIGHTS.containsKey(player.getUUID());
    }

    /** Double-tapped jump: take off (suited, boots built) or land. */
    public static void toggleFlight(ServerPlayer player) {
        if (flying(player)) {
            land(player);
            return;
        }
        if (!ExoSuit.isSuited(player) || !ExoLoadout.hasPiece(player, ExoPiece.BOOTS)) {
            ExoLoadout.refuse(player, "awakened.exosavant.need_boots");
            return;
        }
        PowerData data = PowerService.data(player);
        Flight f = new Flight();
        f.jet = prefJet(data);
        FLIGHTS.put(player.getUUID(), f);
        // An upward kick of 0.45 on take-off. hurtMarked makes the server send the new velocity to
        // the client.
        player.setDeltaMovement(player.getDeltaMovement().add(0, 0.45, 0));
        player.hurtMarked = true;
        ExoFx.exhaustTrail(player.level(), player.position());
        Fx.sound(player.level(), player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7f, 1.3f);
    }

    /** Double-tapped sprint while jet-flying: the afterburner, when off cooldown. */
    public static void igniteAfterburner(ServerPlayer player) {
        Flight f = FLIGHTS.get(player.getUUID());
        long now = player.level().getGameTime();
        // Needs an active jet flight, no burn already running and a cooldown that has passed;
        // otherwise it does nothing.
        if (f == null || !f.jet || f.afterburner > 0 || now < f.boostReadyAt) return;
        f.afterburner = AFTERBURNER_TICKS;
        // The cooldown starts when the burn ends. Lit at time t, the burn runs to t+30 and it can
        // be lit again at t+130.
        f.boostReadyAt = now + AFTERBURNER_TICKS + BOOST_COOLDOWN;
        Fx.sound(player.level(), player.position(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5f, 1.6f);
    }

    /** The wheel's default mode switch (jet needs mastery {@value #JET_UNLOCK}); also flips a live flight. */
    public static void toggleDefaultFlight(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        // Below the jet mastery level the switch does nothing and nothing is sent.
        if (data.masteryLevel() < JET_UNLOCK) return;
        boolean jet = !prefJet(data);
        data.setVar(K_PREF_JET, jet ? 1f : 0f);
        Flight f = FLIGHTS.get(player.getUUID());
        // A sputtering flight keeps hover, so switching modes cannot bring back a dry jet.
        if (f != null && !f.sputtering) f.jet = jet;
        syncPref(player, data);
    }

    private static boolean prefJet(PowerData data) {
        // Also checks mastery, so a saved jet preference counts only once the player has the
        // level.
        return data.var(K_PREF_JET, 0f) > 0.5f && data.masteryLevel() >= JET_UNLOCK;
    }

    public static void syncPref(ServerPlayer player, PowerData data) {
        // Sends the stored flag without the mastery check that prefJet applies.
        PacketDistributor.sendToPlayer(player, new ExoFlightPrefSyncPayload(data.var(K_PREF_JET, 0f) > 0.5f));
    }

    public static void land(ServerPlayer player) {
        FLIGHTS.remove(player.getUUID());
    }

    /** Per-tick thrust, drain and the end of a flight. */
    public static void tick(ServerPlayer player, PowerData data) {
        Flight f = FLIGHTS.get(player.getUUID());
        if (f == null) return;
        // Ends the flight on death, losing the suit or the boots, entering water, or touching
        // ground while sputtering.
        if (!player.isAlive() || !ExoSuit.isSuited(player) || !ExoLoadout.hasPiece(player, ExoPiece.BOOTS)
                || player.isInWater() || (f.sputtering && player.onGround())) {
            land(player);
            return;
        }
        if (!f.sputtering && !data.infiniteStamina()) {
            // Drain per tick: 1.0 during afterburner, 0.4 for jet, 0.2 for hover. Infinite stamina
            // and sputtering skip draining.
            float drain = f.afterburner > 0 ? AFTERBURNER_DRAIN : f.jet ? JET_DRAIN : HOVER_DRAIN;
            // Zero or less left means the tank is dry, so it switches to the sputtering glide.
            if (StaminaSystem.drainSustained(data, player.level().getGameTime(), drain) <= 0f) {
                f.sputtering = true;
                f.jet = false;
                f.afterburner = 0;
                Fx.sound(player.level(), player.position(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 0.7f);
            }
        }
        Vec3 v = player.getDeltaMovement();
        if (f.jet) {
            double speed = f.afterburner > 0 ? AFTERBURNER_SPEED : JET_SPEED;
            if (f.afterburner > 0) f.afterburner--;
            // The jet replaces velocity with the look direction times speed, dropping any earlier
            // momentum.
            v = player.getLookAngle().scale(speed);
        } else {
            f.afterburner = 0;
            // Hover keeps horizontal motion and sets vertical speed: 0 holds altitude, -0.3 while
            // sneaking, -0.12 while sputtering.
            double vy = f.sputtering ? SPUTTER_SINK : player.isShiftKeyDown() ? HOVER_SINK : 0.0;
            v = new Vec3(v.x, vy, v.z);
        }
        player.setDeltaMovement(v);
        player.hurtMarked = true;
        // Fall distance is reset each tick, so landing from flight does no fall damage.
        player.resetFallDistance();
        if (player.tickCount % 2 == 0) ExoFx.exhaustTrail(player.level(), player.position());
    }

    public static boolean jet(ServerPlayer player) {
        Flight f = FLIGHTS.get(player.getUUID());
        return f != null && f.jet;
    }

    public static boolean afterburning(ServerPlayer player) {
        Flight f = FLIGHTS.get(player.getUUID());
        return f != null && f.afterburner > 0;
    }

    /** Remaining boost cooldown scaled to 0..255. */
    public static int boostCd(ServerPlayer player) {
        Flight f = FLIGHTS.get(player.getUUID());
        // Reports 0 while burning, so the bar only shows time after the burn.
        if (f == null || f.afterburner > 0) return 0;
        long left = f.boostReadyAt - player.level().getGameTime();
        // Scales the 100-tick cooldown to 0..255. For example, 50 ticks left gives 127.
        return left <= 0 ? 0 : (int) Math.min(255, left * 255 / BOOST_COOLDOWN);
    }

    /** {@link ExoVisual#SPUTTER_SENTINEL} while sputtering, else 0. */
    public static int brakeLevel(ServerPlayer player) {
        Flight f = FLIGHTS.get(player.getUUID());
        return f != null && f.sputtering ? ExoVisual.SPUTTER_SENTINEL : 0;
    }

    /** Flight speed in blocks per second. */
    public static int speed(ServerPlayer player) {
        // Multiplies by 20 ticks per second, so a jet at 0.9 blocks per tick shows 18.
        return flying(player) ? (int) Math.round(player.getDeltaMovement().length() * 20.0) : 0;
    }
}
