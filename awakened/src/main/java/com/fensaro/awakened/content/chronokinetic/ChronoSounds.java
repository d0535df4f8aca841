package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.LoopSound;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Chronokinetic's sound cues. A {@link Cue} is one or more {@link Layer}s played together, either for everyone
 * nearby from the server ({@link Cue#play}) or on one client ({@link Cue#playLocal}). The Time Shift watch is a
 * loop whose pitch follows the shift rate.
 */
public final class ChronoSounds {
    private static final String WATCH_KEY = "chrono_watch";
    /** Shift rates (game ticks per tick) that map to the lowest and highest watch pitch. */
    private static final double WATCH_RATE_MIN = 16.0;
    private static final double WATCH_RATE_MAX = 1000.0;

    private ChronoSounds() {}

    /** One sound of a cue with its own volume and pitch. */
    public record Layer(Supplier<SoundEvent> sound, float volume, float pitch) {}

    /** Layers played at once. */
    public record Cue(List<Layer> layers) {
        /** Server side: every layer for players near {@code pos}. */
        public void play(Level level, Vec3 pos) {
            for (Layer l : layers) {
                Fx.sound(level, pos, l.sound().get(), SoundSource.PLAYERS, l.volume(), l.pitch());
            }
        }

        /** Client side: every layer heard only here, scaled by {@code volume} and {@code pitch}. */
        public void playLocal(Level level, Vec3 pos, float volume, float pitch) {
            for (Layer l : layers) {
                level.playLocalSound(pos.x, pos.y, pos.z, l.sound().get(), SoundSource.PLAYERS,
                        l.volume() * volume, l.pitch() * pitch, false);
            }
        }
    }

    private static Cue cue(Supplier<SoundEvent> sound, float volume) {
        return new Cue(List.of(new Layer(sound, volume, 1.0F)));
    }

    private static final Cue STOP = cue(AwakenedSounds.CHRONO_STOP, 1.0F);
    private static final Cue TICK_TOWER = cue(AwakenedSounds.CHRONO_TICK_TOWER, 0.9F);
    private static final Cue RESUME_SWELL = cue(AwakenedSounds.CHRONO_RESUME_SWELL, 1.0F);
    private static final Cue STOP_BURN = cue(AwakenedSounds.CHRONO_STOP_BURN, 1.0F);
    private static final Cue HELD_HITS = cue(AwakenedSounds.CHRONO_HELD_HITS, 1.0F);
    private static final Cue TICK_ESCAPE = cue(AwakenedSounds.CHRONO_TICK_ESCAPE, 0.8F);
    private static final Cue KEY_WIND = cue(AwakenedSounds.CHRONO_STASIS_KEY_WIND, 0.8F);
    private static final Cue KEY_TURN = cue(AwakenedSounds.CHRONO_STASIS_KEY_TURN, 0.7F);
    private static final Cue KEY_RELEASE = cue(AwakenedSounds.CHRONO_STASIS_KEY_RELEASE, 0.9F);
    /** The tape rewind with a clock skip on top. */
    private static final Cue REWIND = new Cue(List.of(
            new Layer(AwakenedSounds.CHRONO_REWIND, 1.0F, 1.0F),
            new Layer(AwakenedSounds.CHRONO_SKIP, 0.6F, 0.8F)));

    public static Cue stop() { return STOP; }
    public static Cue tickTower() { return TICK_TOWER; }
    public static Cue resumeSwell() { return RESUME_SWELL; }
    public static Cue stopBurn() { return STOP_BURN; }
    public static Cue heldHits() { return HELD_HITS; }
    public static Cue tickEscape() { return TICK_ESCAPE; }
    public static Cue stasisKeyWind() { return KEY_WIND; }
    public static Cue stasisKeyTurn() { return KEY_TURN; }
    public static Cue stasisKeyRelease() { return KEY_RELEASE; }
    public static Cue rewind() { return REWIND; }

    /**
     * Keeps the Time Shift watch ticking on {@code player}: pitch rises from 0.7 at rate 16 to 1.6 at rate 1000 on a
     * log scale, and drops by 15% when running backwards.
     */
    public static void keepWatchLoop(ServerPlayer player, long rate, boolean backwards) {
        double t = Math.log(Math.max(rate, WATCH_RATE_MIN) / WATCH_RATE_MIN) / Math.log(WATCH_RATE_MAX / WATCH_RATE_MIN);
        float pitch = (float) (0.7 + 0.9 * Math.min(1.0, t)) * (backwards ? 0.85F : 1.0F);
        LoopSound.keep(player, WATCH_KEY, AwakenedSounds.CHRONO_WATCH_LOOP.get(), SoundSource.PLAYERS, 0.8F, pitch);
    }

    public static void stopWatchLoop(ServerPlayer player) {
        LoopSound.stop(player, WATCH_KEY);
    }
}
