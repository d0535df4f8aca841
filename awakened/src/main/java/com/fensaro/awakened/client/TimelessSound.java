package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The timeless state's sounds, client half: a layered cue when a player in hearing range enters or leaves it, and a
 * slow heartbeat while the local player holds it.
 */
public final class TimelessSound {

    /**
     * An ear inside this many blocks of a player hears them change state.
     */
    public static final double HEAR_RANGE = 32.0;

    /**
     * The local player's heartbeat plays this often, in ticks, while they hold the state.
     */
    public static final int PULSE_TICKS = 40;

    /**
     * One sound of a cue, with its volume and pitch.
     */
    private record Layer(SoundEvent sound, float volume, float pitch) {
    }

    /**
     * A player going into the state: all layers at once.
     */
    private static final Layer[] ENTRY = {
            new Layer(SoundEvents.WARDEN_HEARTBEAT, 1.4f, 0.50f),
            new Layer(SoundEvents.FIRE_EXTINGUISH, 0.60f, 1.70f),
            new Layer(SoundEvents.BEACON_DEACTIVATE, 0.55f, 0.60f), };

    /**
     * A player leaving the state: all layers at once.
     */
    private static final Layer[] EXIT = {
            new Layer(SoundEvents.BEACON_ACTIVATE, 0.55f, 0.75f),
            new Layer(SoundEvents.WARDEN_HEARTBEAT, 0.90f, 0.62f),
            new Layer(SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.30f), };

    /**
     * The quiet, low heartbeat while the local player holds the state.
     */
    private static final Layer PULSE = new Layer(SoundEvents.WARDEN_HEARTBEAT, 0.45f, 0.55f);

    /**
     * Whether each player was in the state last tick, by entity id, so only changes are heard.
     */
    private static final Map<Integer, Boolean> LAST = new HashMap<>();
    /**
     * Ticks since the local player entered the state, for the heartbeat; -1 while they are not in it.
     */
    private static int ownerTicks = -1;

    private TimelessSound() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TimelessSound::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        tick(Minecraft.getInstance());
    }

    /**
     * One tick of edges and pulses, played at the player's position rather than at the camera.
     */
    static void tick(Minecraft mc) {
        if (mc.level == null) {
            // Leaving the level clears all memory, so the next world starts with no remembered
            // states and no heartbeat count.
            LAST.clear();
            ownerTicks = -1;
            return;
        }
        // LAST is not updated while paused, so a change made during a pause is still heard on the
        // first unpaused tick.
        if (mc.isPaused() || mc.player == null) return;
        Vec3 ear = mc.player.getEyePosition();
        for (Player p : mc.level.players()) {
            boolean on = VelocityVisualState.of(p).timeless();
            // put returns the previous value. It is null for a player seen for the first time, so
            // someone arriving already in the state plays no cue.
            Boolean was = LAST.put(p.getId(), on);
            // Only a change within HEAR_RANGE of the local eye is heard. The squared check
            // compares against 1024.
            if (was != null && was != on && p.position().distanceToSqr(ear) <= HEAR_RANGE * HEAR_RANGE) {
                play(mc, p.position(), on ? ENTRY : EXIT);
            }
            // The heartbeat follows only the local player, found by identity among the level's
            // players.
            if (p == mc.player) ownerPulse(mc, p, on);
        }
        // Forget entities no longer in the level, so a reused id does not start with a stale state.
        Iterator<Integer> it = LAST.keySet().iterator();
        while (it.hasNext()) {
            // An id whose entity is gone is forgotten, so only entities still present keep a
            // remembered state.
            if (mc.level.getEntity(it.next()) == null) it.remove();
        }
    }

    /**
     * The local player's own heartbeat, every {@link #PULSE_TICKS} ticks for as long as they hold the state.
     */
    private static void ownerPulse(Minecraft mc, Player owner, boolean on) {
        if (!on) {
            ownerTicks = -1;
            return;
        }
        // On the entry tick the count goes from -1 to 0. The first pulse comes 40 ticks later, two
        // seconds at 20 ticks a second.
        ownerTicks++;
        // Not on the first tick: the entry cue already plays then.
        if (ownerTicks > 0 && ownerTicks % PULSE_TICKS == 0) play(mc, owner.position(), PULSE);
    }

    /**
     * Play layers at a position, on the players' sound source.
     */
    private static void play(Minecraft mc, Vec3 at, Layer... layers) {
        for (Layer layer : layers) {
            // The level's random supplies the sound instance's randomness.
            mc.getSoundManager().play(new Moment(layer, at, mc.level.getRandom()));
        }
    }

    /**
     * One shot at a fixed point.
     */
    private static final class Moment extends SimpleSoundInstance {

        Moment(Layer layer, Vec3 at, RandomSource random) {
            // The PLAYERS source means the players volume setting applies. The position is fixed,
            // so the shot stays where it was played and does not follow the player.
            super(layer.sound(), SoundSource.PLAYERS, layer.volume(), layer.pitch(), random, at.x, at.y, at.z);
        }
    }
}
