package com.fensaro.awakened.client;

import java.util.function.IntPredicate;

import net.minecraft.sounds.SoundEvents;
import net.neoforged.bus.api.IEventBus;

/// The jetting audio: the elytra wind loop over a fire undertone, built on
/// the shared [PyroLoopSound] engine, gated on the jetting flag and heard by
/// bystanders too. Both layers start lower in pitch and quieter, then fill
/// out as the throttle reaches full.
public final class PyroJetSound {

    private PyroJetSound() {}

    public static void register(IEventBus gameBus) {
        // Throttle comes from the jet clock, bystanders hear it, and there is no texture tick. The
        // elytra layer plays at pitch 0.45 at zero throttle and 0.7 at full; its volume rises from
        // a floor of 0.4.
        PyroLoopSound.register(gameBus, (IntPredicate) AwakenedAnimations::isJetting, PyroJetClock::throttle, true, null,
                new PyroLoopSound.Layer(SoundEvents.ELYTRA_FLYING, 0.6F, 0.7F, 0.25F, 0.4F),
                new PyroLoopSound.Layer(SoundEvents.FIRE_AMBIENT, 0.35F, 0.95F, 0.1F, 0.5F));
    }
}
