/*
 * Holds one barrier contact: where it touches, along which axis, and how far along its timeline it
 * is. Two helpers turn the tick clock `t` into draw decisions: `released` gives the fade progress
 * past the hold, and `live` says whether anything is left to draw.
 */
package com.fensaro.awakened.client.render.limitless.infinity;

import com.fensaro.awakened.client.render.limitless.Ease;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One contact with the barrier and how near it is.
 *
 * @param at the contact point, where the first shell begins
 * @param from the axis the shells are laid out along
 * @param approach how far the contact has closed in; nothing is drawn at 0 or below
 * @param t ticks since touch, negative before it
 * @param hold how long the contact holds before the shells ease out
 * @param melee whether the contact is a melee one, drawn at half size
 * @param projectile the entity that made the contact, {@code null} if none
 */
public record InfinityContact(Vec3 at, Vec3 from, float approach, float t, float hold,
    boolean melee, @Nullable Entity projectile) {

    /** Fraction of the release fade elapsed after the hold, clamped to 0..1. */
    public float released(float ticks) {
        // Progress is measured from the end of the hold and clamped. With hold 10 and ticks 7, t
        // 13.5 gives (13.5 − 10) / 7 = 0.5. Any t before the hold gives a negative ratio, which
        // clamps to 0.
        return Ease.clamp01((t - hold) / ticks);
    }

    /** True while the contact still needs drawing, including its fade tail after the hold. */
    public boolean live(float tail) {
        // Both conditions must hold. With hold 10 and tail 7, the contact is drawn until t reaches
        // 17, the same moment `released(7)` reaches 1.
        return approach > 0 && t < hold + tail;
    }
}
