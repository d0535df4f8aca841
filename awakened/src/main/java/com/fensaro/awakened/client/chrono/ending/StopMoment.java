/*
 * Captures resolveAge and sinceEnd at the same partial tick, so both are compared from one
 * instant. released depends only on the sign of since, so a since of exactly zero already counts
 * as released.
 */
package com.fensaro.awakened.client.chrono.ending;

import com.fensaro.awakened.client.chrono.ChronoFxClient;

/**
 * A snapshot of a field at one partial tick.
 *
 * @param r     the field's {@link ChronoFxClient.Effect#resolveAge} at that partial tick
 * @param since the field's {@code sinceEnd} at that partial tick
 */
public record StopMoment(float r, float since) {
    public static StopMoment of(ChronoFxClient.Effect field, float partialTick) {
        return new StopMoment(field.resolveAge(partialTick), field.sinceEnd(partialTick));
    }

    /** Whether {@link #since} is non-negative. */
    public boolean released() {
        return since >= 0;
    }
}
