package com.fensaro.awakened.client;

/** The per-particle hooks {@link FrozenAir} drives. */
public interface FrozenAirParticle {
    /**
     * The divisor comes from FrozenAir.beginTick and is 1 when no field is active.
     */
    boolean awakened$beginTick(int divisor);

    void awakened$endTick();

    double awakened$trueX();

    double awakened$trueY();

    double awakened$trueZ();
}
