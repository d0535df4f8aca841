/*
 * Holds plain values for a look's draw call; released follows the sign of sinceRelease, so any
 * negative value means still holding.
 */
package com.fensaro.awakened.client.chrono.stasis;

/**
 * What a stasis look gets to draw from.
 *
 * @param hold         the field's whole length in ticks
 * @param sinceRelease ticks since the stasis ended, or negative while it is still holding
 */
public record StasisProp(float width, float height, float bodyYaw, float age, int hold, float sinceRelease) {
    public boolean released() {
        return sinceRelease >= 0;
    }
}
