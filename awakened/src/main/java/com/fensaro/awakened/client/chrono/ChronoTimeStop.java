/*
 * Holds the Lab-tuned timeline of a time-stop field as functions of the effect's age in ticks. It
 * answers when the world falls silent, when the photograph look turns on, how the dome grows and
 * which ticks are steady ticks. Callers such as ChronoSilence and ChronoScreen pass an effect's
 * age. A calm stop, where ChronoView.noNegative() is true, swaps the hard cuts in photo and dome
 * for ramps starting earlier. tick is the only method that writes effect state: it fixes each
 * field's burn direction once.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.net.ChronoFxPayload;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Tuning for the time-stop field look: duration arrives on the effect, this just holds the feel. */
public final class ChronoTimeStop {
    static final Lab.Value BLINK_TICKS = Lab.CLIENT.def("chrono.stop.blink_ticks", 1.4, 0.5, 4.0, 0.1);

    static final Lab.Value SILENCE_FROM = Lab.CLIENT.def("chrono.stop.silence_from", 21.0, 0.0, 40.0, 1.0);

    static final Lab.Value CUT_AT = Lab.CLIENT.def("chrono.stop.cut_at", 21.0, 0.0, 80.0, 1.0);
    /**
     * CUT_BLINK works as a 0/1 switch, and its default of 0 keeps flipInverted off.
     */
    static final Lab.Value CUT_BLINK = Lab.CLIENT.def("chrono.stop.cut_blink", 0.0, 0.0, 1.0, 1.0);
    static final Lab.Value PHOTO_AT = Lab.CLIENT.def("chrono.stop.photo_at", 32.0, 0.0, 80.0, 1.0);
    static final Lab.Value CALM_FROM = Lab.CLIENT.def("chrono.stop.calm_from", 21.0, 0.0, 80.0, 1.0);
    static final Lab.Value CALM_DEVELOP = Lab.CLIENT.def("chrono.stop.calm_develop", 8.0, 1.0, 30.0, 1.0);

    static final Lab.Value DOME_FROM = Lab.CLIENT.def("chrono.stop.dome_from", 34.0, 0.0, 80.0, 1.0);
    static final Lab.Value DOME_TO = Lab.CLIENT.def("chrono.stop.dome_to", 42.0, 1.0, 80.0, 1.0);

    static final Lab.Value TICK_FROM = Lab.CLIENT.def("chrono.stop.tick_from", 32.0, 0.0, 80.0, 1.0);
    static final Lab.Value TICK_EVERY = Lab.CLIENT.def("chrono.stop.tick_every", 20.0, 4.0, 60.0, 1.0);

    static final Lab.Value IMPACT_BURST = Lab.CLIENT.def("chrono.stop.impact_burst", 10.0, 2.0, 40.0, 1.0);

    static final int[] FINALE_TICKS = {0, 3, 5, 7, 9};

    private ChronoTimeStop() {}

    /** Registers up front so the lab list covers every stop key. */
    static void preloadLabKeys() {}

    /** Effect life kept after impact. */
    public static int impactTailTicks() {
        return IMPACT_BURST.getI();
    }

    /** The inverted-palette flip: only when CUT_BLINK is on, for BLINK_TICKS from the cut. */
    static boolean flipInverted(final float age) {
        final float cut = CUT_AT.getF();
        // When switched on with the defaults, the window is ages 21 up to, but not including,
        // 22.4.
        return CUT_BLINK.getI() != 0 && age >= cut && age < cut + BLINK_TICKS.getF();
    }

    /** The world falls mute from SILENCE_FROM on. */
    static boolean silent(final float age) {
        return age >= SILENCE_FROM.getF();
    }

    /** 1 from PHOTO_AT on. A calm stop develops gradually from CALM_FROM instead. */
    static float photo(final float age, final boolean calm) {
        if (!calm) {
            // A hard switch: age 31.9 gives 0 and age 32 gives 1.
            return age >= PHOTO_AT.getF() ? 1F : 0F;
        }
        // With the defaults, from 21 and develop 8, age 25 gives 0.5.
        return Mth.clamp((age - CALM_FROM.getF()) / Math.max(1F, CALM_DEVELOP.getF()), 0F, 1F);
    }

    /** Smoothstep from DOME_FROM to DOME_TO. A calm stop grows it from 0 over ChronoNegative.GROW instead. */
    public static float dome(final float age) {
        final boolean calm = ChronoView.noNegative();
        final float from = calm ? 0F : DOME_FROM.getF();
        // The span is forced to at least half a tick, so the division is never by zero. With the
        // defaults 34 to 42, age 38 gives t = 0.5 and a dome of 0.5.
        final float to = Math.max(from + 0.5F, calm ? ChronoNegative.GROW.getF() : DOME_TO.getF());
        final float t = Mth.clamp((age - from) / (to - from), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** True on every TICK_EVERY-th tick from TICK_FROM on. */
    static boolean steadyTick(final int age) {
        final int from = TICK_FROM.getI();
        // With the defaults this fires on ages 32, 52, 72 and so on. The modulus floors at 1, so a
        // zero setting cannot divide by zero.
        return age >= from && (age - from) % Math.max(1, TICK_EVERY.getI()) == 0;
    }

    /** Fixes each live field's burn direction once: toward the caster's eyes, else toward the viewer. */
    static void tick(final ClientLevel level, final Vec3 viewer) {
        for (final ChronoFxClient.Effect e : ChronoFxClient.effects(ChronoFxPayload.Kind.TIME_STOP)) {
            // Skips fields that already have a direction, have ended, or whose resolveAge is still
            // negative.
            if (e.burnFrom != null || e.ended() || e.resolveAge(0F) < 0F) {
                continue;
            }
            final Entity caster = level.getEntity(e.entityId);
            Vec3 toward = (caster != null ? caster.getEyePosition() : viewer).subtract(e.pos);
            // If the caster's eyes sit on the field centre, the direction falls back to the
            // viewer. If that is degenerate too, it uses the +Z unit vector.
            if (toward.lengthSqr() < 0.0001) {
                toward = viewer.subtract(e.pos);
            }
            e.burnFrom = toward.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : toward.normalize();
        }
    }
}
