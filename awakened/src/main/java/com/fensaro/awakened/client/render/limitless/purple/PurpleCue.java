/*
 * What one purple ball is drawn from: the hands, merge point and heading, its seed and strength,
 * and the charge meters. The charge cue snapshots a caster; the sphere cue reads its entity.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.content.limitless.purple.PurpleStrength;

import net.minecraft.world.phys.Vec3;

/**
 * The inputs of a {@link PurpleBallLook}. Meters a sphere no longer has default to their settled
 * values: full presence, no overcharge, fully pulled in, and the strength's own flight end.
 */
public abstract class PurpleCue {

    public abstract Vec3 left();

    public abstract Vec3 right();

    public abstract Vec3 merge();

    public abstract Vec3 fwd();

    public abstract long seed();

    public abstract PurpleStrength strength();

    /** Free-running time for the motion of surface detail, in ticks. */
    public abstract float motion(float age);

    /** 0-1: how present the charge is; fades a cancelled charge out. */
    public float presence() {
        return 1F;
    }

    /** Overcharge beats held, 0..4. */
    public float overcharge() {
        return 0F;
    }

    /** Pull-in progress, 0..1. */
    public float pullIn() {
        return 1F;
    }

    /** Age at which the flight ends. */
    public int gone() {
        return strength().gone();
    }

    /** The clock the charge's form and fuse read at draw age {@code age}. */
    public float chargeAge(float age) {
        return Math.min(age, 50F);
    }
}
